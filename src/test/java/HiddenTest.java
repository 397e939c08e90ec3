/*
 * Pauses ICUT and shows another screen in the middle of its work, then checks that nothing ran on
 * while it was hidden and that a key held across the pause counts as released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HiddenTest {
    /** The host pauses ICUT and shows something else for a while, then brings it back. */
    private static void interrupt() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("call"));
        Thread.sleep(600);
        access.startApp();
        display.setCurrent(Phone.canvas);
    }

    @Test
    public void nothingMovesWhileHiddenAndHeldKeysAreDropped() throws Exception {
        Phone.start();
        int fading = Phone.waitFor("the splash fading in", 5000, p -> p[Phone.center()] != 0xffffff)[Phone.center()];
        interrupt();
        int shown = Phone.screen()[Phone.center()];
        // The splash's red falls as it fades away from white; at most 64 lower means the fade
        // resumed where it stopped instead of catching up on the 600 ms it was hidden.
        assertTrue("the fade went on from where it was: " + Integer.toHexString(fading) + " "
                + Integer.toHexString(shown), (fading >> 16) - (shown >> 16) <= 64);

        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the help text", 2000, p -> Phone.items(p) == 0);
        // Only a press is sent, so the scroll would keep going if the pause did not end the hold.
        Phone.key("keyPressed", Phone.DOWN);
        Thread.sleep(300);
        interrupt();
        // The wait lets any motion left over settle before the thumb is read twice, 500 ms apart.
        Thread.sleep(1000);
        int settled = Phone.thumb(Phone.screen());
        Thread.sleep(500);
        assertEquals("stopped, though the key was never released", settled, Phone.thumb(Phone.screen()));

        Phone.hold(Phone.DOWN, 300);
        assertTrue("keys work again", Phone.thumb(Phone.screen()) > settled);
    }
}
