/**
 * Walker of a wave (unit types 0, 1, 3 and 4): walks the shortest free path to its owner's goal.
 */
public final class Walker extends MapUnit2
{
    // pixels per tick by type; each divides the tile size 24
    private static final int[] speeds = { 2, 2, 3, 4, 3 };
    // a walker covers no cell: it does not shoot
    private static byte[][] noMask = { { -1 } };

    public Walker(TileMap pMap, int unitId, MapUnit source, int type)
    {
        // The walking sprite of type t is 5 + t, as for the AreaAttacker (type 2, sprite 7).
        super(pMap, unitId, source, -1, 5 + type);
        rank = (byte)type;
        // type must be 0..4 to index speeds. It is also kept as rank, which picks the owner's
        // maximum health.
        movement.stepSize = speeds[type];
    }

    public final boolean act()
    {
        // walks exactly as the AreaAttacker does
        AreaAttacker.walk(movement);
        // Always true: a walker never asks to be removed from here.
        return true;
    }

    public final byte[][] getCoverageMask()
    {
        return noMask;
    }

    public final int getMaxHealth()
    {
        // Per-type maximum health, taken from the owning player.
        return owner.maxHealth[rank];
    }
}
