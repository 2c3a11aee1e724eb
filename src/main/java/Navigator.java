import java.util.Random;

/**
 * Wave generator of one player (unit types and counts per round) and the round and phase of the
 * running game.
 */
public final class Navigator
{
    // 0-based round now running or about to start; the HUD shows round + 1
    public static int round;
    // 0 round over, 1 waiting for eventTick to begin the next round, 2 wave running
    public static int phase;
    // map tick at which the waiting round begins
    public static int eventTick;

    // the order in which the walker types join the waves, weakest first
    private static final int[] typeOrder = { 3, 0, 4, 2, 1 };

    // row 0 is the wave being spawned, row 1 the wave just generated and announced
    public int[][] unitTypes = new int[2][5];
    public int[][] unitCounts = new int[2][5];
    public int slot;
    public int placed;
    public int aliveCount;
    public boolean active;
    // above 1 once the coming round brings stronger walkers; the map shows a notice and resets it
    public int noticeLevel = 1;
    // multiplier of the bounty paid for each of this player's walkers killed
    public int bountyScale = 1;
    // set when one of this player's walkers reached its goal during the wave
    public boolean goalReached;

    private MapUnit owner;
    private int[] baseCosts;

    public Navigator(MapUnit owner)
    {
        this.owner = owner;
        baseCosts = new int[owner.maxHealth.length];
        for (int i = 0; i < baseCosts.length; i++)
        {
            baseCosts[i] = owner.maxHealth[i];
        }
    }

    /**
     * Writes the wave of the current round into row 1. The wave depends on the round only, so
     * both clients of an online match and a reloaded game get the same wave.
     */
    public final void nextWave()
    {
        // Every 5 rounds the walkers get 35% more health and, every 10, a larger bounty.
        int level = round / 5;
        // The bounty multiplier grows every second level. For example, round 12 gives level 2 and
        // bountyScale 2.
        bountyScale = 1 + (level >> 1);
        for (int i = 0; i < baseCosts.length; i++)
        {
            // Health is scaled from the starting copy in baseCosts, so raises never compound. A
            // base of 100 at level 2 becomes 100 * 170 / 100 = 170.
            owner.maxHealth[i] = baseCosts[i] * (100 + 35 * level) / 100;
        }
        // This is true when the next round starts a new level. Round 4 gives (4 + 1) / 5 = 1,
        // which is above level 0.
        if ((round + 1) / 5 > level)
        {
            noticeLevel = 2;
        }
        // The seed depends on the round only, so the same round always draws the same wave.
        Random random = new Random(round * 7919L + 1);
        // Round 6 gives 2 kinds, drawn from the first 3 entries of typeOrder. Both values stop at
        // 5.
        int kinds = 1 + round / 4;
        if (kinds > 5) kinds = 5;
        int available = 1 + round / 3;
        if (available > 5) available = 5;
        for (int s = 0; s < 5; s++)
        {
            if (s < kinds)
            {
                unitTypes[1][s] = typeOrder[random.nextInt(available)];
                unitCounts[1][s] = 2 + round / 3 + random.nextInt(3);
            }
            else
            {
                // Slots beyond kinds are zeroed, so no count from an older wave is left behind.
                unitTypes[1][s] = 0;
                unitCounts[1][s] = 0;
            }
        }
    }

    /**
     * Makes the generated wave (row 1) the one to spawn (row 0) and rewinds the spawn cursor.
     */
    public final void prepareWave()
    {
        for (int s = 0; s < 5; s++)
        {
            unitTypes[0][s] = unitTypes[1][s];
            unitCounts[0][s] = unitCounts[1][s];
        }
        slot = 0;
        placed = 0;
        goalReached = false;
    }
}
