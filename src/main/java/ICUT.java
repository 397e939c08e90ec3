/*
 * Runs a MIDlet that shows a chosen text as large scrolling lettering, with a themed menu, a help
 * text viewer and a five-slot multi-tap text editor. Each loop of the GameCanvas thread calls
 * updateFrame, which latches keys, applies any screen change requested in pendingScreen and runs
 * the current screen's phase logic. It then repaints through paintScreen, which draws with the
 * static graphics field. changeScreen and enterScreen load each screen's resources while busy is
 * set, and screens wait in phase 0 until it clears. Options and the five texts persist in two RMS
 * records, and images are recoloured by rewriting the PNG palette chunk and its CRC.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class ICUT extends MIDlet {
    /**
     * Guards startApp so a resume after pauseApp does not start a second loop thread. updateFrame
     * also returns at once until it is set, so frames that run while startApp is still in
     * changeScreen do nothing.
     */
    private static boolean started = false;
    private static boolean quitting = false;
    /**
     * Cleared on quit before resources are released. GameCanvas paints only while this is true, so
     * repaints issued before startApp finishes draw nothing.
     */
    private static boolean running = false;
    /**
     * Cleared by hideNotify and set again by showNotify. While false, both updateFrame and
     * paintScreen return immediately, so the screen logic and drawing freeze.
     */
    public static boolean visible = true;
    /**
     * Milliseconds slept at the top of each loop pass. After every frame it is recomputed as 50
     * minus the time the frame took, then kept within 1 to 50.
     */
    private static int frameDelay = 50;
    private static long frameEndTime;
    private static long frameStartTime;
    private Thread loopThread;
    private Display display;
    private GameCanvas gameCanvas;
    private ResourceImages resources = new ResourceImages();
    private ImageFont smallFont;
    private VectorFont largeFont;
    private StringTable strings;
    //menus/options
    private static byte[] menuItems;
    private static byte menuCursor;
    //menu animation
    private static int animBaseScale = 50;
    private static int animRange = animBaseScale / 5;
    private static int animHalf = animRange >> 1;
    private static byte menuTitleId = 12;
    private static byte menuType = 0;
    private static byte lastMenuIndex;
    private static int imageX;
    private static int imageY;
    /**
     * Kept in eighths of a pixel: updateScroll adds scrollSpeed to it each frame and
     * drawScrollList shifts it right by 3. At the top speed of 64 the text moves 8 pixels a frame.
     */
    private static int scrollOffset = 0;
    /**
     * Written by the draw methods during paint and read by updateScroll on the next frame, so the
     * scroll clamp uses the height from the last paint.
     */
    private static int viewHeight;
    private static int scrollSpeed;
    /**
     * Five byte arrays, one per entry slot. A slot that holds no user text holds the bytes of
     * string 8 instead, and entryFilled tells the two cases apart.
     */
    private static byte[][] textEntries;
    private static boolean[] entryFilled;
    /**
     * Index into editText. While editing, editText always ends with one extra space, so
     * charAt(caretPos) is valid even when the caret sits after the last real character.
     */
    private static int caretPos;
    private static int selectedEntry = 0;
    /**
     * pressedKey is the digit pressed this frame, or -1. lastKey is the digit of the current
     * multi-tap cycle and indexes keyLetters.
     */
    private static byte pressedKey = -1;
    private static byte lastKey = -1;
    private static boolean editing = false;
    /**
     * True while the last digit press was at most 1000 ms ago. A further press of the same digit
     * then cycles the letter in place instead of inserting a new one.
     */
    private static boolean keyRepeat = false;
    private static String editText = "";
    /**
     * Indexed by digit, each string lists that key's letters in multi-tap order. For example, key
     * 2 gives A, B, C, 2 and then wraps back to A.
     */
    private static final String[] keyLetters = {" 0", ".,?!'\"1-()@/:_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9"};
    private static byte letterIndex;
    /**
     * Stage of the show screen: 0 shows the start prompt, 1 shows the waves while a text is
     * chosen, and 2 scrolls the chosen text.
     */
    private static byte screenState = 0;
    /**
     * Shared by two screens. The editor uses it for the one-second multi-tap window, and the show
     * screen uses it for the five-second choosing window.
     */
    private static long lastKeyTime;
    private static long timerStart;
    /**
     * String table id shown when no filled entry is chosen; refreshPickText keeps it between 33
     * and 82.
     */
    private static byte randomStringId = 33;
    /**
     * Entry chosen on the show screen: -1 means a string table text, and 0 to 4 pick one of the
     * five entry slots.
     */
    private static byte selectedRow = -1;
    /**
     * scrollPos is the current travel in pixels. maxScroll, timerSpan (milliseconds per pixel) and
     * timerLength (milliseconds per full pass) are set by refreshPickText.
     */
    private static int scrollPos = 0;
    private static int maxScroll;
    private static int timerSpan;
    private static int timerLength;
    //colors
    private static int baseColor = 9543077;
    private static int borderColor = 9543077;
    private static int primaryColor = 983025;
    private static int secondaryColor = 941567;
    private static int accentColor = 8496848;
    private static int shadowColor = 1063531;
    private static int highlightColor = 16777158;
    private static int textColor = 15724470;
    /**
     * Selects a palette in buildBackground, which handles values 0 to 3. Theme 2 also switches to
     * flat fills and draws the two soft key images instead of the nine-slice frame.
     */
    private static byte themeId = 3;
    private Image rightSoftImage;
    private Image leftSoftImage;
    /**
     * waveStyle picks the trace drawn by updateWaves, and waveMotion picks how the waves change
     * each frame. waveParams holds four ints per wave: phase, phase step per row, amplitude and
     * phase drift per frame.
     */
    private static byte waveStyle = 0;
    private static byte waveMotion = 1;
    private static byte waveCount = 3;
    private static int[] waveParams = new int[4 * waveCount];
    /**
     * Set by enterScreen while a screen loads. Screens stay in phase 0 until it is false, and
     * paintScreen draws the spinner in phase 0 only while it is set.
     */
    private static boolean busy = false;
    // Screen
    private static byte screenId;
    /**
     * Screen requested during an update, applied at the start of the next updateFrame; -1 means no
     * change is waiting.
     */
    private static byte pendingScreen;
    private static byte lastScreenId;
    /**
     * Each screen starts in phase 0 after changeScreen and advances through its phases in
     * updateFrame. paintScreen draws only the spinner while the phase is 0.
     */
    private static byte screenPhase;
    private static int transitionFrame;
    private static int idleFrames;
    private static long phaseStart;
    private static Graphics graphics;
    //recolor
    private static short[] tintMatrix = new short[9];
    /**
     * imageBytes keeps the untouched PNG bytes and tintedBytes is the copy rebuilt with a new
     * palette each time. The palette fields hold the offset of the PLTE type field, the chunk data
     * length, the stored CRC and the entry count.
     */
    private static byte[] imageBytes;
    private static byte[] tintedBytes;
    private static int[] crcTable;
    private static int pngPaletteOffset = -1;
    private static int pngPaletteLength = 0;
    private static int pngPaletteCrc = 0;
    private static int paletteCount;
    /**
     * Starts at -2 so the first real id passed to getImageById always differs from it.
     */
    private static int lastImageId = -2;
    private static Image[] iconImages;
    private static Image[] panelImages;
    /**
     * Eight shorts per panel: left, centre and right widths, top, centre and bottom heights, a
     * centre-fill flag, and the content border.
     */
    private static short[][] panelSlices;
    private static final byte[][] gridIndices = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
    /**
     * Signed samples loaded from resource 9. waveLength becomes the table length, and waveHalf
     * becomes a quarter of it, which is 90 for the default 360.
     */
    private static byte[] waveTable;
    private static int waveLength = 360;
    private static int waveHalf = 90;
    private static Random random = new Random();
    //text scroll
    private static byte[] wrapBytes;
    private static short lineCount;
    /**
     * Start offset of each wrapped line in wrapBytes. The entry after the last line holds the text
     * length, so line i spans lineOffsets[i] up to lineOffsets[i + 1].
     */
    private static short[] lineOffsets;
    private static int textHeightTotal;
    private static int textWidth;
    private static byte textFont;
    private static byte textStyle = 2;
    //storage
    private static RecordStore recordStore;
    private static final String RECORD_NAME = "opt";
    private static final String TEXT_RECORD_NAME = "txt";
    // Record data slots
    private static int SLOT_RESERVED = 0;
    private static int SLOT_THEME = 1;
    private static int SLOT_TEXT_STYLE = 2;
    private static int SLOT_WAVE_STYLE = 3;
    private static int SLOT_EXTRA = 4;
    private static byte[] options = new byte[5];
    /**
     * Set by writeRecord when the record store reports it is full, and reset at the start of every
     * write.
     */
    public static boolean storageFull = false;
    /**
     * Canvas size capped by GameCanvas.run to at most 240 by 320; all layout is computed from
     * these values.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static Image backgroundImage;
    /**
     * String ids of the soft key labels; -1 hides that label.
     */
    private static byte softKeyLeft = -1;
    private static byte softKeyRight = -1;
    private static boolean softKeysDirty;
    private static short keyCode;
    private static short fontHeight;
    /**
     * Written by the canvas key callbacks: index 0 collects keys pressed since the last latch, 1
     * the keys currently held, and 2 keys released since the last latch. Each bit is a code from
     * mapKeyCode. latchKeys copies them into currentKeys and into keysDown and keysHeld, which the
     * screen handlers read.
     */
    private static long[] pendingKeys = new long[3];
    private static long[] currentKeys = new long[3];
    private static long keysDown;
    private static long keysHeld;

    private static final int ENTRIES_MAX_COUNT = 5;
    //menu types
    private static final byte MENU_TYPE_MAIN = 0,
            MENU_TYPE_THEME = 1,
            MENU_TYPE_OPTION = 2,
            MENU_TYPE_STYLE = 3,
            MENU_TYPE_WAVE = 4;
    // Screen ids
    private static final byte SCREEN_LOADER = 0,
            SCREEN_SPLASH = 1,
            SCREEN_MAIN = 2,
            SCREEN_MENU = 3,
            SCREEN_SHOW = 4,
            SCREEN_HELP = 5,
            SCREEN_EDIT = 6;
    // key masks, bit n is set for mapped key code n
    private static final int KEYS_UP = 0x2008;        // up or 2
    private static final int KEYS_DOWN = 0x4200;      // down or 8
    private static final int KEYS_SELECT = 0xA00040;  // left soft key, fire or 5
    private static final int KEYS_OK = 0xA00000;      // left soft key or fire
    private static final int KEYS_BACK = 0x1001000;   // right soft key or #
    /**
     * Single bits: 15 and 16 are the LEFT and RIGHT codes, 25 is the code for key -8, and 11 is
     * the star key.
     */
    private static final int KEY_LEFT = 0x8000;
    private static final int KEY_RIGHT = 0x10000;
    private static final int KEY_CLEAR = 0x2000000;
    private static final int KEY_STAR = 0x800;

    /**
     * Creates a new instance of the game
     */
    public ICUT() {
        // The canvas goes full screen, so the layout covers the whole display and the labels are
        // drawn by the code itself.
        quitting = false;
        gameCanvas = new GameCanvas();
        gameCanvas.setFullScreenMode(true);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // The loop thread starts before changeScreen and before started is set, so any frame it
        // runs meanwhile returns early in updateFrame. running is set last so painting begins only
        // once the loader screen is in place.
        if (!started) {
            display.setCurrent(gameCanvas);
            loopThread = new Thread(gameCanvas);
            loopThread.setPriority(Thread.MAX_PRIORITY);
            loopThread.start();
            changeScreen(SCREEN_LOADER);
            running = true;
            started = true;
        }
    }

    public void pauseApp() {
        // Goes through hideNotify, which clears visible and the key state, so updates and painting
        // stop until showNotify runs.
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Ends the loop in GameCanvas.run, which calls this method again after the loop and then
        // notifyDestroyed.
        quitting = true;
        running = false;
    }

    private void initMenuScreen() {
        // Copies the stored options in before buildBackground runs, because the palette and the
        // recoloured font images depend on themeId. smallFont must already exist from
        // initFontsAndMenu.
        themeId = options[SLOT_THEME];
        textStyle = options[SLOT_TEXT_STYLE];
        waveStyle = options[SLOT_WAVE_STYLE];

        // initialize resources
        rightSoftImage = resources.getImage(5);
        leftSoftImage = resources.getImage(6);

        //initialize graphics
        buildBackground();
        // Shift binds looser than minus, so this is (screenWidth - width) >> 1. A 200 pixel image
        // on a 240 pixel screen is placed at 20.
        imageX = screenWidth - backgroundImage.getWidth() >> 1;
        imageY = screenHeight - backgroundImage.getHeight() >> 1;
        setMenu(MENU_TYPE_MAIN);
        initPanels();

        // Shows string 0 on the left soft key and hides the right one.
        setSoftKeys((byte) 0, (byte) -1);

        smallFont.setCurrent((byte) 0);
        largeFont.setMirror((byte) 0);
        largeFont.setCurrent((byte) 0);
    }

    /**
     * Loads a menu's title and item string ids and puts the cursor on the item for the current
     * setting. handleMenuInput maps it back: for example, themeId 0 puts the cursor on index 1,
     * item 18, and choosing 18 sets themeId 0 again. A setting with no case leaves the cursor
     * where it was.
     */
    private void setMenu(byte type) {
        switch (type) {
            case MENU_TYPE_MAIN:
                menuTitleId = 12;
                menuItems = new byte[]{14, 15, 6, 3, 7};
                menuCursor = 0;
                break;
            case MENU_TYPE_THEME:
                menuTitleId = 17;
                menuItems = new byte[]{23, 18, 19, 20};
                switch (themeId) {
                    case 0:
                        menuCursor = 1;
                        break;
                    case 1:
                        menuCursor = 3;
                        break;
                    case 2:
                        menuCursor = 0;
                        break;
                    case 3:
                        menuCursor = 2;
                        break;
                    case 5:
                        menuCursor = 4;
                        break;
                }
                break;
            case MENU_TYPE_OPTION:
                menuTitleId = 3;
                menuItems = new byte[]{17, 24, 29, 2};
                menuCursor = 0;
                break;
            case MENU_TYPE_STYLE:
                menuTitleId = 24;
                menuItems = new byte[]{25, 27, 28, 26};
                switch (textStyle) {
                    case 0:
                        menuCursor = 0;
                        break;
                    case 1:
                        menuCursor = 3;
                        break;
                    case 2:
                        menuCursor = 1;
                        break;
                    case 3:
                        menuCursor = 2;
                        break;
                }
                break;
            case MENU_TYPE_WAVE:
                menuTitleId = 29;
                menuItems = new byte[]{30, 31, 32};
                switch (waveStyle) {
                    case 0:
                        menuCursor = 0;
                        break;
                    case 1:
                        menuCursor = 1;
                        break;
                    case 2:
                        menuCursor = 2;
                        break;
                }
                break;
        }
        menuType = type;
    }

    private void drawMenu() {
        drawBackground();
        // The block of items is centred vertically. With a 10 pixel font and five items,
        // panelHeight is 26, the block is 34 times 5 plus 20, which is 190, and on a 320 pixel
        // screen the title sits at 65.
        final int middleX = screenWidth >> 1,
                panelWidth = screenWidth >> 1,
                panelHeight = smallFont.getHeight((byte) 0) + 16,
                menuAreaHeight = (8 + panelHeight) * menuItems.length + smallFont.getCurrentHeight() * 2,
                menuMiddleY = screenHeight - menuAreaHeight >> 1;

        // A counter of 80 ms steps runs 0 to 9 and is folded into a triangle 0, 1 up to 5 and back
        // down, so the title scale rises and falls between 50 and 55 every 800 ms.
        final int time = (int) (System.currentTimeMillis() / 80L % animRange);
        largeFont.setScale(animBaseScale + (time > animHalf ? animRange - time : time));
        graphics.setColor(primaryColor);

        // Font id 64 sends the text to the large font in style 0, as drawFontStringKey tests for
        // 64 and up.
        drawStringByKey(64, menuTitleId, middleX, menuMiddleY, Graphics.HCENTER | Graphics.VCENTER);
        // Resets the clip to the full screen before the items are drawn, whatever state the title
        // drawing left it in.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The first item sits two small-font lines below the title, and each later one 8 pixels
        // below the previous panel.
        int y = menuMiddleY + smallFont.getCurrentHeight() * 2;
        for (int i = 0; i < menuItems.length; i++) {
            drawMenuItem(menuItems[i], i == menuCursor,
                    screenWidth - panelWidth >> 1, y, panelWidth, panelHeight);
            y += panelHeight + 8;
        }
        drawSoftKeys();
    }

    private void drawMenuItem(byte menuId, boolean active, int screenX,
        int screenY, int width, int height) {
        // Draws up to three nested rectangles: a primary-colour outer box, a border-colour box 4
        // pixels in, and for the active item a primary box 2 more pixels in. The label uses small
        // font image 1, whose colours are swapped, on the active item and image 0 otherwise. The
        // text is centred on the screen, not on screenX, and 2 pixels above the panel's middle.
        graphics.setColor(primaryColor);
        graphics.fillRect(screenX, screenY, width, height);
        int textMiddleY = screenY + height / 2 - 2;
        // draw border for non-selected
        graphics.setColor(borderColor);
        screenX += 4;
        screenY += 4;
        width -= 8;
        height -= 8;
        graphics.fillRect(screenX, screenY, width, height);
        if (active) {
            graphics.setColor(primaryColor);
            screenX += 2;
            screenY += 2;
            width -= 4;
            height -= 4;
            graphics.fillRect(screenX, screenY, width, height);
            drawStringByKey(1, menuId, screenWidth >> 1, textMiddleY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawStringByKey(0, menuId, screenWidth >> 1, textMiddleY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void handleMenuInput() {
        // Only keys latched as pressed this frame count, and the else-if chain handles at most one
        // action per frame. The cursor stops at both ends instead of wrapping.
        if (isKeyPressed(KEYS_UP)) {
            if (menuCursor > 0) {
                menuCursor--;
            }
        } else if (isKeyPressed(KEYS_DOWN)) {
            if (menuCursor < menuItems.length - 1) {
                menuCursor++;
            }
        } else if (isKeyPressed(KEYS_SELECT)) {
            switch (menuType) {
                case MENU_TYPE_MAIN:
                    // Items are matched by their string ids, not their positions, so an item can
                    // be reordered in setMenu without touching this code.
                    switch (menuItems[menuCursor]) {
                        case 3:
                            setMenu(MENU_TYPE_OPTION);
                            lastMenuIndex = 0;
                            break;
                        case 6:
                            pendingScreen = SCREEN_HELP;
                            break;
                        case 7:
                            // Ends the loop in GameCanvas.run, which then calls destroyApp and
                            // notifyDestroyed. Clearing running first stops painting, so the
                            // images released by releaseResources are not drawn.
                            quitting = true;
                            running = false;
                            releaseResources();
                            break;
                        case 14:
                            pendingScreen = SCREEN_SHOW;
                            break;
                        case 15:
                            pendingScreen = SCREEN_EDIT;
                            break;
                    }
                    break;
                case MENU_TYPE_THEME:
                    switch (menuItems[menuCursor]) {
                        case 18:
                            themeId = 0;
                            break;
                        case 19:
                            themeId = 3;
                            break;
                        case 20:
                            themeId = 1;
                            break;
                        case 21:
                            themeId = 4;
                            break;
                        case 22:
                            themeId = 5;
                            break;
                        case 23:
                            themeId = 2;
                            break;
                    }
                    // The whole five-byte options array is rewritten on each change.
                    // buildBackground runs at once so the new palette and the recoloured font
                    // images show on the next paint.
                    options[SLOT_THEME] = themeId;
                    saveOptions();
                    buildBackground();
                    setMenu(MENU_TYPE_OPTION);
                    break;
                case MENU_TYPE_OPTION:
                    switch (menuItems[menuCursor]) {
                        case 2:
                            setMenu(MENU_TYPE_MAIN);
                            break;
                        case 17:
                            setMenu(MENU_TYPE_THEME);
                            break;
                        case 24:
                            setMenu(MENU_TYPE_STYLE);
                            break;
                        case 29:
                            setMenu(MENU_TYPE_WAVE);
                            break;
                    }
                    // Records the option-menu cursor position as it stood when the submenu was
                    // chosen.
                    lastMenuIndex = menuCursor;
                    break;
                case MENU_TYPE_STYLE:
                    switch (menuItems[menuCursor]) {
                        case 25:
                            textStyle = 0;
                            break;
                        case 26:
                            textStyle = 1;
                            break;
                        case 27:
                            textStyle = 2;
                            break;
                        case 28:
                            textStyle = 3;
                            break;
                    }
                    options[SLOT_TEXT_STYLE] = textStyle;
                    saveOptions();
                    setMenu(MENU_TYPE_OPTION);
                    break;
                case MENU_TYPE_WAVE:
                    switch (menuItems[menuCursor]) {
                        case 30:
                            waveStyle = 0;
                            break;
                        case 31:
                            waveStyle = 1;
                            break;
                        case 32:
                            waveStyle = 2;
                            break;
                    }
                    options[SLOT_WAVE_STYLE] = waveStyle;
                    saveOptions();
                    setMenu(MENU_TYPE_OPTION);
                    break;
            }
        }
    }

    private void releaseResources() {
        // Drops the image references so they can be collected; drawBackground rebuilds the
        // background if it is null when drawn again.
        backgroundImage = null;
        leftSoftImage = null;
        rightSoftImage = null;
        smallFont.release();
        releaseIcons();
        releasePanels();
    }

    private void initScrollScreen() {
        smallFont.setCurrent((byte) 0);
        setSoftKeys((byte) -1, (byte) 2);
        // The text width leaves three panel borders, so with a border of 16 a 240 pixel screen
        // gives 192 pixels. Theme 2 uses the width left beside the two soft key images instead.
        int pnlWidth = screenWidth - getPanelBorder((byte) 0) * 3;
        if (themeId == 2 && rightSoftImage != null && leftSoftImage != null) {
            pnlWidth = screenWidth - rightSoftImage.getWidth() - leftSoftImage.getWidth();
        }
        // Wraps resource 8 with font 0 into at most 100 lines.
        initTextScroll(0, 8, pnlWidth);
        scrollOffset = 0;
    }

    private void drawScrollList() {
        drawBackground();
        final int middleX = screenWidth >> 1,
                titleY = getPanelBorder((byte) 0) + 20;
        final int time = (int) (System.currentTimeMillis() / 80L % animRange);
        largeFont.setScale(animBaseScale + (time > animHalf ? animRange - time : time));
        graphics.setColor(primaryColor);
        drawStringByKey(64, (byte) 6, middleX, titleY, Graphics.HCENTER | Graphics.VCENTER);
        // The text starts the lowest title scale below the title, which is 40 pixels with the
        // default animation values.
        final int startY = titleY + (animBaseScale - animRange);
        final int startX = screenWidth - textWidth >> 1;
        if (themeId == 2 && leftSoftImage != null) {
            leftSoftImage.getWidth();
        }
        // The visible text height runs from the text top down to one border plus one small-font
        // line above the bottom.
        viewHeight = screenHeight - startY - getPanelBorder((byte) 0) - smallFont.getHeight((byte) 0);
        graphics.setClip(getPanelBorder((byte) 0), startY, screenWidth - getPanelBorder((byte) 0) * 2, viewHeight);

        // Converts the eighths-of-a-pixel offset to pixels and keeps it within the scrollable
        // range.
        int offset = scrollOffset >> 3;
        if (offset < 0) {
            offset = 0;
        }
        if (offset > textHeightTotal - viewHeight) {
            offset = textHeightTotal - viewHeight;
        }

        drawTextLines(getPanelBorder((byte) 0), startY - offset);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(primaryColor);
        int barMargin = getPanelBorder((byte) 0);
        if (themeId == 2 && rightSoftImage != null) {
            barMargin = rightSoftImage.getWidth();
        }
        // The scroll bar is 2 pixels wide, at the panel border or beside the right soft image in
        // theme 2. Its thumb is proportional: with 600 pixels of text, a 200 pixel view and an
        // offset of 100, the thumb starts 33 pixels down and is 66 tall.
        graphics.fillRect(
                screenWidth - barMargin,
                startY + offset * viewHeight / textHeightTotal,
                2, viewHeight * viewHeight / textHeightTotal);
        drawSoftKeys();
    }

    private void updateScroll() {
        // Holding up or down accelerates by 6 per frame up to 64 eighths of a pixel, which is 8
        // pixels a frame. Releasing both slows by 3 per frame until stopped, so the scroll coasts.
        if (isKeyHeld(KEYS_UP)) {
            scrollSpeed -= 6;
            if (scrollSpeed < -64) {
                scrollSpeed = -64;
            }
        } else if (isKeyHeld(KEYS_DOWN)) {
            scrollSpeed += 6;
            if (scrollSpeed > 64) {
                scrollSpeed = 64;
            }
        } else {
            if (scrollSpeed > 0) {
                scrollSpeed -= 3;
                if (scrollSpeed < 0) {
                    scrollSpeed = 0;
                }
            }
            if (scrollSpeed < 0) {
                scrollSpeed += 3;
                if (scrollSpeed > 0) {
                    scrollSpeed = 0;
                }
            }
        }
        scrollOffset += scrollSpeed;
        if (scrollOffset < 0) {
            scrollOffset = 0;
            scrollSpeed = 0;
        }
        // The limit is (textHeightTotal - viewHeight) << 3, since shift binds looser than minus.
        // Hitting either limit also zeroes the speed so the text does not keep pressing against
        // the edge.
        if (scrollOffset > textHeightTotal - viewHeight << 3) {
            scrollOffset = textHeightTotal - viewHeight << 3;
            scrollSpeed = 0;
        }
        if (isKeyPressed(KEYS_BACK)) {
            // Frees the wrapped text before leaving; initScrollScreen wraps it again on the next
            // visit.
            clearTextLines();
            pendingScreen = SCREEN_MENU;
        }
    }

    private void initEntryScreen() {
        smallFont.setCurrent((byte) 0);
        // Left soft key shows string 15 and right shows string 2 while browsing; editing switches
        // them to 0 and 1.
        setSoftKeys((byte) 15, (byte) 2);
        caretPos = 0;
        selectedEntry = 0;
        editing = false;
        pressedKey = -1;
        editText = "";
    }

    private void drawEntryList() {
        drawBackground();
        final int middleX = screenWidth >> 1,
                titleY = getPanelBorder((byte) 0) + 20;
        final int time = (int) (System.currentTimeMillis() / 80L % animRange);
        largeFont.setScale(animBaseScale + (time > animHalf ? animRange - time : time));
        graphics.setColor(primaryColor);
        drawStringByKey(64, (byte) 15, middleX, titleY, Graphics.HCENTER | Graphics.VCENTER);
        final int startY = titleY + (animBaseScale - animRange);
        // Rows start two borders in from the left and take four borders off the width. Each row
        // has a 30 pixel column for its number and clips its text to the rest.
        final int startX = getPanelBorder((byte) 0) * 2;
        viewHeight = screenHeight - startY - getPanelBorder((byte) 0) - smallFont.getHeight((byte) 0);
        final int panelWidth = screenWidth - getPanelBorder((byte) 0) * 4;
        graphics.setClip(startX, startY, panelWidth, viewHeight);
        try {
            int textStart = 30, y = startY;
            for (int i = 0; i < ENTRIES_MAX_COUNT; i++) {
                // draw option number
                drawFontString((i + 1) + ") ", startX, y, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(startX + textStart, y, panelWidth - textStart, viewHeight);
                // An exception anywhere in this loop, including a failed decode, skips the
                // remaining rows; the full-screen clip is restored after the catch either way.
                String text = new String(textEntries[i], "UTF-8");
                if (selectedEntry == i) {
                    if (editing) {
                        final int textWidthPixels = smallFont.getTextWidth(editText);
                        // When the text is wider than the row, it is right-aligned so its end,
                        // where the caret usually is, stays visible.
                        if (textWidthPixels < graphics.getClipWidth()) {
                            // text fits, draw it from the start of the row
                            drawFontStringKey(0, editText, startX + textStart, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // text is too long, align it to the right edge
                            drawFontStringKey(0, editText, startX + panelWidth, y, Graphics.TOP | Graphics.RIGHT);
                        }

                        // draw caret
                        final int caretIndex = keyRepeat && caretPos > 0 ? caretPos - 1 : caretPos;
                        final int caretPixels = smallFont.getTextWidth(editText.substring(0, caretIndex));
                        // Blinks the caret: 5 ms steps counted modulo 100 show it for the upper
                        // half, about 245 ms of every 500.
                        if (System.currentTimeMillis() / 5L % 100L > 50L) {
                            graphics.setColor(primaryColor);
                            if (textWidthPixels < graphics.getClipWidth()) {
                                graphics.fillRect(startX + textStart + caretPixels, y,
                                        smallFont.getTextWidth("" + editText.charAt(caretIndex)),
                                        smallFont.getCurrentHeight());
                                drawFontStringKey(1, "" + editText.charAt(caretIndex), startX + textStart + caretPixels, y,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                // In the right-aligned case the box is drawn one space-width left
                                // of the right edge, over the last visible character, and that
                                // character is redrawn inverted with a space after it.
                                graphics.fillRect(startX + panelWidth
                                        - smallFont.getTextWidth(" " + editText.charAt(caretIndex)), y,
                                        smallFont.getTextWidth("" + editText.charAt(caretIndex)),
                                        smallFont.getCurrentHeight());
                                drawFontStringKey(1, editText.charAt(caretIndex) + " ", startX + panelWidth, y,
                                        Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    } else {
                        // selected non-editing option, then draw highlighted box behind the text
                        graphics.setColor(primaryColor);
                        graphics.fillRect(startX + textStart, y, smallFont.getTextWidth(text), smallFont.getCurrentHeight());
                        drawFontStringKey(1, text, startX + textStart, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    drawFontStringKey(0, text, startX + textStart, y, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(startX, y, panelWidth, viewHeight);
                y += smallFont.getCurrentHeight();
            }
        } catch (Exception ex) {
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys();
    }

    private void handleEntryInput() {
        if (editing) {
            pressedKey = -1;
            // Moving left also cuts off everything from the new caret position onward and puts
            // back the trailing space. For example, "AB " with the caret at 2 becomes "A " with
            // the caret at 1.
            if (isKeyPressed(KEY_LEFT)) {
                if (caretPos > 0) {
                    caretPos--;
                    editText = editText.substring(0, caretPos);
                    editText += " ";
                }
            } else if (isKeyPressed(KEY_RIGHT)) {
                // Moving right past the end appends a space, keeping the rule that the caret
                // always has a character under it.
                if (caretPos < editText.length()) {
                    caretPos++;
                    if (caretPos == editText.length()) {
                        editText += " ";
                    }
                }
            } else if (isKeyPressed(KEYS_OK)) {
                // Saves the trimmed text, or restores string 8 and marks the slot empty when only
                // spaces remain. All five slots are then rewritten to the record.
                if (editText.trim().length() > 0) {
                    textEntries[selectedEntry] = editText.trim().getBytes();
                    entryFilled[selectedEntry] = true;
                } else {
                    textEntries[selectedEntry] = StringTable.get(8).getBytes();
                    entryFilled[selectedEntry] = false;
                }
                saveTextEntries();
                setSoftKeys((byte) 15, (byte) 2);
                editing = false;
            } else if (isKeyPressed(KEYS_BACK)) {
                setSoftKeys((byte) 15, (byte) 2);
                editing = false;
            } else if (isKeyPressed(KEY_CLEAR)) {
                // Deletes the character before the caret and closes any open multi-tap cycle, so
                // the next digit inserts a fresh letter.
                if (caretPos > 0) {
                    caretPos--;
                    editText = editText.substring(0, caretPos) + editText.substring(caretPos + 1);
                }
                keyRepeat = false;
                lastKeyTime = 0L;
            // digit keys 0-9
            } else if (isKeyPressed(2)) {
                pressedKey = 0;
            } else if (isKeyPressed(4)) {
                pressedKey = 1;
            } else if (isKeyPressed(8)) {
                pressedKey = 2;
            } else if (isKeyPressed(16)) {
                pressedKey = 3;
            } else if (isKeyPressed(32)) {
                pressedKey = 4;
            } else if (isKeyPressed(64)) {
                pressedKey = 5;
            } else if (isKeyPressed(128)) {
                pressedKey = 6;
            } else if (isKeyPressed(256)) {
                pressedKey = 7;
            } else if (isKeyPressed(512)) {
                pressedKey = 8;
            } else if (isKeyPressed(1024)) {
                pressedKey = 9;
            }
            // Recomputed every frame, so it lapses one second after the last digit even when no
            // key is pressed.
            keyRepeat = System.currentTimeMillis() - lastKeyTime <= 1000L;
            if (pressedKey != -1) {
                lastKeyTime = System.currentTimeMillis();
                if (lastKey != pressedKey) {
                    keyRepeat = false;
                }
                // On a repeat the letter just before the caret is replaced and the caret stays
                // put. For example, on " " pressing 2 gives "A " with the caret at 1, pressing 2
                // again within a second gives "B " with the caret still at 1, and then pressing 3
                // gives "BD " with the caret at 2.
                boolean isRepeat = true;
                if (keyRepeat) {
                    letterIndex++;
                    // The modulo wraps the cycle: "ABC2" has four letters, so a fifth press
                    // returns to A.
                    letterIndex %= keyLetters[lastKey].length();
                } else {
                    letterIndex = 0;
                    keyRepeat = true;
                    lastKey = pressedKey;
                    isRepeat = false;
                }
                String chosenLetter = keyLetters[lastKey].substring(letterIndex, letterIndex + 1);

                // Covers a repeat with the caret at 0, which has no letter before it to replace,
                // so the letter is put at the front.
                if (caretPos - (isRepeat ? 1 : 0) < 0) {
                    editText = chosenLetter + editText;
                } else {
                    editText = editText.substring(0, caretPos - (isRepeat ? 1 : 0)) + chosenLetter + editText.substring(caretPos);
                }
                if (!isRepeat) {
                    caretPos++;
                }
            }
        } else {
            if (isKeyPressed(KEYS_UP)) {
                if (selectedEntry > 0) {
                    selectedEntry--;
                }
            } else if (isKeyPressed(KEYS_DOWN)) {
                if (selectedEntry < ENTRIES_MAX_COUNT - 1) {
                    selectedEntry++;
                }
            } else if (isKeyPressed(KEYS_SELECT)) {
                // A slot holding the placeholder starts editing empty rather than with the
                // placeholder text.
                editText = "";
                try {
                    if (entryFilled[selectedEntry]) {
                        editText = new String(textEntries[selectedEntry], "UTF-8");
                    }
                } catch (Exception ex) {
                }
                setSoftKeys((byte) 0, (byte) 1);
                // The caret starts after the existing text, and the trailing space is appended for
                // it to sit on.
                caretPos = editText.length();
                editText += " ";
                editing = true;
            }
            // A separate if, not part of the chain above, so Back is honoured in the same frame as
            // a movement key.
            if (isKeyPressed(KEYS_BACK)) {
                clearTextLines();
                pendingScreen = SCREEN_MENU;
            }
        }
    }

    private void loadTextEntries() {
        // Every slot starts as string 8 and unfilled. The record then fills the slots whose
        // segments are non-empty, and if decoding throws, the defaults stay.
        textEntries = new byte[ENTRIES_MAX_COUNT][];
        entryFilled = new boolean[ENTRIES_MAX_COUNT];
        for (int i = 0; i < ENTRIES_MAX_COUNT; i++) {
            textEntries[i] = StringTable.get(8).getBytes();
            entryFilled[i] = false;
        }
        byte[] data = readRecord(TEXT_RECORD_NAME);
        if (data != null) {
            try {
                // The record is the slot texts joined and ended by '|', so an empty segment marks
                // an unfilled slot.
                String[] entries = strings.split(new String(data, "UTF-8"), '|');
                for (int i = 0; i < ENTRIES_MAX_COUNT; i++) {
                    if (i < entries.length && entries[i].length() > 0) {
                        textEntries[i] = entries[i].getBytes();
                        entryFilled[i] = true;
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    private void saveTextEntries() {
        // Each slot writes its text, or nothing if unfilled, followed by '|'. For example, "HI",
        // empty, "YO", empty, empty gives "HI||YO|||" in 9 bytes: five separators plus the text
        // lengths. None of the multi-tap letters is '|', so typed text cannot break the format.
        int size = ENTRIES_MAX_COUNT;
        for (int i = 0; i < ENTRIES_MAX_COUNT; i++) {
            if (entryFilled[i]) {
                size += textEntries[i].length;
            }
        }
        byte[] data = new byte[size];
        int a = 0;
        for (int i = 0; i < ENTRIES_MAX_COUNT; i++) {
            if (entryFilled[i]) {
                System.arraycopy(textEntries[i], 0, data, a, textEntries[i].length);
                a += textEntries[i].length;
            }
            data[a++] = '|';
        }
        writeRecord(TEXT_RECORD_NAME, data);
    }

    private void initPickScreen() {
        smallFont.setCurrent((byte) 0);
        setSoftKeys((byte) 4, (byte) 2);
        screenState = 0;
        // init wave/graphics
        loadWaveTable();
        initWaves(screenHeight, screenWidth);
        // Switches the large font to mirror mode 1 for this screen; initMenuScreen sets it back to
        // 0.
        largeFont.setMirror((byte) 1);
    }

    private void drawPickScreen() {
        drawBackground();
        switch (screenState) {
            case 0: {
                // Here the counter runs over 20 steps of 80 ms and folds at 10, so the prompt
                // scale rises and falls between 50 and 60 every 1.6 seconds.
                int f = (int) (System.currentTimeMillis() / 80L % (animRange << 1));
                largeFont.setScale(animBaseScale + (f > animRange ? (animRange << 1) - f : f));
                graphics.setColor(primaryColor);
                largeFont.setCurrent((byte) 0);
                drawStringByKey(64, (byte) 16, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 1: {
                // Draws the waves across the whole screen with a line down the middle, string 13
                // near the right edge and string 11 near the left.
                updateWaves(0, 0, screenWidth, screenHeight);
                graphics.setColor(highlightColor);
                graphics.drawLine(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
                graphics.setColor(secondaryColor);
                largeFont.setScale(animBaseScale - animRange);
                drawStringByKey(64, (byte) 13, screenWidth - getPanelBorder((byte) 0), screenHeight >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                drawStringByKey(64, (byte) 11, getPanelBorder((byte) 0) << 1, screenHeight >> 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 2: {
                graphics.setColor(primaryColor);
                // A filled chosen entry is drawn with the large font in the chosen text style.
                // Otherwise the string table text is drawn. Its anchor starts at the bottom edge
                // and moves up as scrollPos grows.
                if (selectedRow != -1 && entryFilled[selectedRow]) {
                    drawFontStringKey(0x40 | textStyle, new String(textEntries[selectedRow]),
                            (screenWidth >> 1) + getPanelBorder((byte) 0), screenHeight - scrollPos,
                            Graphics.VCENTER | Graphics.LEFT);
                    break;
                }
                drawStringByKey(0x40 | textStyle, randomStringId, (screenWidth >> 1) + getPanelBorder((byte) 0),
                        screenHeight - scrollPos, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
        }

        drawSoftKeys();
    }

    private void handlePickInput() {
        switch (screenState) {
            case 0: {
                // Starts choosing: the choice resets to the string table, the waves are rerolled,
                // and the five-second window starts.
                if (isKeyPressed(KEYS_OK)) {
                    screenState = 1;
                    selectedRow = -1;
                    initWaves(screenHeight, screenWidth);
                    lastKeyTime = System.currentTimeMillis();
                    setSoftKeys((byte) 10, (byte) -1);
                    break;
                }
                if (isKeyPressed(KEYS_BACK)) {
                    pendingScreen = SCREEN_MENU;
                }
                break;
            }
            case 1: {
                // Star rerolls the waves and restarts the five-second window.
                if (isKeyPressed(KEY_STAR)) {
                    initWaves(screenHeight, screenWidth);
                    lastKeyTime = System.currentTimeMillis();
                    break;
                }
                // digit keys 0-5
                if (isKeyPressed(2)) {
                    selectedRow = -1;
                    break;
                }
                if (isKeyPressed(4)) {
                    selectedRow = 0;
                    break;
                }
                if (isKeyPressed(8)) {
                    selectedRow = 1;
                    break;
                }
                if (isKeyPressed(16)) {
                    selectedRow = 2;
                    break;
                }
                if (isKeyPressed(32)) {
                    selectedRow = 3;
                    break;
                }
                if (isKeyPressed(64)) {
                    selectedRow = 4;
                    break;
                }
                // Any other key, or five seconds without one, moves on to scrolling.
                if (System.currentTimeMillis() - lastKeyTime <= 5000L && !anyKeyDown()) {
                    break;
                }
                screenState = 2;
                refreshPickText(true);
                setSoftKeys((byte) -1, (byte) -1);
                break;
            }
            case 2: {
                // Derives the position from elapsed time so the speed does not depend on frame
                // rate: one pixel per timerSpan milliseconds, wrapping every timerLength
                // milliseconds.
                if (timerSpan != 0) {
                    scrollPos = (int) ((System.currentTimeMillis() - timerStart) % timerLength / timerSpan);
                    scrollPos %= maxScroll - screenHeight;
                }
                if (isKeyPressed(KEYS_OK)) {
                    // Returns to the start prompt and restores its soft keys.
                    setSoftKeys((byte) 4, (byte) 2);
                    screenState = 0;
                    break;
                }
                if (isKeyPressed(KEYS_BACK)) {
                    pendingScreen = SCREEN_MENU;
                }
                break;
            }
        }
    }

    private void refreshPickText(boolean byTime) {
        // Restarts the scroll clock. The anchor starts at screenHeight, the bottom edge, and the
        // large font is scaled to half the screen height in the chosen style.
        timerStart = System.currentTimeMillis();
        largeFont.setCurrent(textStyle);
        largeFont.setScale(screenHeight >> 1);
        scrollPos = screenHeight;
        timerSpan = 4;
        if (selectedRow != -1 && entryFilled[selectedRow]) {
            // The travel is the text width plus one screen height. With a 320 pixel screen and
            // text 1000 pixels wide, maxScroll is 1640 and the anchor moves from 320 to -1000, so
            // the text is gone off the top before the cycle repeats.
            maxScroll = largeFont.getTextWidth(new String(textEntries[selectedRow])) + scrollPos * 2;
        } else {
            if (byTime) {
                // A time-based pick takes randomInt(49), which is 0 to 48, plus 33, giving 33 to
                // 81. A sequential pick steps by one and wraps from 82 to 33.
                randomStringId = (byte) (randomInt(49) + 33);
            } else {
                randomStringId++;
                if (randomStringId > 82) {
                    randomStringId = 33;
                }
            }
            maxScroll = largeFont.getTextWidth(StringTable.get(randomStringId)) + scrollPos * 2;
        }
        // Milliseconds for one full pass: the example above gives (1640 - 320) times 4, which is
        // 5280 ms.
        timerLength = (maxScroll - screenHeight) * timerSpan;
        if (timerSpan != 0) {
            scrollPos = (int) ((System.currentTimeMillis() - timerStart) % timerLength / timerSpan);
            scrollPos %= maxScroll - screenHeight;
        }
    }

    private void drawBackground() {
        // Rebuilds the background if it was released. Theme 2 draws a flat accent fill instead of
        // the image.
        if (backgroundImage == null) {
            buildBackground();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (themeId == 2) {
            graphics.setColor(accentColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            if (backgroundImage == null) {
                return;
            }
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void buildBackground() {
        // Sets the theme's six colours and paints the background image, then derives borderColor
        // and recolours both small-font images to match. It must run after initFontsAndMenu,
        // because it reloads images into smallFont.
        int[] dest = null;
        backgroundImage = Image.createImage(screenWidth, screenHeight);
        Graphics g = backgroundImage.getGraphics();
        final int spaceX = 4, spaceY = 24;
        final int middleX = screenWidth >> 1;
        switch (themeId) {
            case 0: {
                primaryColor = 983025;
                secondaryColor = 941567;
                accentColor = 8496848;
                shadowColor = 1063531;
                highlightColor = 16777158;
                textColor = 15724470;
                // Builds a gradient half the screen wide and paints column i and its mirror column
                // the same colour, so the shadow colour at both edges blends to the accent colour
                // in the middle.
                dest = interpolateColors(middleX, shadowColor, accentColor);
                for (int i = 0; i < middleX; i++) {
                    g.setColor(dest[i]);
                    g.drawLine(i, 0, i, screenHeight);
                    g.drawLine(screenWidth - i - 1, 0, screenWidth - i - 1, screenHeight);
                }
                g.setColor(shadowColor);
                // Adds a shadow-colour grid of vertical lines every 4 pixels and horizontal lines
                // every 24.
                for (int i = 0; i < screenWidth; i += spaceX) {
                    g.drawLine(i, 0, i, screenHeight);
                }
                for (int i = 0; i < screenHeight; i += spaceY) {
                    g.drawLine(0, i, screenWidth, i);
                }
                break;
            }
            case 1: {
                primaryColor = 16774656;
                secondaryColor = 11182336;
                accentColor = 16711680;
                shadowColor = 3932160;
                highlightColor = 16777215;
                textColor = 15658734;
                dest = interpolateColors(screenWidth, accentColor, shadowColor);
                for (int i = 0; i < screenWidth; i++) {
                    g.setColor(dest[i]);
                    g.drawLine(i, 0, i, screenHeight);
                }
                g.setColor(shadowColor);
                // Dots every 4 pixels along lines spaced 24 pixels apart, in both directions, make
                // a dotted grid of 24 pixel cells.
                for (int i = 0; i < screenWidth; i += spaceY) {
                    for (int i2 = 0; i2 < screenHeight; i2 += spaceX) {
                        g.fillRect(i, i2, 1, 1);
                    }
                }
                for (int i = 0; i < screenHeight; i += spaceY) {
                    for (int i2 = 0; i2 < screenWidth; i2 += spaceX) {
                        g.fillRect(i2, i, 1, 1);
                    }
                }
                break;
            }
            case 2: {
                primaryColor = 38655;
                secondaryColor = 30431;
                accentColor = 16777215;
                shadowColor = 15658734;
                highlightColor = 1776434;
                textColor = 723746;
                // Theme 2 draws no image content; drawBackground fills with accentColor instead.
                break;
            }
            case 3: {
                primaryColor = 16776192;
                secondaryColor = 11182336;
                accentColor = 23277;
                shadowColor = 16;
                highlightColor = 16777215;
                textColor = 15658734;
                dest = interpolateColors(middleX, shadowColor, accentColor);
                for (int i = 0; i < middleX; i++) {
                    g.setColor(dest[i]);
                    g.drawLine(i, 0, i, screenHeight);
                    g.drawLine(screenWidth - i - 1, 0, screenWidth - i - 1, screenHeight);
                }
                g.setColor(shadowColor);
                for (int i = 0; i < screenWidth; i += spaceY) {
                    for (int i2 = 0; i2 < screenHeight; i2 += spaceX) {
                        g.fillRect(i, i2, 1, 1);
                    }
                }
                for (int i = 0; i < screenHeight; i += spaceY) {
                    for (int i2 = 0; i2 < screenWidth; i2 += spaceX) {
                        g.fillRect(i2, i, 1, 1);
                    }
                }
                break;
            }
        }
        if (dest != null) {
            // The border colour is the middle gradient entry, a quarter of the way across in the
            // mirrored themes. Theme 2, which has no gradient, uses its shadow colour.
            borderColor = dest[dest.length >> 1];
        } else {
            borderColor = shadowColor;
        }
        g = null;
        dest = null;

        // Image 0 blends from primary to border colour for normal text. Image 1 reverses the pair
        // for the inverted text on highlighted items.
        smallFont.loadImage((byte) 0, loadThemeImage((short) 2, primaryColor, borderColor), resources.getFrameBytes(3));
        smallFont.loadImage((byte) 1, loadThemeImage((short) 2, borderColor, primaryColor), resources.getFrameBytes(3));
    }

    private void drawSoftKeys() {
        // Theme 2 draws the two soft key images at the top corners. Other themes draw panel 0 as a
        // frame around the whole screen.
        if (themeId == 2) {
            if (rightSoftImage == null || leftSoftImage == null) {
                return;
            }
            graphics.drawImage(rightSoftImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(leftSoftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawPanel((byte) 0, 0, 0, screenWidth, screenHeight);
        }
    }

    private static void initWaves(int height, int width) {
        for (int i = 0; i < waveCount; i++) {
            // Phase is random within the table. The step makes each wave span 1 to width/16 table
            // lengths over the given height, truncated: with 360 samples, 320 rows and a factor of
            // 4, the step is 4, about 3.5 cycles down the screen. Amplitude is 1 to half the
            // width, and drift is -45 to 44 for the default waveHalf of 90.
            waveParams[0 + 4 * i] = randomInt(waveLength);
            waveParams[1 + 4 * i] = (randomInt(width >> 4) + 1) * waveLength / height;
            waveParams[2 + 4 * i] = randomInt(width >> 1) + 1;
            waveParams[3 + 4 * i] = randomInt(waveHalf) - (waveHalf >> 1);
        }
    }

    /**
     * Advances the waves according to waveMotion, then draws the average of all waves row by row
     * into the given area and restores the previous clip. It is called while painting, so the
     * waves move once per painted frame.
     */
    private static void updateWaves(int x, int y, int w, int h) {
        if (waveParams == null) {
            return;
        }
        switch (waveMotion) {
            case 0:
                initWaves(w, h);
                break;
            case 1:
                for (int i = 0; i < waveCount; i++) {
                    // Phase drift is applied modulo waveLength. A negative result stays negative,
                    // and sampleWave adds waveLength back before indexing.
                    waveParams[0 + 4 * i] += waveParams[3 + 4 * i];
                    waveParams[0 + 4 * i] %= waveLength;
                }
                break;
            case 2:
                for (int i = 0; i < waveCount; i++) {
                    waveParams[2 + 4 * i] = randomInt(h >> 1) + 1;
                }
                break;
        }
        final int oldClipX = graphics.getClipX();
        final int oldClipY = graphics.getClipY();
        final int oldClipWidth = graphics.getClipWidth();
        final int oldClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
        // The connected-line style starts its first segment at the top centre of the screen.
        int lastX = screenWidth >> 1, lastY = 0;
        for (int i = 0; i < h; i++) {
            int wave = 0;
            for (int p = 0; p < waveCount; p++) {
                wave += sampleWave(waveParams[0 + 4 * p] + waveParams[1 + 4 * p] * i, waveParams[2 + 4 * p]);
            }
            // Averaging keeps the trace within the largest single amplitude however many waves are
            // summed.
            wave /= waveCount;
            // waveStyle, chosen in the wave menu, picks the trace: 0 is a connected line, 1 is
            // bars out from the centre, 2 is bars mirrored both ways.
            switch (waveStyle) {
                case 0: {
                    graphics.setColor(wave > 0 ? highlightColor : textColor);
                    graphics.drawLine(x + (w >> 1) + wave, y + i, lastX, lastY);
                    lastX = x + (w >> 1) + wave;
                    lastY = y + i;
                    break;
                }
                case 1: {
                    graphics.setColor(wave > 0 ? highlightColor : textColor);
                    graphics.drawLine(x + (w >> 1), y + i, x + (w >> 1) + wave, y + i);
                    break;
                }
                case 2: {
                    graphics.setColor(textColor);
                    graphics.drawLine(x + (w >> 1), y + i, x + (w >> 1) + Math.abs(wave), y + i);
                    graphics.setColor(highlightColor);
                    graphics.drawLine(x + (w >> 1), y + i, x + (w >> 1) - Math.abs(wave), y + i);
                    break;
                }
            }
        }
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private void drawLoadingSpinner() {
        if (busy) {
            // Draws a box half the screen wide, a quarter as tall as wide, with four squares
            // spaced one box height apart. With a 240 pixel screen that is a 120 by 30 box with 15
            // pixel squares.
            final int panelWidth = screenWidth >> 1,
                    panelHeight = panelWidth >> 2,
                    boxSize = panelHeight >> 1,
                    panelX = screenWidth - panelWidth >> 1,
                    panelY = screenHeight - panelHeight >> 1;
            graphics.setColor(14664416);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            int x = panelX + boxSize / 2;
            for (int i = 0; i < 4; i++) {
                // The low 9 bits of the clock shifted right by 7 give 0 to 3, lighting each square
                // in turn for 128 ms.
                if ((System.currentTimeMillis() & 0x1ffL) >> 7 == i) {
                    graphics.setColor(11031724);
                } else {
                    graphics.setColor(4661832);
                }
                graphics.fillRect(x, panelY + boxSize / 2, boxSize, boxSize);
                x += panelHeight;
            }
        }
    }

    private void paintScreen(Graphics graphics) {
        if (!visible) {
            return;
        }
        if (graphics == null) {
            return;
        }
        // Stored statically so the drawing helpers, several of them static, can draw without being
        // passed the context.
        ICUT.graphics = graphics;
        if (screenPhase == 0) {
            drawLoadingSpinner();
            return;
        }
        switch (screenId) {
            case SCREEN_LOADER:
                return;
            case SCREEN_SPLASH: {
                if (backgroundImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (screenPhase == 1) {
                        // In splash phase 1 the image is rebuilt from the current tint on every
                        // paint, so the brightness fade shows frame by frame. Phase 2 draws the
                        // plain image instead.
                        graphics.drawImage(getImageById(-1),
                                screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(backgroundImage,
                            screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case SCREEN_MAIN: {
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    // Blinks string 9: 10 ms steps modulo 100 show it for about 490 of every 1000
                    // ms.
                    if (System.currentTimeMillis() / 10L % 100L > 50L) {
                        drawStringByKey(0, (byte) 9, screenWidth >> 1, screenHeight - smallFont.getHeight((byte) 0) / 2,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                break;
            }
            case SCREEN_MENU:
                drawMenu();
                break;
            case SCREEN_SHOW:
                drawPickScreen();
                break;
            case SCREEN_HELP:
                drawScrollList();
                break;
            case SCREEN_EDIT:
                drawEntryList();
                break;
        }
        // draw soft keys
        drawSoftKeyLabels();
    }

    private void updateFrame() {
        if (!started) {
            return;
        }
        if (!visible) {
            return;
        }
        // update input states
        latchKeys();
        // A requested change is applied before the screen logic, so the new screen's phase 0 runs
        // in this same frame.
        if (pendingScreen != -1) {
            changeScreen(pendingScreen);
            pendingScreen = -1;
            idleFrames = 0;
        } else {
            idleFrames++;
        }
        switch (screenId) {
            case SCREEN_LOADER: {
                switch (screenPhase) {
                    case 0:
                        // Keeps both a decoded image and the raw bytes of frame 0; the raw bytes
                        // are what the splash fade recolours.
                        backgroundImage = resources.getImage(0);
                        loadImageBytes(resources.getFrameBytes(0));
                        screenPhase++;
                        break;
                    case 1:
                        pendingScreen = SCREEN_SPLASH;
                        break;
                }
                break;
            }
            case SCREEN_SPLASH: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            // Brightness starts at 512, an offset of 256 that turns every palette
                            // colour white. It drops by 16 per frame until neutral at 256, which
                            // takes 16 frames, about 0.8 seconds at 50 ms frames.
                            initTintMatrix();
                            setTint((byte) 8, (short) 512);
                            screenPhase++;
                        }
                        break;
                    case 1:
                        setTint((byte) 8, (short) (getTint((byte) 8) - 16));
                        if (getTint((byte) 8) <= 256) {
                            screenPhase++;
                            // The raw PNG copies are no longer needed once the fade ends, and
                            // phaseStart starts the five-second hold.
                            clearImageBytes();
                            System.gc();
                            phaseStart = System.currentTimeMillis();
                        }
                        if (anyKeyDown()) {
                            backgroundImage = null;
                            pendingScreen = SCREEN_MAIN;
                        }
                        break;
                    case 2:
                        if (!anyKeyDown() && System.currentTimeMillis() - phaseStart <= 5000L) {
                            break;
                        }
                        backgroundImage = null;
                        pendingScreen = SCREEN_MAIN;
                        break;
                }
                break;
            }
            case SCREEN_MAIN: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            screenPhase++;
                        }
                        // Written every frame of phase 0, so the eight-second wait counts from the
                        // frame phase 1 begins.
                        phaseStart = System.currentTimeMillis();
                        break;
                    case 1:
                        if (!anyKeyDown() && System.currentTimeMillis() - phaseStart <= 8000L) {
                            break;
                        }
                        screenPhase++;
                        break;
                    case 2:
                        backgroundImage = null;
                        pendingScreen = SCREEN_MENU;
                        break;
                }
                break;
            }
            case SCREEN_MENU: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            screenPhase++;
                        }
                        break;
                    case 1:
                        handleMenuInput();
                        break;
                }
                break;
            }
            case SCREEN_SHOW: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            screenPhase++;
                        }
                        break;
                    case 1:
                        handlePickInput();
                        break;
                }
                break;
            }
            case SCREEN_HELP: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            screenPhase++;
                        }
                        break;
                    case 1:
                        updateScroll();
                        break;
                }
                break;
            }
            case SCREEN_EDIT: {
                switch (screenPhase) {
                    case 0:
                        if (!busy) {
                            screenPhase++;
                        }
                        break;
                    case 1:
                        handleEntryInput();
                        break;
                }
                break;
            }
        }
    }

    private void enterScreen() {
        // Runs synchronously inside changeScreen on the loop thread. The loader needs no work
        // here, and its images are loaded in updateFrame.
        if (screenId == SCREEN_LOADER) {
            return;
        }
        busy = true;
        switch (screenId) {
            case SCREEN_SPLASH: {
                try {
                    // Pauses 1 ms before the loading work, letting other threads run.
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                // The order matters. Options come first. Strings must exist before
                // loadTextEntries, which reads string 8 and splits with strings. initFontsAndMenu
                // uses the starting palette colours, and the stored theme is applied later by
                // initMenuScreen.
                loadOptions();
                createStrings();
                initFontsAndMenu();
                clearKeys();
                loadTextEntries();
                setSoftKeys((byte) -1, (byte) -1);
                break;
            }
            case SCREEN_MAIN: {
                backgroundImage = resources.getImage(1);
                imageX = screenWidth - backgroundImage.getWidth() >> 1;
                imageY = screenHeight - backgroundImage.getHeight() >> 1;
                setSoftKeys((byte) -1, (byte) -1);
                break;
            }
            case SCREEN_MENU: {
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                initMenuScreen();
                break;
            }
            case SCREEN_SHOW: {
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                initPickScreen();
                break;
            }
            case SCREEN_HELP: {
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                initScrollScreen();
                break;
            }
            case SCREEN_EDIT: {
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                initEntryScreen();
                break;
            }
        }
        busy = false;
    }

    private void changeScreen(byte screen) {
        // Resets the phase and frame counter, then loads the new screen. Clearing the key arrays
        // afterwards means presses made before the change are not latched next frame. keysDown for
        // the current frame is left as it was.
        lastScreenId = screenId;
        screenId = screen;
        screenPhase = 0;
        transitionFrame = 0;
        enterScreen();
        System.gc();
        clearKeys();
    }

    private static void initTintMatrix() {
        // Sets every slot to its neutral value, 256, except the hue shift, which is 0.
        tintMatrix[8] = 256;
        tintMatrix[7] = 256;
        tintMatrix[6] = 256;
        tintMatrix[3] = 0;
        tintMatrix[4] = 256;
        tintMatrix[5] = 256;
        tintMatrix[0] = 256;
        tintMatrix[1] = 256;
        tintMatrix[2] = 256;
    }

    private static Image loadRecoloredImage(byte[] data, int fromColor, int toColor) {
        // Finds the PLTE chunk and reorders the palette by red component, then assigns a gradient
        // from fromColor to toColor in that order. It then recomputes the chunk CRC so the PNG
        // decoder accepts the changed bytes. The byte array is rewritten in place. Data with no
        // palette is decoded as it is.
        int palettePos = -1;
        int p;
        for (p = 0; p < data.length - 4; p++) {
            if (new String(data, p, 4).equals("PLTE")) {
                palettePos = p;
                break;
            }
        }
        if (palettePos == -1) {
            return Image.createImage(data, 0, data.length);
        }
        // the chunk length precedes the chunk type
        p -= 4;
        // Reads the chunk length as a big-endian 32-bit integer; after this p points at the chunk
        // type.
        int dataLength = (data[p++] & 0xff) << 24 | (data[p++] & 0xff) << 16 | (data[p++] & 0xff) << 8 | data[p++] & 0xff;
        // The CRC field follows the 4 type bytes and the chunk data.
        int crcPos = p + (4 + dataLength);
        int oldCrc = (data[crcPos++] & 0xff) << 24 | (data[crcPos++] & 0xff) << 16 | (data[crcPos++] & 0xff) << 8
                | data[crcPos++] & 0xff;
        int count = dataLength / 3;

        // sort palette entries by their red component
        int[][] keys = new int[count][2];
        for (int i = 0; i < count; i++) {
            keys[i][0] = data[palettePos + 4 + i * 3] & 0xff;
            keys[i][1] = i;
        }
        // sortByKey orders keys[0] to keys[15] by red value, moving the palette index in column 1
        // along with each key.
        sortByKey(keys, 0, 15);
        int[] colors = interpolateColors(count, fromColor, toColor);
        int dataStart = palettePos + 4;
        for (int i = 0; i < count; i++) {
            // The entry with the i-th ranked key gets gradient colour i, so lower keys get colours
            // nearer fromColor.
            data[dataStart + keys[i][1] * 3] = (byte) (colors[i] >> 16 & 0xff);
            data[dataStart + keys[i][1] * 3 + 1] = (byte) (colors[i] >> 8 & 0xff);
            data[dataStart + keys[i][1] * 3 + 2] = (byte) (colors[i] & 0xff);
        }

        initCrcTable();
        // As PNG requires, the CRC covers the chunk type and data, which is dataLength + 4 bytes
        // from the type field.
        int crcReturn = crc32(data, palettePos, dataLength + 4);

        // write the new chunk crc
        int tailPos = palettePos + dataLength + 4;
        data[tailPos++] = (byte) (crcReturn >>> 24);
        data[tailPos++] = (byte) (0xff & crcReturn >> 16);
        data[tailPos++] = (byte) (0xff & crcReturn >> 8);
        data[tailPos++] = (byte) (0xff & crcReturn);
        return Image.createImage(data, 0, data.length);
    }

    private static void setTint(byte component, short value) {
        tintMatrix[component] = value;
    }

    private static short getTint(byte component) {
        return tintMatrix[component];
    }

    private static void loadImageBytes(byte[] bytes) {
        imageBytes = bytes;
        // The offset is reset before parsing so a previous image's palette position is never used
        // for new bytes, and tintedBytes is allocated only when a palette is found.
        pngPaletteOffset = -1;
        tintedBytes = null;
        parsePngPalette();
    }

    private static void clearImageBytes() {
        imageBytes = null;
        tintedBytes = null;
    }

    private static void parsePngPalette() {
        int p;
        for (p = 0; p < imageBytes.length - 4; p++) {
            if (new String(imageBytes, p, 4).equals("PLTE")) {
                pngPaletteOffset = p;
                break;
            }
        }
        if (pngPaletteOffset == -1) {
            return;
        }
        // the chunk length precedes the chunk type
        p -= 4;
        pngPaletteLength = (imageBytes[p++] & 0xff) << 24;
        pngPaletteLength |= (imageBytes[p++] & 0xff) << 16;
        pngPaletteLength |= (imageBytes[p++] & 0xff) << 8;
        pngPaletteLength |= imageBytes[p++] & 0xff;
        // stored crc of the palette chunk
        int crcPos = p + (4 + pngPaletteLength);
        pngPaletteCrc = (imageBytes[crcPos++] & 0xff) << 24;
        pngPaletteCrc |= (imageBytes[crcPos++] & 0xff) << 16;
        pngPaletteCrc |= (imageBytes[crcPos++] & 0xff) << 8;
        pngPaletteCrc |= imageBytes[crcPos++] & 0xff;
        tintedBytes = new byte[imageBytes.length];
        paletteCount = pngPaletteLength / 3;
    }

    private static Image buildTintedImage() {
        // Copies the original bytes and runs each palette entry through the tint steps in order:
        // RGB offsets, the HSV shift, desaturation toward the channel average, contrast around
        // 128, then brightness. It then rewrites the chunk CRC. Each slot is used minus 256, so
        // 256 leaves a step unchanged. For example, brightness 384 adds 128 to every channel
        // before clamping.
        if (pngPaletteOffset == -1) {
            return Image.createImage(imageBytes, 0, imageBytes.length);
        }
        // copy new bytes with new palette
        System.arraycopy(imageBytes, 0, tintedBytes, 0, tintedBytes.length);
        int paletteIndex = pngPaletteOffset + 4;
        // desaturation, contrast and brightness amounts
        int desaturation = tintMatrix[7] - 256;
        int contrast = tintMatrix[6] - 256;
        int brightness = tintMatrix[8] - 256;

        // RGB offsets
        int offsetRed = tintMatrix[0] - 256;
        int offsetGreen = tintMatrix[1] - 256;
        int offsetBlue = tintMatrix[2] - 256;

        // HSV shifts
        short hueDelta = tintMatrix[3];
        int saturationOffset = tintMatrix[4] - 256;
        int valueOffset = tintMatrix[5] - 256;
        for (int entry = 0; entry < paletteCount; entry++) {
            int index = paletteIndex + entry * 3;
            int r = (tintedBytes[index] & 0xff) + offsetRed;
            int g = (tintedBytes[index + 1] & 0xff) + offsetGreen;
            int b = (tintedBytes[index + 2] & 0xff) + offsetBlue;
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            if (b > 255) {
                b = 255;
            }
            if (r < 0) {
                r = 0;
            }
            if (g < 0) {
                g = 0;
            }
            if (b < 0) {
                b = 0;
            }
            tintedBytes[index] = (byte) r;
            tintedBytes[index + 1] = (byte) g;
            tintedBytes[index + 2] = (byte) b;

            // hsv shift
            adjustPixelHsv(tintedBytes, index, hueDelta, saturationOffset, valueOffset);

            r = tintedBytes[index] & 0xff;
            g = tintedBytes[index + 1] & 0xff;
            b = tintedBytes[index + 2] & 0xff;

            // Calculate base gray for desaturation
            int gray = (r + g + b) / 3;

            // Apply desaturation
            r = r + ((gray - r) * desaturation >> 8);
            g = g + ((gray - g) * desaturation >> 8);
            b = b + ((gray - b) * desaturation >> 8);

            // Apply contrast around the middle value
            r = r + ((r - 128) * contrast + 128 >> 8);
            g = g + ((g - 128) * contrast + 128 >> 8);
            b = b + ((b - 128) * contrast + 128 >> 8);

            // Apply brightness adjustment
            r = r + brightness;
            g = g + brightness;
            b = b + brightness;

            // Clamp final values
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            if (b > 255) {
                b = 255;
            }
            if (r < 0) {
                r = 0;
            }
            if (g < 0) {
                g = 0;
            }
            if (b < 0) {
                b = 0;
            }

            // Store results back
            tintedBytes[index] = (byte) r;
            tintedBytes[index + 1] = (byte) g;
            tintedBytes[index + 2] = (byte) b;
        }
        // recalculate crc data
        initCrcTable();
        int crcReturn = crc32(tintedBytes, pngPaletteOffset, pngPaletteLength + 4);
        // write crc data
        int tailPos = pngPaletteOffset + pngPaletteLength + 4;
        tintedBytes[tailPos++] = (byte) (crcReturn >>> 24);
        tintedBytes[tailPos++] = (byte) (0xff & crcReturn >> 16);
        tintedBytes[tailPos++] = (byte) (0xff & crcReturn >> 8);
        tintedBytes[tailPos++] = (byte) (0xff & crcReturn);
        return Image.createImage(tintedBytes, 0, tintedBytes.length);
    }

    private static void adjustPixelHsv(byte[] tintedBytes, int pos, int hueDelta, int saturationOffset, int valueOffset) {
        // Converts to integer HSV, with hue in degrees and saturation and value on a 0 to 255
        // scale, applies the shifts, clamps, then converts back using sector and fraction. Pure
        // red 255,0,0 gives hue 0 and saturation 256, clamped to 255, and returns as 255,0,0.
        int r = tintedBytes[pos] & 0xff,
                g = tintedBytes[pos + 1] & 0xff,
                b = tintedBytes[pos + 2] & 0xff;

        int mincolor = minOf3(r, g, b);
        int maxcolor = maxOf3(r, g, b);
        int delta = maxcolor - mincolor;
        int hue = 0;
        int sat = 0;
        int val = maxcolor;

        if (delta > 0) {
            // Saturation is delta times 256 over the maximum, so a fully saturated colour yields
            // 256 before the clamp below.
            sat = (delta << 8) / maxcolor;

            if (r == maxcolor) {
                hue = (g - b) * 60 / delta;
            } else if (g == maxcolor) {
                hue = (2 * delta + b - r) * 60 / delta;
            } else if (b == maxcolor) {
                hue = (4 * delta + r - g) * 60 / delta;
            }

            if (hue < 0) {
                hue += 360;
            }
        }

        hue = (hue + hueDelta) % 360;
        sat += saturationOffset;
        val += valueOffset;

        if (sat < 0) {
            sat = 0;
        }
        if (val < 0) {
            val = 0;
        }
        if (sat > 255) {
            sat = 255;
        }
        if (val > 255) {
            val = 255;
        }

        if (sat == 0) {
            r = val;
            g = val;
            b = val;
        } else {
            int sector = hue / 60;
            // f is the position inside the 60-degree sector in 1/256 steps. p, q and t are the
            // low, falling and rising channel levels for that sector.
            int f = (hue - sector * 60 << 8) / 60;
            int p = val * (255 - sat) >> 8;
            int q = val * (255 - (sat * f >> 8)) >> 8;
            int t = val * (255 - (sat * (255 - f) >> 8)) >> 8;

            switch (sector) {
                case 0:
                    r = val;
                    g = t;
                    b = p;
                    break;
                case 1:
                    r = q;
                    g = val;
                    b = p;
                    break;
                case 2:
                    r = p;
                    g = val;
                    b = t;
                    break;
                case 3:
                    r = p;
                    g = q;
                    b = val;
                    break;
                case 4:
                    r = t;
                    g = p;
                    b = val;
                    break;
                case 5:
                    r = val;
                    g = p;
                    b = q;
                    break;
            }
        }

        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }

        tintedBytes[pos] = (byte) r;
        tintedBytes[pos + 1] = (byte) g;
        tintedBytes[pos + 2] = (byte) b;
    }

    private static int maxOf3(int a, int b, int c) {
        int max = a;
        if (b > max) {
            max = b;
        }
        if (c > max) {
            max = c;
        }
        return max;
    }

    private static int minOf3(int a, int b, int c) {
        int min = a;
        if (b < min) {
            min = b;
        }
        if (c < min) {
            min = c;
        }
        return min;
    }

    private static void initCrcTable() {
        // Builds once the standard 256-entry table for the reflected CRC-32 used by PNG, with
        // polynomial 0xEDB88320.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int val = i;
                for (int j = 0; j < 8; j++) {
                    if ((val & 1) == 1) {
                        val = 0xedb88320 ^ val >>> 1;
                    } else {
                        val >>>= 1;
                    }
                }
                crcTable[i] = val;
            }
        }
    }

    private static int crc32(byte[] buf, int offset, int length) {
        // Standard CRC-32: start with all ones, fold in each byte through the table, and invert at
        // the end.
        int crc = 0xffffffff;
        while (length-- > 0) {
            // Convert signed byte to unsigned
            int value = buf[offset++] & 0xff;
            crc = crcTable[(crc ^ value) & 0xff] ^ (crc >>> 8);
        }

        return ~crc;
    }

    private static int[] interpolateColors(int entryCount, int clrFrom, int clrTo) {
        // Returns count colours stepping from clrFrom toward clrTo in 8.8 fixed point. Steps are
        // truncated and the last entry falls one step short of clrTo. From black to 0xFF0000 with
        // 4 entries, red is 0, 63, 127 and 191.
        int cnt = Math.abs(entryCount);
        final int[] dst = new int[cnt];
        // channels are kept in 8.8 fixed point
        int r1 = (clrFrom & 0xff0000) >> 8, g1 = clrFrom & 0xff00, b1 = (clrFrom & 0xff) << 8;
        int dr = (((clrTo & 0xff0000) >> 8) - r1) / cnt,
                dg = ((clrTo & 0xff00) - g1) / cnt,
                db = (((clrTo & 0xff) << 8) - b1) / cnt;
        for (int i = 0; i < cnt; i++) {
            dst[i] = (r1 & 0xff00) << 8 | g1 & 0xff00 | (b1 & 0xff00) >> 8;
            r1 += dr;
            g1 += dg;
            b1 += db;
        }
        return dst;
    }

    private Image loadThemeImage(short id, int srcClr, int dstClr) {
        // Recolours the PNG bytes of the given resource frame and decodes them.
        return loadRecoloredImage(resources.getFrameBytes(id), srcClr, dstClr);
    }

    private Image getImageById(int id) {
        // Id -1 reuses the bytes already loaded. The tinted image is rebuilt on every call either
        // way, so it always reflects the current tintMatrix.
        if (id != -1 && id != lastImageId) {
            loadImageBytes(resources.getFrameBytes(id));
            lastImageId = id;
        }
        return buildTintedImage();
    }

    private static void releaseIcons() {
        if (iconImages == null) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            iconImages[i] = null;
        }
        iconImages = null;
    }

    private void initPanels() {
        // Runs only while no panels exist. Panel 0 comes from image 4 with 48 pixel corners, 16
        // pixel centre slices, a border of 16 and no centre fill.
        if (panelImages == null) {
            panelImages = new Image[1];
            panelSlices = new short[1][8];
            setPanelSlice((byte) 0, resources.getImage(4), 48, 16, 48, 48, 16, 48, 16, false);
            return;
        }
    }

    /**
     * Configures the nine-slice parameters for a GUI panel.
     *
     * @param panelIndex The index of the panel to configure.
     * @param sourceImage The source image containing the panel graphics.
     * @param leftPatchWidth Width of the left patch.
     * @param centerSliceWidth Width of the horizontally repeated slice.
     * @param rightPatchWidth Width of the right patch.
     * @param topPatchHeight Height of the top patch.
     * @param centerSliceHeight Height of the vertically repeated slice.
     * @param bottomPatchHeight Height of the bottom patch.
     * @param border Border size used as a margin around panel content.
     * @param enableTiling If true, the center is filled as well.
     */
    private void setPanelSlice(byte panelIndex,
            Image sourceImage,
            int leftPatchWidth,
            int centerSliceWidth,
            int rightPatchWidth,
            int topPatchHeight,
            int centerSliceHeight,
            int bottomPatchHeight,
            int border,
            boolean enableTiling) {
        panelImages[panelIndex] = sourceImage;

        panelSlices[panelIndex][0] = (short) leftPatchWidth;
        panelSlices[panelIndex][1] = (short) centerSliceWidth;
        panelSlices[panelIndex][2] = (short) rightPatchWidth;
        panelSlices[panelIndex][3] = (short) topPatchHeight;
        panelSlices[panelIndex][4] = (short) centerSliceHeight;
        panelSlices[panelIndex][5] = (short) bottomPatchHeight;
        panelSlices[panelIndex][6] = (short) (enableTiling ? 1 : 0);
        panelSlices[panelIndex][7] = (short) border;
    }

    /**
     * Slot 7, the content margin passed as border.
     */
    private int getPanelBorder(byte panelIndex) {
        return panelSlices[panelIndex][7];
    }

    private void drawPanel(byte panelId, int offsetX, int offsetY, int panelWidth, int panelHeight) {
        // Draws a nine-slice panel by clipping each target area and drawing the whole source image
        // shifted, so that the wanted slice falls inside the clip. The source is assumed to be
        // laid out as left, centre and right columns over top, centre and bottom rows. The
        // previous clip is restored at the end.
        if (panelImages[panelId] == null) {
            return;
        }
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();

        // Ensure panel is large enough to fit corners
        if (panelWidth < panelSlices[panelId][0] + panelSlices[panelId][2]) {
            panelWidth = panelSlices[panelId][0] + panelSlices[panelId][2];
        }
        if (panelHeight < panelSlices[panelId][3] + panelSlices[panelId][5]) {
            panelHeight = panelSlices[panelId][3] + panelSlices[panelId][5];
        }

        // Right edge coordinates
        int pnlRight = offsetX + panelWidth - panelSlices[panelId][2];
        // Shifts the image so its right column lands at pnlRight. For panel 0 on a 240 pixel
        // screen, pnlRight is 192 and the image is drawn at 128, placing source x 112 to 160 at
        // screen x 192 to 240.
        int rightSource = pnlRight - panelSlices[panelId][0] - panelSlices[panelId][1];

        // Bottom edge coordinates
        int pnlBottom = offsetY + panelHeight - panelSlices[panelId][5];
        int bottomSource = pnlBottom - panelSlices[panelId][3] - panelSlices[panelId][4];

        // Corners
        graphics.setClip(offsetX, offsetY, panelSlices[panelId][0], panelSlices[panelId][3]);
        graphics.drawImage(panelImages[panelId], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(pnlRight, offsetY, panelSlices[panelId][2], panelSlices[panelId][3]);
        graphics.drawImage(panelImages[panelId], rightSource, offsetY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(offsetX, pnlBottom, panelSlices[panelId][0], panelSlices[panelId][5]);
        graphics.drawImage(panelImages[panelId], offsetX, bottomSource, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(pnlRight, pnlBottom, panelSlices[panelId][0], panelSlices[panelId][5]);
        graphics.drawImage(panelImages[panelId], rightSource, bottomSource, Graphics.TOP | Graphics.LEFT);

        // Top and bottom edges
        int drawX = offsetX + panelSlices[panelId][0];
        // drawX - sourceX stays equal to the left patch width, so every tile shows the centre column.
        // The last tile is cut off at pnlRight.
        int sourceX = offsetX;
        while (drawX < pnlRight) {
            int availableW = drawX + panelSlices[panelId][1] > pnlRight
                    ? pnlRight - drawX : panelSlices[panelId][1];

            graphics.setClip(drawX, offsetY, availableW, panelSlices[panelId][3]);
            graphics.drawImage(panelImages[panelId], sourceX, offsetY, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(drawX, pnlBottom, availableW, panelSlices[panelId][5]);
            graphics.drawImage(panelImages[panelId], sourceX, bottomSource, Graphics.TOP | Graphics.LEFT);

            drawX += panelSlices[panelId][1];
            sourceX += panelSlices[panelId][1];
        }

        // Left and right edges
        int drawY = offsetY + panelSlices[panelId][3];
        // Same scheme vertically: sourceY - drawY stays equal to minus the top patch height, so
        // every tile shows the centre row.
        int sourceY = offsetY;

        while (drawY < pnlBottom) {
            int availableH = drawY + panelSlices[panelId][4] > pnlBottom
                    ? pnlBottom - drawY : panelSlices[panelId][4];

            graphics.setClip(offsetX, drawY, panelSlices[panelId][0], availableH);
            graphics.drawImage(panelImages[panelId], offsetX, sourceY, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(pnlRight, drawY, panelSlices[panelId][2], availableH);
            graphics.drawImage(panelImages[panelId], rightSource, sourceY, Graphics.TOP | Graphics.LEFT);

            // Center (optional tiling)
            if (panelSlices[panelId][6] != 0) {
                int innerX = offsetX + panelSlices[panelId][0];
                int innerSource = offsetX;

                while (innerX < pnlRight) {
                    int innerW = innerX + panelSlices[panelId][1] > pnlRight
                            ? pnlRight - innerX : panelSlices[panelId][1];
                    int sliceH = drawY + panelSlices[panelId][4] > pnlBottom
                            ? pnlBottom - drawY : panelSlices[panelId][4];

                    graphics.setClip(innerX, drawY, innerW, sliceH);
                    graphics.drawImage(panelImages[panelId], innerSource, sourceY, Graphics.TOP | Graphics.LEFT);

                    innerX += panelSlices[panelId][1];
                    innerSource += panelSlices[panelId][1];
                }
            }

            drawY += panelSlices[panelId][4];
            sourceY += panelSlices[panelId][4];
        }

        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void releasePanels() {
        if (panelImages == null) {
            return;
        }
        for (int i = 0; i < 1; i++) {
            panelImages[i] = null;
        }
        panelImages = null;
    }

    private final void loadWaveTable() {
        // Loads the table only once, and the wave sizes follow its length.
        if (waveTable != null) {
            return;
        }
        waveTable = resources.getFrameBytes(9);
        waveLength = waveTable.length;
        waveHalf = waveLength >> 2;
    }

    private static int sampleWave(int x, int amp) {
        // Adds waveLength once for a negative phase. Each signed sample, -128 to 127, is scaled by
        // amp / 128, so a sample of 64 with amplitude 100 gives 50.
        if (x < 0) {
            x += waveLength;
        }
        return waveTable[x % waveLength] * amp >> 7;
    }

    private static int randomInt(int i) {
        // Returns 0 to i - 1, using the absolute value of the signed remainder.
        return Math.abs(random.nextInt() % i);
    }

    public static void sortByKey(int[][] a, int low, int high) {
        // Hoare-style quicksort on column 0. The first swap decrements j, so a[j + 1] in the
        // second swap still names the same row, and column 1 travels with its key.
        int i = low;
        int j = high;
        int pivot = a[i + j >> 1][0];
        do {
            while (a[i][0] < pivot) {
                i++;
            }
            while (a[j][0] > pivot) {
                j--;
            }
            if (i <= j) {
                int temp0 = a[i][0];
                a[i][0] = a[j][0];
                a[j--][0] = temp0;
                temp0 = a[i][1];
                a[i++][1] = a[j + 1][1];
                a[j + 1][1] = temp0;
            }
        } while (i <= j);
        if (low < j) {
            sortByKey(a, low, j);
        }
        if (i < high) {
            sortByKey(a, i, high);
        }
    }

    private void createStrings() {
        strings = new StringTable();
        strings.load(resources.getFrameBytes(7));
    }

    private String getString(int id) {
        // Returns null for -1 and for ids past 82.
        if (id != -1 && id < 83) {
            return StringTable.get(id);
        }
        return null;
    }

    public short wrapText(byte fontId, byte[] text, short scanPos, short[] outLines,
            short maxLines, short maxWidth) {
        for (int i = 0; i < maxLines; i++) {
            outLines[i] = 0;
        }
        short textLen = (short) text.length;
        short lastBreak = 0;
        short lineIndex = 0;
        short currentWidth = 0;
        for (short p = scanPos; p < textLen; p++) {
            byte ch = text[p];
            byte charWidth;
            if (ch > 0x20 && ch != '|') {
                // Printable bytes are measured one at a time. A space uses the font's
                // getSpaceWidth value, and other control bytes take no width.
                charWidth = (byte) smallFont.getTextWidth(fontId, new String(new byte[]{ch}));
            } else if (ch == 0x20) {
                charWidth = (byte) smallFont.getSpaceWidth(fontId);
            } else {
                charWidth = 0;
            }
            if (ch != '\n' && ch != '|') {
                if (currentWidth + charWidth > maxWidth) {
                    outLines[lineIndex] = lastBreak;
                    lineIndex++;
                    if (lineIndex == maxLines) {
                        return 0;
                    }
                    // go back to the previous break character
                    p--;
                    for (byte c = text[p]; c != 0x20 && c != '|' && c != ',' && c != '.' && c != ';'
                            && c != ':' && c != '\n'; c = text[p]) {
                        p--;
                    }
                    lastBreak = (short) (p + 1);
                    currentWidth = 0;
                } else {
                    currentWidth += charWidth;
                }
            } else {
                outLines[lineIndex] = lastBreak;
                lineIndex++;
                if (lineIndex == maxLines) {
                    return 0;
                }
                lastBreak = (short) (p + 1);
                currentWidth = 0;
            }
        }
        outLines[lineIndex] = lastBreak;
        short lines = (short) (lineIndex + 1);
        outLines[lines] = (short) text.length;
        return lines;
    }

    private void initTextScroll(int fontId, int textIndex, int panelWidth) {
        textFont = (byte) fontId;
        wrapBytes = resources.getFrameBytes(textIndex);
        lineOffsets = new short[100];
        lineCount = wrapText(textFont, wrapBytes, (short) 0, lineOffsets, (short) 100, (short) panelWidth);
        // Total pixel height of the wrapped text, used for the scroll limits and the scroll bar
        // size.
        textHeightTotal = lineCount * smallFont.getHeight(textFont);
        textWidth = panelWidth;
    }

    private void drawTextLines(int offsetX, int offsetY) {
        // Stops at the first line below the clip and skips lines wholly above it, so only visible
        // lines are decoded and drawn.
        int y = offsetY;
        for (int i = 0; i < lineCount; i++, y += smallFont.getHeight(textFont)) {
            if (y > graphics.getClipY() + graphics.getClipHeight()) {
                return;
            }
            try {
                // Skip lines above the view
                if (y + smallFont.getHeight(textFont) > graphics.getClipY()) {
                    drawFontStringKey(textFont,
                            new String(wrapBytes,
                            lineOffsets[i],
                            lineOffsets[i + 1] - lineOffsets[i],
                            "UTF-8"),
                            offsetX, y, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    private void clearTextLines() {
        wrapBytes = null;
        lineOffsets = null;
        lineCount = 0;
    }

    private void initFontsAndMenu() {
        // Small font image 0 is recoloured with fixed colours and image 1 from the starting
        // palette, both from the same image resource 2 and glyph data 3. The large font gets four
        // styles from resources 10 to 13, which textStyle 0 to 3 select.
        smallFont = new ImageFont((byte) 2);
        smallFont.loadImage((byte) 0, loadThemeImage((short) 2, 16777215, 7039947), resources.getFrameBytes(3));
        smallFont.loadImage((byte) 1, loadThemeImage((short) 2, shadowColor, primaryColor), resources.getFrameBytes(3));

        largeFont = new VectorFont((byte) 4);
        largeFont.load((byte) 0, resources.getFrameBytes(10));
        largeFont.load((byte) 1, resources.getFrameBytes(11));
        largeFont.load((byte) 2, resources.getFrameBytes(12));
        largeFont.load((byte) 3, resources.getFrameBytes(13));

        largeFont.setCurrent((byte) 0);
        fontHeight = smallFont.getHeight((byte) 0);
    }

    private void drawStringAt(byte id, int x, int y, int flags) {
        drawFontString(getString(id), x, y, flags);
    }

    private void drawStringByKey(int fontId, byte id, int x, int y, int flags) {
        drawFontStringKey((byte) fontId, getString(id), x, y, flags);
    }

    private void drawFontString(String text, int x, int y, int flags) {
        // Uses the small font unless its current id is 64 or above, in which case the large font
        // draws the text.
        if (smallFont.getCurrent() < 64) {
            smallFont.drawText(graphics, text, x, y, flags);
        } else {
            largeFont.drawString(graphics, text, x, y, flags);
        }
    }

    private void drawFontStringKey(int fontId, String text, int x, int y, int flags) {
        // ids from 64 up select the large font, the low bits pick its style
        if (fontId < 64) {
            // The small font gets the id as an image index, and the large font gets the low six
            // bits as its style.
            smallFont.drawText(graphics, fontId, text, x, y, flags);
        } else {
            largeFont.drawString(graphics, fontId & 0x3f, text, x, y, flags);
        }
    }

    public static void loadOptions() {
        // A missing record, or one not exactly five bytes long, is replaced by the current
        // defaults, which are written straight back.
        options = readRecord(RECORD_NAME);
        // If the record doesn't exist or is corrupt, re-create it with current (default) values
        if (options == null || options.length != 5) {
            options = new byte[5];
            options[SLOT_THEME] = themeId;
            options[SLOT_TEXT_STYLE] = textStyle;
            options[SLOT_WAVE_STYLE] = waveStyle;
            saveOptions();
        }
    }

    public static void saveOptions() {
        writeRecord(RECORD_NAME, options);
    }

    private static byte[] readRecord(String name) {
        // Reads record 1 only, creating the store if it is missing. Any failure, such as a new
        // store with no record yet, returns null, and the store is always closed.
        byte[] buf = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            buf = recordStore.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return buf;
    }

    private static void writeRecord(String name, byte[] b) {
        // Tries to overwrite record 1 and falls back to adding a record, which in a new store
        // receives id 1. A full store sets storageFull, and other failures are ignored.
        storageFull = false;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            try {
                recordStore.setRecord(1, b, 0, b.length);
            } catch (Exception e) {
                recordStore.addRecord(b, 0, b.length);
            }
        } catch (RecordStoreFullException rsFullEx) {
            storageFull = true;
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isKeyPressed(int key) {
        // Tests the pressed-this-frame bits latched by latchKeys against a mask of codes from
        // mapKeyCode.
        return (keysDown & key) != 0L;
    }

    public static boolean isKeyHeld(int key) {
        return (keysHeld & key) != 0L;
    }

    public static boolean anyKeyDown() {
        return keysDown != 0L;
    }

    public synchronized void latchKeys() {
        // Synchronized on the MIDlet, the same monitor the key callbacks use. Pressed and released
        // bits are cleared after copying, but held bits stay until keyReleased clears them.
        for (int i = 0; i < 3; i++) {
            currentKeys[i] = pendingKeys[i];
        }
        keysDown = currentKeys[0];
        keysHeld = currentKeys[1];
        pendingKeys[0] = 0L;
        pendingKeys[2] = 0L;
    }

    public synchronized void clearKeys() {
        for (int i = 0; i < 3; i++) {
            currentKeys[i] = 0L;
            pendingKeys[i] = 0L;
        }
    }

    public static short mapKeyCode(int key) {
        // Maps raw key codes and game actions to bit numbers used in the key masks. Unmapped keys
        // return 0, so they still set bit 0 and count for anyKeyDown.
        int code = 0;
        switch (key) {
            case -8:
                code = 25;
                break;
            case -7:
            case 101:
                code = 24;
                break;
            case -6:
            case 100:
                code = 23;
                break;
            case Canvas.GAME_B:
            case -5:
            case Canvas.FIRE:
                code = 21;
                break;
            case Canvas.UP:
            case 38:
                code = 13;
                break;
            case Canvas.LEFT:
            case 37:
                code = 15;
                break;
            case Canvas.RIGHT:
            case 39:
                code = 16;
                break;
            case Canvas.DOWN:
            case 40:
                code = 14;
                break;
            case Canvas.GAME_A:
                code = 17;
                break;
            case Canvas.GAME_C:
                code = 19;
                break;
            case Canvas.GAME_D:
                code = 20;
                break;
            case Canvas.KEY_POUND:
                code = 12;
                break;
            case Canvas.KEY_STAR:
                code = 11;
                break;
            case Canvas.KEY_NUM0:
                code = 1;
                break;
            case Canvas.KEY_NUM1:
                code = 2;
                break;
            case Canvas.KEY_NUM2:
                code = 3;
                break;
            case Canvas.KEY_NUM3:
                code = 4;
                break;
            case Canvas.KEY_NUM4:
                code = 5;
                break;
            case Canvas.KEY_NUM5:
                code = 6;
                break;
            case Canvas.KEY_NUM6:
                code = 7;
                break;
            case Canvas.KEY_NUM7:
                code = 8;
                break;
            case Canvas.KEY_NUM8:
                code = 9;
                break;
            case Canvas.KEY_NUM9:
                code = 10;
                break;
        }
        return (short) code;
    }

    public void drawSoftKeyLabels() {
        // Check if both keys are hidden, if so, exit
        if (softKeyLeft == -1 && softKeyRight == -1) {
            return;
        }

        smallFont.setCurrent((byte) 0);

        // Soft key 1 (Left)
        if (softKeyLeft != -1) {
            if (themeId == 2) {
                if (leftSoftImage != null) {
                    drawStringAt(softKeyLeft, leftSoftImage.getWidth(), screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                drawStringAt(softKeyLeft, getPanelBorder((byte) 0) + 2,
                        screenHeight - getPanelBorder((byte) 0) + 2,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Soft key 2 (Right)
        if (softKeyRight != -1) {
            if (themeId == 2) {
                if (rightSoftImage != null) {
                    drawStringAt(softKeyRight, screenWidth - rightSoftImage.getWidth(),
                            screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else {
                drawStringAt(softKeyRight, screenWidth - getPanelBorder((byte) 0) - 2,
                        screenHeight - getPanelBorder((byte) 0) + 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public void setSoftKeys(byte leftKey, byte rightKey) {
        setSoftKey(0, leftKey);
        setSoftKey(1, rightKey);
    }

    public final void setSoftKey(int index, byte keyId) {
        // Id -1 hides the label and any other id shows it. Hiding a label that is already hidden
        // returns before softKeysDirty is set; every other call sets it.
        if (index == 0) {
            if (keyId == -1 && softKeyLeft != -1) {//only hide soft key if visible
                softKeyLeft = -1;
            } else {
                if (keyId == -1) {
                    return;
                }
                if (softKeyLeft == -1) {//make soft key visible
                    softKeyLeft = keyId;
                } else if (softKeyLeft != keyId) {
                    softKeyLeft = keyId;
                }
            }
        } else if (index == 1) {
            if (keyId == -1 && softKeyRight != -1) {
                softKeyRight = -1;
            } else {
                if (keyId == -1) {
                    return;
                }
                if (softKeyRight == -1) {
                    softKeyRight = keyId;
                } else if (softKeyRight != keyId) {
                    softKeyRight = keyId;
                }
            }
        }
        softKeysDirty = true;
    }

    /**
     * These static bridges let GameCanvas reach the MIDlet's private state and methods.
     */
    public static int setScreenWidth(int screenWidth) {
        ICUT.screenWidth = screenWidth;
        return screenWidth;
    }

    public static int setScreenHeight(int screenHeight) {
        ICUT.screenHeight = screenHeight;
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static boolean isQuitting() {
        return quitting;
    }

    public static int getFrameDelay() {
        return frameDelay;
    }

    public static long setFrameStartTime(long time) {
        frameStartTime = time;
        return time;
    }

    public static void tickGame(ICUT game) {
        game.updateFrame();
    }

    public static long setFrameEndTime(long time) {
        frameEndTime = time;
        return time;
    }

    public static int setFrameDelayValue(int frameDelay) {
        ICUT.frameDelay = frameDelay;
        return frameDelay;
    }

    public static long getFrameEndTime() {
        return frameEndTime;
    }

    public static long getFrameStartTime() {
        return frameStartTime;
    }

    public static int nextFrame() {
        // Returns the frame counter and then increments it; changeScreen resets it to 0.
        return transitionFrame++;
    }

    public static Display getDisplay(ICUT game) {
        return game.display;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void paintGame(ICUT game, Graphics graphics) {
        game.paintScreen(graphics);
    }

    public static short setKeyCode(short code) {
        keyCode = code;
        return code;
    }

    public static long[] getPendingKeys() {
        return pendingKeys;
    }

    public static short getKeyCode() {
        return keyCode;
    }

    /**
     * The main game canvas component
     */
    class GameCanvas extends Canvas implements Runnable {

        /**
         * The enclosing MIDlet, used for the static bridges and as the lock shared with latchKeys.
         */
        private final ICUT owner;

        public GameCanvas() {
            owner = ICUT.this;
        }

        /**
         * Main game loop; handles the game timing and updates
         */
        public void run() {
            ICUT.setScreenWidth(getWidth());
            ICUT.setScreenHeight(getHeight());
            // Screens larger than 240 by 320 are treated as that size, so drawing stays in the
            // top-left area.
            if (ICUT.getScreenWidth() > 240) {
                ICUT.setScreenWidth(240);
            }
            if (ICUT.getScreenHeight() > 320) {
                ICUT.setScreenHeight(320);
            }
            // Each pass sleeps, updates, and then paints synchronously through renderFrame, so the
            // next update never starts before the paint finishes.
            while (!ICUT.isQuitting()) {
                try {
                    Thread.sleep(ICUT.getFrameDelay());
                } catch (InterruptedException e) {
                }
                ICUT.setFrameStartTime(System.currentTimeMillis());
                ICUT.tickGame(owner);
                // Render next frame
                renderFrame();
                ICUT.setFrameEndTime(System.currentTimeMillis());
                // sleep for the rest of a 50 ms frame
                ICUT.setFrameDelayValue(50 - (int) (ICUT.getFrameEndTime() - ICUT.getFrameStartTime()));
                if (ICUT.getFrameDelay() <= 0) {
                    ICUT.setFrameDelayValue(1);
                } else if (ICUT.getFrameDelay() > 50) {
                    ICUT.setFrameDelayValue(50);
                }
                ICUT.nextFrame();
            }
            // After the loop exits, the MIDlet is shut down from this thread.
            owner.destroyApp(true);
            ICUT.getDisplay(owner).setCurrent(null);
            owner.notifyDestroyed();
        }

        /**
         * Called when the canvas is hidden
         */
        public void hideNotify() {
            // Clears the keys so a key held while hidden does not stay set after the canvas is
            // shown again.
            if (ICUT.visible) {
                ICUT.visible = false;
                owner.clearKeys();
            }
        }

        /**
         * Called when the canvas is shown again.
         */
        public void showNotify() {
            if (ICUT.visible) {
                return;
            }
            ICUT.visible = true;
            owner.clearKeys();
        }

        /**
         * Draws the game graphics
         *
         * @param graphics The graphics context to draw on
         */
        public void paint(Graphics graphics) {
            if (ICUT.isRunning()) { // paint only if game is running
                ICUT.paintGame(owner, graphics);
            }
        }

        public void keyPressed(int keyCode) {
            // Negative codes other than the four handled directly by mapKeyCode are turned into
            // game actions first.
            if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
                keyCode = getGameAction(keyCode);
            }
            ICUT.setKeyCode(ICUT.mapKeyCode(keyCode));
            synchronized (owner) {
                // Marks the key as both pressed and held, under the same lock as latchKeys.
                ICUT.getPendingKeys()[0] |= (long) (1 << ICUT.getKeyCode());
                ICUT.getPendingKeys()[1] |= (long) (1 << ICUT.getKeyCode());
            }
        }

        public void keyReleased(int keyCode) {
            if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
                keyCode = getGameAction(keyCode);
            }
            ICUT.setKeyCode(ICUT.mapKeyCode(keyCode));
            synchronized (owner) {
                // Marks the key as released and clears its held bit.
                ICUT.getPendingKeys()[2] |= (long) (1 << ICUT.getKeyCode());
                ICUT.getPendingKeys()[1] &= (long) ~(1 << ICUT.getKeyCode());
            }
        }

        /**
         * Handles the canvas repaints
         */
        private void renderFrame() {
            if (ICUT.isRunning()) {
                // serviceRepaints makes the pending paint finish before the loop records the frame
                // end time.
                Thread.yield();
                repaint();
                serviceRepaints();
            }
        }
    }
}
