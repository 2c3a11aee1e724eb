import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheets (/s<id>.png, frames side by side) with their loading progress, the screen-sized
 * ground cache, and the soft-key labels.
 */
public final class Sprites {
    // {id, frame width, frame height, frames, first detail variant}; a tile is 24 pixels.
    private static final int[][] SHEETS = {
        {0, 24, 24, 4}, {1, 24, 24, 4}, {2, 24, 24, 4},      // cursor: spawn tile, free, own unit
        {3, 24, 24, 2},                                      // tile mark: free, taken
        {4, 24, 24, 78, 54},                                 // ground: map ids 0..53, variants
        {5, 24, 24, 16}, {6, 24, 24, 16}, {7, 24, 24, 16},   // walkers
        {8, 24, 24, 16}, {9, 24, 24, 16},
        {11, 24, 24, 16}, {16, 24, 24, 16}, {17, 24, 24, 16}, // towers and their icons
        {18, 24, 24, 16}, {19, 24, 24, 16},
        {21, 24, 24, 6}, {22, 24, 24, 6}, {23, 24, 24, 6},   // effects
        {29, 24, 24, 6}, {32, 24, 24, 6},
        {24, 48, 48, 3},                                     // team ring, reward-grid cursor
        {25, 120, 16, 1}, {26, 32, 32, 4}, {27, 32, 32, 8},  // menu bar, background, border
        {30, 24, 24, 1}, {31, 24, 24, 1},                    // prop, shade
        {35, 120, 30, 1}, {37, 8, 12, 1},                    // banner, arrow
        {41, 8, 320, 1}, {42, 8, 320, 1},                    // letterbox ends
        {43, 320, 8, 1}, {44, 320, 8, 1},
        {45, 24, 3, 25}, {46, 24, 3, 25}, {47, 24, 3, 25},   // health bars, frame = width
        {48, 6, 6, 3},                                       // upgrade pips
        {49, 24, 24, 4}, {50, 24, 24, 4},                    // team bases
        {53, 24, 24, 4}, {54, 24, 24, 4}, {55, 24, 24, 4}, {56, 24, 24, 4} // online cursors
    };
    /**
     * These tables are indexed by sheet id, not by position in SHEETS. They are sized for the
     * highest id, 56. An id without a sheet has no size row, so width() or height() on it throws.
     */
    private static final int[][] sizes = new int[57][];
    // How drawSprite places each sheet at the point it is handed: the towers and team bases are
    // handed the point they stand on and are drawn about it; the cursors are handed their aim,
    // lifted by about half their height, and are drawn across it; the rest from the top-left corner.
    private static final int[] anchors = new int[57];
    /**
     * Images are also indexed by sheet id and load on first use.
     */
    private static final Image[] images = new Image[57];
    private static int loaded;

    // The ground cache: the map's ground drawn once, redrawn when cacheValid is cleared.
    public static Image cacheImage;
    public static Graphics cacheGraphics;
    // Off in low-memory mode.
    public static boolean cacheEnabled = true;
    public static boolean cacheValid;
    // currentSize the cache was made for; -1 = none.
    public static int cacheSize = -1;
    // Units are drawn on the screen only: nothing turns the overlay on.
    public static Graphics overlay;
    public static boolean overlayOn;
    public static boolean dirty;
    public static boolean enabled;

    static {
        for (int i = 0; i < SHEETS.length; i++) {
            // The size row is the SHEETS row itself, so index 4 exists only for sheet 4.
            // firstFrame on any other sheet throws.
            sizes[SHEETS[i][0]] = SHEETS[i];
            anchors[SHEETS[i][0]] = Graphics.TOP | Graphics.LEFT;
        }
        int[] centred = {11, 16, 17, 18, 19, 49, 50};
        for (int i = 0; i < centred.length; i++) {
            // These loops run after the default loop and override it.
            anchors[centred[i]] = Graphics.HCENTER | Graphics.VCENTER;
        }
        int[] cursors = {0, 1, 2, 53, 54, 55, 56};
        for (int i = 0; i < cursors.length; i++) {
            anchors[cursors[i]] = Graphics.HCENTER | Graphics.TOP;
        }
    }

    /**
     * A missing file becomes a RuntimeException that carries its path.
     */
    private static Image image(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/s" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("/s" + id + ".png");
            }
        }
        return images[id];
    }

    public static void restartLoading() {
        loaded = 0;
    }

    // Loads the next sheet and returns the share loaded in percent. Low-memory mode loads
    // nothing ahead: each sheet is loaded when first drawn.
    public static int loadNext(int lowMemory) {
        if (lowMemory != 0) {
            // Jumping to the end makes the result 100 at once.
            loaded = SHEETS.length;
        }
        if (loaded < SHEETS.length) {
            image(SHEETS[loaded++][0]);
        }
        // Of 42 sheets, 21 loaded gives 50.
        return loaded * 100 / SHEETS.length;
    }

    // Drops the sheets (they load again when drawn) and the ground cache.
    public static void clear() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        freeCache();
    }

    // Makes the ground cache for the current screen size, unless it is off or made.
    public static void prepareCache() {
        // cacheGraphics being null is the sign that the cache is not made. freeCache sets it that
        // way.
        if (cacheEnabled && cacheGraphics == null) {
            // The old image is dropped before the new one is allocated, so both are never held
            // together.
            cacheImage = null;
            cacheImage = Image.createImage(Screen.width, Screen.height);
            cacheGraphics = cacheImage.getGraphics();
            cacheSize = Screen.currentSize;
            // A new cache is blank, so the ground must be drawn again.
            cacheValid = false;
        }
    }

    // Frees the ground cache; prepareCache makes it again.
    public static void freeCache() {
        cacheImage = null;
        cacheGraphics = null;
        cacheSize = -1;
    }

    public static int width(int id) {
        return sizes[id][1];
    }

    public static int height(int id) {
        return sizes[id][2];
    }

    public static int frameCount(int id) {
        return sizes[id][3];
    }

    // The frame where the random detail variants of a sheet begin (the ground, sprite 4).
    public static int firstFrame(int id) {
        return sizes[id][4];
    }

    // Draws a frame at (x, y) as the sheet's anchor places it.
    public static void drawSprite(Graphics g, int id, int frame, int x, int y) {
        draw(g, id, frame, x, y, anchors[id]);
    }

    public static void drawFrameCentered(Graphics g, int id, int frame, int x, int y) {
        draw(g, id, frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void draw(Graphics g, int id, int frame, int x, int y, int anchor) {
        int w = sizes[id][1];
        // Frames lie side by side, so frame n starts at x = n * w.
        g.drawRegion(image(id), frame * w, 0, w, sizes[id][2], Sprite.TRANS_NONE, x, y, anchor);
    }

    // Covers the area with frame 0 of the sprite, side by side.
    public static void drawTiled(Graphics g, Rect area, int id) {
        // The last row and column may reach past the right and bottom edges of the area.
        for (int y = area.top; y < area.bottom; y += height(id)) {
            for (int x = area.left; x < area.right; x += width(id)) {
                drawSprite(g, id, 0, x, y);
            }
        }
    }

    // Screen behind the loading display and behind menus without a level.
    public static void drawBackdrop(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    // The loading display: banner and a bar of the sheets loaded.
    public static void paintLoading(Graphics g) {
        drawBackdrop(g);
        int y = Screen.height >> 1;
        // The banner is centred across the screen and sits 4 pixels above the middle line.
        drawSprite(g, 35, 0, (Screen.width - width(35)) >> 1, y - height(35) - 4);
        g.setColor(151, 177, 72);
        // drawRect covers w + 1 pixels, so the outline spans Screen.width - 20 pixels, the width
        // of a full fill.
        g.drawRect(10, y, Screen.width - 21, 6);
        // On a 240-pixel screen, 21 of 42 sheets loaded fills 110 pixels.
        g.fillRect(10, y, (Screen.width - 20) * loaded / SHEETS.length, 6);
    }

    // Soft-key labels (text ids) in the bottom corners.
    public static void drawLeftLabel(Graphics g, int textId) {
        // The label is bottom-aligned with a 2-pixel margin.
        Strings.drawEntry(g, textId, 2, Screen.height - Strings.getEntryHeight(textId) - 2, 2, 0);
    }

    public static void drawRightLabel(Graphics g, int textId) {
        Strings.drawEntry(g, textId, Screen.width - 2, Screen.height - Strings.getEntryHeight(textId) - 2, 2, 1);
    }
}
