/**
 * A position or offset: pixels or tiles, as the owner uses it.
 */
public final class Point {
    public int x;
    public int y;

    /**
     * A new point starts at (0, 0), the same as clear() leaves it.
     */
    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void clear() {
        x = 0;
        y = 0;
    }
}
