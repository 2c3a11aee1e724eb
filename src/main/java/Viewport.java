/**
 * The camera over the map: its offset in world pixels, the view and tile range it shows, and the
 * limits it scrolls within.
 */
public final class Viewport {

    /**
     * Camera offset: world pixel (scroll.x, scroll.y) is drawn at the screen's top-left corner.
     */
    public static Point scroll = new Point();
    /**
     * The view in world pixels.
     */
    public static Rect viewRect = new Rect();
    /**
     * The tiles in view, one extra tile on each side, clipped to the map.
     */
    public static Rect tileRange = new Rect();
    /**
     * Smallest and largest camera offset; both are equal on an axis where the map is smaller
     * than the screen, which centres it.
     */
    public static Rect bounds = new Rect();
    /**
     * Screen position of the top-left corner of the first tile in tileRange.
     */
    public static int offsetX;
    public static int offsetY;
    public static boolean ignoreNextKey = false;

    private static Point target = new Point();
    private static boolean moved = true;
    private static boolean unchanged = false;

    /**
     * Takes the map's size and the current screen size, and keeps the camera inside the new
     * limits.
     */
    public static void setMap(TileMap map) {
        int border = TileMap.tileSize;
        // The one-tile border is never shown.
        int innerWidth = map.pixelBounds.width - (border << 1);
        int innerHeight = map.pixelBounds.height - (border << 1);
        int left = border;
        // Largest offset on this axis: it puts the right edge of the inner map at the right edge
        // of the screen.
        int right = border + innerWidth - Screen.width;
        if (innerWidth < Screen.width) {
            // The shift binds after the subtraction. A 192-pixel inner width on a 240-pixel screen
            // with 24-pixel tiles gives left = 24 - 24 = 0, so the map sits centred with 24 pixels
            // either side.
            left = border - (Screen.width - innerWidth >> 1);
            right = left;
        }
        int top = border;
        int bottom = border + innerHeight - Screen.height;
        if (innerHeight < Screen.height) {
            top = border - (Screen.height - innerHeight >> 1);
            bottom = top;
        }
        bounds.setBounds(left, top, right, bottom);
        // Re-applies the current goal under the new limits, and jumps there so the view is
        // measured for the new map at once.
        scrollTo(target.x, target.y, true, true);
    }

    /**
     * Sets the camera's goal. With immediate the camera jumps there, otherwise update() moves it
     * a quarter of the way each tick.
     */
    public static void scrollTo(int x, int y, boolean clamp, boolean immediate) {
        if (clamp) {
            x = clamp(x, bounds.left, bounds.right);
            y = clamp(y, bounds.top, bounds.bottom);
        }
        target.set(x, y);
        if (immediate) {
            scroll.set(x, y);
            moved = true;
            measure();
        }
    }

    /**
     * The menus' fixed views of the background map, kept inside the limits.
     */
    public static void scrollTo(int x, int y, boolean immediate) {
        scrollTo(x, y, true, immediate);
    }

    public static void update() {
        int dx = target.x - scroll.x;
        int dy = target.y - scroll.y;
        // A jump from scrollTo(immediate) sets moved, so the update after a jump never counts as
        // unchanged even though dx and dy are 0.
        unchanged = !moved && dx == 0 && dy == 0;
        moved = false;
        if (dx != 0 || dy != 0) {
            scroll.x += step(dx);
            scroll.y += step(dy);
            measure();
        }
    }

    /**
     * True when the last update did not move the camera.
     */
    public static boolean isUnchanged() {
        return unchanged;
    }

    /**
     * True while the cached picture drawn at this camera position is still what the screen
     * shows, so what is drawn onto the overlay is already visible.
     */
    public static boolean isHidden() {
        return unchanged && Sprites.cacheValid;
    }

    private static int step(int distance) {
        // Integer division rounds toward zero: 10 gives 2. From 3 the step would be 0, so it
        // becomes 1 (or -1). The step never passes the goal.
        int s = distance / 4;
        if (s == 0 && distance != 0) {
            s = distance > 0 ? 1 : -1;
        }
        return s;
    }

    private static int clamp(int value, int min, int max) {
        // min is applied last, so if min exceeded max the result would be min.
        if (value > max) {
            value = max;
        }
        if (value < min) {
            value = min;
        }
        return value;
    }

    /**
     * Rebuilds viewRect, tileRange and the tile offsets from the camera offset.
     */
    private static void measure() {
        viewRect.setBounds(scroll.x, scroll.y, scroll.x + Screen.width, scroll.y + Screen.height);
        int size = TileMap.tileSize;
        // Before any map has its bounds, the tile range collapses to 0..0.
        int mapWidth = TileMap.bounds != null ? TileMap.bounds.right : 0;
        int mapHeight = TileMap.bounds != null ? TileMap.bounds.bottom : 0;
        // Floor division, so a camera left of the map (a centred small map) starts at tile 0.
        int left = clamp(floorDiv(scroll.x, size) - 1, 0, mapWidth);
        int top = clamp(floorDiv(scroll.y, size) - 1, 0, mapHeight);
        // The range ends two tiles past the tile under the right edge. With 24-pixel tiles,
        // scroll.x 50 and a 240-pixel screen: left is 50/24 - 1 = 1, and right is 290/24 + 2 = 14.
        int right = clamp(floorDiv(scroll.x + Screen.width, size) + 2, 0, mapWidth);
        int bottom = clamp(floorDiv(scroll.y + Screen.height, size) + 2, 0, mapHeight);
        tileRange.setBounds(left, top, right, bottom);
        // Negative or zero: with left 1, size 24 and scroll.x 50 it is -26, so the first tile
        // drawn starts partly off screen.
        offsetX = left * size - scroll.x;
        offsetY = top * size - scroll.y;
    }

    private static int floorDiv(int value, int divisor) {
        int q = value / divisor;
        // Java division rounds toward zero; this rounds down instead, so floorDiv(-5, 24) is -1,
        // not 0.
        if (value < 0 && q * divisor != value) {
            q--;
        }
        return q;
    }
}
