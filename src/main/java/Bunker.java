import javax.microedition.lcdui.Graphics;

/**
 * Bunker (type 14): stores a charge that linked towers fire at their targets; it ends the
 * counter chain.
 */
public final class Bunker extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // coverage masks by searchRange 3, 4 and 5 (each health upgrade widens it by one)
    public static byte[][] directionTable = {
            {-1, -1, 7, 8, 9, -1, -1},
            {-1, 6, 7, 8, 9, 10, -1},
            {5, 5, 6, 8, 10, 11, 11},
            {4, 4, 4, -1, 12, 12, 12},
            {3, 3, 2, 0, 14, 13, 13},
            {-1, 2, 1, 0, 15, 14, -1},
            {-1, -1, 1, 0, 15, -1, -1},
    };

    public static byte[][] directionTableMode4 = {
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

    public static byte[][] directionTableMode5 = {
            {-1, -1, -1, -1, 7, 8, 9, -1, -1, -1, -1},
            {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1},
            {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1},
            {-1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1},
            {5, 5, 5, 5, 6, 8, 10, 11, 11, 11, 11},
            {4, 4, 4, 4, 4, -1, 12, 12, 12, 12, 12},
            {3, 3, 3, 3, 2, 0, 14, 13, 13, 13, 13},
            {-1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1},
            {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1},
            {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1},
            {-1, -1, -1, -1, 1, 0, 15, -1, -1, -1, -1},
    };


    public Bunker(TileMap pMap, int mode, MapUnit source)
    {
        // turret sprite 19, the tower's build-menu icon
        super(pMap, mode, source, 19, -1);
        rank = 14;
        health = 1500;
        maxEnergy = health;
    }

    /**
     * Places the tower only on an empty build slot. With adjustEnergy set it charges the owner
     * 1000 and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                if (owner.health < 1000) return false;
                owner.health -= 1000;
            }
            cooldown = 40;
            respawnDelay = 60;
            searchRange = 3;
            // the charge: damage dealt by a linked tower's counter shot
            reloadTimer = 300;
            damage = 1000;
            attackCooldown = 1000;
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
        // The charge is ready while the bunker is not recharging (waitTimer is set when it is fired).
        if (waitTimer <= 0 && owner.mover.targetIndex >= 0) owner.mover.counterReady = true;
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
            case 4:
                return directionTableMode4;
            case 5:
                return directionTableMode5;
            default:
                return directionTable;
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
