/**
 * Unit that damages every unit in the 3x3 block around itself once an enemy is found.
 */
public final class AreaAttacker extends MapUnit2
{
    // coverage mask
    public static byte[][] areaMask = {
            {1, 1, 1},
            {1, 1, 1},
            {1, 1, 1}
    };

    public AreaAttacker(TileMap pMap, int unitId, MapUnit source)
    {
        // no turret; walking sprite 7 (5 + type)
        super(pMap, unitId, source, -1, 7);
        rank = 2;
        fireInterval = 40;
        movement.stepSize = 3;
        searchRange = 1;
    }

    /**
     * Moves the walker, and in mode 4 loops the current sequence by hand, stepping one frame each
     * time frameTimer runs out.
     */
    static void walk(Movement movement)
    {
        movement.update();
        if (movement.mode == 4)
        {
            if (movement.frame < movement.sequenceStarts[movement.sequenceIndex] + movement.sequenceLength - 1)
            {
                if (movement.frameTimer-- <= 0)
                {
                    movement.frameTimer = movement.frameInterval;
                    movement.frame++;
                }
            } else movement.frame = movement.sequenceStarts[movement.sequenceIndex];
        }
    }

    public final boolean act()
    {
        walk(movement);
        int index;
        if ((index = findTarget()) >= 0)
        {
            int left = gridPos.x - 1;
            int top = gridPos.y - 1;
            int right = gridPos.x + 1;
            int bottom = gridPos.y + 1;
            int x;
            // The effect is added once per strike, not once per unit hit.
            map.addEffect(29, 2, pixelPos.x, pixelPos.y);
            for (x = left; x <= right; x++)
            {
                for (int y = top; y <= bottom; y++)
                {
                    if ((index = TileMap.unitAt(x, y)) >= 0)
                    {
                        // The block holds the unit's own cell, but takeDamage spares its own
                        // side; damage comes from the owner's charge damage for this rank.
                        TileMap.units[index].takeDamage(owner, owner.chargeDamage[rank]);
                    }
                }
            }
            // False is returned after striking and true while no enemy is in range.
            return false;
        }
        return true;
    }

    public final byte[][] getCoverageMask()
    {
        return areaMask;
    }

    public final int getMaxHealth()
    {
        // Max health is read from the owner's max health table at this rank.
        return owner.maxHealth[rank];
    }
}
