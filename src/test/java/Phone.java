import java.io.File;

/**
 * Test hands and eyes: runs the real MIDlet in MicroEmulator's headless phone inside this JVM
 * (one copy of the game's classes), presses its keys and waits for the game's own state.
 */
public class Phone
{
    // what the phone shows the user, among them the pages the game asks it to open
    public static final java.util.Vector messages = new java.util.Vector();

    /**
     * Key codes as the canvas receives them; press() passes them straight to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet as the README's start does, with record stores kept in files under home. */
    public static void start(File home) throws Exception
    {
        start(home, new File("src/main/jad/game.jad"));
    }

    /** The same with another descriptor (e.g. a copy naming another server port). */
    public static void start(File home, File jad) throws Exception
    {
        home.mkdirs();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { messages.addElement(text); }
        });
        // Properties are set before the emulator starts so it reads them. user.home decides where
        // the file record stores live.
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", "en-US");
        System.setProperty("microedition.platform", "MicroEmulator");
        // --usesystemclassloader loads the MIDlet with the test's class loader, so the statics
        // read here are the game's own.
        final String[] args = { "--usesystemclassloader", "--rms", "file", "--propertiesjad",
                jad.getAbsolutePath(), "Midlet" };
        Thread t = new Thread() { public void run() { org.microemu.app.Headless.main(args); } };
        t.setDaemon(true);
        t.start();
        // Midlet.game being set means the MIDlet has started.
        if (!waitFor(new Check() { public boolean ok() { return Midlet.game != null; } }, 20000))
            throw new AssertionError("the MIDlet did not start");
    }

    public interface Check { boolean ok(); }

    public static boolean waitFor(Check check, long millis) throws InterruptedException
    {
        // Polls every 20 ms and checks once more at the end, so a wait of 0 still checks once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (check.ok()) return true;
            Thread.sleep(20);
        }
        return check.ok();
    }

    public static boolean waitState(final int state, long millis) throws InterruptedException
    {
        return waitFor(new Check() { public boolean ok() { return GameScreen.state == state; } }, millis);
    }

    /** One key press and release; returns once the game has done what the key does. */
    public static void press(int keyCode) throws InterruptedException
    {
        GameMidlet.canvas.keyPressed(keyCode);
        // The key is held 60 ms before release.
        Thread.sleep(60);
        GameMidlet.canvas.keyReleased(keyCode);
        settle();
    }

    public static void tap(int x, int y) throws InterruptedException
    {
        GameMidlet.canvas.pointerPressed(x, y);
        GameMidlet.canvas.pointerReleased(x, y);
        settle();
    }

    /**
     * Waits until the game thread has taken every queued key and tap and ended that frame: a text
     * event of no callback does nothing there, and once two have left the game's queue one after
     * the other, the frame that took the keys is over. Gives up when the game thread has ended.
     */
    static void settle() throws InterruptedException
    {
        // Two null text events in a row mark the end of what was queued before them. After 3 s
        // without draining, it gives up silently.
        for (int i = 0; i < 2; i++)
        {
            CommandQueue.enqueueText(-1, null);
            if (!waitFor(new Check() { public boolean ok() { return queued() == 0; } }, 3000)) return;
            Thread.sleep(10);
        }
    }

    static int queued()
    {
        try
        {
            // CommandQueue's private field events.
            java.lang.reflect.Field f = CommandQueue.class.getDeclaredField("events");
            f.setAccessible(true);
            return ((java.util.Vector) f.get(null)).size();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Types text into the text field of the form on screen and chooses its command labelled ok;
     * returns false when no form is shown.
     */
    public static boolean enter(String text, String ok) throws Exception
    {
        if (!waitFor(new Check() { public boolean ok() {
                return GameMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form; } }, 3000))
            return false;
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) GameMidlet.display.getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(text);
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        java.util.Vector all = (java.util.Vector) commands.invoke(form);
        // Every command with this label is fired, in the order the form holds them.
        for (int i = 0; i < all.size(); i++)
        {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) all.elementAt(i);
            if (ok.equals(c.getLabel()))
                ((javax.microedition.lcdui.CommandListener) listener.invoke(form)).commandAction(c, form);
        }
        // Gives the command's work time to start before the caller goes on.
        Thread.sleep(200);
        return true;
    }
}
