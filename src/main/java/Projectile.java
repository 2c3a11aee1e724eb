import javax.microedition.lcdui.Graphics;

/**
 * Shot of the map's pool of 50: flies from a unit to its target, hits it and goes back to the
 * pool.
 */
public final class Projectile
{
    // pixels per tick
    private static final int SPEED = 8;

    public boolean active;

    private TileMap map;
    private int index;
    private MapUnit2 target;
    private MapUnit attacker;
    private int damage;
    private int x, y;
    private int targetX, targetY;

    public Projectile(TileMap map, int index)
    {
        this.map = map;
        this.index = index;
    }

    /**
     * Starts at the shooter and flies to the target. The shot's own damage is the damage byte (2):
     * the counter chain has already dealt the charge when it launches one.
     */
    public final void launch(MapUnit2 from, MapUnit2 to, byte damage)
    {
        // The damage is credited to the shooter's owner, not the shooter.
        attacker = from.owner;
        target = to;
        this.damage = damage;
        x = from.pixelPos.x;
        y = from.pixelPos.y;
        targetX = to.pixelPos.x;
        targetY = to.pixelPos.y;
        active = true;
    }

    public final void update()
    {
        // Follow the target while it lives, else fly on to where it was.
        if (target != null && target.alive)
        {
            targetX = target.pixelPos.x;
            targetY = target.pixelPos.y;
        }
        int dx = targetX - x;
        int dy = targetY - y;
        // The step is scaled to the larger axis, which moves exactly SPEED. For dx 20 and dy 10,
        // dist is 20 and the shot moves (8, 4).
        int dist = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        if (dist > SPEED)
        {
            x += dx * SPEED / dist;
            y += dy * SPEED / dist;
            return;
        }
        // Within one step, the shot lands exactly on the target point.
        x = targetX;
        y = targetY;
        // A shot never hurts a unit of its shooter's owner. Missing, or hitting a dead target,
        // only shows effect 23 where it lands.
        if (target != null && target.alive && target.owner != attacker)
        {
            target.takeDamage(attacker, damage);
        }
        else
        {
            map.addEffect(23, 2, x, y);
        }
        active = false;
        target = null;
        // The slot goes back to the pool after it is marked inactive, so the slot can be launched
        // again.
        map.freeIndexPool.push(index);
    }

    public final void draw(Graphics g)
    {
        g.setColor(255, 255, 0);
        g.fillRect(x - Viewport.scroll.x - 1, y - Viewport.scroll.y - 1, 3, 3);
    }
}
