/*
 * Moves and draws the map selection cursor. handleKey and tapAt change cursorPixel and set
 * positionDirty. update consumes that flag: it clamps the cursor, derives cursorTile, scrolls near
 * screen edges and classifies the tile into state. Both FIRE in handleKey and render read that
 * state, so update must run between input and drawing. Placement types 10 to 14 enter only through
 * setState, and update leaves them in place until FIRE builds or CANCEL clears them.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorController {

	/**
	 * Pixel moves advance by moveFrames >> 1, so the cursor speeds up from 0 to 12 px per step as
	 * update raises this counter toward 25.
	 */
	public static int moveFrames = 0;
	public static boolean positionDirty = false;

	/**
	 * Cursor position in map pixels, that is, screen position plus Viewport.scroll; cursorTile is
	 * this divided by TileMap.tileSize.
	 */
	public static Point cursorPixel = new Point();
	public static Point cursorTile = new Point();
	private static Point scrollOffset = new Point();
	/**
	 * 0 is plain ground, 1 a build slot, and 2 a build slot holding a unit of rank 10 or more; 10
	 * to 14 is the tower type later passed to buildTower.
	 */
	private static byte state = 0;
	public static int animFrame = 0;
	public static int moveCooldown = 0;
	private static Rect hitArea = new Rect();

	private static int[][] pips = new int[3][4];

	private static int repeatDelay = 0;

	public static int selectedIndex;
	// Bumped when another unit is selected; the upgrade menu rebuilds on it (upgrades only refresh texts).
	public static int changeCount = 0;

	/**
	 * A coordinate of 0 or below falls back to the screen centre, so reset(0, 50) on a 240x320
	 * screen gives (120, 160); the dirty flag makes the next update clamp, rescroll and
	 * reclassify, since state drops to 0.
	 */
	public static void reset(int x, int y) {

		if (x <= 0 || y <= 0) {
			x = Screen.width >> 1;
			y = Screen.height >> 1;
		}

		cursorPixel.x = x;
		cursorPixel.y = y;
		cursorTile.x = x / TileMap.tileSize;
		cursorTile.y = y / TileMap.tileSize;

		moveFrames = 0;
		positionDirty = true;
		repeatDelay = 0;
		state = 0;
	}

	/**
	 * Converts the tap to map pixels and returns true only when it lands inside the box left by
	 * the previous tap, then rebuilds that box with 20 px offsets around the new point, so the
	 * second of two close taps returns true.
	 */
	public static boolean tapAt(int x, int y) {

		cursorPixel.x = x + Viewport.scroll.x;
		cursorPixel.y = y + Viewport.scroll.y;
		boolean inside = false;

		if (hitArea.contains(cursorPixel)) {
			inside = true;
		}

		hitArea.setBounds(cursorPixel.x - 20, cursorPixel.y - 20, cursorPixel.x + 20, cursorPixel.y + 20);
		positionDirty = true;
		return inside;
	}

	// =========================================================================
	// INPUT
	// =========================================================================
	public static void handleKey(int key) {
		int step = 1;
		MapUnit2 unit;

		if (GameScreen.level == null)
			return;

		// While the cursor is hidden, the first FIRE or CANCEL only clears the flag and is
		// consumed; other keys fall through as usual.
		if (Viewport.ignoreNextKey) {
			if (key == 16 || key == 5 || key == 18) {
				Viewport.ignoreNextKey = false;
				return;
			}
		}

		// ---- FIRE ----
		if (key == 16 || key == 5) {
			switch (state) {
			case 1:
				GameScreen.state = -32765948;
				break;

			case 2:
				int idx = TileMap.unitAt(cursorTile.x, cursorTile.y);
				if (idx >= 0) {
					unit = TileMap.units[idx];
					// Selection requires the owner to be GameScreen.getActiveUnit() as well as
					// rank 10 or more, which is stricter than update's state 2 test.
					if ((unit.owner == GameScreen.getActiveUnit()) && unit.rank >= 10) {
						GameScreen.state = -33552379;
						selectedIndex = idx;
						changeCount++;
					}
				}
				break;

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				GameScreen.state = 511576065;
				// The build order receives the state value 10 to 14 as its type, so state may only be
				// reset after the buildTower call.
				GameScreen.level.buildTower(state, cursorTile.x, cursorTile.y, GameScreen.getActiveUnit());
				state = 0;
				break;

			default:
				if (GameScreen.state == 511576065)
					Viewport.ignoreNextKey = true; // FIRE on plain ground hides the cursor until the next FIRE
				break;
			} // end switch (state)
		}

		// ---- CANCEL ----
		if (key == 18) {
			state = 0;
			GameScreen.state = 511576065;
			// Running update at once re-resolves state from the tile under the cursor instead of
			// leaving it at 0 until the next update.
			update();
			return;
		}

		// ---- CURSOR MOVEMENT ----
		if (Screen.framesPerSecond != 24) {
			// At 48 fps a move is followed by two skipped events (repeatDelay 2, 1, 0), so pixel
			// moves come on every third key event and at 96 fps on every fifth; any other rate
			// keeps repeatDelay at 0.
			if (repeatDelay > 0) {
				repeatDelay--;
				step = 0;
			} else {
				switch (Screen.framesPerSecond) {
				case 48:
					repeatDelay = 2;
					break;
				case 96:
					repeatDelay = 4;
					break;
				}
			}
		}

		switch (GameScreen.state) {
		case 510658562: // tile-by-tile movement
			// A move passes only when the counter is already 0; it then drops to -1 and is
			// reloaded to 8, so moves come on every ninth key event in this mode, non-direction
			// keys included.
			if (moveCooldown-- > 0)
				break;
			moveCooldown = 8;

			switch (key) {
			case 2: // up
			case 12:
				cursorTile.y--;
				cursorPixel.y = cursorTile.y * TileMap.tileSize;
				positionDirty = true;
				break;
			case 6: // right
			case 13:
				cursorTile.x++;
				cursorPixel.x = cursorTile.x * TileMap.tileSize;
				positionDirty = true;
				break;
			case 8: // down
			case 14:
				cursorTile.y++;
				cursorPixel.y = cursorTile.y * TileMap.tileSize;
				positionDirty = true;
				break;
			case 4: // left
			case 15:
				cursorTile.x--;
				cursorPixel.x = cursorTile.x * TileMap.tileSize;
				positionDirty = true;
				break;
			}
			break;

		case 511576065: // play state: pixel movement
			switch (key) {
			// With an update between events, the first two events after idling move 0 px and the
			// third moves 1 px; speed reaches 12 px once moveFrames is 24.
			case 2: // up
			case 12:
				if (step != 0)
					cursorPixel.y -= (moveFrames >> 1);
				// Dirty is set even on throttled events, so update keeps raising moveFrames
				// instead of zeroing it.
				positionDirty = true;
				break;
			case 6: // right
			case 13:
				if (step != 0)
					cursorPixel.x += (moveFrames >> 1);
				positionDirty = true;
				break;
			case 8: // down
			case 14:
				if (step != 0)
					cursorPixel.y += (moveFrames >> 1);
				positionDirty = true;
				break;
			case 4: // left
			case 15:
				if (step != 0)
					cursorPixel.x -= (moveFrames >> 1);
				positionDirty = true;
				break;
			}
			break;

		}
	}

	// =========================================================================
	// UPDATE
	// =========================================================================
	public static void update() {

		TileMap map = GameScreen.level.map;

		// moveFrames is an acceleration counter: it climbs while the cursor keeps moving and
		// drops to 0 on the first update with no movement.
		if (positionDirty) {
			// Acceleration
			if (moveFrames < 25)
				moveFrames++;

			// Clamp to screen/camera
			if (cursorPixel.y < Viewport.bounds.top)
				cursorPixel.y = Viewport.bounds.top;

			if (cursorPixel.x < Viewport.bounds.left)
				cursorPixel.x = Viewport.bounds.left;

			// The lower and right limits lie a screen size minus 10 px past the bounds' far edges;
			// bounds.right 200 on a 240 px wide screen gives limitX 430.
			int limitY = Viewport.bounds.bottom + Screen.height - 10;
			if (cursorPixel.y > limitY)
				cursorPixel.y = limitY;

			int limitX = Viewport.bounds.right + Screen.width - 10;
			if (cursorPixel.x > limitX)
				cursorPixel.x = limitX;

			// Convert to tile coords
			cursorTile.x = cursorPixel.x / TileMap.tileSize;
			cursorTile.y = cursorPixel.y / TileMap.tileSize;

			// Scroll if cursor near edge
			scrollOffset.set(cursorPixel.x - Viewport.scroll.x, cursorPixel.y - Viewport.scroll.y);
			// Scrolls when the cursor is within an eighth of the screen of any edge, for example
			// outside x 30 to 210 on a 240 px wide screen, centring the view on the cursor.
			if (scrollOffset.x < (Screen.width >> 3)
					|| (scrollOffset.x > Screen.width - (Screen.width >> 3))
					|| scrollOffset.y < (Screen.height >> 3)
					|| (scrollOffset.y > Screen.height - (Screen.height >> 3))) {

				Viewport.scrollTo(cursorPixel.x - (Screen.width >> 1),
						cursorPixel.y - (Screen.height >> 1), true, false);
			}

			positionDirty = false;

		} else {
			moveFrames = 0;
		}

		// Resolve state based on tile
		if (state < 3) {
			// Placement types are kept; otherwise the tile is reclassified, and state 2 needs only
			// rank 10 or more, whatever the owner.
			if (TileMap.bounds.contains(cursorTile) && map.isBuildSlot(cursorTile.x, cursorTile.y)) {
				state = 1;

				int idx = TileMap.unitAt(cursorTile.x, cursorTile.y);
				if (idx >= 0) {
					MapUnit2 unit = TileMap.units[idx];
					if (unit.rank >= 10)
						state = 2;
				}
			} else
				state = 0;

			// Advance animation
			if (animFrame > 0)
				animFrame--;
			else {
				// At frame 0 the countdown reloads to the last frame of the current state's
				// sprite: 0 for a build slot, 2 for a unit, 1 otherwise.
				int animType = 1; // default
				switch (state) {
				case 1:
					animType = 0;
					break; // build slot
				case 2:
					animType = 2;
					break; // unit
				}
				animFrame = Sprites.frameCount(animType) - 1;
			}
		}
	}

	// =========================================================================
	// RENDER
	// =========================================================================
	public static void render(Graphics g) {

		// This early return is what hides the cursor; handleKey clears the flag.
		if (Viewport.ignoreNextKey) {
			return;
		}
		int baseX, baseY, unitIdx;
		MapUnit2 unit;

		int screenX = Viewport.scroll.x;
		int screenY = Viewport.scroll.y;

		switch (state) {
		case 0:
			// animFrame may have been loaded from a sprite with more frames than sprite 1, so it
			// is clamped first.
			if (animFrame >= Sprites.frameCount(1))
				animFrame = Sprites.frameCount(1) - 1;
			if (GameScreen.sceneMode == 0) {
				Sprites.drawSprite(g, 1, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
			} else {

				if (Logger.playerSide == 0) {
					Sprites.drawSprite(g, 56, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
				} else {
					Sprites.drawSprite(g, 54, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
				}
			}
			break;

		case 1: // build slot
			// The second tile variant marks a build slot as already occupied or marked.
			if (TileMap.unitAt(cursorTile.x, cursorTile.y) == -1 && !TileMap.isMarked(cursorTile.x, cursorTile.y))
				Sprites.drawSprite(g, 3, 0, cursorTile.x * TileMap.tileSize - screenX,
						cursorTile.y * TileMap.tileSize - screenY);
			else
				Sprites.drawSprite(g, 3, 1, cursorTile.x * TileMap.tileSize - screenX,
						cursorTile.y * TileMap.tileSize - screenY);

			if (GameScreen.sceneMode == 0) {
				Sprites.drawSprite(g, 0, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
			} else {
				if (Logger.playerSide == 0) {
					Sprites.drawSprite(g, 55, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
				} else {
					Sprites.drawSprite(g, 53, animFrame, cursorPixel.x - screenX, cursorPixel.y - screenY - 11);
				}

			}
			break;

		case 2: // unit highlight
			Sprites.drawSprite(g, 3, 0, cursorTile.x * TileMap.tileSize - screenX + 2,
					cursorTile.y * TileMap.tileSize - screenY + 2);

			unitIdx = TileMap.unitAt(cursorTile.x, cursorTile.y);
			if (unitIdx < 0)
				break;

			unit = TileMap.units[unitIdx];
			if (unit != null && unit.rank >= 10) {
				drawUpgradeLevels(g, unit);

				baseX = cursorPixel.x - screenX;
				baseY = cursorPixel.y - screenY;

				// Own units get the animated pointer; others get a fixed frame chosen by
				// Logger.playerSide.
				if (unit.owner == GameScreen.getActiveUnit()) {
					Sprites.drawSprite(g, 2, animFrame, baseX, baseY - 11);
				}

				else {
					if (Logger.playerSide == 0) {
						Sprites.drawSprite(g, 56, 0, baseX, baseY - 11);
					} else
						Sprites.drawSprite(g, 54, 0, baseX, baseY - 11);
				}
			}
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:

			if (!TileMap.isBuildSlot(cursorTile.x, cursorTile.y))
				Sprites.drawSprite(g, 3, 1, cursorTile.x * TileMap.tileSize - screenX,
						cursorTile.y * TileMap.tileSize - screenY);
			else {

				// Draw pattern

				int iter = 0;
				byte[][] pattern;
				switch (state) {
				case 10:
					pattern = Tank.patternsMode3;
					break;
				case 11:
					pattern = PatternLight.patterns;
					break;
				case 12:
					pattern = PatternCross.patterns;
					break;
				case 13:
					pattern = PatternRing.patterns;
					break;
				case 14:
					pattern = Bunker.directionTable;
					break;
				default:
					pattern = Tank.patternsMode3;
					break;
				}
				int patternSize = pattern.length;

				// half centres the square pattern on the cursor tile: a 5x5 pattern has half 2 and
				// covers cursor-2 to cursor+2 on both axes, with the first index as column and
				// negative cells skipped.
				int half = (patternSize - 1) >> 1;

				for (int dx = 0; dx < patternSize; dx++) {
					for (int dy = 0; dy < patternSize; dy++) {
						if (pattern[dx][dy] < 0)
							continue;

						Sprites.drawSprite(g, 3, 0, (cursorTile.x - half + dx) * TileMap.tileSize - screenX,
								(cursorTile.y - half + dy) * TileMap.tileSize - screenY);
					}
				}

				int ax = cursorTile.x * TileMap.tileSize - screenX - 2;
				int ay = cursorTile.y * TileMap.tileSize - screenY - 2;

				int cx = ax + TileMap.halfTile;
				int cy = ay + TileMap.halfTile;

				int spriteShapeIndex = 0;

				switch (state) {

				case 10:
					spriteShapeIndex = 16;
					break;
				case 11:
					spriteShapeIndex = 17;
					break;
				case 12:
					spriteShapeIndex = 11;
					break;
				case 13:
					spriteShapeIndex = 18;
					break;
				case 14:
					spriteShapeIndex = 19;
					break;
				}
				int unitID = 49;
				// The base sprite is 50 when the active unit's team is 0 and 49 otherwise; it is
				// drawn 3 px lower and before the icon, so the icon sits on top.
				if (GameScreen.getActiveUnit().team == 0) {
					unitID = 50;
				}

				Sprites.drawSprite(g, unitID, 0, cx, cy + 3);

				// Icon on top center
				Sprites.drawSprite(g, spriteShapeIndex, 0, cx, cy);

			}
			break;

		default:
			break;
		}
	}

	public static final void renderSelection(Graphics g) {

		// Draws only while a unit is selected, its slot is still filled and the game is in the
		// state FIRE sets on selection.
		if (selectedIndex < 0 || TileMap.units[selectedIndex] == null)
			return;

		// coverage mask
		switch (GameScreen.state) {
		case -33552379:
			break;
		default:
			return;
		}

		// Draw 2D array
		MapUnit2 unit = TileMap.units[selectedIndex];
		byte[][] pattern = unit.getCoverageMask();
		int patternSize = pattern.length;

		int half = (patternSize - 1) >> 1;

		int centerX = unit.gridPos.x;
		int centerY = unit.gridPos.y;

		for (int dx = 0; dx < patternSize; dx++) {
			for (int dy = 0; dy < patternSize; dy++) {
				if (pattern[dx][dy] < 0)
					continue;
				Sprites.drawSprite(g, 3, 0, (centerX - half + dx) * TileMap.tileSize - Viewport.scroll.x,
						(centerY - half + dy) * TileMap.tileSize - Viewport.scroll.y);
			}
		}
	}

	// =========================================================================
	// STATE CONTROL
	// =========================================================================
	public static void setState(byte newState) {
		state = newState;
	}

	/**
	 * Draws three rows of upgrade pips, for damage, fire rate and range, above and right of the
	 * cursor from each level and price.
	 */
	private static void drawUpgradeLevels(Graphics g, MapUnit2 unit) {
		int screenX = Viewport.scroll.x;
		int screenY = Viewport.scroll.y;

		// Clear the pips first

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++)
				pips[row][col] = 0;
		}

		int level = unit.damageLevel;
		int price = unit.damagePrice;

		// Row 0: four cells
		if (price < 0 && level == 0) {
			// A negative price with level 0 fills the whole row with frame 2; otherwise the first
			// level cells get frame 1, so damageLevel 2 gives 1, 1, 0, 0.
			for (int i = 0; i < 4; i++)
				pips[0][i] = 2;
		} else {
			for (int i = 0; i < level; i++)
				pips[0][i] = 1;
		}

		// Row 1: two cells
		level = unit.fireRateLevel;
		price = unit.fireRatePrice;
		if (price < 0 && level == 0) {
			for (int i = 0; i < 2; i++)
				pips[1][i] = 2;
		} else {
			for (int i = 0; i < level; i++)
				pips[1][i] = 1;
		}

		// Row 2: two cells
		level = unit.rangeLevel;
		price = unit.rangePrice;
		if (price < 0 && level == 0) {
			for (int i = 0; i < 2; i++)
				pips[2][i] = 2;
		} else {
			for (int i = 0; i < level; i++)
				pips[2][i] = 1;
		}

		// Cells are spaced by the width of sprite 48; row 0 shows four cells and the other rows
		// two, starting 7 px right of and 18 px above the cursor.
		int tileSz = Sprites.width(48);
		int baseX = (cursorPixel.x - screenX) + 7;
		int baseY = (cursorPixel.y - screenY) - 18;

		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 4; c++) {
				if (r == 0) {
					Sprites.drawSprite(g, 48, pips[r][c], baseX + tileSz * c, baseY + tileSz * r);
				} else {
					if (c < 2) {
						Sprites.drawSprite(g, 48, pips[r][c], baseX + tileSz * c, baseY + tileSz * r);
					}
				}
			}
		}
	}
}
