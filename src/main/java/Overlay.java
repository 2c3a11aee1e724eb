import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The console overlay of an online match (states 59496, 59497 and 268494951): console, ready, chat.
 */
public final class Overlay
{
	// text callback id of a chat line: CommandQueue hands the text to Logger.sendChat
	public static final int CHAT_CALLBACK = 41;

	public static void render(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		Console.render(g, 4, 4, Screen.height - Strings.getLineHeight() - 8);
		Sprites.drawRightLabel(g, 34);
	}

	/**
	 * Fire: ready before the match, chat during it. Left soft key: chat. Right soft key: back,
	 * which leaves the match before it starts and returns to the map during it.
	 */
	public static void handleKey(int key)
	{
		// State 268494951 is the running match. The other two states come before it.
		boolean match = GameScreen.state == 268494951;
		switch (key)
		{
		// Codes 5 and 16 are handled alike. Before the match, requestSent keeps the ready message
		// from going out twice.
		case 5:
		case 16:
			if (match) openChat();
			else if (!Logger.requestSent) Logger.sendReady();
			break;
		case 17:
			openChat();
			break;
		case 18:
			// This returns to the map while the match goes on.
			if (match) GameScreen.state = 511576065;
			else Logger.sendLeave();
			break;
		default:
			break;
		}
	}

	private static void openChat()
	{
		// The chat line opens empty and takes at most 60 characters. The callback id routes the
		// text to chat.
		TextInputDialog.show(null, "", CHAT_CALLBACK, 60, TextField.ANY);
	}
}
