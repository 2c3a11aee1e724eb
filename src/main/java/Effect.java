/**
 * One entry of the online placement queue: a unit to place for a player once the map reaches a
 * tick.
 */
public final class Effect
{
    // unit type to place; 0 = empty or already placed
    public int unitType;
    // map tick at or after which the unit is placed
    public int spawnTick;
    // tile coordinates
    public int x;
    public int y;
    public int playerIndex;

    /**
     * All fields start at 0, so a new entry is empty.
     */
    public Effect()
    {
    }
}
