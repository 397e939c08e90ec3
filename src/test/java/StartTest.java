/*
 * Follows start-up: a splash fades in on white to a blue centre, FIRE shows a dark title with a
 * prompt, and FIRE again opens a five-item menu with the cursor on item 0 in yellow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashFadesInThenKeysSkipToTheMenu() throws Exception {
        Phone.start();
        int[] splash = Phone.waitFor("the splash fading in", 5000,
                p -> p[0] == 0xffffff && p[Phone.center()] != 0xffffff && p[Phone.center()] != 0x3060c0);
        int[] faded = Phone.waitFor("the splash faded in", 3000, p -> p[Phone.center()] == 0x3060c0);
        assertEquals("white around the splash", 0xffffff, faded[0]);
        // The blue channel above 0xc0 shows the centre starts light and darkens toward 0x3060c0.
        assertTrue("lighter while fading", (splash[Phone.center()] & 0xff) > 0xc0);

        Phone.press(Phone.FIRE);
        int[] title = Phone.waitFor("the title with its prompt", 2000,
                p -> p[0] == 0x102040 && Phone.count(p, 0x102040) < p.length);
        Phone.press(Phone.FIRE);
        int[] menu = Phone.waitFor("the menu", 2000, p -> Phone.items(p) > 0);
        assertEquals(5, Phone.items(menu));
        assertEquals(0, Phone.cursor(menu));
        assertTrue("the default theme", Phone.near(0xffff00, Phone.menuColor(menu)));
    }
}
