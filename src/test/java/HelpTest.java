import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    /** The top of the scroll bar's thumb, in the theme colour at the right margin. */
    private static int thumb(int[] pixels) {
        for (int y = 0; y < Phone.height; y++) {
            if (Phone.near(pixels[y * Phone.width + Phone.width - 16], 0xffff00)) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void textScrollsDownAndBackAndStopsAtItsEnds() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int[] top = Phone.waitFor("the help text", 2000, p -> Phone.items(p) == 0 && thumb(p) > 0);

        Phone.hold(Phone.DOWN, 500);
        int moved = thumb(Phone.screen());
        assertTrue("scrolled down", moved > thumb(top));
        Phone.hold(Phone.DOWN, 5000);
        int[] bottom = Phone.screen();
        Phone.hold(Phone.DOWN, 500);
        assertEquals("stops at the end", thumb(bottom), thumb(Phone.screen()));
        assertTrue(thumb(bottom) > moved);
        assertFalse("the text moved", Arrays.equals(Arrays.copyOfRange(top, 100 * Phone.width, 150 * Phone.width),
                Arrays.copyOfRange(bottom, 100 * Phone.width, 150 * Phone.width)));

        Phone.hold(Phone.UP, 400);
        assertTrue("turns back at once", thumb(Phone.screen()) < thumb(bottom));
        Phone.hold('2', 6000);
        assertEquals("back at the start", thumb(top), thumb(Phone.screen()));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
    }
}
