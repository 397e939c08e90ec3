/*
 * Chooses the fifth menu item and checks, half a second later, that the host's current MIDlet is
 * no longer ICUT.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        assertNotSame("the host took ICUT off", Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
