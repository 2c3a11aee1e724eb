/**
 * Holds a rectangle by its four edges and keeps width, height and center derived from them; only
 * the four-argument constructor and setBounds recompute those, so edges written directly leave
 * them stale.
 */
public final class Rect
{
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int width;
    public int height;
    public Point center;

    public Rect()
    {
        left = 0;
        right = 0;
        top = 0;
        bottom = 0;
        height = 0;
        width = 0;
        center = new Point(0, 0);
    }

    public Rect(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        height = this.bottom - this.top;
        width = this.right - this.left;
        // Center halves the size with a shift, e.g. left 10, right 15 gives width 5 and center x
        // 12.
        center = new Point(this.left + (width >> 1), this.top + (height >> 1));
    }

    public final boolean contains(int x, int y)
    {
        // Left and top edges count as inside, right and bottom as outside, so x equal to right is
        // rejected.
        if (x - left >= 0 && x - right < 0
                && y - top >= 0 && y - bottom < 0) return true;

        return false;
    }

    public final boolean contains(Point p)
    {
        if (p.x - left >= 0 && p.x - right < 0
                && p.y - top >= 0 && p.y - bottom < 0) return true;

        return false;
    }

    public final void setBounds(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        height = this.bottom - this.top;
        width = this.right - this.left;
        // The existing center point is updated in place rather than replaced.
        center.x = this.left + (width >> 1);
        center.y = this.top + (height >> 1);
    }

    public final void clear()
    {
        left = 0;
        right = 0;
        top = 0;
        bottom = 0;
        height = 0;
        width = 0;
        center.clear();
    }
}
