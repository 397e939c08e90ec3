/*
 * Opens Help, the third menu item, and follows the scroll bar thumb while keys are held: it moves,
 * stops at both ends, and Back returns to the five-item menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    @Test
    public void textScrollsDownAndBackAndStopsAtItsEnds() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The help screen shows no menu items and a thumb found below row 0.
        int[] top = Phone.waitFor("the help text", 2000, p -> Phone.items(p) == 0 && Phone.thumb(p) > 0);

        Phone.hold(Phone.DOWN, 500);
        int moved = Phone.thumb(Phone.screen());
        assertTrue("scrolled down", moved > Phone.thumb(top));
        Phone.hold(Phone.DOWN, 5000);
        int[] bottom = Phone.screen();
        Phone.hold(Phone.DOWN, 500);
        assertEquals("stops at the end", Phone.thumb(bottom), Phone.thumb(Phone.screen()));
        assertTrue(Phone.thumb(bottom) > moved);
        // Rows 100 to 149 differ between top and bottom, so the text itself scrolled, not only the
        // thumb.
        assertFalse("the text moved", Arrays.equals(Arrays.copyOfRange(top, 100 * Phone.width, 150 * Phone.width),
                Arrays.copyOfRange(bottom, 100 * Phone.width, 150 * Phone.width)));

        Phone.hold(Phone.UP, 400);
        assertTrue("turns back at once", Phone.thumb(Phone.screen()) < Phone.thumb(bottom));
        // The '2' key scrolls up as UP does; six seconds carry the text back to its start.
        Phone.hold('2', 6000);
        assertEquals("back at the start", Phone.thumb(top), Phone.thumb(Phone.screen()));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
    }
}
