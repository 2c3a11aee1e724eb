/*
 * Starts the game twice on one new home folder, each start in its own JVM, to show that the
 * language list appears only on the first start and that the choice is kept. runStart launches
 * this class's main with the home path and an exit flag, keeps only the output lines that begin
 * with "languages" or "menu", and the test asserts on that text. main drives the phone with key
 * presses and waits on GameScreen.state, printing each screen it reached. The game's state sits in
 * static fields, so a fresh process is what makes the second start read only what the first one
 * saved.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Job: a first start chooses the language and reaches the main menu; a second start skips the list. */
public class FirstStartTest
{
    /**
     * GameScreen.state codes for the language list, the splash, the main menu and the exit
     * question, compared as they stand.
     */
    static final int LANGUAGES = -402653155, SPLASH = 65693, MAIN_MENU = -134217698, EXIT_CONFIRM = -134217693;

    /** One start of the phone in its own JVM; prints what it saw. Args: home folder. */
    public static void main(String[] args) throws Exception
    {
        Phone.start(new File(args[0]));
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            // Either state is accepted, because a home that already holds a language goes straight
            // to the splash.
            return GameScreen.state == LANGUAGES || GameScreen.state == SPLASH; } }, 20000);
        if (GameScreen.state == LANGUAGES)
        {
            // The pause lets the list be built before keys arrive; DOWN then FIRE picks the second
            // entry, which the test expects to be saved as language 1.
            Thread.sleep(300);
            System.out.println("languages " + MenuScreen.items.length);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        if (Phone.waitState(SPLASH, 20000)) Phone.press(Phone.FIRE);
        if (Phone.waitState(MAIN_MENU, 20000))
            System.out.println("menu language " + GameScreen.settings[10] + " scene " + GameScreen.sceneMode
                + " demo " + (GameScreen.level != null && GameScreen.level.map != null));
        // The first run passes "" and the second "exit", so only the second run walks the exit
        // dialog; args[1] must be given.
        if (args[1].equals("exit"))
        {
            choose(5);
            if (Phone.waitState(EXIT_CONFIRM, 3000)) System.out.println("menu asks to confirm exit");
            // 29 answers No and should return to the main menu; 28 below answers Yes.
            choose(29);
            if (Phone.waitState(MAIN_MENU, 3000)) System.out.println("menu again after No");
            choose(5);
            Phone.waitState(EXIT_CONFIRM, 3000);
            choose(28);
            // The settings array going null is taken as the sign that the MIDlet has ended.
            if (Phone.waitFor(new Phone.Check() { public boolean ok() { return GameScreen.settings == null; } }, 5000))
                System.out.println("menu ended after Yes");
        }
        // Ends the child JVM even while game threads still run, so the parent's readLine loop
        // reaches end of stream.
        System.exit(0);
    }

    /** Moves the highlight down to the item with this action and presses FIRE on it. */
    static void choose(int action) throws InterruptedException
    {
        Thread.sleep(300);
        // At most ten DOWN presses and only downward, so the item must lie below the highlight;
        // FIRE is pressed even if it was never reached.
        for (int i = 0; i < 10 && MenuScreen.items[MenuScreen.selected].action != action; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    static String runStart(File home, String exit) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "FirstStartTest", home.getAbsolutePath(), exit);
        // Merging stderr into stdout means reading one stream drains both.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer seen = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null;)
            if (line.startsWith("languages") || line.startsWith("menu")) seen.append(line).append('\n');
        p.waitFor();
        return seen.toString();
    }

    @Test
    public void firstStartAsksLanguageAndSecondStartKeepsIt() throws Exception
    {
        File home = new File("target/phone-home-" + System.nanoTime());
        String first = runStart(home, "");
        // Five entries were listed, and DOWN plus FIRE saved language 1.
        assertTrue(first, first.contains("languages 5"));
        assertTrue(first, first.contains("menu language 1 scene 2 demo true"));
        String second = runStart(home, "exit");
        assertFalse(second, second.contains("languages"));
        assertTrue(second, second.contains("menu language 1 scene 2 demo true"));
        // The newline inside the expected text checks that the two lines were printed one right
        // after the other.
        assertTrue(second, second.contains("menu asks to confirm exit\nmenu again after No\n"));
        assertTrue("Yes ends the MIDlet", second.contains("menu ended after Yes"));
    }
}
