/**
 * Unit slots of one player in TileMap.units, the factory of units by type and the links of the
 * towers to the bunker charge.
 */
public final class Mover
{
    // at most this many towers on the map: the saved game holds 50
    private static final int MAX_TOWERS = 50;
    // towers this many tiles apart or closer pass the bunker charge on to each other
    private static final int LINK_RANGE = 3;

    // index of the bunker whose chargeDamage is the charge damage; -1 = no bunker
    public int bunkerIndex = -1;
    // the charge is ready; the bunker that ends the chain clears it
    public boolean counterReady;

    private TileMap map;
    private MapUnit owner;
    private boolean trackPath;
    // this player's slots are first .. first + used.length - 1 (the two players split the array)
    private int first;
    private boolean[] used;

    public Mover(TileMap map, MapUnit owner, boolean trackPath)
    {
        this.map = map;
        this.owner = owner;
        this.trackPath = trackPath;
        // E.g. with 100 slots, team 0 uses 0..49 and team 1 uses 50..99.
        int half = TileMap.units.length / 2;
        first = owner.team * half;
        used = new boolean[half];
    }

    /**
     * Places a new unit of the given type at (x, y) in the lowest free slot of this player and
     * returns its index, or -1 when there is no slot or the unit refuses the cell.
     */
    public final int createUnit(int unitType, int x, int y, boolean charge)
    {
        // Walkers need the path grid, which only a player that sends waves has.
        if (unitType < 10 && !trackPath)
        {
            return -1;
        }
        // countTowers scans the whole array, so the cap counts both players' living towers
        // together.
        if (unitType >= 10 && countTowers() >= MAX_TOWERS)
        {
            return -1;
        }
        // Takes the lowest free slot.
        int slot = -1;
        for (int i = 0; i < used.length; i++)
        {
            if (!used[i])
            {
                slot = i;
                break;
            }
        }
        if (slot < 0)
        {
            return -1;
        }
        int index = first + slot;
        MapUnit2 unit;
        switch (unitType)
        {
            case 0:
            case 1:
            case 3:
            case 4:
                unit = new Walker(map, index, owner, unitType);
                break;
            case 2:
                unit = new AreaAttacker(map, index, owner);
                break;
            case 10:
                unit = new Tank(map, index, owner);
                break;
            case 11:
                unit = new PatternLight(map, index, owner);
                break;
            case 12:
                unit = new PatternCross(map, index, owner);
                break;
            case 13:
                unit = new PatternRing(map, index, owner);
                break;
            case 14:
                unit = new Bunker(map, index, owner);
                break;
            default:
                return -1;
        }
        // When the cell is refused, the slot stays free and the unit is not stored.
        if (!unit.activateAt(x, y, charge))
        {
            return -1;
        }
        TileMap.units[index] = unit;
        used[slot] = true;
        return index;
    }

    /**
     * Links this player's towers to the bunkers: each tower's linkIndex is the next tower on the
     * way to a bunker, a bunker links to itself, unlinked towers get -1.
     */
    public final void linkTowers()
    {
        int count = 0;
        int[] towers = new int[used.length];
        for (int i = first; i < first + used.length; i++)
        {
            MapUnit2 unit = TileMap.units[i];
            // Only living towers (rank 10 and up) not in state 6 take part; all other units keep
            // their old linkIndex.
            if (unit != null && unit.alive && unit.rank >= 10 && unit.state != 6)
            {
                unit.linkIndex = -1;
                towers[count++] = i;
            }
        }
        bunkerIndex = -1;
        // A tower enters the queue only while its linkIndex is -1, so each enters at most once and
        // count slots suffice.
        int[] queue = new int[count];
        int head = 0;
        int tail = 0;
        for (int k = 0; k < count; k++)
        {
            MapUnit2 unit = TileMap.units[towers[k]];
            if (unit.rank == 14)
            {
                unit.linkIndex = unit.unitId;
                queue[tail++] = unit.unitId;
                // With several bunkers, the one in the lowest slot holds the charge damage.
                if (bunkerIndex < 0)
                {
                    bunkerIndex = unit.unitId;
                }
            }
        }
        // Breadth first from the bunkers, so each tower passes the charge on the shortest chain.
        while (head < tail)
        {
            MapUnit2 from = TileMap.units[queue[head++]];
            for (int k = 0; k < count; k++)
            {
                MapUnit2 unit = TileMap.units[towers[k]];
                // Both axes must be within range; e.g. 3 across and 3 down still links, 4 on
                // either axis does not.
                if (unit.linkIndex < 0
                    && Math.abs(unit.gridPos.x - from.gridPos.x) <= LINK_RANGE
                    && Math.abs(unit.gridPos.y - from.gridPos.y) <= LINK_RANGE)
                {
                    unit.linkIndex = from.unitId;
                    queue[tail++] = unit.unitId;
                }
            }
        }
        if (bunkerIndex < 0)
        {
            // Without a bunker, no charge stays ready.
            counterReady = false;
        }
    }

    /**
     * A released unit's slot becomes free again.
     */
    public final void freeSlot(int unitIndex)
    {
        // Indices of the other player's slots are ignored.
        if (unitIndex >= first && unitIndex < first + used.length)
        {
            used[unitIndex - first] = false;
        }
    }

    private int countTowers()
    {
        int count = 0;
        for (int i = 0; i < TileMap.units.length; i++)
        {
            MapUnit2 unit = TileMap.units[i];
            if (unit != null && unit.alive && unit.rank >= 10)
            {
                count++;
            }
        }
        return count;
    }
}
