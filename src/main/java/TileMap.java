/*
 * Holds a tile battlefield in static grids indexed [x][y]: ground tile ids, per-cell flag bits and
 * the index of the unit on each cell, together with pools for effects, decals and projectiles.
 * loadMap must run first: it reads an XML resource, decodes its base64 layers into those grids,
 * turns info-layer codes into flag bits, waypoints and targets, places starting towers and may
 * restore a save. update is one tick: it applies due queued placements, checks for a winner,
 * drives the round cycle through Navigator.phase and Navigator.eventTick (advanceTurn, beginRound,
 * endTurn), steps units, pools and projectiles, and refreshes the HUD. render draws cached or
 * direct ground, decals, units, markers, effects and projectiles, then letterboxes maps smaller
 * than the screen. The per-cell accessors check bounds first and return -1, return false or do
 * nothing outside the map.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Most grid state is static and shared, so each construction replaces bounds and the units array
 * and discards whatever the previous map held there.
 */
public final class TileMap {

    /**
     * Maximum number of projectile sprites alive at once.
     */
    private static final int PROJECTILE_POOL_SIZE = 50;

    /**
     * Incremented once per construction.
     */
    public static int instanceCount;

    /**
     * Edge of one cell in pixels; a cell's pixel origin is its grid coordinate times this, so
     * column 3 starts at x 72.
     */
    public static int tileSize;
    public static int halfTile;
    public static int quarterTile;

    /**
     * Number of finished update calls; queued placements, Navigator.eventTick and the start hint
     * are all compared against it.
     */
    public int tickCount;

    /**
     * Map extent in cells as (left, top, right, bottom), set by loadMap to (0, 0, width, height);
     * before that it is created with right and bottom of -1.
     */
    public static Rect bounds;
    /**
     * Same extent in pixels, used by render to decide on letterbox bars.
     */
    public Rect pixelBounds;
    /**
     * Stays -1 while play goes on; once set in sceneMode 0, update returns early on every later
     * tick.
     */
    public int winnerIndex;
    /**
     * Starts at 1 and is copied from Logger.playerSide in sceneMode 1; it picks which lives go on
     * the left of the HUD, which player's stats the round report shows and the order of the start
     * hint texts.
     */
    public int currentSide;
    public int playerCount;
    /**
     * Always two entries; the second constructor argument is true for player 0 in every mode but
     * true for player 1 only outside sceneMode 0.
     */
    public MapUnit[] players;
    /**
     * Unit table shared by the whole map; unitGrid cells hold indexes into it. It has 150 slots in
     * sceneMode 0 and 300 otherwise.
     */
    public static MapUnit2[] units;
    public int queuedCount;
    /**
     * Waiting online placements, created only in sceneMode 1; an entry whose unitType is 0 counts
     * as free.
     */
    private Effect[] effects;
    /**
     * Ground id per cell, stored as the layer's raw id minus its firstgid; after loadMap, ids 13
     * and 14 also mark the cells that get starting towers.
     */
    public static int[][] tileIds;
    /**
     * Index into units for the unit standing on each cell, or -1 when the cell is empty.
     */
    public static int[][] unitGrid;
    /**
     * Bit set per cell: 1 is the mark that blocks placement, 2 a build slot, 4 blocks every team,
     * 8 blocks team 0 and 16 blocks team 1.
     */
    public static int[][] tileFlags;
    /**
     * Its capacity is reset every tick from Screen.detailLevel.
     */
    public SpritePool effectPool;
    public SpritePool decalPool;
    /**
     * Indexes of projectile slots that spawnProjectile may hand out; a pop of -1 means none is
     * available.
     */
    public IntStack freeIndexPool;
    public Projectile[] projectiles;
    /**
     * Markers made from object-layer cells equal to 0; it stays null when the map has none.
     */
    public MarkerPoint[] props;
    public static final int[] solidTileIds =
        new int[] { 16, 17, 20, 21, 22, 23, 25, 26, 27, 28, 38, 39, 45, 46, 47, 48, 49 };
    public static final int[] waterTileIds = new int[] { 18, 50, 51, 52, 53 };
    /**
     * Screen area the map occupies; render narrows it to the space between letterbox bars, and
     * renderCache tiles sprite 31 over it.
     */
    public Rect screenRect;
    /**
     * Lets saveState show tip 59 only once for this map instance.
     */
    private boolean hintPending;

    static {
        tileSize = 24;
        // Gives 12 and 6 for a 24-pixel tile; both are derived once here, so a later change to
        // tileSize would not update them.
        halfTile = tileSize >> 1;
        quarterTile = tileSize >> 2;
    }

    /**
     * Sets up pools, projectiles and players before any map exists; the grids for this map are
     * only built by loadMap, which must run before update or render.
     */
    public TileMap() {
        hintPending = true;

        instanceCount++;

        // bounds is static, so this resets the extent every static accessor uses.
        bounds = new Rect(0, 0, -1, -1);
        pixelBounds = new Rect(0, 0, -1, -1);

        playerCount = 2;

        winnerIndex = -1;

        int poolSize;
        // Setting 7 equal to 1 gives a smaller effect pool and no decal pool; code that uses
        // decalPool must allow for it being null.
        if (GameScreen.settings[7] == 1) {
            poolSize = 40;
        } else {
            poolSize = 80;
        }

        effectPool = new SpritePool(poolSize);
        if (GameScreen.settings[7] == 0) {
            decalPool = new SpritePool(30);
        }

        // Every projectile gets a reference to this map and its own slot index, and every index
        // starts out on the free stack.
        projectiles = new Projectile[PROJECTILE_POOL_SIZE];
        freeIndexPool = new IntStack(PROJECTILE_POOL_SIZE);
        int i = 0;
        while (i < PROJECTILE_POOL_SIZE) {
            projectiles[i] = new Projectile(this, i);
            freeIndexPool.push(i);
            i++;
        }

        currentSide = 1;

        players = new MapUnit[playerCount];
        // Only sceneMode 1 gets the timed placement queue and takes its side from Logger;
        // sceneMode 2 uses the larger unit table without either.
        if (GameScreen.sceneMode == 0) {
            units = new MapUnit2[150];

            players[0] = new MapUnit(0, true);
            players[1] = new MapUnit(1, false);
        } else {
            units = new MapUnit2[300];

            players[0] = new MapUnit(0, true);
            players[1] = new MapUnit(1, true);
            if (GameScreen.sceneMode == 1) {
                // Twenty slots cap how many online placements can wait at once; queueUnit drops
                // one that arrives when all are taken.
                effects = new Effect[20];
                i = 0;
                while (i < effects.length) {
                    effects[i] = new Effect();
                    i++;
                }

                currentSide = Logger.playerSide;
            }
        }

        // Starts as the full screen; render may shrink it on its first letterboxed frame.
        screenRect = new Rect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Places at once and charges the owner; returns the new unit index, or -1 when the cell is
     * outside the map, occupied or marked, or when the player's own placeUnit refuses.
     */
    public final int placeUnit(int unitType, int x, int y, int playerIndex) {
        return tryPlace(unitType, x, y, players[playerIndex], true);
    }

    /**
     * Queues a placement received online; update places it once the map reaches the tick the
     * sender placed it at, so both players see it at the same tick.
     */
    public final void queueUnit(int unitType, int x, int y, int playerIndex, int tick) {
        // Takes the first slot whose unitType is 0; update sets unitType back to 0 after placing,
        // which is what frees the slot again.
        int i = 0;
        while (i < effects.length && effects[i].unitType != 0) {
            i++;
        }
        if (i < effects.length) {
            Effect effect = effects[i];
            effect.unitType = unitType;
            effect.x = x;
            effect.y = y;
            effect.playerIndex = playerIndex;
            effect.spawnTick = tick;
        }
    }

    /**
     * Shared check for placeUnit, loadMap and loadState: the cell must lie in the map, hold no
     * unit and lack bit 1. The blocking bits 4, 8 and 16 are not looked at, so build slots, which
     * loadMap also blocks, stay placeable. charge goes on to MapUnit.placeUnit; starting towers
     * and restored units pass false.
     */
    private int tryPlace(int unitType, int x, int y, MapUnit player, boolean charge) {
        if (!bounds.contains(x, y)) {
            return -1;
        }
        if (unitGrid[x][y] == -1 && !hasFlag(x, y, 1)) {
            return player.placeUnit(unitType, x, y, charge);
        }
        return -1;
    }

    /**
     * Marks the unit dead, returns its slot to the owner and lowers the owner's navigator
     * aliveCount, which advanceTurn waits to see at 0 before it ends a round; the index must refer
     * to a non-null entry.
     */
    public static void removeUnit(int index) {
        MapUnit2 unit;
        (unit = units[index]).alive = false;
        MapUnit owner;
        (owner = unit.owner).freeSlot(index);
        owner.navigator.aliveCount--;
    }

    /**
     * Outside the map counts as blocked. Bit 4 blocks every team, bit 8 only team 0 and bit 16
     * only team 1, and a team other than 0 or 1 is blocked everywhere; for example flags of 8
     * return true for team 0 and false for team 1.
     */
    public static final boolean isBlockedFor(int x, int y, MapUnit player) {
        if (!bounds.contains(x, y)) {
            return true;
        } else if ((tileFlags[x][y] & 4) == 4) {
            return true;
        } else {
            switch (player.team) {
                case 0:
                    if ((tileFlags[x][y] & 8) == 8) {
                        return true;
                    }
                    return false;
                case 1:
                    if ((tileFlags[x][y] & 16) == 16) {
                        return true;
                    }
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * team 0 sets or clears bit 8, team 1 sets or clears bit 16, and any other value sets or
     * clears bit 4, which blocks every team.
     */
    public static final void setTileFlag(int x, int y, int team, boolean set) {
        if (!bounds.contains(x, y)) {
            return;
        }

        // Bits are OR-ed in or masked out, so other bits such as build slot 2 survive; loadMap
        // relies on this when it sets 2 and then 4 on the same cell.
        if (set) {
            switch (team) {
                case 0:
                    tileFlags[x][y] |= 8;
                    return;
                case 1:
                    tileFlags[x][y] |= 16;
                    return;
                default:
                    tileFlags[x][y] |= 4;
                    return;
            }
        } else {
            switch (team) {
                case 0:
                    tileFlags[x][y] &= ~8;
                    return;
                case 1:
                    tileFlags[x][y] &= ~16;
                    return;
                default:
                    tileFlags[x][y] &= ~4;
                    return;
            }
        }
    }

    /**
     * -1 outside the map; inside it returns the stored id, so a raw layer value of 0 reads back as
     * minus the layer's firstgid.
     */
    public static final int getTileId(int x, int y) {
        if (bounds.contains(x, y)) {
            return tileIds[x][y];
        } else {
            return -1;
        }
    }

    public static final void setTileId(int x, int y, int value) {
        if (bounds.contains(x, y)) {
            tileIds[x][y] = value;
        }
    }

    /**
     * Reads bit 1, the mark that tryPlace and isFreeFor refuse.
     */
    public static final boolean isMarked(int x, int y) {
        if (bounds.contains(x, y)) {
            if ((tileFlags[x][y] & 1) == 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static final void setMarked(int x, int y, boolean marked) {
        if (bounds.contains(x, y)) {
            if (marked) {
                tileFlags[x][y] |= 1;
            } else {
                tileFlags[x][y] &= ~1;
            }
        }
    }

    /**
     * Uses its own range test, x from left to right-1 and y from top to bottom-1; on a 20 by 15
     * map, (20, 3) gives -1. Inside the map it returns the unit index, or -1 for an empty cell.
     */
    public static final int unitAt(int x, int y) {
        if (x - bounds.left < 0 || x - bounds.right >= 0 || y - bounds.top < 0
            || y - bounds.bottom >= 0) {
            return -1;
        }
        return unitGrid[x][y];
    }

    /**
     * Every bit of flag must be set; with flag 0 any cell inside the map passes.
     */
    public static boolean hasFlag(int x, int y, int flag) {
        if (bounds.contains(x, y) && (tileFlags[x][y] & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * A cell is free for a player only when it is in the map, holds no unit, lacks bit 1 and
     * isBlockedFor is false for that player's team; unlike tryPlace it honours the blocking bits.
     */
    public static boolean isFreeFor(int x, int y, MapUnit player) {
        if (!bounds.contains(x, y)) {
            return false;
        }
        if (unitGrid[x][y] != -1) {
            return false;
        }
        if ((tileFlags[x][y] & 1) == 1) {
            return false;
        }
        if (isBlockedFor(x, y, player)) {
            return false;
        }
        return true;
    }

    /**
     * Bit 2 comes only from info code 7 in loadMap.
     */
    public static boolean isBuildSlot(int x, int y) {
        return hasFlag(x, y, 2);
    }

    /**
     * One simulation step. Due queued placements are applied before anything moves; in sceneMode 0
     * a decided winner stops the tick here, before advanceTurn, units, pools, projectiles and the
     * HUD run and before tickCount rises, so a finished game freezes on its last tick.
     */
    public final void update() {
        Viewport.update();
        // Any viewport movement invalidates the cached ground image so that the next render
        // rebuilds it.
        if (!Viewport.isUnchanged()) {
            Sprites.cacheValid = false;
        }

        if (GameScreen.sceneMode == 1) {

            Effect effect = null;
            // Walks from the last slot down; each due entry is placed with charging and then
            // freed. An entry with spawnTick 120 fires on the first update where tickCount is 120
            // or more.
            int i = effects.length - 1;
            while (i >= 0) {
                effect = effects[i];
                if (effect.unitType != 0 && effect.spawnTick <= tickCount) {

                    placeUnit(effect.unitType, effect.x, effect.y, effect.playerIndex);
                    effect.unitType = 0;
                }
                i--;
            }
        }

        // Budget for live effects by detail level: 0, 5, 40 or 80 entries; any other level leaves
        // the capacity as it was.
        switch (Screen.detailLevel) {
            case 0:
                effectPool.setCapacity(0);
                break;
            case 1:
                effectPool.setCapacity(5);
                break;
            case 2:
                effectPool.setCapacity(40);
                break;
            case 3:
                effectPool.setCapacity(80);
                break;
        }

        // From round 10 in sceneMode 0, differing settings 12 and 16 switch GameScreen.state to
        // another value, and the rest of the tick still runs.
        if (Navigator.round >= 10
            && GameScreen.settings[12] != GameScreen.settings[16]
            && GameScreen.sceneMode == 0) {
            GameScreen.state = -134217714;
        }

        if (GameScreen.sceneMode == 0) {
            if (winnerIndex < 0) {
                // A player whose lives have fallen to 0 or below loses, and the other index
                // wins. From round 25 on, the current side is declared the winner, overriding that
                // check.
                for (int i = 0; i < playerCount; i++) {
                    if (players[i].lives <= 0) {
                        // With two players, player 0 out gives 1 and player 1 out gives 0; if both
                        // are out, the later check wins and winnerIndex ends at 0.
                        winnerIndex = i == 0 ? 1 : 0;
                    }
                    if (Navigator.round >= 25) {
                        winnerIndex = currentSide;
                    }
                }
            } else {
                // With a winner already set, the whole rest of the tick is skipped, tickCount
                // included.
                return;
            }
        }

        // tickCount is 0 only on the first update that gets this far, so the start hint shows once
        // per map.
        if (tickCount == 0) {
            showStartHint();
        }

        advanceTurn();

        // A unit whose update returns false is released in the same pass; null and dead entries
        // are skipped.
        int i = 0;
        while (i < units.length) {
            MapUnit2 unit = units[i];
            if (unit != null && unit.alive) {
                if (!unit.update()) {
                    unit.release();
                }
            }
            i++;
        }

        effectPool.updateEntries();
        if (decalPool != null) {
            decalPool.updateEntries();
        }

        Projectile proj = null;
        i = 0;
        while (i < PROJECTILE_POOL_SIZE) {
            if ((proj = projectiles[i]).active) {
                proj.update();
            }
            i++;
        }

        if (props != null) {
            MarkerPoint marker = null;
            i = 0;
            while (i < props.length) {
                if ((marker = props[i]) != null) {
                    marker.savePosition();
                }
                i++;
            }
        }

        // The round is shown 1-based, so Navigator.round 0 displays as 1.
        Screen2.showFunds(GameScreen.getActiveUnit().funds);
        Screen2.showRound(Navigator.round + 1);

        // When currentSide is 1 the active player's lives go on the left; for any other side they
        // go on the right.
        if (currentSide == 1) {
            Screen2.showLeftLives(GameScreen.getActiveUnit().lives);
            Screen2.showRightLives(GameScreen.getOpponentUnit().lives);
        } else {
            Screen2.showRightLives(GameScreen.getActiveUnit().lives);
            Screen2.showLeftLives(GameScreen.getOpponentUnit().lives);
        }

        // Raised last, so every step of this tick saw the same tickCount; the spawnTick and
        // eventTick comparisons depend on that.
        tickCount++;
    }

    /**
     * Redraws the ground into the off-screen cache and, outside sceneMode 2, tiles sprite 31 over
     * screenRect; when caching is off or the cache image or graphics is missing it does nothing,
     * and render then draws the old cacheImage.
     */
    private void renderCache() {

        if (!Sprites.cacheEnabled || Sprites.cacheGraphics == null || Sprites.cacheImage == null) {
            return;
        }

        drawGround(Sprites.cacheGraphics);
        if (GameScreen.sceneMode != 2) {
            Sprites.drawTiled(Sprites.cacheGraphics, screenRect, 31);
        }
    }

    /**
     * Draws only the visible ground: it starts at the viewport's first visible tile and pixel
     * offset and steps one tile at a time until either the screen edge or the map edge. With
     * offsetX -10 it draws columns at x -10, 14, 38 and onward until x reaches Screen.width.
     */
    private static void drawGround(Graphics g) {
        int py = Viewport.offsetY;
        int row = Viewport.tileRange.top;

        while (py < Screen.height && row < bounds.bottom) {
            int px = Viewport.offsetX;
            int col = Viewport.tileRange.left;
            while (px < Screen.width && col < bounds.right) {
                Sprites.drawSprite(g, 4, tileIds[col][row], px, py);
                px += tileSize;
                col++;
            }
            py += tileSize;
            row++;
        }
    }

    /**
     * Draws a minimap centred on the screen that leaves out the map's outer ring of cells,
     * covering rows and columns 1 to size-2.
     */
    public static void drawMinimap(Graphics g) {
        int size = Screen.height;
        if (Screen.height > Screen.width) {
            size = Screen.width;
        }

        // Uses three quarters of the smaller screen side and a square cell that fits both axes. A
        // 240 by 320 screen gives 180 pixels; a 32 by 22 map gives 180/30 = 6 and 180/20 = 9, so
        // cells are 6 pixels and the map is 180 by 120.
        size -= size >> 2;
        int cellH = size / (bounds.height - 2);
        int cellW = size / (bounds.width - 2);
        int cell = cellH;
        if (cellH > cellW) {
            cell = cellW;
        }

        int mapW = cell * (bounds.width - 2);
        int mapH = cell * (bounds.height - 2);
        // Shifts bind more loosely than minus, so this is (Screen.width - mapW) / 2; with the
        // numbers above originX is 30 and originY is 100.
        int originX = Screen.width - mapW >> 1;
        int originY = Screen.height - mapH >> 1;
        int pixelX = originX;
        int pixelY = originY;

        int[] colorA = new int[] { 89, 120, 50 };
        int[] colorB = new int[] { 150, 130, 77 };
        int[] colorC = new int[] { 181, 56, 66 };
        int[] colorD = new int[] { 47, 60, 181 };
        int[] color = colorA;

        int maxY = bounds.height - 1;
        int maxX = bounds.width - 1;

        // First pass: build slots (bit 2) get one colour and all other cells the other.
        for (int row = 1; row < maxY; row++) {
            for (int col = 1; col < maxX; col++) {
                if ((tileFlags[col][row] & 2) == 2) {
                    color = colorA;
                } else {
                    color = colorB;
                }
                if (null != color) {
                    g.setColor(color[0], color[1], color[2]);
                }
                g.fillRect(pixelX, pixelY, cell, cell);
                pixelX += cell;
            }
            pixelY += cell;
            pixelX = originX;
        }

        int unitId;
        pixelY = originY;
        int xPx = originX;
        // Second pass paints occupied cells in their owner team's colour; when units[unitId] is
        // null, the colour left over from the previous cell is used.
        for (int row = 1; row < maxY; row++) {
            for (int col = 1; col < maxX; col++) {
                if ((unitId = unitGrid[col][row]) != -1) {
                    MapUnit2 unit;
                    if ((unit = units[unitId]) != null) {
                        if (unit.owner.team == 0) {
                            color = colorC;
                        } else {
                            color = colorD;
                        }
                    }
                    if (null != color) {
                        g.setColor(color[0], color[1], color[2]);
                    }
                    g.fillRect(xPx, pixelY, cell, cell);
                }
                xPx += cell;
            }
            pixelY += cell;
            xPx = originX;
        }

        // Converts the viewport's pixel rectangle to cells; the -1 makes up for the skipped
        // border. A viewRect.left of 48 with 24-pixel tiles is column 2, drawn at originX + cell.
        int viewX = originX + (Viewport.viewRect.left / tileSize - 1) * cell;
        int viewY = originY + (Viewport.viewRect.top / tileSize - 1) * cell;
        int viewW = (Viewport.viewRect.right - Viewport.viewRect.left) / tileSize * cell;
        int viewH = (Viewport.viewRect.bottom - Viewport.viewRect.top) / tileSize * cell;
        g.setColor(150, 150, 150);
        g.drawRect(viewX, viewY, viewW, viewH);

        g.setColor(0);
        g.drawRect(originX, originY, mapW, mapH);
    }

    /**
     * Draws back to front: ground, decals at detail 3 or above, units on visible cells, markers,
     * effects, projectiles, then letterbox bars. cacheValid is set at the end, so within this
     * class renderCache runs again only after update clears it.
     */
    public final void render(Graphics g) {
        if (Sprites.cacheEnabled && Sprites.cacheGraphics != null) {

            if (!Sprites.cacheValid) {
                renderCache();
            }
            // In MIDP an anchor of 0 is treated as top-left.
            g.drawImage(Sprites.cacheImage, 0, 0, 0);
        } else {
            drawGround(g);
        }


        if (Screen.detailLevel >= 3 && decalPool != null) {
            decalPool.drawEntries(g);
        }

        MapUnit2 unit = null;
        // Visible cells are walked row by row, so a unit lower on screen is drawn over one above
        // it.
        int i = Viewport.tileRange.top;
        while (i < Viewport.tileRange.bottom) {
            int j = Viewport.tileRange.left;
            while (j < Viewport.tileRange.right) {
                int unitIdx;
                if ((unitIdx = unitGrid[j][i]) >= 0 && (unit = units[unitIdx]).alive) {
                    unit.draw(g);
                }
                j++;
            }
            i++;
        }

        if (props != null) {
            MarkerPoint selected = null;
            i = 0;
            while (i < props.length) {
                if ((selected = props[i]) != null) {
                    selected.drawMarker(g);
                }
                i++;
            }
        }

        effectPool.drawEntries(g);

        Projectile proj = null;
        i = 0;
        while (i < PROJECTILE_POOL_SIZE) {
            if ((proj = projectiles[i]).active) {
                proj.draw(g);
            }
            i++;
        }

        // Map pixel size minus one tile on each side. A 15-row map at 24 pixels gives 360 - 48 =
        // 312; on a 320-high screen that leaves bars of (320 - 312) / 2 = 4 pixels at top and
        // bottom.
        int pixelWidth = pixelBounds.width - (tileSize << 1);
        int pixelHeight;
        if ((pixelHeight = pixelBounds.height - (tileSize << 1)) < Screen.height) {
            int pad = Screen.height - pixelHeight >> 1;
            // screenRect shrinks to the space between the bars, so renderCache tiles sprite 31
            // only there; the change stays for later frames.
            screenRect.setBounds(screenRect.left, pad, screenRect.right, Screen.height - pad);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Screen.width, pad);
            g.fillRect(0, Screen.height - pad, Screen.width, pad);
            Sprites.drawSprite(g, 43, 0, (Screen.width >> 1) - (Sprites.width(43) >> 1),
                pad - Sprites.height(43));
            Sprites.drawSprite(g, 44, 0, (Screen.width >> 1) - (Sprites.width(44) >> 1),
                Screen.height - pad);
        }

        // Same as above across the width, with side bars and sprites 41 and 42 set against their
        // inner edges.
        if (pixelWidth < Screen.width) {
            int pad = Screen.width - pixelWidth >> 1;
            screenRect.setBounds(pad, screenRect.top, Screen.width - pad, screenRect.bottom);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, pad, Screen.height);
            g.fillRect(Screen.width - pad, 0, pad, Screen.height);
            Sprites.drawSprite(g, 41, 0, pad - Sprites.width(41), 0);
            Sprites.drawSprite(g, 42, 0, Screen.width - pad, 0);
        }

        Sprites.cacheValid = true;
    }

    /**
     * Stops at the first player whose computePath fails; loadMap calls this and ignores the
     * result.
     */
    private boolean computePaths() {
        byte p = 0;
        while (p < playerCount) {
            if (!players[p].computePath()) {
                return false;
            }
            p++;
        }
        return true;
    }

    public final void addEffect(int id, int kind, int x, int y) {
        switch (kind) {
            // Kinds 0, 2 and 4 go to the effect pool, kind 3 goes to the decal pool only when
            // that pool exists, and kind 1 shows a notice.
            case 0:
            case 2:
            case 4:
                effectPool.addVisibleEntry(id, kind, x, y);
                return;
            case 1:
                Screen2.showNotice(id);
                break;
            case 3:
                if (decalPool != null) {
                    decalPool.addVisibleEntry(id, kind, x, y);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when pop returns -1, so a shot asked for while all 50 slots are in use is lost.
     */
    public final void spawnProjectile(MapUnit2 attacker, MapUnit2 target, byte damage) {
        int idx;
        if ((idx = freeIndexPool.pop()) != -1) {
            projectiles[idx].launch(attacker, target, damage);
        }
    }

    /**
     * Only units of rank 10 or more can be upgraded; a lower rank, a negative index or an empty
     * slot returns false and nothing is charged.
     */
    public static boolean upgradeAttack(int i) {
        if (i >= 0 && units[i] != null) {
            byte rank;
            if ((rank = units[i].rank) < 10) {
                return false;
            } else {
                MapUnit2 unit;
                MapUnit owner = (unit = units[i]).owner;
                MapUnit active = GameScreen.getActiveUnit();
                int funds = owner.funds;
                // A unit owned by the non-active team skips the funds check because funds is set
                // so high, yet its price is still deducted from its owner.
                if (owner.team != active.team) {
                    funds = 666666;
                }
                // Each upgrade doubles the price; after damageLevel reaches 4, damagePrice is -1,
                // which blocks any further upgrade. For example, a price of 10 is paid at 10, then
                // 20, then 40, then 80.
                if (unit.damagePrice <= 0 || unit.damagePrice > funds || unit.damageLevel >= 4) {
                    return false;
                } else {
                    // A successful step doubles price, health and shot damage, so health 50 and
                    // shotDamage 6 become 100 and 12.
                    unit.damageLevel++;
                    owner.funds -= unit.damagePrice;
                    unit.damagePrice = unit.damagePrice << 1;
                    unit.health = unit.health << 1;
                    unit.shotDamage = unit.shotDamage << 1;
                    if (unit.damageLevel >= 4) {
                        unit.damagePrice = -1;
                    }
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Same entry checks as upgradeAttack: rank 10 or more, a valid slot, and enough funds unless
     * the owner is on the non-active team.
     */
    public static boolean upgradeFireRate(int i) {
        if (i >= 0 && units[i] != null) {
            byte rank;
            if ((rank = units[i].rank) < 10) {
                return false;
            } else {
                MapUnit2 unit;
                MapUnit owner = (unit = units[i]).owner;
                MapUnit active = GameScreen.getActiveUnit();
                int funds = owner.funds;
                if (owner.team != active.team) {
                    funds = 666666;
                }
                // Same pattern as upgradeAttack, capped at fireRateLevel 2; each step also cuts
                // fireInterval by a quarter (for example 100 becomes 75).
                if (unit.fireRatePrice <= 0 || unit.fireRatePrice > funds
                    || unit.fireRateLevel >= 2) {
                    return false;
                } else {
                    unit.fireRateLevel++;
                    owner.funds -= unit.fireRatePrice;
                    unit.fireRatePrice = unit.fireRatePrice << 1;
                    unit.health = unit.health << 1;
                    // fireInterval loses a quarter, rounded down by the shift: 10 becomes 8,
                    // because 10 >> 2 is 2.
                    unit.fireInterval -= unit.fireInterval >> 2;
                    if (unit.fireRateLevel >= 2) {
                        unit.fireRatePrice = -1;
                    }
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public static boolean upgradeRange(int i) {
        if (i >= 0 && units[i] != null) {
            byte rank;
            if ((rank = units[i].rank) < 10) {
                return false;
            } else {
                MapUnit2 unit;
                MapUnit owner = (unit = units[i]).owner;
                MapUnit active = GameScreen.getActiveUnit();
                int funds = owner.funds;
                if (owner.team != active.team) {
                    funds = 666666;
                }
                // Capped at rangeLevel 2; rangePrice set to -1 marks this upgrade as finished.
                if (unit.rangePrice <= 0 || unit.rangePrice > funds || unit.rangeLevel >= 2) {
                    return false;
                } else {
                    // Unlike the other two upgrades, the level is raised only after payment;
                    // health still doubles on each step.
                    owner.funds -= unit.rangePrice;
                    unit.rangePrice = unit.rangePrice << 1;
                    unit.health = unit.health << 1;
                    unit.rangeLevel++;
                    // Range grows by one per step, so two steps add 2 to searchRange in all.
                    unit.searchRange++;
                    if (unit.rangeLevel >= 2) {
                        unit.rangePrice = -1;
                    }
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Spawns at most one unit per call for a player whose navigator is active, using row 0 of
     * unitTypes and unitCounts at the current slot. Once a slot's count is reached it moves to the
     * next; past slot 4 the navigator turns off and resets. A failed placement, such as on an
     * occupied waypoint, changes no counter, so the same unit is tried again on a later tick.
     */
    private void stepPlayerTurn(int playerIdx, Point point) {
        int result;
        Navigator nav;
        if ((nav = players[playerIdx].navigator).active) {
            int unitType = nav.unitTypes[0][nav.slot];
            result = -1;
            // A slot whose count is already met, such as a count of 0, uses this call only to move
            // to the next slot and places nothing.
            if (nav.placed < nav.unitCounts[0][nav.slot]) {
                result = placeUnit(unitType, point.x, point.y, playerIdx);
            } else {
                nav.slot++;
                nav.placed = 0;
                if (nav.slot > 4) {
                    nav.active = false;
                    nav.placed = 0;
                    nav.slot = 0;
                }
            }
            // With unitCounts[0][slot] of 3, three successful placements take placed to 3, then
            // the slot advances and placed resets to 0.
            if (result >= 0) {
                nav.aliveCount++;
                nav.placed++;
                if (nav.placed >= nav.unitCounts[0][nav.slot]) {
                    nav.slot++;
                    nav.placed = 0;
                    if (nav.slot > 4) {
                        nav.active = false;
                        nav.placed = 0;
                        nav.slot = 0;
                    }
                }
            }
        }
    }

    /**
     * Round cycle kept in Navigator.phase: in phase 1 the round starts when tickCount reaches
     * eventTick, and beginRound sets phase 2; in phase 2 each waypoint spawns units every tick,
     * and once every player's aliveCount is 0 endTurn closes the round.
     */
    private void advanceTurn() {
        // The match must be exact; tickCount rises by one per update and reaches eventTick once,
        // and that tick does no spawning.
        if (tickCount == Navigator.eventTick && Navigator.phase == 1) {
            beginRound();
            return;
        }
        int p = 0;
        while (p < playerCount) {
            int w = 0;
            while (w < players[p].waypoints.length) {
                if (players[p].waypoints[w] != null) {
                    stepPlayerTurn(p, players[p].waypoints[w]);
                }
                w++;
            }
            p++;
        }
        // A round can end only in phase 2 and only when every player's aliveCount, raised by
        // stepPlayerTurn and lowered by removeUnit, is 0.
        int allReady = 1;
        p = 0;
        while (p < playerCount) {
            if (players[p].navigator.aliveCount != 0 || Navigator.phase != 2) {
                allReady = 0;
            }
            p++;
        }
        if (allReady != 0) {
            endTurn();
        }
    }

    /**
     * Shown only when GameScreen.state holds the single value checked here and before round 25. It
     * reports the player other than currentSide, then lists the opponent's next wave from row 1 of
     * unitCounts and unitTypes, with a name text per type and that type's maxHealth.
     */
    private void showRoundReport() {
        if (GameScreen.state != 511576065) {
            return;
        }
        if (Navigator.round >= 25) {
            return;
        }
        MessageWriter.begin();
        MapUnit reporter = players[0];
        if (currentSide == 0) {
            reporter = players[1];
        }
        // The stats block is left out in round 0 and when the reporting player has neither passed
        // nor killed anything.
        if (Navigator.round > 0
            && (reporter.passedCount > 0 || reporter.killedCount > 0)) {
            MessageWriter.appendText(56);
            MessageWriter.appendNumber(reporter.passedCount, false);
            MessageWriter.newLine();
            MessageWriter.appendText(57);
            MessageWriter.appendNumber(reporter.killedCount, false);
            MessageWriter.newLine();
            MessageWriter.appendText(58);
            MessageWriter.appendNumber(GameScreen.getActiveUnit().earned, true);
            MessageWriter.newLine();
            MessageWriter.append("------------");
            MessageWriter.newLine();
        }
        MessageWriter.appendText(31);
        // endTurn has already raised round, so this is the same 1-based number the HUD shows for
        // the coming round.
        MessageWriter.appendNumber(Navigator.round + 1, false);

        int unitType;
        int count;
        int slot = 0;
        while (slot < 5) {
            if ((count = GameScreen.getOpponentUnit().navigator.unitCounts[1][slot]) > 0) {
                MessageWriter.newLine();
                MessageWriter.appendNumber(count, false);
                unitType = GameScreen.getOpponentUnit().navigator.unitTypes[1][slot];
                int textId = 0;
                // Types outside 0 to 4 keep textId 0.
                switch (unitType) {
                    case 0:
                        textId = 35;
                        break;
                    case 1:
                        textId = 38;
                        break;
                    case 2:
                        textId = 39;
                        break;
                    case 3:
                        textId = 37;
                        break;
                    case 4:
                        textId = 36;
                        break;
                }
                MessageWriter.appendText(textId);
                MessageWriter.appendText(0);
                MessageWriter.appendNumber(GameScreen.getOpponentUnit().maxHealth[unitType], false);
            }
            slot++;
        }
        MessageWriter.newLine();
        MessageWriter.show(2, 300, true);
    }

    /**
     * Two stat blocks: first the opponent's passed and killed counts with the active player's
     * earnings, then, under the opponent's name or text 26 when Logger has no connection, the
     * active player's counts with the opponent's earnings.
     */
    public static void showOnlineRoundReport() {
        if (GameScreen.state != 511576065) {
            return;
        }
        MessageWriter.begin();
        MessageWriter.appendText(100);
        MessageWriter.newLine();
        MessageWriter.appendText(56);
        MessageWriter.appendNumber(GameScreen.getOpponentUnit().passedCount, false);
        MessageWriter.newLine();
        MessageWriter.appendText(57);
        MessageWriter.appendNumber(GameScreen.getOpponentUnit().killedCount, false);
        MessageWriter.newLine();
        MessageWriter.appendText(58);
        MessageWriter.appendNumber(GameScreen.getActiveUnit().earned, true);
        MessageWriter.newLine();
        MessageWriter.append("------------");
        MessageWriter.newLine();
        if (Logger.connection != null) {
            MessageWriter.append(GameScreen.getOpponentUnit().name);
        } else {
            MessageWriter.appendText(26);
        }
        MessageWriter.newLine();
        MessageWriter.appendText(56);
        MessageWriter.appendNumber(GameScreen.getActiveUnit().passedCount, false);
        MessageWriter.newLine();
        MessageWriter.appendText(57);
        MessageWriter.appendNumber(GameScreen.getActiveUnit().killedCount, false);
        MessageWriter.newLine();
        MessageWriter.appendText(58);
        MessageWriter.appendNumber(GameScreen.getOpponentUnit().earned, true);
        MessageWriter.show(2, 300, true);
    }

    /**
     * Gated on the same GameScreen.state value as the round reports, so in any other state the tip
     * is dropped.
     */
    private static void showTip(int messageId) {
        if (GameScreen.state != 511576065) {
            return;
        }
        MessageWriter.begin();
        MessageWriter.appendText(messageId);
        MessageWriter.show(2, 600, true);
    }

    /**
     * Each player with trackPath gets its navigator switched on, and in round 0 it first draws and
     * prepares a wave, since endTurn does that for later rounds. Every player's earned, killed and
     * passed counters reset, and phase 2 lets advanceTurn spawn.
     */
    private void beginRound() {
        Object placeholder = null;
        int p = 0;
        while (p < playerCount) {
            MapUnit player;
            if ((player = players[p]).trackPath) {
                if (Navigator.round == 0) {
                    player.navigator.nextWave();
                    player.navigator.prepareWave();
                }
                player.navigator.active = true;
            }
            player.earned = 0;
            player.killedCount = 0;
            player.passedCount = 0;
            p++;
        }

        Navigator.phase = 2;
        MessageWriter.begin();
    }

    /**
     * Closes a round: phase 0 and round + 1 come first, so reports and saves see the new number.
     * sceneMode 0 prepares the opponent's wave, reports and saves, then schedules the next start;
     * sceneMode 2 only schedules. sceneMode 1 prepares both waves, sends player info and returns
     * with phase 0, which advanceTurn never acts on.
     */
    private void endTurn() {
        Navigator.phase = 0;
        Navigator.round++;

        switch (GameScreen.sceneMode) {
            case 0:
                // A noticeLevel above 1 shows notice 64 and drops to 1, so it is not repeated.
                if (players[0].navigator.noticeLevel > 1) {
                    Screen2.showNotice(64);
                    players[0].navigator.noticeLevel = 1;
                }
                if (Navigator.round > 0) {
                    GameScreen.getOpponentUnit().navigator.nextWave();
                    GameScreen.getOpponentUnit().navigator.prepareWave();
                    showRoundReport();
                    saveState();
                }
                break;
            case 1:
                if (Navigator.round > 0) {
                    Logger.sendPlayerInfo();
                    GameScreen.getActiveUnit().navigator.nextWave();
                    GameScreen.getActiveUnit().navigator.prepareWave();
                    GameScreen.getOpponentUnit().navigator.nextWave();
                    GameScreen.getOpponentUnit().navigator.prepareWave();
                    MessageWriter.appendText(90);
                    MessageWriter.show(2, Integer.MAX_VALUE, true);
                }
                return;
            case 2:
                break;
            default:
                return;
        }

        // A round ending at tickCount 900 sets eventTick 1200, and beginRound runs on that tick.
        Navigator.eventTick = tickCount + 300;
        Navigator.phase = 1;
    }

    /**
     * First-tick message. In sceneMode 0, round 0 with sceneParam 0, it shows tip 55 and schedules
     * the first round 600 ticks later; in sceneMode 1, round 0, it fills template 135 with texts
     * 136 and 137 in an order set by currentSide. Any other case shows nothing and schedules
     * nothing.
     */
    private void showStartHint() {
        if (GameScreen.sceneMode == 0 && Navigator.round == 0
            && GameScreen.sceneParam == 0) {
            showTip(55);
            Navigator.eventTick = tickCount + 600;
            Navigator.phase = 1;
            return;
        }
        if (GameScreen.sceneMode == 1 && Navigator.round == 0) {
            String title = Strings.getEntryText(135);
            String line1 = null;
            String line2 = null;
            if (currentSide == 0) {
                line1 = Strings.getEntryText(137);
                line2 = Strings.getEntryText(136);
            } else {
                line1 = Strings.getEntryText(136);
                line2 = Strings.getEntryText(137);
            }
            String text = Strings.fillPlaceholders(title, line1, line2, null);
            MessageWriter.begin();
            MessageWriter.append(text);
            MessageWriter.show(2, 10000, true);
        }
    }

    /**
     * Returns false when the resource cannot be read or the size is not positive. The order
     * matters: bounds before the layers, flags before any placement because tryPlace reads them,
     * unitGrid filled with -1 and players attached before towers go down, paths after towers
     * exist, and the saved state last.
     */
    public final boolean loadMap(String filename) {
        String xml;
        if ((xml = readResource(filename)) == null) {
            return false;
        } else {
            // parseIntAttr takes the first "width" and "height" anywhere in the text.
            int mapW = parseIntAttr(xml, "width");
            int mapH = parseIntAttr(xml, "height");
            bounds.setBounds(0, 0, mapW, mapH);
            // A 20 by 15 map gives 480 by 360 pixels.
            pixelBounds.setBounds(0, 0, bounds.right * tileSize, bounds.bottom * tileSize);
            if (bounds.right > 0 && bounds.bottom > 0) {
                tileIds = parseLayer(xml, "ground");
                int tile;

                // With settings[7] at 0, ground ids 15 to 19 become random frames of sprite 4: 15
                // is offset by randomRange(0, 7), 17 by (15, 19), 18 by (20, 23), 19 by (10, 14),
                // and 16 by (8, 10) except that a roll of 10 keeps the 16.
                if (GameScreen.settings[7] == 0) {
                    int x = 0;
                    while (x < bounds.width) {
                        int y = 0;
                        while (y < bounds.height) {
                            switch (tile = tileIds[x][y]) {
                                case 15:
                                    tileIds[x][y] = Sprites.firstFrame(4)
                                        + GameRegistry.randomRange(0, 7);
                                    break;
                                case 16:
                                    int rolled;
                                    if ((rolled = GameRegistry.randomRange(8, 10)) != 10) {
                                        tileIds[x][y] = Sprites.firstFrame(4) + rolled;
                                    }
                                    break;
                                case 17:
                                    tileIds[x][y] = Sprites.firstFrame(4)
                                        + GameRegistry.randomRange(15, 19);
                                    break;
                                case 18:
                                    tileIds[x][y] = Sprites.firstFrame(4)
                                        + GameRegistry.randomRange(20, 23);
                                    break;
                                case 19:
                                    tileIds[x][y] = Sprites.firstFrame(4)
                                        + GameRegistry.randomRange(10, 14);
                                    break;
                            }
                            y++;
                        }
                        x++;
                    }
                }

                tileFlags = parseLayer(xml, "info");
                int x = 0;
                while (x < bounds.right) {
                    int y = 0;
                    while (y < bounds.bottom) {
                        int flag = tileFlags[x][y];
                        // The info layer holds marker codes rather than bits, so each cell is
                        // cleared and then rebuilt as flag bits: 0/1 add waypoints for players
                        // 0/1, 2/3 set targets for players 0/1, 4 blocks the cell for everyone, 5
                        // and 6 block one team each, and 7 marks a build slot that is also
                        // blocked.
                        tileFlags[x][y] = 0;
                        switch (flag) {
                            case 0:
                            case 1:
                                // Codes 0 and 1, and 2 and 3 after subtracting 2, map straight to
                                // player indexes 0 and 1.
                                players[flag].addWaypoint(x, y);
                                break;
                            case 2:
                            case 3:
                                players[flag - 2].ensureTarget(x, y);
                                break;
                            case 4:
                                setTileFlag(x, y, -1, true);
                                break;
                            case 5:
                                setTileFlag(x, y, 0, true);
                                break;
                            case 6:
                                setTileFlag(x, y, 1, true);
                                break;
                            case 7:
                                tileFlags[x][y] |= 2;
                                setTileFlag(x, y, -1, true);
                                break;
                        }
                        y++;
                    }
                    x++;
                }

                // Object cells equal to 0 become markers; they are counted first to size props,
                // and props is created only while it is still null.
                int[][] objects = parseLayer(xml, "objects");

                int count = 0;
                int i = 0;
                while (i < bounds.bottom) {
                    int j = 0;
                    while (j < bounds.right) {
                        if (objects[j][i] == 0) {
                            count++;
                        }
                        j++;
                    }
                    i++;
                }

                if (props == null && count > 0) {
                    props = new MarkerPoint[count];
                }

                int propIdx = 0;
                int yRow = 0;
                while (yRow < bounds.bottom) {
                    int xCol = 0;
                    while (xCol < bounds.right) {
                        if (objects[xCol][yRow] == 0 && props != null) {
                            MarkerPoint[] propArr = props;
                            // A marker sits at its tile's top-left pixel, so cell (3, 2) gives
                            // (72, 48).
                            int px = tileSize * xCol;
                            int py = tileSize * yRow;
                            GameRegistry.randomRange(3, 5);
                            propArr[propIdx] = new MarkerPoint(px, py);
                            propIdx++;
                        }
                        xCol++;
                    }
                    yRow++;
                }

                // Created after the flag layers and filled with -1 so that the tryPlace calls
                // below see every cell as empty.
                unitGrid = new int[bounds.right][bounds.bottom];
                int row2 = 0;
                while (row2 < bounds.bottom) {
                    int col2 = 0;
                    while (col2 < bounds.right) {
                        unitGrid[col2][row2] = -1;
                        col2++;
                    }
                    row2++;
                }

                int p = 0;
                while (p < playerCount) {
                    players[p].attach(this);
                    p++;
                }

                x = 0;
                while (x < bounds.right) {
                    int y = 0;
                    while (y < bounds.bottom) {
                        // Ground ids 13 and 14 place unit type 10 free of charge for players 0 and
                        // 1; the id replacement above touches only 15 to 19, so these ids are
                        // still in place.
                        if (tileIds[x][y] == 13) {
                            tryPlace(10, x, y, players[0], false);
                        }
                        if (tileIds[x][y] == 14) {
                            tryPlace(10, x, y, players[1], false);
                        }
                        y++;
                    }
                    x++;
                }

                computePaths();

                // saveState stores sceneParam in settings[5]; the save is restored here when that
                // setting is 0 or more.
                if (GameScreen.sceneMode == 0 && GameScreen.settings[5] >= 0) {
                    loadState();
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads the whole resource through a 256-byte buffer until read returns 0 or -1, then converts
     * it with the platform default charset. Any exception, including the NullPointerException from
     * a missing resource, for which getResourceAsStream returns null, leaves the result null, and
     * loadMap turns that into false.
     */
    private String readResource(String filename) {
        Object placeholder = null;
        String content = null;
        try {
            int bytesRead;
            InputStream input = getClass().getResourceAsStream(filename);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            do {
                if ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } while (bytesRead > 0);
            input.close();
            content = output.toString();
        } catch (Exception exception) {
            // content stays null
        }

        return content;
    }

    /**
     * Finds a layer by name: firstgid is read from the 30 characters before the name's first
     * occurrence, and width and height from the 60 characters from '<layer name="' plus the name.
     * The data must be plain base64 holding one little-endian 32-bit id per cell, row by row; the
     * result is [x][y] of id minus firstgid, or null for a non-positive size.
     */
    private int[][] parseLayer(String xml, String layerName) {
        int nameIdx = xml.indexOf(layerName);
        // The name's first occurrence must lie at least 30 characters into the text, with its
        // firstgid attribute inside that window.
        int firstGid = parseIntAttr(xml.substring(nameIdx - 30, nameIdx), "firstgid");

        int layerIdx = xml.indexOf(new StringBuffer().append("<layer name=\"")
            .append(layerName).toString());
        int layerW = parseIntAttr(xml.substring(layerIdx, layerIdx + 60), "width");
        int layerH = parseIntAttr(xml.substring(layerIdx, layerIdx + 60), "height");

        if (layerW > 0 && layerH > 0) {
            int[][] result = new int[layerW][layerH];
            String dataTag = "<data encoding=\"base64\">";
            String encoded = xml.substring(
                xml.indexOf(dataTag, layerIdx) + dataTag.length(),
                xml.indexOf("</data>", layerIdx)).trim();

            byte[] bytes = null;
            int pos = 0;
            try {
                bytes = Base64.decode(encoded, 0, encoded.length());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            int y = 0;
            while (y < layerH) {
                int x = 0;
                // When the data runs out early, the remaining cells stay 0.
                while (x < layerW && pos < bytes.length) {
                    int b0;
                    // Java bytes are signed, so negative values get 256 added to recover 0 to 255.
                    if ((b0 = bytes[pos]) < 0) {
                        b0 += 256;
                    }
                    int b1;
                    if ((b1 = bytes[pos + 1]) < 0) {
                        b1 += 256;
                    }
                    int b2;
                    if ((b2 = bytes[pos + 2]) < 0) {
                        b2 += 256;
                    }
                    int b3;
                    if ((b3 = bytes[pos + 3]) < 0) {
                        b3 += 256;
                    }
                    // Little-endian: bytes 05 01 00 00 give 5 + 256 = 261, and with firstgid 1 the
                    // cell stores 260.
                    int raw = b0 | b1 << 8 | b2 << 16 | b3 << 24;
                    int gid = raw - firstGid;
                    result[x][y] = gid;
                    pos += 4;
                    x++;
                }
                y++;
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Skips the name and the two characters =" and reads up to the next quote, so width="20" gives
     * 20. It matches the first occurrence of the name anywhere in the text and throws when what
     * follows is not a number.
     */
    private static int parseIntAttr(String xml, String attrName) {
        int idx = xml.indexOf(attrName);
        int start = idx + attrName.length() + 2;
        return Integer.parseInt(xml.substring(start, xml.indexOf("\"", start)));
    }

    /**
     * Writes the active player's funds and lives and the round, then each alive unit of rank 10 or
     * more as 13 ints, into the "game" record; the unused tail stays zero, which loadState reads
     * as type 0 and stops at.
     */
    private void saveState() {
        GameScreen.settings[5] = GameScreen.sceneParam;
        GameScreen.saveSettings();

        int unitCount = 0;
        // Fixed 2612-byte record: 12 header bytes (funds, lives, round) then 52 bytes per
        // saved unit (13 ints of 4 bytes each), so at most 50 units fit; a 51st unit would run
        // past the end of the array.
        byte[] data = new byte[2612];
        int pos = 0;

        byte[] fundsBytes = GameRegistry.intToBytes(GameScreen.getActiveUnit().funds);
        data[pos++] = fundsBytes[0];
        data[pos++] = fundsBytes[1];
        data[pos++] = fundsBytes[2];
        data[pos++] = fundsBytes[3];

        byte[] livesBytes = GameRegistry
            .intToBytes(GameScreen.getActiveUnit().lives);
        data[pos++] = livesBytes[0];
        data[pos++] = livesBytes[1];
        data[pos++] = livesBytes[2];
        data[pos++] = livesBytes[3];

        byte[] roundBytes = GameRegistry.intToBytes(Navigator.round);
        data[pos++] = roundBytes[0];
        data[pos++] = roundBytes[1];
        data[pos++] = roundBytes[2];
        data[pos++] = roundBytes[3];

        MapUnit2 unit = null;
        int i = 0;
        while (i < units.length) {
            // Field order must match loadState: rank (read back as the unit type), grid x, grid y,
            // owner team (read back as the player index), then the three prices, the three levels,
            // shotDamage, fireInterval and searchRange.
            if ((unit = units[i]) != null && unit.rank >= 10 && unit.alive) {
                byte[] rankBytes = GameRegistry.intToBytes(unit.rank);
                data[pos++] = rankBytes[0];
                data[pos++] = rankBytes[1];
                data[pos++] = rankBytes[2];
                data[pos++] = rankBytes[3];

                byte[] gridXBytes = GameRegistry.intToBytes(unit.gridPos.x);
                data[pos++] = gridXBytes[0];
                data[pos++] = gridXBytes[1];
                data[pos++] = gridXBytes[2];
                data[pos++] = gridXBytes[3];

                byte[] gridYBytes = GameRegistry.intToBytes(unit.gridPos.y);
                data[pos++] = gridYBytes[0];
                data[pos++] = gridYBytes[1];
                data[pos++] = gridYBytes[2];
                data[pos++] = gridYBytes[3];

                byte[] teamBytes = GameRegistry.intToBytes(unit.owner.team);
                data[pos++] = teamBytes[0];
                data[pos++] = teamBytes[1];
                data[pos++] = teamBytes[2];
                data[pos++] = teamBytes[3];

                byte[] damagePriceBytes = GameRegistry.intToBytes(unit.damagePrice);
                data[pos++] = damagePriceBytes[0];
                data[pos++] = damagePriceBytes[1];
                data[pos++] = damagePriceBytes[2];
                data[pos++] = damagePriceBytes[3];

                byte[] fireRatePriceBytes = GameRegistry
                    .intToBytes(unit.fireRatePrice);
                data[pos++] = fireRatePriceBytes[0];
                data[pos++] = fireRatePriceBytes[1];
                data[pos++] = fireRatePriceBytes[2];
                data[pos++] = fireRatePriceBytes[3];

                byte[] rangePriceBytes = GameRegistry.intToBytes(unit.rangePrice);
                data[pos++] = rangePriceBytes[0];
                data[pos++] = rangePriceBytes[1];
                data[pos++] = rangePriceBytes[2];
                data[pos++] = rangePriceBytes[3];

                byte[] damageLevelBytes = GameRegistry.intToBytes(unit.damageLevel);
                data[pos++] = damageLevelBytes[0];
                data[pos++] = damageLevelBytes[1];
                data[pos++] = damageLevelBytes[2];
                data[pos++] = damageLevelBytes[3];

                byte[] fireRateLevelBytes = GameRegistry.intToBytes(unit.fireRateLevel);
                data[pos++] = fireRateLevelBytes[0];
                data[pos++] = fireRateLevelBytes[1];
                data[pos++] = fireRateLevelBytes[2];
                data[pos++] = fireRateLevelBytes[3];

                byte[] rangeLevelBytes = GameRegistry.intToBytes(unit.rangeLevel);
                data[pos++] = rangeLevelBytes[0];
                data[pos++] = rangeLevelBytes[1];
                data[pos++] = rangeLevelBytes[2];
                data[pos++] = rangeLevelBytes[3];

                byte[] shotDamageBytes = GameRegistry.intToBytes(unit.shotDamage);
                data[pos++] = shotDamageBytes[0];
                data[pos++] = shotDamageBytes[1];
                data[pos++] = shotDamageBytes[2];
                data[pos++] = shotDamageBytes[3];

                byte[] fireIntervalBytes = GameRegistry.intToBytes(unit.fireInterval);
                data[pos++] = fireIntervalBytes[0];
                data[pos++] = fireIntervalBytes[1];
                data[pos++] = fireIntervalBytes[2];
                data[pos++] = fireIntervalBytes[3];

                byte[] searchRangeBytes = GameRegistry
                    .intToBytes(unit.searchRange);
                data[pos++] = searchRangeBytes[0];
                data[pos++] = searchRangeBytes[1];
                data[pos++] = searchRangeBytes[2];
                data[pos++] = searchRangeBytes[3];

                unitCount++;
            }
            i++;
        }

        RecordStorage.writeRecord("game", data);
        if (Navigator.round >= 25) {
            return;
        }
        // Tip 59 shows once per map instance, before round 25, when sceneParam is 0, settings[1]
        // is below 3 and at least three units were saved.
        if (GameScreen.sceneParam == 0 && GameScreen.settings[1] < 3 && unitCount >= 3
            && hintPending) {
            showTip(59);
            hintPending = false;
        }
    }

    /**
     * Reads the "game" record back in saveState's layout: funds and lives go to players[1] and the
     * round to Navigator.round. Unit records follow until the data ends or a type outside 10 to 14
     * appears; then player 0's navigator is advanced by nextWave once per restored round and
     * prepared once.
     */
    private void loadState() {
        byte[] data = RecordStorage.readRecord("game");
        int pos = 0;

        players[1].funds = GameRegistry.bytesToInt(data[pos++], data[pos++],
            data[pos++], data[pos++]);
        players[1].lives = GameRegistry.bytesToInt(data[pos++], data[pos++],
            data[pos++], data[pos++]);

        Navigator.round = GameRegistry.bytesToInt(data[pos++], data[pos++], data[pos++],
            data[pos++]);

        int type;
        // Each check of the loop consumes four type bytes, so the loop ends with pos just past the
        // type that stopped it.
        while (pos < data.length
            && (type = GameRegistry.bytesToInt(data[pos++], data[pos++], data[pos++],
                data[pos++])) >= 10
            && type <= 14) {
            int gridX = GameRegistry.bytesToInt(data[pos++], data[pos++], data[pos++],
                data[pos++]);
            int gridY = GameRegistry.bytesToInt(data[pos++], data[pos++], data[pos++],
                data[pos++]);
            int playerIdx = GameRegistry.bytesToInt(data[pos++], data[pos++],
                data[pos++], data[pos++]);

            int unitIdx;
            // When placement fails (the cell is taken, e.g. by a tower from ground tiles 13/14),
            // the nine stat ints are skipped so the next record is read from its start.
            if ((unitIdx = tryPlace(type, gridX, gridY, players[playerIdx], false)) >= 0) {
                MapUnit2 unit;
                (unit = units[unitIdx]).damagePrice = GameRegistry.bytesToInt(data[pos++],
                    data[pos++], data[pos++], data[pos++]);
                unit.fireRatePrice = GameRegistry.bytesToInt(data[pos++],
                    data[pos++], data[pos++], data[pos++]);
                unit.rangePrice = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
                unit.damageLevel = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
                unit.fireRateLevel = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
                unit.rangeLevel = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
                unit.shotDamage = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
                unit.fireInterval = GameRegistry.bytesToInt(data[pos++],
                    data[pos++], data[pos++], data[pos++]);
                unit.searchRange = GameRegistry.bytesToInt(data[pos++], data[pos++],
                    data[pos++], data[pos++]);
            } else {
                pos += 36;
            }
        }

        int i = 0;
        // A saved round of 3 calls nextWave three times before the single prepareWave.
        while (i < Navigator.round) {
            players[0].navigator.nextWave();
            i++;
        }
        players[0].navigator.prepareWave();
    }
}
