import javax.microedition.lcdui.Graphics;

/**
 * A tower built from the build menu (types 11 to 14): it stands on a build slot, costs its owner
 * its price, keeps the highest health seen as its maximum and fires at the nearest enemy its
 * coverage mask reaches. Subclasses give the sprite, type, health, price, timings and masks.
 */
public abstract class Tower extends MapUnit2
{
    // terrain bonus tile index
    public int tileIndex;
    // max health at the moment
    public int maxEnergy;

    // price paid by the owner; also the damage, attackCooldown and cost
    private final int price;
    // cooldown and respawnDelay set on activation
    private final int fireDelay, rechargeDelay;
    // searchRange set on activation; the two upgrades widen it by one each
    private final int baseRange;
    // coverage masks for baseRange, baseRange + 1 and baseRange + 2
    private final byte[][][] masks;

    /**
     * @param sprite turret sprite, the tower's build-menu icon
     * @param masks coverage masks for searchRange baseRange, baseRange + 1 and baseRange + 2;
     *              any other range uses the first
     */
    protected Tower(TileMap pMap, int mode, MapUnit source, int sprite, int type, int startHealth,
            int price, int fireDelay, int rechargeDelay, int baseRange, byte[][][] masks)
    {
        super(pMap, mode, source, sprite, -1);
        rank = (byte) type;
        health = startHealth;
        maxEnergy = health;
        this.price = price;
        this.fireDelay = fireDelay;
        this.rechargeDelay = rechargeDelay;
        this.baseRange = baseRange;
        this.masks = masks;
    }

    /**
     * Places the tower only on an empty build slot. With adjustEnergy set it charges the owner
     * the price and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean adjustEnergy)
    {
        if (TileMap.unitAt(x, y) == -1 && TileMap.hasFlag(x, y, 2))
        {
            if (adjustEnergy)
            {
                if (owner.health < price) return false;
                owner.health -= price;
            }
            cooldown = fireDelay;
            respawnDelay = rechargeDelay;
            searchRange = baseRange;
            onActivate();
            damage = price;
            attackCooldown = price;
            cost = damage;
            armor = 0;
            vision = speed = 0;
            tileIndex = terrainBonus(x, y);
            super.activate(x, y);
            return true;
        }
        return false;
    }

    /**
     * Called by activateAt once the stats are set, before the tower is placed; does nothing here.
     */
    protected void onActivate()
    {
    }

    public final boolean isReady()
    {
        animation.update();
        if (health > maxEnergy) maxEnergy = health;
        if (waitTimer > 0) waitTimer--;
        onTick();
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

    /**
     * Called by isReady each tick after the timers, before targeting; does nothing here.
     */
    protected void onTick()
    {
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
        int step = searchRange - baseRange;
        if (step == 1 || step == 2) return masks[step];
        return masks[0];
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
