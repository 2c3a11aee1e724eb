import javax.microedition.lcdui.Graphics;

/**
 * Mortar tower (type 13): covers a ring, blind within two tiles, heavy slow shots.
 */
public final class PatternRing extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // coverage masks by searchRange 4, 5 and 6 (each health upgrade widens it by one)
    public static byte[][] patterns = {
            {-1, -1, -1, 7, 8, 9, -1, -1, -1},
            {-1, -1, 7, 7, 8, 9, 9, -1, -1},
            {-1, 5, 6, 7, 8, 9, 10, 11, -1},
            {5, 5, 5, -1, -1, -1, 11, 11, 11},
            {4, 4, 4, -1, -1, -1, 12, 12, 12},
            {3, 3, 3, -1, -1, -1, 13, 13, 13},
            {-1, 3, 2, 1, 0, 15, 14, 13, -1},
            {-1, -1, 1, 1, 0, 15, 15, -1, -1},
            {-1, -1, -1, 1, 0, 15, -1, -1, -1},
    };

    public static byte[][] patternsMode5 = {
            {-1, -1, -1, -1, 7, 8, 9, -1, -1, -1, -1},
            {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1},
            {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1},
            {-1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1},
            {5, 5, 5, 5, -1, -1, -1, 11, 11, 11, 11},
            {4, 4, 4, 4, -1, -1, -1, 12, 12, 12, 12},
            {3, 3, 3, 3, -1, -1, -1, 13, 13, 13, 13},
            {-1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1},
            {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1},
            {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1},
            {-1, -1, -1, -1, 1, 0, 15, -1, -1, -1, -1},
    };

    public static byte[][] patternsMode6 = {
            {-1, -1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1, -1},
            {-1, -1, -1, 7, 7, 7, 8, 9, 9, 9, -1, -1, -1},
            {-1, -1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1, -1},
            {-1, 5, 6, 6, 7, 7, 8, 9, 9, 10, 10, 11, -1},
            {-1, 5, 5, 5, 6, 7, 8, 9, 10, 11, 11, 11, -1},
            {4, 5, 5, 5, 5, -1, -1, -1, 11, 11, 11, 11, 12},
            {4, 4, 4, 4, 4, -1, -1, -1, 12, 12, 12, 12, 12},
            {4, 3, 3, 3, 3, -1, -1, -1, 13, 13, 13, 13, 12},
            {-1, 3, 3, 3, 2, 1, 0, 15, 14, 13, 13, 13, -1},
            {-1, 3, 2, 2, 1, 1, 0, 15, 15, 14, 14, 13, -1},
            {-1, -1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1, -1},
            {-1, -1, -1, 1, 1, 1, 0, 15, 15, 15, -1, -1, -1},
            {-1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, -1},
    };


    public PatternRing(TileMap pMap, int mode, MapUnit source)
    {
        // turret sprite 18, the tower's build-menu icon
        super(pMap, mode, source, 18, -1);
        rank = 13;
        health = 350;
        maxEnergy = health;
    }

    /**
     * Places the tower only on an empty build slot. With adjustEnergy set it charges the owner
     * 150 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                if (owner.health < 150) return false;
                owner.health -= 150;
            }
            cooldown = 70;
            respawnDelay = 35;
            searchRange = 4;
            damage = 150;
            attackCooldown = 150;
            cost = damage;
            armor = 0;
            vision = speed = 0;
            tileIndex = terrainBonus(x, y);
            super.activate(x, y);
            return true;
        }
        return false;
    }

    public final boolean isReady()
    {
        animation.update();
        if (health > maxEnergy) maxEnergy = health;
        if (waitTimer > 0) waitTimer--;
        if (pathIndex >= 0 && canReach(pathIndex) && TileMap.units[pathIndex].alive)
        {
            if (canAttackTarget(pathIndex))
            {
                engage(pathIndex, cooldown);
            }
        }
        else pathIndex = findNearestEnemy();
        return true;
    }

    public final boolean engage(int targetIndex, int pDelay)
    {
        if (super.engage(targetIndex, pDelay))
        {
            map.dispatchCommand(21, 2,
                    pixelPos.x + circleOffsetX[animation.frameIndex],
                    pixelPos.y + circleOffsetY[animation.frameIndex]);
        }
        return true;
    }

    public final byte[][] getMovementMask()
    {
        switch (searchRange)
        {
            case 5:
                return patternsMode5;
            case 6:
                return patternsMode6;
            default:
                return patterns;
        }
    }

    public final void draw(Graphics g)
    {
        int dy = pixelPos.y - Viewport.scroll.y, dx = pixelPos.x - Viewport.scroll.x;
        drawUnitAt(g, this, tileIndex);
        animation.draw(g, dx, dy);
        drawStatus(g, dx, dy);
    }

    public final int getMaxHealth()
    {
        return maxEnergy;
    }
}
