import javax.microedition.lcdui.Graphics;

/**
 * Walking part of a unit: steps tile by tile down its owner's path grid to the goal and animates
 * the walking sprite.
 */
public final class Movement
{
    private MapUnit2 unit;
    private int spriteId;

    // Pixels still to walk to the tile the unit holds. 0 = at a tile centre with the facing
    // neighbour reserved (marked) for the next step; -1 = standing, nothing reserved.
    public int stepsLeft;
    // index into MapUnit2.dirX/dirY: 0 south, 1 west, 2 north, 3 east
    public int direction;
    // pixels per tick; the tile size must be a multiple of it
    public int stepSize = 2;
    // 0 standing, 4 walking (the walking sequence loops)
    public int mode;
    public int frame;
    public int frameTimer;
    public int frameInterval = 3;
    // first frame of the sequence of each direction
    public int[] sequenceStarts = new int[4];
    public int sequenceIndex;
    public int sequenceLength;

    public Movement(MapUnit2 unit, int spriteId)
    {
        this.unit = unit;
        this.spriteId = spriteId;
        // The sheet holds one sequence per direction; a sheet of fewer frames repeats its first.
        int count = Sprites.frameCount(spriteId);
        // E.g. 12 frames give 3 per direction, starting at 0, 3, 6 and 9; 2 frames give length 1,
        // every direction starting at 0.
        sequenceLength = count >= 4 ? count / 4 : 1;
        for (int d = 0; d < 4; d++)
        {
            sequenceStarts[d] = count >= 4 ? d * sequenceLength : 0;
        }
    }

    public final void stop()
    {
        // -1 means standing with no cell reserved.
        stepsLeft = -1;
        direction = 0;
        mode = 0;
        sequenceIndex = 0;
        frame = sequenceStarts[0];
        frameTimer = frameInterval;
    }

    public final void update()
    {
        if (stepsLeft > 0)
        {
            stepsLeft -= stepSize;
            if (stepsLeft > 0)
            {
                return;
            }
            // Arrived at the tile centre: reserve the next cell at once.
            stepsLeft = -1;
            reserveNext();
            return;
        }
        if (stepsLeft == 0)
        {
            // Take the reserved cell; moveTo refuses a cell that another unit took meanwhile.
            int nx = unit.gridPos.x + MapUnit2.dirX[direction];
            int ny = unit.gridPos.y + MapUnit2.dirY[direction];
            unit.moveTo(nx, ny);
            if (unit.gridPos.x == nx && unit.gridPos.y == ny)
            {
                // The first stepSize pixels are walked in this tick; e.g. with tile 16 and step 2,
                // 14 remain, which is 7 more ticks.
                stepsLeft = TileMap.tileSize - stepSize;
            }
            else
            {
                // moveTo refused the cell, so the unit stands; the next update calls reserveNext
                // again.
                stepsLeft = -1;
                mode = 0;
                frame = sequenceStarts[sequenceIndex];
            }
            return;
        }
        reserveNext();
    }

    /**
     * Picks a free neighbour one step nearer the goal on the owner's path grid, keeping the
     * current direction when it can, and marks it. Standing when there is none.
     */
    private void reserveNext()
    {
        int[][] dist = unit.owner.pathDist;
        int x = unit.gridPos.x;
        int y = unit.gridPos.y;
        // Only a cell with a distance above 0 looks for a step; 0 is the goal, and a negative
        // distance is off the path.
        if (dist != null && TileMap.bounds.contains(x, y) && dist[x][y] > 0)
        {
            for (int k = 0; k < 4; k++)
            {
                // The current direction is tried first, then d+1, d+2 and d+3 mod 4; e.g. facing
                // north (2) the order is north, east, south, west.
                int d = (direction + k) & 3;
                int nx = x + MapUnit2.dirX[d];
                int ny = y + MapUnit2.dirY[d];
                // The distance must be strictly lower so each step nears the goal; the cell must
                // be empty and not reserved by another walker.
                if (TileMap.bounds.contains(nx, ny) && dist[nx][ny] >= 0 && dist[nx][ny] < dist[x][y]
                    && TileMap.unitGrid[nx][ny] == -1 && !TileMap.isMarked(nx, ny))
                {
                    TileMap.setMarked(nx, ny, true);
                    // Walking on in the same direction keeps the animation running instead of
                    // restarting it.
                    if (d != direction || mode != 4)
                    {
                        direction = d;
                        sequenceIndex = d;
                        frame = sequenceStarts[d];
                    }
                    stepsLeft = 0;
                    mode = 4;
                    return;
                }
            }
        }
        stepsLeft = -1;
        if (mode != 0)
        {
            mode = 0;
            frame = sequenceStarts[sequenceIndex];
        }
    }

    /**
     * Draws the walker at screen (x, y), the centre of the tile it holds, set back by the part of
     * the step still to walk.
     */
    public final void draw(Graphics g, int x, int y)
    {
        if (stepsLeft > 0)
        {
            // E.g. walking east with 6 pixels left draws 6 pixels west of the new tile's centre.
            x -= MapUnit2.dirX[direction] * stepsLeft;
            y -= MapUnit2.dirY[direction] * stepsLeft;
        }
        Sprites.drawFrameCentered(g, spriteId, frame, x, y);
    }
}
