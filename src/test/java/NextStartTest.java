/*
 * Starts ICUT three times with stores kept on disk: the first start writes the default options,
 * saved options and messages survive an exit, and an option record of the wrong length is replaced
 * by the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class NextStartTest {
    /**
     * Byte 1 picks the theme: the 3 here gives PRIMARY[3], and the 1 written below gives
     * PRIMARY[1].
     */
    private static final byte[] DEFAULTS = {0, 3, 2, 0, 0};

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** A start of its own class loader, so ICUT's static fields begin anew, with stores on disk. */
    private static void start() throws Exception {
        Phone.start("--rms", "file", "--appclasspath", "target/classes");
        Phone.toMenu();
    }

    private static void exit() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void savedOptionsAndMessagesComeBackAndABadOptionRecordIsRenewed() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        start();
        assertArrayEquals("written at the first start", DEFAULTS, Phone.record("opt"));
        Phone.writeRecord("opt", new byte[]{0, 1, 0, 2, 0});
        Phone.writeRecord("txt", "HI||B".getBytes("UTF-8"));
        exit();

        start();
        assertTrue("the saved theme", Phone.near(Phone.PRIMARY[1], Phone.menuColor(Phone.screen())));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the messages", 2000, p -> Phone.items(p) == 0);
        Phone.press(Phone.DOWN, Phone.FIRE, '2', Phone.SOFT_LEFT);
        // Saving the second slot as "A" rewrites the whole record: the five slots each end in '|',
        // so the two missing ones are filled in.
        assertEquals("the saved messages", "HI|A|B|||", new String(Phone.record("txt"), "UTF-8"));
        assertArrayEquals(new byte[]{0, 1, 0, 2, 0}, Phone.record("opt"));
        // A three-byte option record, shorter than the five of DEFAULTS, which the next start
        // renews.
        Phone.writeRecord("opt", new byte[]{0, 1, 0});
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
        exit();

        start();
        assertArrayEquals("written anew", DEFAULTS, Phone.record("opt"));
        assertTrue("the default theme", Phone.near(Phone.PRIMARY[3], Phone.menuColor(Phone.screen())));
    }
}
