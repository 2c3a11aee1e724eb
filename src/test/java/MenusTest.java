/*
 * Checks each menu through the real MIDlet on one home folder started once; tests run in name
 * order, and @Before presses the right soft key until the main menu shows so each test starts from
 * the same screen. choose moves the highlight with UP and DOWN to the item carrying an action
 * code, tapItem taps an item's row, and at waits for a state and then for the menu's scroll to
 * settle before anything is pressed. The options test starts a second JVM on the same home through
 * run and main, and compares the settings that start prints with those the first instance shows.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs: every menu item does its job; back and left soft keys; touch on items and the build grid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /**
     * GameScreen.state codes of the menus and level screens, compared as they stand.
     */
    static final int MAIN = -134217698, PLAY = -134217697, MAPS = -133431255, OPTIONS = -134217696,
            HELP = -134217694, ABOUT = -402653168, ACTIVATION = -134217682, WEB_BUY = -134217681,
            GAMES = -134217692, LEVEL = 511576065, GRID = -32765948, PLACING = 510658562;
    static File home;

    /** One later start in its own JVM on the same home: prints the saved options as the game uses them. */
    public static void main(String[] args) throws Exception
    {
        Phone.start(new File(args[0]));
        // The home already holds a language from start(), so only the splash is waited for.
        if (Phone.waitState(65693, 20000)) Phone.press(Phone.FIRE);
        // Prints language, speed, font style and size settings, the frame delay mode and value,
        // the font in use and text 12, in the order the options test expects.
        if (Phone.waitState(MAIN, 20000))
            System.out.println("options " + GameScreen.settings[10] + " " + GameScreen.settings[9] + " "
                + GameScreen.settings[19] + " " + GameScreen.settings[20] + " " + Screen.autoFrameDelay + " "
                + Screen.frameDelay + " " + Strings.font.getStyle() + " " + Strings.font.getSize()
                + " " + Strings.getEntryText(12));
        System.exit(0);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        home = new File("target/phone-home-menus-" + System.nanoTime());
        Phone.start(home);
        // A new home must show the language list; FIRE keeps the highlighted entry.
        assertTrue(Phone.waitState(FirstStartTest.LANGUAGES, 20000));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(FirstStartTest.SPLASH, 20000));
        Phone.press(Phone.FIRE);
        at(MAIN);
    }

    /** Each test starts at the main menu, whatever the one before left. */
    @Before
    public void toMain() throws InterruptedException
    {
        // Up to five presses; the loop stops once MAIN is reached, since the main menu has no
        // back.
        for (int i = 0; i < 5 && GameScreen.state != MAIN; i++) Phone.press(Phone.RIGHT_SOFT);
        at(MAIN);
    }

    /** Waits for a menu state and for its screen to be built and scrolled into place. */
    static void at(int state) throws InterruptedException
    {
        assertTrue("state " + GameScreen.state + " not " + state, Phone.waitState(state, 15000));
        Thread.sleep(300);
        // Item positions move while scrollY catches up with targetScroll; tapItem relies on the
        // settled value.
        Phone.waitFor(new Phone.Check() { public boolean ok() { return MenuScreen.scrollY == MenuScreen.targetScroll; } }, 3000);
    }

    /** Moves the selection with the keys to the item with this action and presses FIRE. */
    static void choose(int action) throws InterruptedException
    {
        int target = -1;
        for (int i = 0; i < MenuScreen.items.length; i++) if (MenuScreen.items[i].action == action) target = i;
        assertTrue("no item " + action, target >= 0);
        // One press per step toward the target, bounded by the item count; the assertion after it
        // catches an item the keys never reached.
        for (int i = 0; i < MenuScreen.items.length && MenuScreen.selected != target; i++)
            Phone.press(MenuScreen.selected < target ? Phone.DOWN : Phone.UP);
        assertEquals(target, MenuScreen.selected);
        Phone.press(Phone.FIRE);
    }

    static void tapItem(int index) throws InterruptedException
    {
        // Item posY plus scrollY is the row's screen y; 2 pixels more lands the tap just inside
        // its top edge.
        Phone.tap(MenuScreen.centerX, MenuScreen.items[index].posY + MenuScreen.scrollY + 2);
    }

    static void back(int state) throws InterruptedException
    {
        Phone.press(Phone.RIGHT_SOFT);
        at(state);
    }

    static String run(String main, File home) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main, home.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer seen = new StringBuffer();
        // The printed text entry may hold non-ASCII letters, so the stream is read as UTF-8.
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null;)
            if (line.startsWith("options")) seen.append(line);
        p.waitFor();
        return seen.toString();
    }

    @Test
    public void a_optionsTakeEffectAtOnceAndSurviveRestart() throws Exception
    {
        choose(2);
        at(OPTIONS);
        String english = Strings.getEntryText(12);
        // Each press steps the language on, wrapping from 4 to 0; six presses end on 1 again,
        // which the later start must report. names maps a language to its name entry.
        int[] languages = {1, 2, 3, 4, 0, 1};
        int[] names = {130, 129, 131, 132, 133};
        for (int i = 0; i < languages.length; i++)
        {
            choose(11);
            assertEquals(languages[i], GameScreen.settings[10]);
            // The item label is text 128 followed by that language's name.
            assertEquals(Strings.getEntryText(128) + Strings.getEntryText(names[languages[i]]),
                    MenuScreen.items[MenuScreen.selected].textKey);
        }
        assertFalse("texts reloaded in Russian", english.equals(Strings.getEntryText(12)));
        // -1 turns on the automatic frame delay; six presses end on speed 0, so the later start
        // must print "false 0".
        int[] speeds = {0, 1, 2, 3, -1, 0};
        int[] labels = {73, 72, 71, 70, 69, 73};
        for (int i = 0; i < speeds.length; i++)
        {
            choose(12);
            assertEquals(speeds[i], GameScreen.settings[9]);
            assertEquals(speeds[i] < 0, Screen.autoFrameDelay);
            if (speeds[i] >= 0) assertEquals(speeds[i], Screen.frameDelay);
            assertEquals(labels[i], MenuScreen.items[MenuScreen.selected].textId);
        }
        int style = GameScreen.settings[19];
        choose(13);
        // Style and size each cycle through three values; the arrays below map a setting index to
        // the Font constant expected.
        assertEquals((style + 1) % 3, GameScreen.settings[19]);
        int[] styles = {Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_ITALIC};
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        assertEquals(styles[GameScreen.settings[19]], Strings.font.getStyle());
        int size = GameScreen.settings[20];
        choose(14);
        assertEquals((size + 1) % 3, GameScreen.settings[20]);
        assertEquals(sizes[GameScreen.settings[20]], Strings.font.getSize());
        // the menu is measured again in the new font, so its frame holds the widest text
        MenuItem language = MenuScreen.findItemByCode(11);
        // After the font change the item is as wide as its text in the new font, and the grid is
        // wider still.
        assertEquals(Strings.font.stringWidth(language.textKey), language.getWidth());
        assertTrue(MenuScreen.gridWidth > language.getWidth());

        String later = run("MenusTest", home);
        assertEquals("options 1 0 " + GameScreen.settings[19] + " " + GameScreen.settings[20] + " false 0 "
                + Strings.font.getStyle() + " " + Strings.font.getSize() + " " + Strings.getEntryText(12), later);
        back(MAIN);
    }

    @Test
    public void b_helpPagesAndAboutGoBackToHelp() throws Exception
    {
        choose(2);
        at(OPTIONS);
        choose(3);
        at(HELP);
        int[] actions = {17, 18, 19};
        int[] pages = {-134217690, -134217689, -134217688};
        for (int i = 0; i < actions.length; i++)
        {
            choose(actions[i]);
            at(pages[i]);
            // each page shows its own text: 27, 28, 29
            assertEquals(27 + i, MenuScreen.titleId);
            assertTrue(Strings.getEntryText(27 + i).trim().length() > 20);
            back(HELP);
        }
        choose(20);
        at(ABOUT);
        // The device code comes from the storage key; the About title must start with text 157 up
        // to its ~1 mark followed by the version, and contain the code.
        String code = GameRegistry.encodeSyllables(GameScreen.storageKey);
        assertTrue("a device code", code.length() > 0);
        String text = Strings.getEntryText(157);
        assertTrue(MenuScreen.title, MenuScreen.title.startsWith(text.substring(0, text.indexOf("~1")) + Midlet.Version));
        assertTrue(MenuScreen.title, MenuScreen.title.indexOf(code) > 0);
        back(HELP);
        back(OPTIONS);
        back(MAIN);
    }

    @Test
    public void c_playMenuViewFollowsSelectionAndMainMenuHasNoBack() throws Exception
    {
        choose(1);
        at(PLAY);
        // the demo view behind the play menu follows the selection
        final Point first = new Point(Viewport.scroll.x, Viewport.scroll.y);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() {
            return first.x != Viewport.scroll.x || first.y != Viewport.scroll.y; } }, 3000));
        back(MAIN);
        // the main menu has no back state: the right soft key stays
        back(MAIN);
    }

    @Test
    public void d_leftSoftKeyOnlyWhereLabelled() throws Exception
    {
        // The main menu has no left soft action; on the activation screen the left soft key opens
        // the web buy screen.
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(200);
        assertEquals(MAIN, GameScreen.state);
        choose(47);
        at(ACTIVATION);
        Phone.press(Phone.LEFT_SOFT);
        at(WEB_BUY);
        back(-134217679);
        back(MAIN);
    }

    @Test
    public void e_tapSelectsThenRuns() throws Exception
    {
        int options = -1;
        for (int i = 0; i < MenuScreen.items.length; i++) if (MenuScreen.items[i].action == 2) options = i;
        // The first tap only highlights the item; the second runs it.
        tapItem(options);
        assertEquals(MAIN, GameScreen.state);
        assertEquals(options, MenuScreen.selected);
        tapItem(options);
        at(OPTIONS);
        choose(3);
        at(HELP);
        choose(19);
        at(-134217688);
        // a tap on the right soft-key corner is the back key
        Phone.tap(Screen.width - 4, Screen.height - 4);
        at(HELP);
        back(OPTIONS);
        back(MAIN);
    }

    @Test
    public void f_moreGamesItemOpensItsPage() throws Exception
    {
        choose(4);
        at(GAMES);
        // Cleared so that only the request made by this choice is found; the state must stay on
        // the games screen.
        Phone.messages.removeAllElements();
        choose(26);
        assertTrue(Phone.messages.toString(), Phone.waitFor(new Phone.Check() { public boolean ok() {
            return Phone.messages.toString().indexOf("http://127.0.0.1/games/3") >= 0; } }, 5000));
        assertEquals(GAMES, GameScreen.state);
        back(MAIN);
    }

    @Test
    public void g_buildGridTapChoosesThenBuys() throws Exception
    {
        choose(1);
        at(PLAY);
        choose(6);
        at(MAPS);
        choose(8);
        assertTrue(Phone.waitState(LEVEL, 20000));
        Thread.sleep(300);
        // the first map opens with a tutorial message; FIRE closes it
        for (int i = 0; i < 5 && MessageWriter.active; i++) Phone.press(Phone.FIRE);
        LevelTest.tapTile(LevelTest.SLOT_X, LevelTest.SLOT_Y);
        LevelTest.tapTile(LevelTest.SLOT_X, LevelTest.SLOT_Y);
        at(GRID);
        int cell = MenuScreen.cellSize;
        // Aims at the middle of column 1 in the top grid row: one and a half cells right of gridX,
        // half a cell below scrollY. The first tap moves the cursor, the second buys and starts
        // placing.
        Phone.tap(MenuScreen.gridX + cell + cell / 2, MenuScreen.scrollY + cell / 2);
        assertEquals(GRID, GameScreen.state);
        assertEquals(1, MenuScreen.cursorCol);
        Phone.tap(MenuScreen.gridX + cell + cell / 2, MenuScreen.scrollY + cell / 2);
        assertTrue(Phone.waitState(PLACING, 3000));
    }
}
