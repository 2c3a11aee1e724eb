/*
 * Plays the single-player level through one game instance started in @BeforeClass; tests run in
 * name order because they build on one another: a to d share one level (a leaves the hint open, b
 * builds the tower that c upgrades), while e onward each rebuild map 0. Keys and taps go through
 * Phone. freshParkedLevel sets GameScreen.state to a value where the game thread updates nothing,
 * then tick calls Level.update directly, so waves run as many ticks as the test asks. Setting the
 * state back to PLAY hands the round end or the result to the game thread.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the single-player level: map select, build, upgrade, waves, bounty, win and lose, touch,
 * frame rate. Keys go through the real MIDlet; waves are driven on the real Level the game built,
 * with the game thread parked in a state that updates nothing (162).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    /**
     * GameScreen.state codes compared as they stand; PARKED is the idle state and NAG the one
     * round 10 and round 25 lead to.
     */
    static final int LANGUAGES = -402653155, SPLASH = 65693, MAIN_MENU = -134217698, MAP_SELECT = -133431255,
            PLAY = 511576065, PLACE = 510658562, GRID = -32765948, UPGRADE = -33552379, RESULT = -402653178,
            PARKED = 162, NAG = -134217714;
    // a build slot beside the road of map 0, and the road cell next to it
    static final int SLOT_X = 4, SLOT_Y = 4;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start(new File("target/phone-home-level-" + System.nanoTime()));
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            return GameScreen.state == LANGUAGES || GameScreen.state == SPLASH; } }, 20000);
        // On a fresh home the list appears; FIRE takes the entry already highlighted.
        if (GameScreen.state == LANGUAGES)
        {
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitState(SPLASH, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(MAIN_MENU, 20000));
        Thread.sleep(300);
    }

    static TileMap map() { return GameScreen.level.map; }
    /**
     * players[1] is the side with funds and lives, players[0] the side whose navigator sends the
     * waves.
     */
    static MapUnit human() { return map().players[1]; }
    static MapUnit ai() { return map().players[0]; }

    /** Taps the centre of a tile on the screen. */
    static void tapTile(int x, int y) throws InterruptedException
    {
        // 12 is half a 24-pixel tile, so the tap lands mid-tile; subtracting the scroll turns
        // world into screen pixels. Tile (4,4) at scroll (0,0) is tapped at (108,108).
        Phone.tap(x * TileMap.tileSize + 12 - Viewport.scroll.x, y * TileMap.tileSize + 12 - Viewport.scroll.y);
    }

    /** Starts map 0 the way GameScreen builds it and parks the game thread, so the test ticks the level. */
    static void freshParkedLevel() throws InterruptedException
    {
        // Scene 0 with parameter 0 is map 0, as test a reads back from sceneMode and sceneParam.
        GameScreen.setScene(0, 0);
        assertTrue(Phone.waitState(PLAY, 10000));
        // Parking only after PLAY is reached, then sleeping, lets the game thread leave its update
        // before the test starts calling update itself, so two threads never tick the level at
        // once.
        GameScreen.state = PARKED;
        Thread.sleep(100);
    }

    /**
     * Checks the condition before each update and once more after the last, so true means it held
     * within max ticks.
     */
    static boolean tick(int max, Phone.Check until)
    {
        for (int i = 0; i < max; i++)
        {
            if (until.ok()) return true;
            GameScreen.level.update();
        }
        return until.ok();
    }

    @Test
    public void a_mapSelectStartsOnlyUnlockedMaps() throws Exception
    {
        assertFalse(GameScreen.isMapOpen(1));
        Phone.press(Phone.FIRE);                  // Play
        Phone.press(Phone.FIRE);                  // Single player
        assertTrue(Phone.waitState(MAP_SELECT, 3000));
        Phone.press(Phone.DOWN);
        // FIRE on the locked second map leaves the state at MAP_SELECT.
        Phone.press(Phone.FIRE);                  // map 2 is locked
        Thread.sleep(300);
        assertEquals(MAP_SELECT, GameScreen.state);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);                  // map 1 is always open
        assertTrue(Phone.waitState(PLAY, 10000));
        assertEquals(0, GameScreen.sceneMode);
        assertEquals(0, GameScreen.sceneParam);
        // 350 funds and 30 lives are the start values the later sums build on.
        assertEquals(350, human().funds);
        assertEquals(30, human().lives);
        assertTrue("first-map hint", MessageWriter.active);
    }

    @Test
    public void b_tapTwiceOnSlotOpensGridBuildsTowerAndTakesMoney() throws Exception
    {
        Phone.press(Phone.FIRE);                  // closes the hint
        assertFalse(MessageWriter.active);
        // The first tap only moves the cursor; a second tap on the same tile acts as FIRE.
        tapTile(SLOT_X, SLOT_Y);
        assertEquals(PLAY, GameScreen.state);
        assertEquals(SLOT_X, CursorController.cursorTile.x);
        assertEquals(SLOT_Y, CursorController.cursorTile.y);
        tapTile(SLOT_X, SLOT_Y);                  // the second tap is FIRE
        assertTrue(Phone.waitState(GRID, 2000));
        Phone.press(Phone.DOWN);                  // cell 4: the 1000 tower is refused with 350
        Phone.press(Phone.FIRE);
        assertEquals(GRID, GameScreen.state);
        Phone.press(Phone.UP);                    // cell 0: Tank at 65
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(PLACE, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(PLAY, 2000));
        int idx = TileMap.unitAt(SLOT_X, SLOT_Y);
        assertTrue(idx >= 0);
        // Rank 10 is the tower type that f and r4 also place with placeUnit.
        assertEquals(10, TileMap.units[idx].rank);
        // 350 - 65 = 285, the same balance f expects after placeUnit.
        assertEquals(350 - 65, human().funds);
    }

    @Test
    public void c_upgradeDoublesPriceAndStopsAtCap() throws Exception
    {
        // The cursor still rests on the tower built in b.
        Phone.press(Phone.FIRE);                  // FIRE on the own tower
        assertTrue(Phone.waitState(UPGRADE, 2000));
        MapUnit2 tower = TileMap.units[CursorController.selectedIndex];
        // With no money the buy is refused, so price and level stay at 65 and 0.
        human().funds = 0;                       // too little money: refused
        Phone.press(Phone.FIRE);
        assertEquals(65, tower.damagePrice);
        assertEquals(0, tower.damageLevel);
        human().funds = 100000;
        // Each buy doubles the next price; after four buys the level is 4 and the price reads -1,
        // after which FIRE takes nothing.
        int[] prices = { 65, 130, 260, 520 };
        for (int i = 0; i < prices.length; i++)
        {
            int before = human().funds;
            Phone.press(Phone.FIRE);
            assertEquals(before - prices[i], human().funds);
        }
        assertEquals(4, tower.damageLevel);
        assertEquals("maxed", -1, tower.damagePrice);
        int before = human().funds;
        Phone.press(Phone.FIRE);
        assertEquals(before, human().funds);
        // the other two rows stop after two upgrades each
        for (int row = 1; row < 3; row++)
        {
            Phone.press(Phone.DOWN);
            for (int i = 0; i < 3; i++) Phone.press(Phone.FIRE);
        }
        assertEquals(2, tower.fireRateLevel);
        assertEquals(2, tower.rangeLevel);
        assertEquals(5, tower.searchRange);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(PLAY, 2000));
    }

    @Test
    public void d_leftSoftKeyCyclesFrameRate() throws Exception
    {
        // Starts at 24 and each press doubles it, wrapping from 96 back to 24.
        assertEquals(24, Screen.framesPerSecond);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(48, Screen.framesPerSecond);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(96, Screen.framesPerSecond);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(24, Screen.framesPerSecond);
    }

    @Test
    public void e_waveWalkerReachesGoalTakesLifeAndReportShows() throws Exception
    {
        freshParkedLevel();
        // Phase 2 is the running wave, phase 1 the pause after a round.
        assertTrue("wave starts", tick(2000, new Phone.Check() { public boolean ok() { return Navigator.phase == 2; } }));
        assertTrue("a walker arrives", tick(3000, new Phone.Check() { public boolean ok() { return human().lives < 30; } }));
        // Exactly one life is lost and funds stay 350, as no tower stands to earn bounty.
        assertEquals(29, human().lives);
        assertEquals(350, human().funds);
        final Navigator wave = ai().navigator;
        assertTrue("last walker gone", tick(3000, new Phone.Check() { public boolean ok() {
            return !wave.active && wave.aliveCount == 0; } }));
        GameScreen.state = PLAY;                  // the game thread ends the round
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return Navigator.phase == 1; } }, 2000));
        assertEquals(1, Navigator.round);
        assertTrue("report in the message box", MessageWriter.active);
    }

    @Test
    public void f_towerKillsWalkerAndPaysBounty() throws Exception
    {
        freshParkedLevel();
        // placeUnit for side 1 takes the same 65 as building through the grid.
        assertTrue(map().placeUnit(10, SLOT_X, SLOT_Y, 1) >= 0);
        assertEquals(285, human().funds);
        assertTrue("wave over", tick(5000, new Phone.Check() { public boolean ok() { return Navigator.round == 1; } }));
        assertTrue("killed", ai().killedCount > 0);
        // 9 per kill; with 3 kills funds are 312 and earned is 27, the total paid out.
        assertEquals(285 + 9 * ai().killedCount, human().funds);
        assertEquals(human().funds - 285, human().earned);
    }

    @Test
    public void g_losingAllLivesShowsDefeatAndUnlocksNothing() throws Exception
    {
        freshParkedLevel();
        // One life left, so the first walker to arrive decides the game for side 0.
        human().lives = 1;
        assertTrue(tick(5000, new Phone.Check() { public boolean ok() { return map().winnerIndex >= 0; } }));
        assertEquals(0, map().winnerIndex);
        GameScreen.state = PLAY;                  // the game thread takes the result
        assertTrue(Phone.waitState(RESULT, 2000));
        Thread.sleep(300);
        assertEquals(5, MenuScreen.items[0].textId);
        // A loss opens no further map.
        assertFalse(GameScreen.isMapOpen(1));
        Phone.press(Phone.FIRE);                  // Main menu
        assertTrue(Phone.waitState(MAIN_MENU, 10000));
    }

    @Test
    public void i_wave25WinsButAnUnlicensedCopyStopsAtWave10() throws Exception
    {
        freshParkedLevel();
        // Round 9 leaves the parked state alone; round 10 switches to NAG with no winner; after a
        // fresh level, round 25 sets side 1 as winner and also ends in NAG.
        Navigator.round = 9;
        GameScreen.level.update();
        assertEquals(PARKED, GameScreen.state);
        Navigator.round = 10;
        GameScreen.level.update();
        assertEquals(NAG, GameScreen.state);
        assertEquals(-1, map().winnerIndex);
        freshParkedLevel();
        Navigator.round = 25;
        GameScreen.level.update();
        assertEquals(1, map().winnerIndex);
        assertEquals(NAG, GameScreen.state);
    }

    @Test
    public void r1_pathDistancesGoAroundBlockedCells() throws Exception
    {
        freshParkedLevel();
        MapUnit ai = ai();
        // pathDist is indexed [x][y]: 0 at the goal, -1 on cells blocked for this side.
        int[][] d = ai.pathDist;
        assertEquals(0, d[ai.target.x][ai.target.y]);
        Point spawn = ai.waypoints[0];
        int manhattan = Math.abs(spawn.x - ai.target.x) + Math.abs(spawn.y - ai.target.y);
        // More than twice the straight distance shows the values follow the road, not a straight
        // line.
        assertTrue("the road winds", d[spawn.x][spawn.y] > 2 * manhattan);
        int[] dx = { 0, -1, 0, 1 }, dy = { 1, 0, -1, 0 };
        // Every free cell with a positive distance must have no neighbour more than one step
        // closer and at least one exactly one step closer, so following falling values always
        // leads to the goal; cells outside the map or at -1 are skipped.
        for (int x = 0; x < d.length; x++)
            for (int y = 0; y < d[x].length; y++)
            {
                if (TileMap.isBlockedFor(x, y, ai)) { assertEquals(-1, d[x][y]); continue; }
                if (d[x][y] <= 0) continue;
                boolean down = false;
                for (int k = 0; k < 4; k++)
                {
                    int nx = x + dx[k], ny = y + dy[k];
                    if (nx < 0 || ny < 0 || nx >= d.length || ny >= d[x].length || d[nx][ny] < 0) continue;
                    assertTrue(d[nx][ny] >= d[x][y] - 1);
                    down |= d[nx][ny] == d[x][y] - 1;
                }
                assertTrue("a step toward the goal from " + x + "," + y, down);
            }
    }

    @Test
    public void r4_projectilePoolIsReused() throws Exception
    {
        freshParkedLevel();
        // Raised funds let both placements succeed; the towers stand four tiles apart on row 4.
        human().funds = 10000;
        MapUnit2 from = TileMap.units[map().placeUnit(10, 4, 4, 1)];
        MapUnit2 to = TileMap.units[map().placeUnit(10, 8, 4, 1)];
        // Each shot is fired only after the previous one has landed, so 120 shots pass for any
        // pool size only if a landed projectile's slot is handed out again.
        for (int shot = 0; shot < 120; shot++)
        {
            map().spawnProjectile(from, to, (byte) 2);
            int flying = -1;
            // flying ends as the highest active slot.
            for (int i = 0; i < map().projectiles.length; i++) if (map().projectiles[i].active) flying = i;
            assertTrue("shot " + shot, flying >= 0);
            // A shot gets at most 30 updates to land.
            for (int t = 0; t < 30 && map().projectiles[flying].active; t++) map().projectiles[flying].update();
            assertFalse(map().projectiles[flying].active);
        }
    }
}
