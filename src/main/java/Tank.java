import javax.microedition.lcdui.Graphics;

public final class Tank extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // movement mask
    public static byte[][] patternsMode3 = {
            {-1, 7,  7,  8,  9,  9,  -1},
            {5,  6,  7,  8,  9,  10, 11},
            {5,  5,  6,  8,  10, 11, 11},
            {4,  4,  4,  -1, 12, 12, 12},
            {3,  3,  2,  0,  14, 13, 13},
            {3,  2,  1,  0,  15, 14, 13},
            {-1, 1,  1,  0,  15, 15, -1}
    };

    public static byte[][] patternsMode4 = {
            {-1, -1, -1, 7,  8,  9,  -1, -1, -1},
            {-1, 6,  7,  7,  8,  9,  9,  10, -1},
            {-1, 5,  6,  7,  8,  9,  10, 11, -1},
            {5,  5,  5,  6,  8,  10, 11, 11, 11},
            {4,  4,  4,  4,  -1, 12, 12, 12, 12},
            {3,  3,  3,  2,  0,  14, 13, 13, 13},
            {-1, 3,  2,  1,  0,  15, 14, 13, -1},
            {-1, 2,  1,  1,  0,  15, 15, 14, -1},
            {-1, -1, -1, 1,  0,  15, -1, -1, -1}
    };

    public static byte[][] patternsMode5 = {
            {-1, -1, -1, -1, 8,  8,  8,  -1, -1, -1,-1},
            {-1, -1, 6,  7,  7,  8,  9,  9,  10, -1, -1},
            {-1, 6,  6,  7,  7,  8,  9,  9,  10, 10, -1},
            {-1, 5,  5,  6,  7,  8,  9,  10, 11, 11, -1},
            {4,  5,  5,  5,  6,  8,  10, 11, 11, 11, 12},
            {4,  4,  4,  4,  4,  -1, 12, 12, 12, 12, 12},
            {4,  3,  3,  3,  2,  0,  14, 13, 13, 13, 12},
            {-1, 3,  3,  2,  1,  0,  15, 14, 13, 13, -1},
            {-1, 2,  2,  1,  1,  0,  15, 15, 14, 14, -1},
            {-1, -1, 2,  1,  1,  0,  15, 15, 14, -1, -1},
            {-1, -1, -1, -1, 0,  0,  0,  -1, -1, -1, -1},
    };

    public Tank(TileMap pMap, int mode, MapUnit source)
    {
        // The 16 and -1 are passed through as given.
        super(pMap, mode, source, 16, -1);
        rank = 10;
        health = 300;
        // maxEnergy starts at the initial health and only ever rises in isReady().
        maxEnergy = health;
    }

    /**
     * Places the unit only on an empty, buildable tile. With adjustEnergy set it charges the owner
     * 65 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        // check conditions
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                // check if enough energy
                if (owner.health < 65) return false;
                // reduce energy
                owner.health -= 65;
            }
            cooldown = 30;
            respawnDelay = 25;
            searchRange = 3;
            Sprites.enabled = false;
            damage = 65;
            attackCooldown = 65;
            // Cost is tied to damage, so both stay 65.
            cost = damage;
            armor = 0;
            vision = speed = 0;
            // apply terrain bonus
            tileIndex = terrainBonus(x, y);
            super.activate(x, y);
            return true;
        }
        return false;
    }

    public final boolean isReady()
    {
        animation.update();
        // Tracks the highest health seen, so healing above the starting value raises the maximum.
        if (health > maxEnergy) maxEnergy = health;
        if (waitTimer > 0) waitTimer--;
        if (pathIndex >= 0)
        {
            // The stored target is kept only while it is reachable and alive; otherwise the search
            // runs again on this tick.
            if (canReach(pathIndex) && TileMap.units[pathIndex].alive)
            {
                if (canAttackTarget(pathIndex))
                {
                    engage(pathIndex, cooldown);
                }
            }  // target lost. switch to search
            else pathIndex = findNearestEnemy();
        }  // not found. try again
        else pathIndex = findNearestEnemy();
        // Always true, unlike AreaAttacker, which returns false after attacking.
        return true;
    }

    public final boolean engage(int targetIndex, int pDelay)
    {
        // The delay doubles against rank 2 targets, e.g. cooldown 30 becomes 60.
        if (targetIndex >= 0 && TileMap.units[targetIndex].rank == 2)
            pDelay += pDelay;
        if (super.engage(targetIndex, pDelay))
        {
            // draw some effect
            map.dispatchCommand(21, 2,
                    pixelPos.x + circleOffsetX[animation.frameIndex],
                    pixelPos.y + circleOffsetY[animation.frameIndex]);
        }
        // True is returned whether or not the base engage succeeded.
        return true;
    }

    public final byte[][] getMovementMask()
    {
        // Any range other than 3, 4 or 5 falls back to the 7x7 grid.
        switch (searchRange)
        {
            case 3:
                return patternsMode3;
            case 4:
                return patternsMode4;
            case 5:
                return patternsMode5;
            default:
                return patternsMode3;
        }
    }

    public final void draw(Graphics g)
    {
        int dy = pixelPos.y - Viewport.scroll.y, dx = pixelPos.x - Viewport.scroll.x;
        // draw terrain bonus effect
        drawUnitAt(g, this, tileIndex);
        animation.draw(g, dx, dy);
        // draw status
        drawStatus(g, dx, dy);
    }

    public final int getMaxHealth()
    {
        return maxEnergy;
    }
}
