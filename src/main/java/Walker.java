/**
 * Walker of a wave (unit types 0, 1, 3 and 4): walks the shortest free path to its owner's goal.
 */
public final class Walker extends MapUnit2
{
    // pixels per tick by type; each divides the tile size 24
    private static final int[] speeds = { 2, 2, 3, 4, 3 };
    // a walker covers no cell: it does not shoot
    private static byte[][] noMask = { { -1 } };

    public Walker(TileMap pMap, int mode, MapUnit source, int type)
    {
        // The walking sprite of type t is 5 + t, as for the AreaAttacker (type 2, sprite 7).
        super(pMap, mode, source, -1, 5 + type);
        rank = (byte)type;
        movement.stepSize = speeds[type];
    }

    public final boolean isReady()
    {
        movement.update();
        // In mode 4 (walking) the current sequence loops, one frame each time frameTimer runs out.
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
        return true;
    }

    public final byte[][] getMovementMask()
    {
        return noMask;
    }

    public final int getMaxHealth()
    {
        return owner.costs[rank];
    }
}
