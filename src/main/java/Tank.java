import javax.microedition.lcdui.Graphics;

public final class Tank extends MapUnit2
{
    // frame of the team base drawn under the tower, chosen by the terrain
    public int baseFrame;
    // highest health seen, the maximum of the health bar
    public int peakHealth;

    // coverage masks by searchRange 3, 4 and 5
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

    public Tank(TileMap pMap, int unitId, MapUnit source)
    {
        // turret sprite 16, the tower's build-menu icon; no walking part
        super(pMap, unitId, source, 16, -1);
        rank = 10;
        health = 300;
        // peakHealth starts at the initial health and only ever rises in act().
        peakHealth = health;
    }

    /**
     * Places the unit only on an empty, buildable tile. With charge set it charges the owner
     * 65 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean charge)
    {
        // check conditions
        if (TileMap.unitAt(x, y) == -1 && TileMap.isBuildSlot(x, y))
        {
            if (charge)
            {
                // check if enough funds
                if (owner.funds < 65) return false;
                // pay the price
                owner.funds -= 65;
            }
            shotDamage = 30;
            fireInterval = 25;
            searchRange = 3;
            Sprites.enabled = false;
            damagePrice = 65;
            fireRatePrice = 65;
            // Each upgrade price starts at the tower's price, 65.
            rangePrice = damagePrice;
            rangeLevel = 0;
            fireRateLevel = damageLevel = 0;
            // base frame by terrain
            baseFrame = terrainFrame(x, y);
            super.activate(x, y);
            return true;
        }
        return false;
    }

    public final boolean act()
    {
        animation.update();
        // Tracks the highest health seen, so healing above the starting value raises the maximum.
        if (health > peakHealth) peakHealth = health;
        if (waitTimer > 0) waitTimer--;
        if (targetId >= 0)
        {
            // The stored target is kept only while it is reachable and alive; otherwise the search
            // runs again on this tick.
            if (canReach(targetId) && TileMap.units[targetId].alive)
            {
                if (canAttackTarget(targetId))
                {
                    engage(targetId, shotDamage);
                }
            }  // target lost. switch to search
            else targetId = findTarget();
        }  // not found. try again
        else targetId = findTarget();
        // Always true, unlike AreaAttacker, which returns false after attacking.
        return true;
    }

    public final boolean engage(int targetIndex, int damage)
    {
        // The damage doubles against rank 2 targets, e.g. 30 becomes 60.
        if (targetIndex >= 0 && TileMap.units[targetIndex].rank == 2)
            damage += damage;
        if (super.engage(targetIndex, damage))
        {
            // draw some effect
            map.addEffect(21, 2,
                    pixelPos.x + circleOffsetX[animation.frameIndex],
                    pixelPos.y + circleOffsetY[animation.frameIndex]);
        }
        // True is returned whether or not the base engage succeeded.
        return true;
    }

    public final byte[][] getCoverageMask()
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
        // draw the team base
        drawUnitAt(g, this, baseFrame);
        animation.draw(g, dx, dy);
        // draw status
        drawHealthBar(g, dx, dy);
    }

    public final int getMaxHealth()
    {
        return peakHealth;
    }
}
