/*
 * Drives the show screen and checks it by its pixels. First, two captures of the wave must differ.
 * Next, a picked message must appear large and unclipped, climb the screen and keep its letters a
 * bounded height. Last, a random text must cover a taller stretch, and leaving must bring back the
 * five-item menu. text reduces a frame to the box around its yellow pixels, and longest samples
 * frames for a set time and keeps the tallest box. Each press acts on whatever screen the step
 * before left, so the steps only work in this order.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ShowTest {
    /** Left, right, top and bottom of the pixels in the theme colour, the scrolling text's. */
    static int[] text(int[] pixels) {
        // Mins start at the screen size and maxes at -1, so the first match sets all four; with no
        // match box[1] stays -1, which callers read as no text.
        int[] box = {Phone.width, -1, Phone.height, -1};
        for (int i = 0; i < pixels.length; i++) {
            if (Phone.near(pixels[i], 0xffff00)) {
                // Row-major index: were the width 240, index 245 would give x 5, y 1.
                int x = i % Phone.width, y = i / Phone.width;
                box[0] = Math.min(box[0], x);
                box[1] = Math.max(box[1], x);
                box[2] = Math.min(box[2], y);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    /** The longest stretch down the screen that the text covers within the time given. */
    static int longest(long millis) throws Exception {
        int longest = 0;
        // The clock is read on every pass, so the sample count depends on how long each screen()
        // takes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            int[] box = text(Phone.screen());
            // With no text this is -1 minus the height, a negative number, so longest stays 0.
            longest = Math.max(longest, box[3] - box[2]);
        }
        return longest;
    }

    static int[] wave() throws Exception {
        return Phone.waitFor("the wave", 2000, p -> Phone.count(p, 0xffffff) > Phone.height + 20);
    }

    @Test
    public void waveThenPickedMessageScrollsLargeAndSideways() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.saveFirstMessageA();
        Phone.startShow();
        assertFalse("the wave moves", Arrays.equals(wave(), wave()));

        Phone.press('1', Phone.SOFT_LEFT);
        // Requires some text whose top is below row 0 and whose bottom is above the last row, so
        // the message is not cut at either edge.
        int[] first = text(Phone.waitFor("the whole message", 2000,
                p -> text(p)[1] >= 0 && text(p)[2] > 0 && text(p)[3] < Phone.height - 1));
        int[] later = text(Phone.screen());
        assertTrue("large", first[1] - first[0] > 30);
        // later is captured after first, so a smaller top row means the text rose.
        assertTrue("moves up the screen", later[2] < first[2]);
        int message = longest(1500);
        assertTrue("one letter: " + message, message > 20 && message < 60);

        Phone.press(Phone.FIRE, Phone.FIRE);
        wave();
        Phone.press('0', Phone.SOFT_LEFT);
        int random = longest(1500);
        // A random text must span more than 80 rows, far taller than the one letter above.
        assertTrue("a random text: " + random, random > 80);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
    }
}
