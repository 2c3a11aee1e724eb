/*
 * Base class for units placed on the tile grid, holding position, health, rank, attack cooldown
 * and state timers; subclasses supply the coverage mask, the maximum health and the per-tick act
 * step. activate resets a unit from the owner's per-rank tables and places it through moveTo,
 * which keeps TileMap.unitGrid and the cell marks in step with gridPos, and release undoes that
 * placement. Each tick, update handles reaching the owner's target, the cooldown and smoke in
 * state 0, and the dying and holding states. Targeting uses findTarget, canReach and
 * canAttackTarget, and engage applies hits through takeDamage. Ranks below 5 draw health and
 * bounty from the owner's tables, while higher ranks use owner slots and the mover's link chain
 * for counter shots.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MapUnit2 {
	public Movement movement;  public UnitAnimation animation;
	public TileMap map;  public Point pixelPos, gridPos;  public int unitId;
	public int shotDamage, chargeDamage, waitTimer, fireRatePrice;
	public int rangePrice, health, targetId, searchRange, damageLevel, rangeLevel;
	public int smokeTimer, linkIndex, destIndex, fireInterval;
	public int damagePrice, fireRateLevel;
	/**
	 * Values set in this class: 0 acting, 5 dying, 4 a hold after dying for ranks up to 5, and 6
	 * after onUnitFinished for ranks above 5.
	 */
	public int state;
	public byte rank, healthBarTimer;
	private byte stateTimer;
	public boolean alive;
	public MapUnit owner;
	/**
	 * Sixteen x/y offset pairs that trace a ring of radius 16 pixels, with index i in both arrays
	 * giving one point.
	 */
	public static final int[] circleOffsetX = { 0, -4, -12, -12, -16, -12, -12, -4, 0, 4, 12, 12, 16, 12, 12, 4 };
	public static final int[] circleOffsetY = { 16, 12, 12, 4, 0, -4, -12, -12, -16, -12, -12, -4, 0, 4, 12, 12 };
	/**
	 * Grid steps for directions 0 to 3: (0,+1), (-1,0), (0,-1), (+1,0), indexed by
	 * movement.direction in release.
	 */
	public static final byte[] dirX = { 0, -1, 0, 1 };
	public static final byte[] dirY = { 1, 0, -1, 0 };
	
	// Precomputed jitter offsets for hit effects, consumed in a ring by nextRandom()
	private static int[] randomTable = new int[50];
	private static int randomIndex;

	static {
		// The table is filled once at class load, so the jitter sequence repeats every 50 calls of
		// nextRandom.
		int i = 0;
		for (i = 0; i < 50; ++i) {
			randomTable[i] = GameRegistry.randomRange(-TileMap.halfTile, TileMap.halfTile);
		}
	}
	
	/**
	 * A negative sprite id leaves animation or movement null, and the methods that use them check
	 * for that. The unit starts inactive at grid (-1,-1), outside the bounds, so its first moveTo
	 * has no old cell to clear.
	 */
	public MapUnit2(final TileMap tileMap, final int unitId, final MapUnit owner, final int turretSprite, final int walkSprite) {
        this.destIndex = -1;
        if (turretSprite >= 0) {
            this.animation = new UnitAnimation(this, turretSprite);
        }
        if (walkSprite >= 0) {
            this.movement = new Movement(this, walkSprite);
        }
        this.owner = owner;
        this.map = tileMap;
        this.unitId = unitId;
        this.alive = false;
        this.gridPos = new Point(-1, -1);
        this.pixelPos = new Point();
    }

	/**
	 * Ranks below 5 need a free cell for the owner, while ranks 5 and up skip that check. moveTo
	 * still refuses an out-of-bounds or occupied cell, but activate returns true and marks the
	 * unit alive either way.
	 */
	public final boolean activate(final int gridX, final int gridY) {
        if (this.rank < 5 && !TileMap.isFreeFor(gridX, gridY, this.owner)) {
            return false;
        }
        this.alive = true;
        if (this.movement != null) {
            this.movement.stop();
        }
        if (this.animation != null) {
            this.animation.stop();
        }
        // Every timer, link and state is reset so a unit reactivated after release carries over no
        // cooldown, link or dying state.
        this.healthBarTimer = 0;
        this.destIndex = -1;
        this.waitTimer = 0;
        this.state = 0;
        this.stateTimer = 0;
        this.linkIndex = -1;
        // Health and charge damage come from the owner's per-rank tables, which are only indexed for
        // ranks 0 to 4.
        if (this.rank >= 0 && this.rank < 5) {
            this.health = this.owner.maxHealth[this.rank];
            this.chargeDamage = this.owner.chargeDamage[this.rank];
        }
        this.moveTo(gridX, gridY);
        return true;
    }	
	
	/**
	 * This version drops the charge flag and only activates; the method is not final, so a
	 * subclass can give the flag a meaning.
	 */
	public boolean activateAt(final int gridX, final int gridY, final boolean charge) {
        return this.activate(gridX, gridY);
    }
	
	/**
	 * The target must be in bounds and empty in unitGrid, otherwise the call does nothing and
	 * gridPos stays. Moving onto the unit's own cell also does nothing, because that cell already
	 * holds its id. The new cell is taken before the old one is cleared, and the old one is
	 * cleared only if it was in bounds, which skips the (-1,-1) of an unplaced unit.
	 */
	public final void moveTo(final int gridX, final int gridY) {
        if (!TileMap.bounds.contains(gridX, gridY) || TileMap.unitGrid[gridX][gridY] != -1) {
            return;
        }
        TileMap.unitGrid[gridX][gridY] = this.unitId;
        TileMap.setMarked(gridX, gridY, true);
        // The pixel position is the tile centre. With tileSize 24 and halfTile 12, grid (2,3) gives
        // pixel (60,84).
        this.pixelPos.y = gridY * TileMap.tileSize + TileMap.halfTile;
        this.pixelPos.x = gridX * TileMap.tileSize + TileMap.halfTile;
        if (TileMap.bounds.contains(this.gridPos)) {
            TileMap.unitGrid[this.gridPos.x][this.gridPos.y] = -1;
            TileMap.setMarked(this.gridPos.x, this.gridPos.y, false);
        }
        this.gridPos.x = gridX;
        this.gridPos.y = gridY;
    }
	
	/**
	 * Hits from the unit's own owner are ignored, and so are hits once health is below 0. Health
	 * of exactly 0 still takes damage.
	 */
	public final void takeDamage(MapUnit attacker, int damage) {
        if (this.health >= 0 && attacker != this.owner) {
            this.health -= damage;
            this.map.addEffect(23, 2, this.pixelPos.x + nextRandom(), this.pixelPos.y + nextRandom());
            // Only the hit that first brings health to 0 or less starts dying and pays the bounty.
            // Units already in state 4, 5 or 6 pay nothing more.
            if (this.health <= 0 && this.state != 5 && this.state != 4 && this.state != 6) {
                this.state = 5;
                if (this.rank < 5) {
                    // The reward is the owner's bounty for this rank times the navigator scale,
                    // added to both the attacker's funds and its earnings. For example,
                    // bounty 3 with scale 2 gives 6 to each.
                    int bounty = this.owner.bounty[this.rank] * this.owner.navigator.bountyScale;
                    attacker.funds += bounty;
                    ++this.owner.killedCount;
                    attacker.earned += bounty;
                    // The bounty popup is shown only when the attacker's team is the side
                    // currently in view.
                    if (this.map.currentSide == attacker.team) {
                        this.map.addEffect(bounty, 0, this.pixelPos.x, this.pixelPos.y);
                    }
                }
            }
            this.healthBarTimer = 50;
        }
    }
	
	/**
	 * Returns true only when a shot lands on a live target with the cooldown at 0. A negative
	 * index, an empty slot or a dead target returns false, and a dead target also clears
	 * destIndex.
	 */
	public boolean engage(final int targetIndex, final int damage) {
        if (targetIndex < 0) {
            return false;
        }
        final MapUnit2 other;
        if ((other = TileMap.units[targetIndex]) == null) {
            return false;
        }
        // Ranks above 5 with a link partner also fire a counter shot when the owner's mover
        // reports it is ready. That shot uses the chargeDamage of the mover's bunker as its damage.
        if (this.rank > 5) {
            // The counter shot comes before the alive and cooldown checks, so it does not depend
            // on waitTimer.
            final int bunkerIndex = this.owner.mover.bunkerIndex;
            if (this.linkIndex >= 0 && bunkerIndex >= 0 && this.owner.mover.counterReady) {
                other.takeDamage(this.owner, TileMap.units[bunkerIndex].chargeDamage);
                this.map.spawnProjectile(this, other, (byte)2);
                this.map.addEffect(29, 2, other.pixelPos.x, other.pixelPos.y);
                // Starting from its own id, the chain has each linked unit send a projectile
                // toward the unit that called it, until a rank 14 unit ends it.
                this.counterAttack(this.unitId);
            }
        }
        if (other.alive) {
            // waitTimer is the attack cooldown. A hit resets it to fireInterval, and state 0 of
            // update counts it down.
            if (this.waitTimer > 0) {
                return false;
            }
            this.waitTimer = this.fireInterval;
            other.takeDamage(this.owner, damage);
            return true;
        }
        this.destIndex = -1;
        return false;
    }

    /**
     * release indexes unitGrid with gridPos, so it has to follow a successful placement. It clears
     * the unit's cell, its mark and its tile flag.
     */
    public void release() {
        this.alive = false;
        this.destIndex = -1;
        TileMap.unitGrid[this.gridPos.x][this.gridPos.y] = -1;
        TileMap.setMarked(this.gridPos.x, this.gridPos.y, false);
        TileMap.setTileFlag(this.gridPos.x, this.gridPos.y, -1, false);
        // When the movement has no steps left, the cell one step ahead in movement.direction is
        // also unmarked.
        if (this.movement != null && this.movement.stepsLeft == 0) {
            final int nextX = this.gridPos.x + MapUnit2.dirX[this.movement.direction];
            final int nextY = this.gridPos.y + MapUnit2.dirY[this.movement.direction];
            TileMap.setMarked(nextX, nextY, false);
        }
        // A unit released with health below 0 that stands on a solid tile replaces that tile: with
        // tile 18 when settings[7] is 1, otherwise with a random water tile. The loop stops at the
        // first solid id that matches.
        if (this.health < 0) {
            for (int i = 0; i < TileMap.solidTileIds.length; ++i) {
                if (TileMap.getTileId(this.gridPos.x, this.gridPos.y) == TileMap.solidTileIds[i]) {
                    Sprites.dirty = false;
                    if (GameScreen.settings[7] == 1) {
                        TileMap.setTileId(this.gridPos.x, this.gridPos.y, 18);
                    }
                    else {
                        final int tileIndex = GameRegistry.randomRange(0, TileMap.waterTileIds.length - 1);
                        TileMap.setTileId(this.gridPos.x, this.gridPos.y, TileMap.waterTileIds[tileIndex]);
                    }
                    break;
                }
            }
        }
        // gridPos is reset only here, after the tile steps above have read it.
        this.gridPos.x = -1;
        this.gridPos.y = -1;
        if (Navigator.round > 10 && GameScreen.sceneMode == 0 && GameScreen.dayParity == 0 && GameRegistry.randomRange(0, 100) == 50 && GameScreen.settings[13] != GameScreen.settings[17]) {
            GameScreen.state = -134217716;
        }
        // Only ranks below 5 leave the wave's alive count.
        if (this.rank < 5) {
            TileMap.removeUnit(this.unitId);
        }
        else {
            Sprites.dirty = false;
            // A tower gone from the map frees its slot and is taken out of the bunker links.
            this.owner.freeSlot(this.unitId);
            this.owner.mover.linkTowers();
        }
    }

    /**
     * Returns the unitId of the chosen enemy, or -1 when none qualifies. Ranks below 5 consider
     * only enemies below rank 5, while higher ranks accept any rank. A candidate must have a
     * different owner, be alive and pass canReach.
     */
    public final int findTarget() {
        if (this.rank >= 10 || GameScreen.sceneMode != 0) {
            // The search window is the square of searchRange around the unit, clamped to the map.
            // Units below rank 10 search only when sceneMode is not 0.
            int left = this.gridPos.x - this.searchRange;
            int top = this.gridPos.y - this.searchRange;
            int right = this.gridPos.x + this.searchRange;
            int bottom = this.gridPos.y + this.searchRange;
            // For example, searchRange 3 at grid (1,5) on a map 10 wide gives left -2, clamped to
            // 0, and right 4.
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right >= TileMap.bounds.width) {
                right = TileMap.bounds.width - 1;
            }
            if (bottom >= TileMap.bounds.height) {
                bottom = TileMap.bounds.height - 1;
            }
            MapUnit2 enemy = null;
            MapUnit enemyPlayer;
            if (this.owner.team == 0) {
                enemyPlayer = this.map.players[1];
            }
            else {
                enemyPlayer = this.map.players[0];
            }
            // Candidates are ranked by the opposing player's pathDist, and a lower value wins.
            // Because the comparison is strict, a tie keeps the earlier cell in the x-outer scan.
            // When pathDist is null, the first candidate found is kept.
            int[][] pathDist = enemyPlayer.pathDist;
            int i;
            int unitIndex;
            if (this.rank < 5) {
                i = left;
                while (i <= right) {
                    for (int j = top; j <= bottom; ++j) {
                        if ((unitIndex = TileMap.unitGrid[i][j]) >= 0) {
                            final MapUnit2 candidate;
                            if ((candidate = TileMap.units[unitIndex]).owner != this.owner && candidate.alive && candidate.rank < 5 && this.canReach(unitIndex)) {
                                if (enemy == null) {
                                    enemy = candidate;
                                }
                                else if (pathDist != null && pathDist[candidate.gridPos.x][candidate.gridPos.y] < pathDist[enemy.gridPos.x][enemy.gridPos.y]) {
                                    enemy = candidate;
                                }
                            }
                        }
                    }
                    ++i;
                }
            }
            else {
                i = left;
                while (i <= right) {
                    for (int j = top; j <= bottom; ++j) {
                        if ((unitIndex = TileMap.unitGrid[i][j]) >= 0) {
                            final MapUnit2 candidate;
                            if ((candidate = TileMap.units[unitIndex]).owner != this.owner && candidate.alive && this.canReach(unitIndex)) {
                                if (enemy == null) {
                                    enemy = candidate;
                                }
                                else if (pathDist != null && pathDist[candidate.gridPos.x][candidate.gridPos.y] < pathDist[enemy.gridPos.x][enemy.gridPos.y]) {
                                    enemy = candidate;
                                }
                            }
                        }
                    }
                    ++i;
                }
            }
            unitIndex = -1;
            if (enemy != null) {
                unitIndex = enemy.unitId;
            }
            return unitIndex;
        }
        return -1;
    }

    /**
     * Missing, dead or state 6 targets are rejected before the mask is read. A target outside the
     * mask square is unreachable.
     */
    public final boolean canReach(final int index) {
        if (index < 0) {
            return false;
        }
        final MapUnit2 other;
        if ((other = TileMap.units[index]) == null || !other.alive || other.state == 6) {
            return false;
        }
        // The mask is (2*searchRange+1) squared, with the unit itself at
        // [searchRange][searchRange]. With range 2, a target at +1,-2 maps to dx 3, dy 0. Negative
        // mask entries mark cells that cannot be reached.
        final int dx = this.searchRange + other.gridPos.x - this.gridPos.x;
        final int dy = this.searchRange + other.gridPos.y - this.gridPos.y;
        final int size = this.searchRange << 1;
        if (dx >= 0 && dx <= size && dy >= 0 && dy <= size) {
            final byte[] row = this.getCoverageMask()[dy];
            final byte b = row[dx];
            if (b < 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * This method reads animation.mode, so it needs an animation and a unit at units[index].
     * Unlike canReach, it does not check the target's alive flag or state, only its position in
     * the mask.
     */
    public final boolean canAttackTarget(final int index) {
        // Only animation mode 4 can attack. The turret is aimed at the mask value found, and
        // the shot passes once it faces that sector.
        if (this.animation.mode != 4) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        final int x = TileMap.units[index].gridPos.x;
        final int y = TileMap.units[index].gridPos.y;
        final int dx = this.searchRange + (x - this.gridPos.x);
        final int dy = this.searchRange + (y - this.gridPos.y);
        byte b = -1;
        final int size = this.searchRange << 1;
        if (dx >= 0 && dx <= size && dy >= 0 && dy <= size) {
            b = this.getCoverageMask()[dy][dx];
        }
        if (b >= 0) {
            return this.animation.aimAt(b);
        }
        return false;
    }

    public void draw(final Graphics graphics) {
        final int screenY = this.pixelPos.y - Viewport.scroll.y;
        final int screenX = this.pixelPos.x - Viewport.scroll.x;
        // Screen coordinates are the pixel position minus the viewport scroll. Above detail level
        // 1, a team base sprite (sprite 24, frame 0 for team 0, otherwise 1) is drawn one tile up
        // and left. The walker layer, the turret layer and the health bar follow it.
        if (Screen.unitDetailLevel > 1) {
            if (this.owner.team == 0) {
                Sprites.drawSprite(graphics, 24, 0, screenX - TileMap.tileSize, screenY - TileMap.tileSize);
            }
            else {
                Sprites.drawSprite(graphics, 24, 1, screenX - TileMap.tileSize, screenY - TileMap.tileSize);
            }
        }
        if (this.movement != null) {
            this.movement.draw(graphics, screenX, screenY);
        }
        if (this.animation != null) {
            this.animation.draw(graphics, screenX, screenY);
        }
        this.drawHealthBar(graphics, screenX, screenY);
    }

    // Health bar, shown for a while after the unit was hit
    public final void drawHealthBar(final Graphics graphics, final int x, final int y) {
        if (Screen.unitDetailLevel <= 1) {
            return;
        }
        // The bar only shows while healthBarTimer counts down. A hit sets it to 50 draws.
        if (this.healthBarTimer > 0) {
            // The timer counts down once per draw call, so the bar stays up while the unit is not
            // being drawn.
            --this.healthBarTimer;
            final int maxHealth = this.getMaxHealth();
            final int barY = y - 4 - TileMap.halfTile;
            final int barX = x - TileMap.halfTile;
            // A maximum health of 0 or less draws nothing, which also avoids dividing by zero.
            if (maxHealth > 0) {
                final int barWidth;
                // The bar width scales health to one tile, and the sprite is chosen by width. With
                // tileSize 24 and health 30 of 40, the width is 18, which is above halfTile 12, so
                // sprite 45 is used.
                if ((barWidth = this.health * TileMap.tileSize / maxHealth) > TileMap.halfTile) {
                    Sprites.drawSprite(graphics, 45, barWidth, barX, barY);
                    return;
                }
                // A width above quarterTile but not above halfTile uses sprite 46, and a width
                // above 0 up to quarterTile uses sprite 47. A width of 0 or less draws nothing,
                // though the timer has still counted down.
                if (barWidth > TileMap.quarterTile) {
                    Sprites.drawSprite(graphics, 46, barWidth, barX, barY);
                    return;
                }
                if (barWidth > 0) {
                    Sprites.drawSprite(graphics, 47, barWidth, barX, barY);
                }
            }
        }
    }

    /**
     * Returns false on reaching the goal and when a unit of rank 5 or below finishes dying. In
     * state 0 it returns what act returns, and otherwise true.
     */
    public final boolean update() {
        // Reaching the owner's target cell credits the owner and lowers the opposing player's
        // lives, with a floor of zero. It returns false for that tick.
        if (this.owner.target != null && this.gridPos.x == this.owner.target.x && this.gridPos.y == this.owner.target.y) {
            if (this.owner.team == this.map.currentSide) {
                int offsetY = 0;
                // The popup moves 30 pixels down when the unit is within 40 pixels of the top of
                // the screen.
                if (this.pixelPos.y - Viewport.scroll.y < 40) {
                    offsetY = 30;
                }
                this.map.addEffect(this.owner.bounty[this.rank], 0, this.pixelPos.x, this.pixelPos.y + offsetY);
            }
            if (this.owner.team == 0) {
                --this.map.players[1].lives;
                if (this.map.players[1].lives < 0) {
                    this.map.players[1].lives = 0;
                }
            }
            else {
                --this.map.players[0].lives;
                if (this.map.players[0].lives < 0) {
                    this.map.players[0].lives = 0;
                }
            }
            this.owner.funds += this.owner.bounty[this.rank];
            this.owner.earned += this.owner.bounty[this.rank];
            this.owner.navigator.goalReached = true;
            ++this.owner.passedCount;
            return false;
        }
        switch (this.state) {
            case 0: {
                // A unit found at zero health here goes straight to dying, without the bounty that
                // only takeDamage pays.
                if (this.health <= 0) {
                    this.state = 5;
                    break;
                }
                if (this.waitTimer > 0) {
                    --this.waitTimer;
                }
                // Below half of the rank's full health, smoke is emitted every 7 ticks.
                if (this.rank < 5 && this.health < this.owner.maxHealth[this.rank] >> 1) {
                    --this.smokeTimer;
                    if (this.smokeTimer < 0) {
                        this.smokeTimer = 6;
                        this.map.addEffect(22, 2, this.pixelPos.x, this.pixelPos.y);
                    }
                }
                return this.act();
            }
            case 4: {
                // Since stateTimer starts at 0, the hold lasts until the 61st tick, when the unit
                // returns to state 0.
                ++this.stateTimer;
                if (this.stateTimer > 60) {
                    this.stateTimer = 0;
                    this.state = 0;
                    break;
                }
                break;
            }
            case 5: {
                // stateTimer counts the dying ticks. The extra effect fires on the second tick.
                if (this.stateTimer++ < 10) {
                    this.map.addEffect(23, 2, this.pixelPos.x + MapUnit2.nextRandom(), this.pixelPos.y + MapUnit2.nextRandom());
                    if (this.stateTimer == 2) {
                        this.map.addEffect(32, 2, this.pixelPos.x + TileMap.halfTile, this.pixelPos.y + TileMap.halfTile);
                    }
                    break;
                }
                // On the eleventh tick, ranks above 5 report to the level and stay in state 6,
                // while the others reset the timer and enter the state 4 hold.
                if (this.rank > 5) {
                    GameScreen.level.onUnitFinished(this.unitId);
                    this.state = 6;
                    break;
                }
                this.stateTimer = 0;
                this.state = 4;
                return false;
            }
        }
        return true;
    }

    /**
     * The shared static index walks the table backwards and wraps from 0 to 49. All units draw
     * from the one sequence. The first call turns index 0 into -1, wraps it to 49 and returns the
     * last entry.
     */
    public static int nextRandom() {
        --MapUnit2.randomIndex;
        if (MapUnit2.randomIndex < 0) {
            MapUnit2.randomIndex = MapUnit2.randomTable.length - 1;
        }
        return MapUnit2.randomTable[MapUnit2.randomIndex];
    }

    /**
     * Every unit the chain reaches, other than a rank 14 unit, needs a linkIndex that names a
     * unit, and the chain has to reach a rank 14 unit to end.
     */
    public final void counterAttack(final int index) {
        if (index < 0) {
            return;
        }
        // The chain continues through linkIndex, with each unit calling the next. A rank 14 unit
        // ends the chain by clearing counterReady and starting its own cooldown.
        this.map.spawnProjectile(this, TileMap.units[index], (byte)2);
        if (this.rank == 14) {
            this.owner.mover.counterReady = false;
            this.waitTimer = this.fireInterval;
        }
        else {
            TileMap.units[this.linkIndex].counterAttack(this.unitId);
        }
    }

    /**
     * Maps a tile id to a frame from 0 to 3. For example, tile 4 gives frame 2, tile 11 gives
     * frame 1, and an unlisted id such as 9 gives frame 0.
     */
    public static final int terrainFrame(final int gridX, final int gridY) {
        switch (TileMap.getTileId(gridX, gridY)) {
            default: {
                return 0;
            }
            case 10:
            case 11:
            case 12: {
                return 1;
            }
            case 0:
            case 4:
            case 5: {
                return 2;
            }
            case 2:
            case 3:
            case 7: {
                return 3;
            }
        }
    }

    /**
     * The mask is a square of side 2*searchRange+1, read as [dy][dx]. Negative bytes block a cell,
     * and other values are passed to animation.aimAt.
     */
    public abstract byte[][] getCoverageMask();
    /**
     * The full health that drawHealthBar scales the bar against.
     */
    public abstract int getMaxHealth();
    /**
     * Called from update only in state 0, and its result becomes update's return value.
     */
    public abstract boolean act();

    /**
     * Sprite 50 is used for team 0 or any other team, and sprite 49 for team 1, drawn 3 pixels
     * below the unit centre. With the overlay on, the unit is also drawn into the overlay unless
     * Sprites.dirty is set, and the main draw is skipped when Viewport.isHidden returns true.
     */
    public static final void drawUnitAt(final Graphics graphics, final MapUnit2 unit, final int frame) {
        int spriteId = 50;
        if (unit.owner.team == 1) {
            spriteId = 49;
        }
        final int screenX = unit.pixelPos.x - Viewport.scroll.x;
        final int screenY = unit.pixelPos.y - Viewport.scroll.y + 3;
        if (Sprites.overlayOn && Sprites.overlay != null) {
            if (!Sprites.dirty) {
                Sprites.drawSprite(Sprites.overlay, spriteId, frame, screenX, screenY);
            }
            if (Viewport.isHidden()) {
                return;
            }
        }
        Sprites.drawSprite(graphics, spriteId, frame, screenX, screenY);
    }
}
