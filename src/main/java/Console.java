import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The online console: the chat and log lines of a match, drawn by Overlay.
 */
public final class Console
{
	// only the newest lines are kept
	private static final int MAX_LINES = 10;
	/**
	 * print and render lock it, so trimming never runs while lines are drawn.
	 */
	private static final Vector lines = new Vector();

	public static void clear()
	{
		lines.removeAllElements();
	}

	// a new match starts with an empty console
	public static void reset()
	{
		clear();
	}

	public static String print(String line)
	{
		// Null is ignored; the line is returned so callers can pass it on.
		if (line == null) return null;
		synchronized (lines)
		{
			lines.addElement(line);
			while (lines.size() > MAX_LINES) lines.removeElementAt(0);
		}
		return line;
	}

	// a chat line of the local player, under the user name
	public static void printLine(String text)
	{
		print(Logger.userName + ": " + text);
	}

	public static String formatChat(String text, String name)
	{
		return print(name + ": " + text);
	}

	/**
	 * Draws the newest lines upwards from bottom, as many as fit below top.
	 */
	public static void render(Graphics g, int x, int top, int bottom)
	{
		synchronized (lines)
		{
			int y = bottom;
			for (int i = lines.size() - 1; i >= 0; i--)
			{
				String line = (String) lines.elementAt(i);
				y -= Strings.measureHeight(line);
				// Drawing stops at the first line that would cross top, so older lines stay
				// hidden.
				if (y < top) break;
				Strings.drawText(g, line, x, y, 2, 0);
			}
		}
	}
}
