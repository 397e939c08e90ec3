import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs ICUT in MicroEmulator's headless host as a user would: starts it, presses keys on its
 * canvas with the codes the host sends, and reads what the host painted and the record stores.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;
    /** Primary colours of the themes 0 to 3, as ICUT's buildBackground sets them. */
    static final int[] PRIMARY = {0x0efff1, 0xfff600, 0x0096ff, 0xffff00};

    static MIDlet midlet;
    static Canvas canvas;
    static int width, height;
    private static volatile int[] frame;
    private static volatile long frames;

    /** Starts ICUT with the class loader of the test class path. */
    static void start() throws Exception {
        start("--appclassloader", "system");
    }

    /** Starts ICUT anew with the host arguments given, and takes every frame the host paints. */
    static void start(String... hostArgs) throws Exception {
        String[] args = new String[hostArgs.length + 1];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "ICUT";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        } while (canvas == null && System.currentTimeMillis() < end);
        width = canvas.getWidth();
        height = canvas.getHeight();
        Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = deviceDisplay.getClass().getDeclaredField("context");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(deviceDisplay)).getDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
            frame = painted.getRGB(0, 0, width, height, null, 0, width);
            frames++;
        });
    }

    /**
     * Presses and releases each key in a frame of its own: two frames painted after it, the first
     * of which may have been updated before the key came, or a second at most when no more come.
     */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            key("keyPressed", key);
            key("keyReleased", key);
            long wanted = frames + 2;
            for (long end = System.currentTimeMillis() + 1000; frames < wanted && System.currentTimeMillis() < end;) {
                Thread.sleep(5);
            }
        }
    }

    static void key(String event, int key) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    /** Holds a key down for the time given. */
    static void hold(int key, long millis) throws Exception {
        key("keyPressed", key);
        Thread.sleep(millis);
        key("keyReleased", key);
        Thread.sleep(120);
    }

    /** The next frame the host paints, as RGB pixels, row by row. */
    static int[] screen() throws Exception {
        long seen = frames;
        long end = System.currentTimeMillis() + 3000;
        while (frames == seen) {
            if (System.currentTimeMillis() > end) {
                fail("the host painted nothing for 3 s");
            }
            Thread.sleep(5);
        }
        int[] pixels = frame.clone();
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** Frames until one meets the condition, which is returned. */
    static int[] waitFor(String what, long millis, Predicate<int[]> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int[] pixels = screen();
            if (condition.test(pixels)) {
                return pixels;
            }
        }
        fail("not seen within " + millis + " ms: " + what);
        return null;
    }

    /** From start to the menu; a key skips the splash, another the title. */
    static void toMenu() throws Exception {
        waitFor("the splash", 5000, p -> p[0] == 0xffffff && p[center()] != 0xffffff);
        press(FIRE);
        waitFor("the title", 2000, p -> p[0] == 0x102040);
        press(FIRE);
        waitFor("the menu", 2000, p -> items(p) > 0);
    }

    /** From the menu: saves "A" as the first message, and back. */
    static void saveFirstMessageA() throws Exception {
        press(DOWN, FIRE);
        waitFor("the messages", 2000, p -> items(p) == 0);
        press(FIRE, '2', SOFT_LEFT, SOFT_RIGHT);
        waitFor("the menu", 2000, p -> items(p) == 5);
    }

    /** From the menu: picks an item of an entry of the options, and back; gives the record "opt". */
    static byte[] choose(int entry, int item) throws Exception {
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("the options", 2000, p -> items(p) == 4);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE, UP, UP, UP);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        byte[] options = record("opt");
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("the menu", 2000, p -> items(p) == 5);
        return options;
    }

    /** From the menu: Show, and its Start. */
    static void startShow() throws Exception {
        press(FIRE);
        waitFor("Ready?", 2000, p -> items(p) == 0);
        press(SOFT_LEFT);
    }

    /** The top of Help's scroll bar thumb, in the theme colour at the right margin, or -1. */
    static int thumb(int[] pixels) {
        for (int y = 0; y < height; y++) {
            if (near(pixels[y * width + width - 16], 0xffff00)) {
                return y;
            }
        }
        return -1;
    }

    static int center() {
        return height / 2 * width + width / 2;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels) {
            if (near(p, rgb)) {
                n++;
            }
        }
        return n;
    }

    /** Record 1 of a record store of ICUT's, or null. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * The theme colour of a menu: its items are panels of it, a quarter of the width in from the
     * left, and the colour that most of that column shows.
     */
    static int menuColor(int[] pixels) {
        int best = -1, bestCount = 0;
        for (int y = 0; y < height; y++) {
            int rgb = pixels[y * width + width / 4 + 1], n = 0;
            for (int y2 = 0; y2 < height; y2++) {
                if (pixels[y2 * width + width / 4 + 1] == rgb) {
                    n++;
                }
            }
            if (n > bestCount) {
                best = rgb;
                bestCount = n;
            }
        }
        return best;
    }

    /** Runs of the theme colour down a column. */
    private static int[][] runs(int[] pixels, int x, int rgb) {
        int[][] found = new int[height][];
        int n = 0;
        for (int y = 0; y < height; y++) {
            if (pixels[y * width + x] == rgb && (y == 0 || pixels[(y - 1) * width + x] != rgb)) {
                int y2 = y;
                while (y2 < height && pixels[y2 * width + x] == rgb) {
                    y2++;
                }
                found[n++] = new int[]{y, y2};
            }
        }
        int[][] result = new int[n][];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /** The number of menu items: panels taller than 20 px with a theme coloured edge. */
    static int items(int[] pixels) {
        int n = 0;
        for (int[] run : runs(pixels, width / 4 + 1, themeColor(pixels))) {
            if (run[1] - run[0] > 20) {
                n++;
            }
        }
        return n;
    }

    /** The index of the item filled with the theme colour inside its border, or -1. */
    static int cursor(int[] pixels) {
        int rgb = themeColor(pixels);
        int i = 0;
        for (int[] item : runs(pixels, width / 4 + 1, rgb)) {
            if (item[1] - item[0] <= 20) {
                continue;
            }
            for (int[] fill : runs(pixels, width / 4 + 7, rgb)) {
                if (fill[0] > item[0] && fill[1] < item[1]) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    private static int themeColor(int[] pixels) {
        int rgb = menuColor(pixels);
        for (int primary : PRIMARY) {
            if (near(rgb, primary)) {
                return rgb;
            }
        }
        return -1;
    }

    /** Whether two colours match as the host's display shows them, 5, 6 and 5 bits. */
    static boolean near(int a, int b) {
        return Math.abs((a >> 16) - (b >> 16)) < 8 && Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) < 4
                && Math.abs((a & 0xff) - (b & 0xff)) < 8;
    }
}
