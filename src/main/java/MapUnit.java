/**
 * A player: a team with its funds and lives, up to 4 spawn waypoints, a target and, when trackPath
 * is set, a breadth-first distance grid toward the target.
 */
public final class MapUnit
{
    public int team;
    public boolean trackPath;
    public String name = "";
    public Point[] waypoints;
    public Point target = null;
    public int funds;
    public int lives;
    public int passedCount;
    public int killedCount;
    public int earned;
    public Mover mover;

    public int[] bounty;
    public int[] maxHealth;
    public int[] chargeDamage;   

    /**
     * Distance in steps from each cell to target, indexed [x][y], with -1 for cells not reached;
     * allocated only when trackPath is set.
     */
    public int[][] pathDist;
    
    public Navigator navigator;

    public int score = 0;

    public MapUnit(int team, boolean trackPath)
    {
        this.team = team;
        this.trackPath = trackPath;
        waypoints = new Point[4];
        lives = 30;
        funds = 350;

        // The per-kind tables use the same index 0 to 4 for bounty, max health and charge damage.
        bounty = new int[5];
        maxHealth = new int[5];
        chargeDamage = new int[5];
        bounty[0] = 9;
        bounty[1] = 11;
        bounty[2] = 13;
        bounty[3] = 9;
        bounty[4] = 10;
        maxHealth[0] = 270;
        maxHealth[1] = 320;
        maxHealth[2] = 120;
        maxHealth[3] = 100;
        maxHealth[4] = 190;
        chargeDamage[0] = 20;
        chargeDamage[1] = 120;
        chargeDamage[2] = 500;
        chargeDamage[3] = 50;
        chargeDamage[4] = 10;
    }

    public final void ensureTarget(int x, int y)
    {
        // Keeps the first target; later calls do nothing.
        if (this.target == null)
        {
            this.target = new Point(x, y);
        }
    }

    public final void addWaypoint(int x, int y)
    {
        // Fills the first empty of the four slots; a fifth waypoint is dropped.
        for (int i = 0; i < 4; i++)
        {
            if (this.waypoints[i] == null)
            {
                this.waypoints[i] = new Point(x, y);
                return;
            }
        }
    }

    public final int placeUnit(int unitType, int x, int y, boolean charge)
    {
        // A negative index means nothing was placed and is returned as is.
        int index = this.mover.createUnit(unitType, x, y, charge);
        // The towers are linked again only when a tower (type 10 or more) was placed.
        if (index >= 0 && unitType >= 10)
        {
            this.mover.linkTowers();
        }
        return index;
    }

    /**
     * Needs TileMap.bounds set, since the grid is sized from it, and must run before placeUnit,
     * freeSlot or computePath use mover or pathDist.
     */
    public final void attach(TileMap map)
    {
        this.navigator = new Navigator(this);
        this.mover = new Mover(map, this, this.trackPath);
        if (this.trackPath)
        {
            this.initPathMap();
        }
    }

    private void initPathMap()
    {
        if (this.trackPath)
        {
            this.pathDist = new int[TileMap.bounds.right][TileMap.bounds.bottom];
        }
    }

    public final void freeSlot(int unitIndex)
    {
        this.mover.freeSlot(unitIndex);
    }

//Recalculate paths: breadth-first distances from the target, returns whether the first waypoint is reachable
    public final boolean computePath()
    {
        if (this.pathDist == null)
        {
            // Without a grid there is nothing to compute, and the path counts as reachable.
            return true;
        }
        // Shift binds looser than plus, so this is twice (right + bottom): 70 for a 20 by 15 map.
        int capacity = TileMap.bounds.right + TileMap.bounds.bottom << 1;
        // Two stacks per coordinate: index current holds the layer being expanded, index next
        // collects cells for the following distance.
        IntStack[] ys = new IntStack[]
        {
            new IntStack(capacity), new IntStack(capacity)
        };
        IntStack[] xs = new IntStack[]
        {
            new IntStack(capacity), new IntStack(capacity)
        };
        // Requires waypoints[0] and target to be set.
        int startX = this.waypoints[0].x;
        int startY = this.waypoints[0].y;
        int targetX = this.target.x;
        int targetY = this.target.y;
        for (int x = 0; x < TileMap.bounds.right; ++x)
        {
            for (int y = 0; y < TileMap.bounds.bottom; ++y)
            {
                this.pathDist[x][y] = -1;
            }
        }
        int dist = 0;
        // Caps the layers at half the cell count, 150 for a 20 by 15 map; cells further away stay
        // -1.
        int maxSteps = TileMap.bounds.right * TileMap.bounds.bottom >> 1;
        int current = 0;
        int next = 1;

        // The search runs outward from the target, so every reached cell gets its distance to the
        // target, not to the start.
        this.pathDist[targetX][targetY] = 0;
        xs[0].push(targetX);
        ys[0].push(targetY);
        int cx = 0;
        boolean found = false;
        int cy = 0;
        int more = 0;
        // Does not stop when the start is found; all layers up to maxSteps run, so the whole
        // reachable grid is filled.
        while (dist < maxSteps)
        {
            ++dist;
            more = 1;
            do
            {
                if (more == 0)
                {
                    break;
                }
                cx = xs[current].pop();
                cy = ys[current].pop();
                if (cx == -1 || cy == -1)
                {
                    // Current layer exhausted: swap the stacks
                    more = 0;
                    if (current == 0)
                    {
                        current = 1;
                        next = 0;
                    }
                    else
                    {
                        current = 0;
                        next = 1;
                    }
                    // continue goes to the always-true loop test, and the more check at the top
                    // then ends this layer.
                    continue;
                }
                if (cx > 0)
                {
                    int nx = cx - 1;
                    // A neighbour gets the current distance only when unvisited and open for this
                    // player; marking on push keeps a cell from entering a stack twice. Example:
                    // target (5,5) gives (4,5) distance 1, (3,5) distance 2 and a start at (2,5)
                    // on an open row distance 3.
                    if (this.pathDist[nx][cy] == -1 && !TileMap.isBlockedFor(nx, cy, this))
                    {
                        this.pathDist[nx][cy] = dist;
                        xs[next].push(nx);
                        ys[next].push(cy);
                    }
                }
                if (cx < TileMap.bounds.right - 1)
                {
                    int nx = cx + 1;
                    if (this.pathDist[nx][cy] == -1 && !TileMap.isBlockedFor(nx, cy, this))
                    {
                        this.pathDist[nx][cy] = dist;
                        xs[next].push(nx);
                        ys[next].push(cy);
                    }
                }
                if (cy > 0)
                {
                    int ny = cy - 1;
                    if (this.pathDist[cx][ny] == -1 && !TileMap.isBlockedFor(cx, ny, this))
                    {
                        this.pathDist[cx][ny] = dist;
                        xs[next].push(cx);
                        ys[next].push(ny);
                    }
                }
                if (cy < TileMap.bounds.bottom - 1)
                {
                    int ny = cy + 1;
                    if (this.pathDist[cx][ny] == -1 && !TileMap.isBlockedFor(cx, ny, this))
                    {
                        this.pathDist[cx][ny] = dist;
                        xs[next].push(cx);
                        ys[next].push(ny);
                    }
                }
                // found is set when the start cell is expanded, one layer after it was marked.
                if (cx == startX && cy == startY)
                {
                    found = true;
                }
            } while (true);
        }
        return found;
    }
}
