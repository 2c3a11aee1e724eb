/**
 * Light gun tower (type 11): short reach, quick fire, small damage.
 */
public final class PatternLight extends Tower
{
    // coverage masks by searchRange 2, 3 and 4 (each range upgrade widens it by one)
    public static byte[][] patterns = {
            {-1, 7, 8, 9, -1},
            {5, 6, 8, 10, 11},
            {4, 4, -1, 12, 12},
            {3, 2, 0, 14, 13},
            {-1, 1, 0, 15, -1},
    };

    /**
     * Each mask is a square of side 2 * range + 1, centred on the tower. A -1 marks a tile that is
     * not covered, including the tower's own.
     */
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


    /**
     * The order of the masks must be base range, then +1, then +2, because getCoverageMask picks
     * them by that step.
     */
    public PatternLight(TileMap pMap, int unitId, MapUnit source)
    {
        // turret sprite 17, the tower's build-menu icon; type 11, health 250; price 100,
        // shot damage 12, fire interval 8, searchRange 2
        super(pMap, unitId, source, 17, 11, 250, 100, 12, 8, 2,
                new byte[][][] {patterns, patternsMode3, patternsMode4});
    }
}
