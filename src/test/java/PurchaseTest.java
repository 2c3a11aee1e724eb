/*
 * Goes through buying and registration on an unregistered copy of the real MIDlet and checks that
 * nothing turns it registered. The phone starts once on a fresh home directory. The methods run in
 * name order and share its screen: most end back on the main menu, while f_ leaves a map playing
 * that g_ picks up. Results are read from GameScreen.settings, GameRegistry, MenuScreen and the
 * record store. e_ starts LicenceServer as a separate JVM, and f_ switches the SMS connection to
 * report sends.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.ui.CommandUI;

/**
 * Jobs of buying and registration through the real MIDlet, on an unregistered copy: countries from
 * the descriptor, the full version and bonuses by SMS (the stand-in answers unpaid unless set here),
 * key entry and online activation (both refused), the web purchase page, the trial limit and nags.
 * No valid key is made or used.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
    /**
     * GameScreen.state values that the methods wait for, only compared.
     */
    static final int MAIN = -134217698, HUB = -134217679, COUNTRIES = -134217686, OFFER = -134217685,
        SMS_WAIT = -134217683, ACTIVATION = -134217682, ACTIVATION_WAIT = -134217677,
        KEY_INVALID = -134217675, NO_ANSWER = -134217674, REFUSED = -134217673, WEB = -134217681,
        PLAY = 511576065, PAUSE = -401866744, SHOP = -402653174, GAME_COUNTRIES = -402653173,
        NAG_WAVE = -134217714, NAG_KEY = -134217715;

    // bonuses one sent SMS adds: the MenuItem.mode that action 99 sets
    static final int PACK = 3;

    @BeforeClass
    public static void startToMainMenu() throws Exception
    {
        // A new home per run, so no earlier registration or record store carries over.
        Phone.start(new File("target/phone-home-purchase-" + System.nanoTime()));
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            // The same start as in OnlineTest: the language chooser if shown, then the splash,
            // then the main menu.
            return GameScreen.state == -402653155 || GameScreen.state == 65693; } }, 20000);
        if (GameScreen.state == -402653155) { Thread.sleep(300); Phone.press(Phone.FIRE); }
        assertTrue(Phone.waitState(65693, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(MAIN, 20000));
    }

    static void await(int state) throws InterruptedException
    {
        // The message gives both the awaited and the current state; after success a 300 ms pause
        // lets the screen settle before keys.
        assertTrue("waited for " + state + ", is " + GameScreen.state, Phone.waitState(state, 15000));
        Thread.sleep(300);
    }

    /** Moves the menu selection to the item with this action and presses FIRE. */
    static void choose(int action) throws InterruptedException
    {
        int target = -1;
        // If several items share the action, the last one is the target.
        for (int i = 0; i < MenuScreen.items.length; i++) if (MenuScreen.items[i].action == action) target = i;
        assertTrue("no item with action " + action, target >= 0);
        // One DOWN or UP per press toward the target, at most 20 presses; FIRE is pressed whether
        // or not the target was reached.
        for (int n = 0; n < 20 && MenuScreen.selected != target; n++)
            Phone.press(MenuScreen.selected < target ? Phone.DOWN : Phone.UP);
        Phone.press(Phone.FIRE);
    }

    static boolean registered()
    {
        // Counted as registered when settings slot 15 holds the same value as slot 11.
        return GameScreen.settings[15] == GameScreen.settings[11];
    }

    /** Types into the text-entry form now shown and confirms with its OK command (text 91). */
    static void enterText(String text) throws InterruptedException
    {
        // Uses MicroEmulator's DisplayAccess to find the form and to fire its commands.
        final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        assertTrue("no text form", Phone.waitFor(new Phone.Check() { public boolean ok() {
            return da.getCurrent() instanceof Form; } }, 5000));
        Form form = (Form) da.getCurrent();
        ((TextField) form.get(0)).setString(text);
        Vector commands = da.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Every command whose label equals entry 91 is fired.
            if (c.getLabel().equals(Strings.getEntryText(91))) da.commandAction(c, form);
        }
    }

    static void startMapAndPause() throws InterruptedException
    {
        // From the main menu through the play menu to a map, then RIGHT_SOFT to the pause menu.
        await(MAIN);
        choose(1);
        await(-134217697);
        choose(6);
        await(-133431255);
        choose(8);
        await(PLAY);
        Phone.press(Phone.RIGHT_SOFT);
        await(PAUSE);
    }

    @Test
    public void a_countriesFromDescriptorAndUnpaidFullVersionStaysUnregistered() throws Exception
    {
        await(MAIN);
        choose(91);
        await(HUB);
        choose(40);
        await(COUNTRIES);
        // The countries list holds exactly the two entries of the descriptor.
        assertEquals(2, MenuScreen.items.length);
        assertEquals("Country A", MenuScreen.items[0].textKey);
        assertEquals("Country B", MenuScreen.items[1].textKey);
        // The second country is chosen; index 1 is stored both in GameRegistry and in settings
        // slot 8.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        await(OFFER);
        assertEquals(1, GameRegistry.currentIndex);
        assertEquals(1, GameScreen.settings[8]);
        assertTrue(GameRegistry.infoLine1, GameRegistry.infoLine1.startsWith("FULL "));
        assertTrue(GameRegistry.infoLine2, GameRegistry.infoLine2.startsWith("BONUS "));
        // The offer title carries infoLine1 and the two descriptor values checked here.
        assertTrue(MenuScreen.title, MenuScreen.title.indexOf(GameRegistry.infoLine1) >= 0
            && MenuScreen.title.indexOf("2221") >= 0 && MenuScreen.title.indexOf("4.00") >= 0);
        // Action 45 sends the SMS. An unsent SMS leads back to the main menu, at times through the
        // waiting screen, still unregistered.
        choose(45);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() {
            return GameScreen.state == SMS_WAIT || GameScreen.state == MAIN; } }, 5000));
        await(MAIN);
        assertFalse(registered());
        assertNotNull("Buy full version stays", MenuScreen.findItemByCode(91));
    }

    @Test
    public void b_webPurchaseOpensTheDescriptorAddress() throws Exception
    {
        await(MAIN);
        choose(91);
        await(HUB);
        choose(42);
        await(WEB);
        // Cleared first, so only messages from the purchase command count.
        Phone.messages.removeAllElements();
        choose(90);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() {
            // MicroEmulator reports the opened page through the message listener of Phone, and the
            // game stays on the web screen.
            return Phone.messages.toString().indexOf("http://127.0.0.1/buy") >= 0; } }, 5000));
        assertEquals(WEB, GameScreen.state);
        Phone.press(Phone.RIGHT_SOFT);
        await(HUB);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void c_wrongKeyIsRefused() throws Exception
    {
        await(MAIN);
        choose(47);
        await(ACTIVATION);
        // "00000000" is the game's own revoked key; it is wrong unless both check values are 0
        assumeTrue(GameScreen.settings[11] != 0 || GameScreen.settings[12] != 0);
        choose(89);
        enterText("00000000");
        await(KEY_INVALID);
        assertFalse(registered());
        // A refused key leaves no localKey in the record store.
        assertNull(RecordStorage.readString("localKey"));
        Phone.press(Phone.RIGHT_SOFT);
        await(ACTIVATION);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void d_activationWithoutAnAnswerFails() throws Exception
    {
        await(MAIN);
        choose(47);
        await(ACTIVATION);
        // Action 46 asks for online activation; with no licence server running, the game shows the
        // no-answer screen.
        choose(46);
        await(NO_ANSWER);
        assertFalse(registered());
        Phone.press(Phone.RIGHT_SOFT);
        await(ACTIVATION);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_activationIsRefusedByTheLicenceServer() throws Exception
    {
        // LicenceServer runs on port 8090 in a child JVM with the same class path. It is destroyed
        // in finally even when an assertion fails.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "LicenceServer", "8090").redirectErrorStream(true).start();
        try
        {
            // readLine blocks until the first line; a line starting with "LicenceServer" means the
            // server is ready.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("LicenceServer"));
            await(MAIN);
            choose(47);
            await(ACTIVATION);
            choose(46);
            assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() {
                return GameScreen.state == ACTIVATION_WAIT || GameScreen.state == REFUSED; } }, 5000));
            await(REFUSED);
            assertFalse(registered());
            assertNull(RecordStorage.readString("localKey"));
            Phone.press(Phone.RIGHT_SOFT);
            await(ACTIVATION);
            Phone.press(Phone.RIGHT_SOFT);
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void f_bonusesNeedASentSms() throws Exception
    {
        startMapAndPause();
        // Settings slot 6 is the bonus count that the shop title shows.
        int before = GameScreen.settings[6];
        choose(62);
        // The country chooser appears only sometimes; when it shows within 500 ms, FIRE takes its
        // current country.
        if (GameScreen.state == GAME_COUNTRIES || Phone.waitState(GAME_COUNTRIES, 500))
        {
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
        }
        await(SHOP);
        assertEquals(Strings.getEntryText(83).replace("~1", "" + before), MenuScreen.title);
        // Without a sent SMS, action 99 returns to pause and leaves the count as it was.
        choose(99);
        await(PAUSE);
        assertEquals("unpaid", before, GameScreen.settings[6]);

        // setSent(true) makes the next SMS count as sent; finally turns it off again, so later
        // methods stay unpaid.
        Connection.setSent(true);
        try
        {
            choose(62);
            await(SHOP);
            choose(99);
            await(PAUSE);
            assertEquals(before + PACK, GameScreen.settings[6]);
            assertEquals(1, MenuItem.mode);
        }
        finally
        {
            Connection.setSent(false);
        }
        // Action 36 resumes the map, which g_ goes on playing.
        choose(36);
        await(PLAY);
    }

    @Test
    public void g_trialStopsAtWave10AndDropsTheSave() throws Exception
    {
        if (GameScreen.state != PLAY) startMapAndPause();
        if (GameScreen.state == PAUSE) choose(36);
        await(PLAY);
        assertTrue(Navigator.round < 10);
        // Skipped when settings slots 12 and 16 are equal.
        assumeTrue(GameScreen.settings[12] != GameScreen.settings[16]);
        // as the save after a wave leaves it; then the round counter jumps to wave 10
        GameScreen.settings[5] = GameScreen.sceneParam;
        Navigator.round = 10;
        await(NAG_WAVE);
        // Reaching wave 10 clears the save slot to -1, and the nag offers a single item.
        assertEquals(-1, GameScreen.settings[5]);
        assertEquals(1, MenuScreen.items.length);
        // RIGHT_SOFT does not close this nag; only action 38 leads to the main menu, with no
        // Continue item.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(NAG_WAVE, GameScreen.state);
        choose(38);
        await(MAIN);
        assertNull("no Continue", MenuScreen.findItemByCode(0));
    }

    @Test
    public void h_randomMenuNagStays() throws Exception
    {
        startMapAndPause();
        // Skipped when settings slots 14 and 18 are equal.
        assumeTrue(GameScreen.settings[14] != GameScreen.settings[18]);
        int launches = GameScreen.settings[1];
        // Slot 1 is set to 12 and then restored in finally, even when the nag never shows.
        GameScreen.settings[1] = 12;
        try
        {
            // Alternating DOWN and UP, up to 150 presses, until the nag appears.
            for (int n = 0; n < 150 && GameScreen.state != NAG_KEY; n++)
                Phone.press(n % 2 == 0 ? Phone.DOWN : Phone.UP);
            assertEquals(NAG_KEY, GameScreen.state);
        }
        finally
        {
            GameScreen.settings[1] = launches;
        }
        await(NAG_KEY);
        // The nag stays until action 38 leads to the main menu.
        choose(38);
        await(MAIN);
    }
}
