/*
 * Types a message on the phone keys, saves it, and checks the "txt" record after each step: an
 * edit left with Back, a message emptied again, and a key typed after clear.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class EditTest {
    @Test
    public void typedMessageIsSavedTrimmedAndBlankOneEmpty() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        int[] empty = Phone.waitFor("the messages", 2000, p -> Phone.items(p) == 0);

        Phone.press(Phone.FIRE, '4', '4', '3', '3', '5', '5', '5');
        // The pause makes the next '5' presses start a new letter, so HELLO gets its second L.
        Thread.sleep(1100);
        Phone.press('5', '5', '5', '6', '6', '6', '0', '9', Phone.LEFT, Phone.CLEAR, Phone.RIGHT, Phone.SOFT_LEFT);
        // The record holds five slots, each ended by '|'; nothing of the keys pressed after the O
        // reaches it.
        assertEquals("HELLO|||||", new String(Phone.record("txt"), "UTF-8"));

        Phone.press(Phone.DOWN, Phone.FIRE, '2', Phone.SOFT_RIGHT);
        assertEquals("Back drops the change", "HELLO|||||", new String(Phone.record("txt"), "UTF-8"));

        Phone.press(Phone.UP, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals("|||||", new String(Phone.record("txt"), "UTF-8"));
        int[] blank = Phone.screen();
        // Only rows from 60 down are compared, where the list shows its placeholder for an empty
        // first message.
        int below = 60 * Phone.width;
        assertArrayEquals("the placeholder again", Arrays.copyOfRange(empty, below, empty.length),
                Arrays.copyOfRange(blank, below, blank.length));

        Phone.press(Phone.FIRE, '2', Phone.CLEAR, '2', Phone.SOFT_LEFT);
        assertEquals("a key after clear types anew", "A|||||", new String(Phone.record("txt"), "UTF-8"));
    }
}
