/*
 * Drives the game through the simulated Phone to check the pause menu, the save written when a
 * wave ends, and restoring that save from the main menu's top item, also in a fresh JVM. The tests
 * run in name order and share one phone that a_ starts on HOME, so each later test begins where
 * the previous one stopped: b_ and c_ in PLAY, e_ on the main menu that c_ returns to. c_ captures
 * describe() into saved, then starts main in a child JVM on the same home folder and matches the
 * lines it prints against saved. describe and ints turn the level into one comparable string.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: the pause menu in a level, the save after each wave, and "Continue" from the main menu,
 * also after a new start of the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
    /**
     * Values of GameScreen.state that the tests wait for, compared as they stand by await and
     * Phone.waitState.
     */
    static final int LANGUAGES = -402653155, SPLASH = 65693, MAIN_MENU = -134217698, PLAY = 511576065,
            PAUSE = -401866744, CONFIRM = -402653175, COUNTRIES = -402653173, BUILD = -32765948,
            PLACING = 510658562, TOWER_MENU = -33552379;
    /**
     * nanoTime gives a new folder each run, so a_ finds no save, which its first assertion needs;
     * c_ hands the same path to the child JVM.
     */
    static final File HOME = new File("target/phone-home-save-" + System.nanoTime());
    // what the level held when the wave-1 save was written
    static String saved;

    /** The map as the tests compare it: money, lives, round, the wave to come and every tower. */
    static String describe()
    {
        TileMap map = GameScreen.level.map;
        MapUnit me = GameScreen.getActiveUnit();
        Navigator waves = map.players[0].navigator;
        StringBuffer s = new StringBuffer("money " + me.funds + " lives " + me.lives + " round "
                + Navigator.round + " wave");
        // Only the first five entries of wave row 0 are shown, as type x count.
        for (int i = 0; i < 5; i++)
            s.append(" " + waves.unitTypes[0][i] + "x" + waves.unitCounts[0][i]);
        for (int i = 0; i < TileMap.units.length; i++)
        {
            MapUnit2 u = TileMap.units[i];
            // Only live units of rank 10 or more count as towers here; e_ expects the tower record
            // starting with rank 10 to show up this way.
            if (u != null && u.alive && u.rank >= 10)
                s.append(" | " + ints(u));
        }
        return s.toString();
    }

    /** A tower as its 13 saved ints. */
    static String ints(MapUnit2 u)
    {
        // The order is fixed because c_ and e_ match substrings such as "10,7,1,1,", which is
        // rank, x, y and team, against this output.
        int[] v = { u.rank, u.gridPos.x, u.gridPos.y, u.owner.team, u.damagePrice, u.fireRatePrice, u.rangePrice, u.damageLevel,
                u.fireRateLevel, u.rangeLevel, u.shotDamage, u.fireInterval, u.searchRange };
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.length; i++)
            s.append(i == 0 ? "" : ",").append(v[i]);
        return s.toString();
    }

    static void toMainMenu() throws Exception
    {
        // Either start state is accepted; FIRE is pressed on LANGUAGES only when that screen
        // shows, so both a fresh home and a used one reach SPLASH.
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            return GameScreen.state == LANGUAGES || GameScreen.state == SPLASH; } }, 20000);
        Thread.sleep(300);
        if (GameScreen.state == LANGUAGES)
            Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(SPLASH, 20000));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(MAIN_MENU, 20000));
        Thread.sleep(300);
    }

    static void await(int state) throws Exception
    {
        // The message shows the state that was reached next to the wanted one when the 10 s limit
        // runs out.
        assertTrue("state " + GameScreen.state + ", wanted " + state, Phone.waitState(state, 10000));
        Thread.sleep(300);
    }

    /** Taps the tile twice (move the cursor there, then FIRE); the view may scroll in between. */
    static void tapTile(int x, int y) throws Exception
    {
        // The tile centre is turned into screen pixels and the current scroll is subtracted again
        // for each tap; for example, with tileSize 16, halfTile 8 and scroll.x 20, tile x 4 gives
        // 4*16+8-20 = 52.
        for (int i = 0; i < 2; i++)
            Phone.tap(x * TileMap.tileSize + TileMap.halfTile - Viewport.scroll.x,
                    y * TileMap.tileSize + TileMap.halfTile - Viewport.scroll.y);
    }

    static void buildTank(int x, int y) throws Exception
    {
        // A tap on an empty tile opens BUILD, FIRE moves to PLACING, and a second FIRE places the
        // tower and returns to PLAY; unitAt gives -1 when no unit stands on the tile.
        tapTile(x, y);
        await(BUILD);
        Phone.press(Phone.FIRE);
        await(PLACING);
        Phone.press(Phone.FIRE);
        await(PLAY);
        assertTrue("no tower at " + x + "," + y, TileMap.unitAt(x, y) >= 0);
    }

    /** Second start of the phone in its own JVM: Continue, then print the map. Args: home folder. */
    public static void main(String[] args) throws Exception
    {
        // args[0] is the home folder that c_ passed, so this JVM starts on the save the parent
        // wrote.
        Phone.start(new File(args[0]));
        toMainMenu();
        System.out.println("first item action " + MenuScreen.items[0].action);
        // FIRE picks items[0], which the parent expects to be Continue (action 0).
        Phone.press(Phone.FIRE);
        // The result is not checked here; if PLAY never comes, the printed map will not equal
        // saved and the parent's assertion fails.
        Phone.waitState(PLAY, 20000);
        Thread.sleep(300);
        System.out.println("continued " + describe());
        // the next round starts by itself (96 frames a second to be quick)
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        // The parent looks for this line; it is printed only if phase 2 comes within 15 s.
        if (Phone.waitFor(new Phone.Check() { public boolean ok() { return Navigator.phase == 2; } }, 15000))
            System.out.println("next round started");
        // System.exit ends the JVM even while other threads run, so the parent's readLine reaches
        // end of stream and waitFor returns.
        System.exit(0);
    }

    @Test
    public void a_pauseOpensFromRightSoftKeyAndFromForeground() throws Exception
    {
        Phone.start(HOME);
        toMainMenu();
        // No extra assertion is needed to confirm an empty save; this check reads items[0] on a
        // home created just now.
        assertEquals("no save yet, no Continue", 1, MenuScreen.items[0].action);
        // Two further screens are each left with FIRE before the level runs.
        Phone.press(Phone.FIRE);
        await(-134217697);
        Phone.press(Phone.FIRE);
        await(-133431255);
        Phone.press(Phone.FIRE);
        await(PLAY);

        Phone.press(Phone.RIGHT_SOFT);
        await(PAUSE);
        // an unregistered copy has no full-version item (61)
        int[] actions = new int[MenuScreen.items.length];
        for (int i = 0; i < actions.length; i++)
            actions[i] = MenuScreen.items[i].action;
        // The exact list of actions must match, in order and with no extra item.
        assertArrayEquals(new int[] { 36, 62, 37 }, actions);
        Phone.press(Phone.FIRE);
        await(PLAY);

        // Hiding and then showing the canvas imitates leaving the app and coming back; the game
        // must return paused.
        GameMidlet.canvas.hideNotify();
        GameMidlet.canvas.showNotify();
        await(PAUSE);
        // With the game paused, tickCount must stay the same over 300 ms.
        int tick = GameScreen.level.map.tickCount;
        Thread.sleep(300);
        assertEquals("the level waits under the pause menu", tick, GameScreen.level.map.tickCount);
        Phone.press(Phone.FIRE);
        await(PLAY);
    }

    @Test
    public void b_pauseItemsLeadToShopAndConfirm() throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        await(PAUSE);
        // One DOWN selects the second pause item.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // no country chosen yet: the bonus item asks for one first
        await(COUNTRIES);
        // RIGHT_SOFT on the country list goes back to the pause menu.
        Phone.press(Phone.RIGHT_SOFT);
        await(PAUSE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        await(CONFIRM);
        // DOWN then FIRE takes the second choice on CONFIRM, which keeps the pause menu; c_ takes
        // the first choice with FIRE alone.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        await(PAUSE);
        Phone.press(Phone.FIRE);
        await(PLAY);
    }

    @Test
    public void c_waveEndSavesAndContinueRestoresAfterRestart() throws Exception
    {
        // closes the first-map hint; FIRE on no build slot would swallow the next FIRE
        if (MessageWriter.active)
            Phone.press(Phone.FIRE);
        buildTank(4, 1);
        buildTank(7, 1);
        // one upgrade of the first tower's attack
        tapTile(4, 1);
        await(TOWER_MENU);
        // The damage level is read before FIRE so the test can check that it moves from 0 to 1
        // within 2 s.
        int speed = TileMap.units[TileMap.unitAt(4, 1)].damageLevel;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() {
            return TileMap.units[TileMap.unitAt(4, 1)].damageLevel == 1; } }, 2000));
        assertEquals(0, speed);
        // RIGHT_SOFT closes the tower menu.
        Phone.press(Phone.RIGHT_SOFT);
        await(PLAY);

        // The same two LEFT_SOFT presses as in main make the wave run; the test waits up to 30 s
        // for round 1.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("wave 1 did not end", Phone.waitFor(new Phone.Check() { public boolean ok() {
            return Navigator.round == 1; } }, 30000));
        Phone.press(Phone.RIGHT_SOFT);
        await(PAUSE);
        // The map is captured under the pause menu, so nothing changes it before the child
        // compares.
        saved = describe();
        assertEquals(0, GameScreen.settings[5]);

        // Main menu, confirmed: the main menu now offers Continue (action 0) on top
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        await(CONFIRM);
        Phone.press(Phone.FIRE);
        await(MAIN_MENU);
        assertEquals(0, MenuScreen.items[0].action);
        assertEquals(30, MenuScreen.items[0].textId);

        // The child runs SaveTest.main with the same class path, so it uses the same game classes
        // on HOME.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "SaveTest", HOME.getAbsolutePath());
        // Standard error is merged into the one stream that is read, so a single reader drains all
        // output.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer seen = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Only the three marker lines are kept; all other output of the child is dropped.
        for (String line; (line = r.readLine()) != null;)
            if (line.startsWith("first") || line.startsWith("continued") || line.startsWith("next"))
                seen.append(line).append('\n');
        p.waitFor();
        String out = seen.toString();
        // saved must hold round 1 and the tower of rank 10 at 7,1 of team 1.
        assertTrue(saved, saved.indexOf(" round 1 ") > 0 && saved.indexOf("10,7,1,1,") > 0);
        assertTrue(out, out.indexOf("first item action 0\n") >= 0);
        // The child's state after Continue must equal saved exactly: money, lives, round, wave and
        // every tower with its upgrade levels.
        assertTrue(out + "saved " + saved, out.indexOf("continued " + saved + "\n") >= 0);
        assertTrue(out, out.indexOf("next round started") >= 0);
    }

    @Test
    public void e_failedTowerRecordDoesNotShiftTheNext() throws Exception
    {
        // the first tower stands on the path (refused), the second on a build slot
        int[] v = { 500, 20, 3,
                10, 5, 2, 1, 11, 12, 13, 1, 1, 1, 14, 15, 16,
                10, 7, 1, 1, 130, 260, 520, 1, 2, 3, 60, 20, 4 };
        // The buffer is zero-filled, and only the first 29 ints are set: 3 header ints, then two
        // tower records of 13 ints each.
        byte[] data = new byte[2612];
        for (int i = 0; i < v.length; i++)
            System.arraycopy(GameRegistry.intToBytes(v[i]), 0, data, 4 * i, 4);
        // Writing the record directly replaces the save that c_ left behind.
        RecordStorage.writeRecord("game", data);
        // The main menu left by c_ still offers Continue on top.
        assertEquals(0, MenuScreen.items[0].action);
        Phone.press(Phone.FIRE);
        await(PLAY);
        String now = describe();
        assertTrue(now, now.startsWith("money 500 lives 20 round 3 "));
        assertTrue(now, now.endsWith(" | 10,7,1,1,130,260,520,1,2,3,60,20,4"));
        // Exactly one '|' means only the second tower was restored; "a | b" splits into 2 parts,
        // giving 1.
        assertEquals(now, 1, now.split("\\|").length - 1);
    }
}
