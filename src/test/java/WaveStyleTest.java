/*
 * For each of three wave styles, this saves the style, starts the show, and scans 30 columns
 * either side of the screen's centre on every row. Style 0 alone must have rows whose trace misses
 * the centre. Style 1 must keep each row to one side, and style 2 must mirror every row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaveStyleTest {
    private static boolean wave(int rgb) {
        // Wave pixels are near white or the lighter grey.
        return Phone.near(rgb, 0xffffff) || Phone.near(rgb, 0xeeeeee);
    }

    /**
     * Row by row near the centre line, clear of the hints: whether any row's trace leaves the
     * centre, whether every row's trace keeps to one side, and whether every row is mirrored.
     */
    private static boolean[] trace(int[] pixels) {
        boolean detached = false, oneSided = true, mirrored = true;
        int c = Phone.width / 2, drawn = 0;
        for (int y = 0; y < Phone.height; y++) {
            int left = 0, right = 0;
            for (int d = 1; d <= 30; d++) {
                left += wave(pixels[y * Phone.width + c - d]) ? 1 : 0;
                right += wave(pixels[y * Phone.width + c + d]) ? 1 : 0;
            }
            // A row touches the centre when either column beside it is wave.
            boolean touches = wave(pixels[y * Phone.width + c - 1]) || wave(pixels[y * Phone.width + c + 1]);
            // For example, left 3 and right 0 with column c-1 not wave makes the frame detached.
            detached |= left + right > 0 && !touches;
            oneSided &= left == 0 || right == 0;
            // Only counts are compared, so equal counts at different offsets still pass as
            // mirrored.
            mirrored &= left == right;
            drawn += left + right;
        }
        // More than 20 wave pixels in the strip rules out judging an empty frame.
        assertTrue("a wave is drawn", drawn > 20);
        return new boolean[]{detached, oneSided, mirrored};
    }

    @Test
    public void eachWaveStyleIsSavedAndDrawsItsTrace() throws Exception {
        Phone.start();
        Phone.toMenu();
        for (int style = 0; style < 3; style++) {
            assertEquals(style, Phone.choose(2, style)[3]);
            Phone.startShow();
            boolean[] trace = trace(ShowTest.wave());
            assertEquals("the line leaves the centre, bars and mirror start there", style == 0, trace[0]);
            assertTrue("bars: one side a row", style != 1 || trace[1]);
            assertTrue("mirror: both sides alike", style != 2 || trace[2]);
            Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
            Phone.waitFor("the menu", 2000, p -> Phone.items(p) == 5);
        }
    }
}
