/**
 * Bunker (type 14): stores a charge that linked towers fire at their targets; it ends the
 * counter chain.
 */
public final class Bunker extends Tower
{
    // coverage masks by searchRange 3, 4 and 5 (each range upgrade widens it by one); the first
    // two are the same cells as the light tower's upgraded masks and are read only, so they are
    // shared
    public static byte[][] directionTable = PatternLight.patternsMode3;

    public static byte[][] directionTableMode4 = PatternLight.patternsMode4;

    /**
     * Each cell holds a direction 0..15, or -1 outside the range; the centre cell (5, 5) is the
     * tower itself.
     */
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


    public Bunker(TileMap pMap, int unitId, MapUnit source)
    {
        // turret sprite 19, the tower's build-menu icon; type 14, health 1500; price 1000,
        // shot damage 40, fire interval 60, searchRange 3
        super(pMap, unitId, source, 19, 14, 1500, 1000, 40, 60, 3,
                new byte[][][] {directionTable, directionTableMode4, directionTableMode5});
    }

    /**
     * Sets the charge: damage dealt by a linked tower's counter shot.
     */
    protected final void onActivate()
    {
        // Mover.bunkerIndex names the bunker whose value is used when several exist.
        chargeDamage = 300;
    }

    /**
     * The charge is ready while the bunker is not recharging (waitTimer is set when it is fired).
     */
    protected final void onTick()
    {
        // Only while this player has a linked bunker; linkTowers clears counterReady once none is
        // left.
        if (waitTimer <= 0 && owner.mover.bunkerIndex >= 0) owner.mover.counterReady = true;
    }
}
