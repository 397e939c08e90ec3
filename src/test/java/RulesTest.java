/*
 * Checks ICUT's building blocks directly rather than through key presses: string splitting, the
 * resource pack reader, the image and vector fonts, text wrapping, row sorting and key mapping.
 * The font checks draw into a white 240 by 240 image and compare the bounding boxes of the ink, so
 * anchors and widths are tested as pixel offsets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on. Fonts and images need the host, so ICUT runs in it meanwhile, and
 * its running instance wraps the text.
 */
public class RulesTest {
    private static ResourceImages pack;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void host() throws Exception {
        Phone.start();
        // Waits until the splash's centre leaves white, so the MIDlet is up and painting before
        // the pack is read.
        Phone.waitFor("the splash", 5000, p -> p[Phone.center()] != 0xffffff);
        pack = new ResourceImages();
    }

    @Test
    public void splitKeepsEmptyPiecesButDropsTheTrailingOne() {
        // Pieces keep empty ones and the '\r' before a newline; only the empty piece after the
        // last separator is dropped.
        assertArrayEquals(new String[]{"a", "", "b\r"}, new StringTable().split("a\n\nb\r\n", '\n'));
        assertArrayEquals(new String[]{"", "x"}, new StringTable().split("|x", '|'));
    }

    @Test(timeout = 20000)
    public void resourceImagesReadsEntriesByEndOffsets() throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get("src/pack/strings.txt")), pack.getFrameBytes(7));
        assertEquals(240, pack.getImage(1).getWidth());
        // The built pack has entries 0 to 13, so 14 has no end offset.
        assertNull("past the table", pack.getFrameBytes(14));
        assertNull(pack.getImage(14));

        byte[] png = pack.getFrameBytes(0);
        // Entry 0 here wraps the splash PNG in a 20-byte header: the magic "MPNG", 12 zero bytes
        // and the PNG's length.
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream mpng = new DataOutputStream(entries);
        mpng.writeBytes("MPNG");
        mpng.write(new byte[12]);
        mpng.writeInt(png.length);
        mpng.write(png);
        int first = entries.size();
        mpng.write(new byte[]{1, 2});
        // End offsets: entry 1 is the two bytes after the wrapped PNG, entry 2 runs 8 bytes beyond
        // the file's end, and entry 3 starts 8 bytes past it.
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        new DataOutputStream(offsets).writeInt(first);
        new DataOutputStream(offsets).writeInt(first + 2);
        new DataOutputStream(offsets).writeInt(first + 10);
        new DataOutputStream(offsets).writeInt(first + 20);
        File dir = folder.getRoot();
        Files.write(new File(dir, "r").toPath(), entries.toByteArray());
        Files.write(new File(dir, "r.o").toPath(), offsets.toByteArray());

        Object reader = packReader(dir);
        // Reflection, because this class comes from another loader and cannot be cast to the
        // ResourceImages of the test.
        Image unwrapped = (Image) reader.getClass().getMethod("getImage", int.class).invoke(reader, 0);
        // Equal widths show the reader skipped the header and decoded the PNG inside.
        assertEquals("the image after the MPNG header", pack.getImage(0).getWidth(), unwrapped.getWidth());
        assertArrayEquals(new byte[]{1, 2}, (byte[]) reader.getClass().getMethod("getFrameBytes", int.class)
                .invoke(reader, 1));
        assertNull("under four bytes", reader.getClass().getMethod("getImage", int.class).invoke(reader, 1));
        assertArrayEquals("starts past the end", new byte[0], (byte[]) reader.getClass()
                .getMethod("getFrameBytes", int.class).invoke(reader, 3));
    }

    /** ResourceImages loaded anew, so that it reads the pack in the folder given. */
    private static Object packReader(File dir) throws Exception {
        // Where the compiled classes live, so the new loader can define ResourceImages itself.
        URL classes = ResourceImages.class.getProtectionDomain().getCodeSource().getLocation();
        // The folder comes first on the search path, so its r and r.o are found before the pack on
        // the class path.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL(), classes},
                RulesTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("ResourceImages")) {
                    return super.loadClass(name, resolve);
                }
                // Child-first for this one class: defined from the loader's own URLs, and only
                // once under the class's lock; every other class goes to the parent.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public URL getResource(String name) {
                // The loader's own URLs are searched before the parent's, the reverse of the
                // default order, so the pack in the folder wins.
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        return loader.loadClass("ResourceImages").getConstructor().newInstance();
    }

    /** Left, right, top and bottom of what is drawn on white. */
    private static int[] ink(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // Starts inverted, so an image with no ink keeps {w, -1, h, -1}.
        int[] box = {w, -1, h, -1};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.max(box[1], i % w);
                box[2] = Math.min(box[2], i / w);
                box[3] = Math.max(box[3], i / w);
            }
        }
        return box;
    }

    private interface Draw {
        void on(Graphics g);
    }

    private static int[] drawn(Draw draw) {
        // A new mutable image starts white, so only what draw paints is found.
        Image image = Image.createImage(240, 240);
        draw.on(image.getGraphics());
        return ink(image);
    }

    /** The width the small font's metrics (entry 3) give a character: its cell, as drawn. */
    private static int cell(char c) {
        // The metrics hold a 6-byte header, then 7 bytes per character from '!' (33), the third
        // being the cell width; for 'A' that is byte 6 + 7 * 32 + 2 = 232.
        return pack.getFrameBytes(3)[6 + 7 * (c - 33) + 2];
    }

    @Test
    public void imageFontMeasuresAndAnchorsByItsMetrics() {
        ImageFont font = new ImageFont((byte) 2);
        font.loadImage((byte) 0, pack.getImage(2), pack.getFrameBytes(3));
        font.loadImage((byte) 1, pack.getImage(2), pack.getFrameBytes(3));
        new ImageFont((byte) 1); // another font leaves this one's atlases
        // The header's spacing byte is 0, so a text is as wide as its cells added up.
        assertEquals(cell('A') + cell('B'), font.getTextWidth(0, "AB"));
        assertEquals("unmapped", font.getSpaceWidth((byte) 0), font.getTextWidth(0, "\u00e9"));
        assertEquals(0, font.getTextWidth(0, null));

        int width = font.getTextWidth(0, "AB"), height = font.getHeight((byte) 0);
        int[] plain = drawn(g -> font.drawText(g, 0, "AB", 100, 100, Graphics.LEFT | Graphics.TOP));
        int[] centred = drawn(g -> font.drawText(g, 0, "AB", 100, 100, Graphics.HCENTER | Graphics.VCENTER));
        int[] cornered = drawn(g -> font.drawText(g, 0, "AB", 100, 100, Graphics.RIGHT | Graphics.BOTTOM));
        // HCENTER and VCENTER shift the ink by half the width and height, rounded down; RIGHT and
        // BOTTOM by the full width and height.
        assertEquals(plain[0] - (width >> 1), centred[0]);
        assertEquals(plain[2] - (height >> 1), centred[2]);
        assertEquals(plain[0] - width, cornered[0]);
        assertEquals(plain[2] - height, cornered[2]);
        int[] spaced = drawn(g -> font.drawText(g, 0, "A\u00e9B", 100, 100, Graphics.LEFT | Graphics.TOP));
        assertEquals("an unmapped character advances by the space width", plain[1] + font.getSpaceWidth((byte) 0),
                spaced[1]);
    }

    @Test
    public void vectorFontScalesMeasuresAnchorsAndTurns() {
        VectorFont font = new VectorFont((byte) 1);
        // Entry 10 is the plain SansSerif vector font; its header gives the height as a big-endian
        // short at bytes 1 and 2, the depth below the baseline at byte 3 and the space width at
        // byte 5.
        byte[] data = pack.getFrameBytes(10);
        font.load((byte) 0, data);
        // The scale is in 256ths: 256 keeps the font's units and 64 takes a quarter, so widths are
        // checked to within 1 for rounding.
        font.setScale(256);
        int space = data[5] & 0xff, height = (data[1] & 0xff) << 8 | (data[2] & 0xff), depth = data[3] & 0xff;
        assertEquals("unmapped", space, font.getTextWidth("\u00e9"));
        int full = font.getTextWidth("AB");
        font.setScale(64);
        assertEquals(full / 4, font.getTextWidth("AB"), 1);
        int width = font.getTextWidth("AB");

        int[] plain = drawn(g -> font.drawString(g, "AB", 100, 100, 0));
        assertTrue("above the baseline", plain[3] <= 100 && plain[2] < 90);
        int[] top = drawn(g -> font.drawString(g, "AB", 100, 100, Graphics.TOP));
        int[] bottom = drawn(g -> font.drawString(g, "AB", 100, 100, Graphics.BOTTOM));
        int[] centred = drawn(g -> font.drawString(g, "AB", 100, 100, Graphics.HCENTER | Graphics.VCENTER));
        int[] right = drawn(g -> font.drawString(g, "AB", 100, 100, Graphics.RIGHT));
        // Offsets scale by 64 >> 8, a quarter: with a height of 128 units TOP moves the ink 32 px
        // down.
        assertEquals(plain[2] + (height * 64 >> 8), top[2]);
        assertEquals(plain[2] - (depth * 64 >> 8), bottom[2]);
        assertEquals(plain[0] - (width >> 1), centred[0]);
        assertEquals(plain[2] + ((height >> 1) * 64 >> 8), centred[2]);
        assertEquals(plain[0] - width, right[0]);
        assertArrayEquals("an unmapped character draws nothing", new int[]{240, -1, 240, -1},
                drawn(g -> font.drawString(g, "\u00e9", 100, 100, 0)));
        int[] after = drawn(g -> font.drawString(g, "\u00e9AB", 100, 100, 0));
        // A leading unmapped character shifts the rest by the width getTextWidth gives it, the
        // space width asserted above.
        assertEquals("measured as it advances", plain[0] + font.getTextWidth("\u00e9"), after[0]);

        // Mirror 1 swaps the ink's extent, the plain width becoming the height and the reverse,
        // within 2 px; it is set back to 0 at once so later drawing is not turned.
        font.setMirror((byte) 1);
        int[] turned = drawn(g -> font.drawString(g, "AB", 100, 100, 0));
        font.setMirror((byte) 0);
        assertEquals("runs down the screen", plain[1] - plain[0], turned[3] - turned[2], 2);
        assertEquals(plain[3] - plain[2], turned[1] - turned[0], 2);
        assertTrue("head to the right", turned[0] >= 100);
    }

    @Test
    public void wrapTextBreaksAtMarksAndWordsAndCapsTheLines() throws Exception {
        ICUT icut = (ICUT) Phone.midlet;
        short[] lines = new short[100];
        byte space = 5;
        // Arguments: font 0, the text, its start, the line array, the line cap and the width. '|'
        // at 2 and '\n' at 5 each end a line, so lines start at 0, 3 and 6, and the last entry, 7,
        // is the text's end.
        assertEquals(3, icut.wrapText((byte) 0, "AB|CD\nE".getBytes(), (short) 0, lines, (short) 100, (short) 200));
        assertArrayEquals(new short[]{0, 3, 6, 7}, java.util.Arrays.copyOf(lines, 4));

        int fits = cell('A') + cell('B') + space + cell('C');
        assertEquals(2, icut.wrapText((byte) 0, "AB CD".getBytes(), (short) 0, lines, (short) 100, (short) fits));
        assertArrayEquals("back to the space", new short[]{0, 3, 5}, java.util.Arrays.copyOf(lines, 3));
        fits = cell('A') + cell('B') + cell(',') + cell('C');
        assertEquals(2, icut.wrapText((byte) 0, "AB,CD".getBytes(), (short) 0, lines, (short) 100, (short) fits));
        assertArrayEquals("back to the comma", new short[]{0, 3, 5}, java.util.Arrays.copyOf(lines, 3));

        assertEquals("over the cap", 0, icut.wrapText((byte) 0, "A\nB\nC\nD".getBytes(), (short) 0, lines,
                (short) 3, (short) 200));
    }

    @Test
    public void sortByKeySortsTheRowsGivenAndCarriesTheirValues() {
        int[][] rows = {{5, 50}, {1, 10}, {4, 40}, {1, 11}, {0, 0}};
        // The last argument is the last row included: rows 0 to 3 are sorted and row 4 stays.
        ICUT.sortByKey(rows, 0, 3);
        assertEquals(1, rows[0][0]);
        assertEquals(1, rows[1][0]);
        // The two rows of key 1 may come in either order, so only their values' sum, 10 + 11, is
        // checked.
        assertEquals(21, rows[0][1] + rows[1][1]);
        assertArrayEquals(new int[]{4, 40}, rows[2]);
        assertArrayEquals(new int[]{5, 50}, rows[3]);
        assertArrayEquals("outside the range", new int[]{0, 0}, rows[4]);
    }

    private static int mask(String name) throws Exception {
        Field field = ICUT.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static boolean in(String mask, int key) throws Exception {
        // A key is in a mask when the bit at its mapped code is set.
        return (mask(mask) & 1 << ICUT.mapKeyCode(key)) != 0;
    }

    @Test
    public void mapKeyCodeFallsInTheKeyMasks() throws Exception {
        assertTrue(in("KEYS_UP", Canvas.UP) && in("KEYS_UP", Canvas.KEY_NUM2));
        assertTrue(in("KEYS_DOWN", Canvas.DOWN) && in("KEYS_DOWN", Canvas.KEY_NUM8));
        assertTrue(in("KEYS_SELECT", Canvas.FIRE) && in("KEYS_SELECT", -6) && in("KEYS_SELECT", Canvas.KEY_NUM5));
        // Raw codes -5 and -6 are OK keys, and -6 also selects along with FIRE and '5', which is
        // not an OK key; Back takes -7 and '#' but not -6.
        assertTrue(in("KEYS_OK", -5) && in("KEYS_OK", -6) && !in("KEYS_OK", Canvas.KEY_NUM5));
        assertTrue(in("KEYS_BACK", -7) && in("KEYS_BACK", Canvas.KEY_POUND) && !in("KEYS_BACK", -6));
        assertTrue(in("KEY_LEFT", Canvas.LEFT) && in("KEY_RIGHT", Canvas.RIGHT) && in("KEY_CLEAR", -8));
        assertTrue(in("KEY_STAR", Canvas.KEY_STAR));
        for (int digit = 0; digit <= 9; digit++) {
            // Digits map to codes 1 to 10 in order, KEY_NUM0 to 1 and KEY_NUM9 to 10, so each
            // digit has its own bit above bit 0.
            assertEquals("digit " + digit, 2 << digit, 1 << ICUT.mapKeyCode(Canvas.KEY_NUM0 + digit));
        }
        // Code 0 is left for keys that map to nothing.
        assertEquals("unmapped", 0, ICUT.mapKeyCode(-100));
    }
}
