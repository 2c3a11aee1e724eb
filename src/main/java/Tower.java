import javax.microedition.lcdui.Graphics;

/**
 * A tower built from the build menu (types 11 to 14): it stands on a build slot, costs its owner
 * its price, keeps the highest health seen as its maximum and fires at the nearest enemy its
 * coverage mask reaches. Subclasses give the sprite, type, health, price, timings and masks.
 */
public abstract class Tower extends MapUnit2
{
    // frame of the team base drawn under the tower, chosen by the terrain
    public int baseFrame;
    // highest health seen, the maximum of the health bar
    public int peakHealth;

    // price paid by the owner; also the first price of each upgrade
    private final int price;
    // shotDamage and fireInterval set on activation
    private final int baseDamage, baseInterval;
    // searchRange set on activation; each range upgrade widens it by one
    private final int baseRange;
    // coverage masks for baseRange, baseRange + 1 and baseRange + 2
    private final byte[][][] masks;

    /**
     * @param sprite turret sprite, the tower's build-menu icon
     * @param masks coverage masks for searchRange baseRange, baseRange + 1 and baseRange + 2;
     *              any other range uses the first
     */
    protected Tower(TileMap pMap, int unitId, MapUnit source, int sprite, int type, int startHealth,
            int price, int baseDamage, int baseInterval, int baseRange, byte[][][] masks)
    {
        super(pMap, unitId, source, sprite, -1);
        // The tower type is kept in rank.
        rank = (byte) type;
        health = startHealth;
        // The maximum starts at the starting health and only rises.
        peakHealth = health;
        this.price = price;
        this.baseDamage = baseDamage;
        this.baseInterval = baseInterval;
        this.baseRange = baseRange;
        this.masks = masks;
    }

    /**
     * Places the tower only on an empty build slot. With charge set it charges the owner
     * the price and refuses when the owner has less.
     */
    public final boolean activateAt(int x, int y, boolean charge)
    {
        // Both conditions must hold. On refusal nothing is charged.
        if (TileMap.unitAt(x, y) == -1 && TileMap.isBuildSlot(x, y))
        {
            if (charge)
            {
                // The price is checked before it is deducted, so building never takes funds below
                // zero.
                if (owner.funds < price) return false;
                owner.funds -= price;
            }
            // Stats go back to base on every activation, so a reused tower starts fresh.
            shotDamage = baseDamage;
            fireInterval = baseInterval;
            searchRange = baseRange;
            // onActivate can change the stats. The prices set below overwrite any price it sets.
            onActivate();
            damagePrice = price;
            fireRatePrice = price;
            // Every upgrade line starts at the tower's price.
            rangePrice = damagePrice;
            rangeLevel = 0;
            fireRateLevel = damageLevel = 0;
            baseFrame = terrainFrame(x, y);
            // The tower is placed only after its stats are set.
            super.activate(x, y);
            return true;
        }
        return false;
    }

    /**
     * Called by activateAt once the shot damage, interval and range are set, before the tower is placed; does nothing here.
     */
    protected void onActivate()
    {
    }

    public final boolean act()
    {
        animation.update();
        // The bar's maximum never falls, so healing above it raises the maximum.
        if (health > peakHealth) peakHealth = health;
        if (waitTimer > 0) waitTimer--;
        onTick();
        // The tower fires only at a target that is kept, reachable and alive. Otherwise it picks a
        // new one this tick without firing.
        if (targetId >= 0 && canReach(targetId) && TileMap.units[targetId].alive)
        {
            if (canAttackTarget(targetId))
            {
                engage(targetId, shotDamage);
            }
        }
        else targetId = findTarget();
        return true;
    }

    /**
     * Called by act each tick after the timers, before targeting; does nothing here.
     */
    protected void onTick()
    {
    }

    public final boolean engage(int targetIndex, int damage)
    {
        // The muzzle effect shows only when the shot goes off. The result is true either way.
        if (super.engage(targetIndex, damage))
        {
            map.addEffect(21, 2,
                    pixelPos.x + circleOffsetX[animation.frameIndex],
                    pixelPos.y + circleOffsetY[animation.frameIndex]);
        }
        return true;
    }

    public final byte[][] getCoverageMask()
    {
        // With base range 2 and searchRange 4, the step is 2 and masks[2] is used. Any other step
        // uses masks[0].
        int step = searchRange - baseRange;
        if (step == 1 || step == 2) return masks[step];
        return masks[0];
    }

    public final void draw(Graphics g)
    {
        // These are screen coordinates after scrolling.
        int dy = pixelPos.y - Viewport.scroll.y, dx = pixelPos.x - Viewport.scroll.x;
        drawUnitAt(g, this, baseFrame);
        animation.draw(g, dx, dy);
        drawHealthBar(g, dx, dy);
    }

    public final int getMaxHealth()
    {
        return peakHealth;
    }
}
