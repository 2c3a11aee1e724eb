import javax.microedition.lcdui.Graphics;

/**
 * Tower of type 12 that covers the eight straight lines through its tile: long reach along
 * them.
 */
public final class PatternCross extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // coverage masks by searchRange 4, 5 and 6 (each health upgrade widens it by one)
    public static byte[][] patterns = {
            {6, -1, -1, -1, 8, -1, -1, -1, 10},
            {-1, 6, -1, -1, 8, -1, -1, 10, -1},
            {-1, -1, 6, -1, 8, -1, 10, -1, -1},
            {-1, -1, -1, 6, 8, 10, -1, -1, -1},
            {4, 4, 4, 4, -1, 12, 12, 12, 12},
            {-1, -1, -1, 2, 0, 14, -1, -1, -1},
            {-1, -1, 2, -1, 0, -1, 14, -1, -1},
            {-1, 2, -1, -1, 0, -1, -1, 14, -1},
            {2, -1, -1, -1, 0, -1, -1, -1, 14},
    };

    public static byte[][] patternsMode5 = {
            {6, -1, -1, -1, -1, 8, -1, -1, -1, -1, 10},
            {-1, 6, -1, -1, -1, 8, -1, -1, -1, 10, -1},
            {-1, -1, 6, -1, -1, 8, -1, -1, 10, -1, -1},
            {-1, -1, -1, 6, -1, 8, -1, 10, -1, -1, -1},
            {-1, -1, -1, -1, 6, 8, 10, -1, -1, -1, -1},
            {4, 4, 4, 4, 4, -1, 12, 12, 12, 12, 12},
            {-1, -1, -1, -1, 2, 0, 14, -1, -1, -1, -1},
            {-1, -1, -1, 2, -1, 0, -1, 14, -1, -1, -1},
            {-1, -1, 2, -1, -1, 0, -1, -1, 14, -1, -1},
            {-1, 2, -1, -1, -1, 0, -1, -1, -1, 14, -1},
            {2, -1, -1, -1, -1, 0, -1, -1, -1, -1, 14},
    };

    public static byte[][] patternsMode6 = {
            {6, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, -1, 10},
            {-1, 6, -1, -1, -1, -1, 8, -1, -1, -1, -1, 10, -1},
            {-1, -1, 6, -1, -1, -1, 8, -1, -1, -1, 10, -1, -1},
            {-1, -1, -1, 6, -1, -1, 8, -1, -1, 10, -1, -1, -1},
            {-1, -1, -1, -1, 6, -1, 8, -1, 10, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, 6, 8, 10, -1, -1, -1, -1, -1},
            {4, 4, 4, 4, 4, 4, -1, 12, 12, 12, 12, 12, 12},
            {-1, -1, -1, -1, -1, 2, 0, 14, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, 2, -1, 0, -1, 14, -1, -1, -1, -1},
            {-1, -1, -1, 2, -1, -1, 0, -1, -1, 14, -1, -1, -1},
            {-1, -1, 2, -1, -1, -1, 0, -1, -1, -1, 14, -1, -1},
            {-1, 2, -1, -1, -1, -1, 0, -1, -1, -1, -1, 14, -1},
            {2, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 14},
    };


    public PatternCross(TileMap pMap, int mode, MapUnit source)
    {
        // turret sprite 11, the tower's build-menu icon
        super(pMap, mode, source, 11, -1);
        rank = 12;
        health = 350;
        maxEnergy = health;
    }

    /**
     * Places the tower only on an empty build slot. With adjustEnergy set it charges the owner
     * 130 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                if (owner.health < 130) return false;
                owner.health -= 130;
            }
            cooldown = 45;
            respawnDelay = 20;
            searchRange = 4;
            damage = 130;
            attackCooldown = 130;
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
