/*
 * Moves the menu cursor past both ends, with the digits '8' and '2' as down and up, then opens the
 * options and leaves them with '5'.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void cursorMovesWithinTheItemsAndOptionsComesBack() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.UP);
        assertEquals("stays on the first item", 0, Phone.cursor(Phone.screen()));
        // Five steps down from item 0 stop at item 4, the last.
        Phone.press(Phone.DOWN, '8', Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("stays on the last item", 4, Phone.cursor(Phone.screen()));
        Phone.press('2');
        assertEquals(3, Phone.cursor(Phone.screen()));

        Phone.press(Phone.FIRE);
        int[] options = Phone.waitFor("the options", 2000, p -> Phone.items(p) == 4);
        assertEquals(0, Phone.cursor(options));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
        // Choosing the last option returns to the menu with its cursor on the first item.
        int[] menu = Phone.waitFor("the menu again", 2000, p -> Phone.items(p) == 5);
        assertEquals(0, Phone.cursor(menu));
    }
}
