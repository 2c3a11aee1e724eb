/*
 * Starts one phone in a new folder before all tests and waits until the language screen is showing
 * and the screen has a width. The tests then check three things: the settings array writes to the
 * "params" record as 4 bytes per value in order, each of 182 text ids is non-blank in all five
 * languages, and TextLines splits text at newlines, keeps at most 50 lines and returns none for
 * empty text.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the first start rests on: the settings record and the texts of every language. */
public class StartRulesTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start(new File("target/phone-home-" + System.nanoTime()));
        Phone.waitFor(new Phone.Check() { public boolean ok() { return GameScreen.state == FirstStartTest.LANGUAGES && Screen.width > 0; } }, 20000);
    }

    @Test
    public void settingsRecordKeepsEveryValueInOrder() throws Exception
    {
        int[] want = new int[GameScreen.settings.length];
        for (int i = 0; i < want.length; i++)
            want[i] = (i % 2 == 0 ? -1 : 1) * (i * 1000003 + 7);
        want[3] = Integer.MAX_VALUE;
        want[4] = Integer.MIN_VALUE;
        System.arraycopy(want, 0, GameScreen.settings, 0, want.length);
        GameScreen.saveSettings();
        byte[] data = RecordStorage.readRecord("params");
        // The record holds nothing but the settings, 4 bytes each.
        assertEquals(want.length * 4, data.length);
        for (int i = 0; i < want.length; i++)
            assertEquals("setting " + i, want[i],
                    GameRegistry.bytesToInt(data[i * 4], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]));
    }

    @Test
    public void everyTextIdLoadsInEveryLanguage()
    {
        for (int language = 0; language < 5; language++)
        {
            Strings.loadLanguage(language);
            for (int id = 0; id < 182; id++)
                assertTrue("language " + language + " text " + id, Strings.getEntryText(id).trim().length() > 0);
        }
        // Text 128 must differ between language 0 and language 1, which shows that loadLanguage
        // really switches the text table.
        Strings.loadLanguage(0);
        assertTrue(Strings.getEntryText(128).startsWith("Language"));
        Strings.loadLanguage(1);
        assertFalse(Strings.getEntryText(128).startsWith("Language"));
    }

    @Test
    public void textBreaksAtEachNewlineKeepsFiftyLinesAndTakesEmptyText()
    {
        Strings.loadLanguage(0);
        assertArrayEquals(new String[] { "ab", "cd" }, new TextLines("ab\ncd", false).lines);
        StringBuffer text = new StringBuffer("1");
        // 60 lines go in but only 50 come out, and the last line kept is "50".
        for (int i = 2; i <= 60; i++) text.append('\n').append(i);
        String[] lines = new TextLines(text.toString(), false).lines;
        assertEquals(50, lines.length);
        assertEquals("50", lines[49]);
        assertEquals(0, new TextLines("", false).lines.length);
    }
}
