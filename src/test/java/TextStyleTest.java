/*
 * For each of four text-style menu items, this checks the saved style value, shows the message,
 * and renders its yellow ink as a grid of '#' and '.' cropped to the text box. It then expects
 * four distinct grids. The box comes from ShowTest.text, so each style must draw in the theme
 * yellow.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TextStyleTest {
    /** The ink of a message that the screen shows whole, cut to its box. */
    private static String letters() throws Exception {
        // Waiting until the message is unclipped gives a full glyph, so one style cannot yield two
        // different grids.
        int[] pixels = Phone.waitFor("the whole message", 3000, p -> ShowTest.text(p)[1] >= 0
                && ShowTest.text(p)[2] > 0 && ShowTest.text(p)[3] < Phone.height - 1);
        int[] box = ShowTest.text(pixels);
        StringBuilder ink = new StringBuilder();
        for (int y = box[2]; y <= box[3]; y++) {
            for (int x = box[0]; x <= box[1]; x++) {
                ink.append(Phone.near(pixels[y * Phone.width + x], 0xffff00) ? '#' : '.');
            }
            ink.append('\n');
        }
        return ink.toString();
    }

    @Test
    public void eachStyleIsSavedAndDrawsTheMessageInItsOwnLetters() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.saveFirstMessageA();

        // styles[item] is the value expected in slot 2 of choose's result: item 1 stores style 2,
        // item 3 stores 1.
        int[] styles = {0, 2, 3, 1};
        Set<String> drawn = new HashSet<>();
        for (int item = 0; item < styles.length; item++) {
            assertEquals(styles[item], Phone.choose(1, item)[2]);
            Phone.startShow();
            Phone.press('1', Phone.SOFT_LEFT);
            drawn.add(letters());
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
        }
        // Four entries means no two styles drew the same grid.
        assertEquals("four different letters", 4, drawn.size());
    }
}
