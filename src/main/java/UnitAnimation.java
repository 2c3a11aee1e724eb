import javax.microedition.lcdui.Graphics;

/**
 * Turret part of a tower: sets itself up after placement, then turns toward the sector of its
 * target, one sixteenth of a turn per tick.
 */
public final class UnitAnimation
{
    // ticks a new tower takes to set up before it may fire
    private static final int SETUP_TICKS = 10;

    /**
     * Which sprite sheet draw() uses; fixed at construction.
     */
    private int spriteId;
    private int timer;
    // sector 0..15 the turret is turning to; -1 = none
    private int wantedSector;

    // 0 setting up, 4 ready: may attack
    public int mode;
    // facing of the turret, a sector 0..15 (0 south, 4 west, 8 north, 12 east)
    public int frameIndex;

    public UnitAnimation(MapUnit2 unit, int spriteId)
    {
        this.spriteId = spriteId;
    }

    public final void stop()
    {
        mode = 0;
        // update() counts this down once per tick, so after stop() the turret becomes ready on the
        // tenth update and does not turn during it.
        timer = SETUP_TICKS;
        frameIndex = 0;
        wantedSector = -1;
    }

    public final void update()
    {
        if (mode != 4)
        {
            if (--timer <= 0)
            {
                mode = 4;
            }
            return;
        }
        if (wantedSector >= 0 && wantedSector != frameIndex)
        {
            // Turn the shorter way round.
            int diff = (wantedSector - frameIndex) & 15;
            // Adding 15 under the mask is one step back. From 14 toward 2 the diff is 4, so it
            // steps 15, 0, 1, 2. A tie at diff 8 steps forward.
            frameIndex = (frameIndex + (diff <= 8 ? 1 : 15)) & 15;
        }
    }

    /**
     * True when the turret faces the given sector; otherwise it starts turning toward it.
     */
    public final boolean aimAt(int sector)
    {
        // The mask wraps any value into 0..15, so -1 becomes 15. The goal stays set, so update()
        // keeps turning toward it until the next aimAt() or stop().
        wantedSector = sector & 15;
        return frameIndex == wantedSector;
    }

    public final void draw(Graphics g, int x, int y)
    {
        // A sheet of 16 frames has one per facing; a shorter sheet is spread over the 16.
        int count = Sprites.frameCount(spriteId);
        // With an 8-frame sheet, facing 5 gives frame 5*8/16 = 2. An empty sheet draws frame 0.
        int frame = count > 0 ? frameIndex * count / 16 : 0;
        Sprites.drawFrameCentered(g, spriteId, frame, x, y);
    }
}
