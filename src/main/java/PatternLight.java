import javax.microedition.lcdui.Graphics;

/**
 * Light gun tower (type 11): short reach, quick fire, small damage.
 */
public final class PatternLight extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // coverage masks by searchRange 2, 3 and 4 (each health upgrade widens it by one)
    public static byte[][] patterns = {
            {-1, 7, 8, 9, -1},
            {5, 6, 8, 10, 11},
            {4, 4, -1, 12, 12},
            {3, 2, 0, 14, 13},
            {-1, 1, 0, 15, -1},
    };

    public static byte[][] patternsMode3 = {
            {-1, -1, 7, 8, 9, -1, -1},
            {-1, 6, 7, 8, 9, 10, -1},
            {5, 5, 6, 8, 10, 11, 11},
            {4, 4, 4, -1, 12, 12, 12},
            {3, 3, 2, 0, 14, 13, 13},
            {-1, 2, 1, 0, 15, 14, -1},
            {-1, -1, 1, 0, 15, -1, -1},
    };

    public static byte[][] patternsMode4 = {
            {-1, -1, -1, 7, 8, 9, -1, -1, -1},
            {-1, -1, 7, 7, 8, 9, 9, -1, -1},
            {-1, 5, 6, 7, 8, 9, 10, 11, -1},
            {5, 5, 5, 6, 8, 10, 11, 11, 11},
            {4, 4, 4, 4, -1, 12, 12, 12, 12},
            {3, 3, 3, 2, 0, 14, 13, 13, 13},
            {-1, 3, 2, 1, 0, 15, 14, 13, -1},
            {-1, -1, 1, 1, 0, 15, 15, -1, -1},
            {-1, -1, -1, 1, 0, 15, -1, -1, -1},
    };


    public PatternLight(TileMap pMap, int mode, MapUnit source)
    {
        // turret sprite 17, the tower's build-menu icon
        super(pMap, mode, source, 17, -1);
        rank = 11;
        health = 250;
        maxEnergy = health;
    }

    /**
     * Places the tower only on an empty build slot. With adjustEnergy set it charges the owner
     * 100 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                if (owner.health < 100) return false;
                owner.health -= 100;
            }
            cooldown = 12;
            respawnDelay = 8;
            searchRange = 2;
            damage = 100;
            attackCooldown = 100;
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
            case 3:
                return patternsMode3;
            case 4:
                return patternsMode4;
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
