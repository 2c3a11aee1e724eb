import javax.microedition.lcdui.Graphics;

/**
 * The in-game message box: a text composed piece by piece, shown centred for a number of ticks.
 */
public final class MessageWriter {

    public static boolean active = false;

    private static StringBuffer buffer = new StringBuffer();
    private static String text;
    private static int colour;
    private static int ticksLeft;
    private static boolean closable;

    /**
     * Drops any message, shown or being composed, when a scene is built.
     */
    public static void reset() {
        begin();
        // Clearing text as well keeps render from drawing the old message.
        text = null;
    }

    /**
     * An online match starts with no message left over from the lobby.
     */
    public static void start() {
        reset();
    }

    /**
     * Starts composing a new message; the one on screen is closed.
     */
    public static void begin() {
        buffer.setLength(0);
        active = false;
    }

    public static void appendText(int textId) {
        // Texts end in a space already; a text that follows a number needs one before it.
        if (buffer.length() > 0 && Character.isDigit(buffer.charAt(buffer.length() - 1))) {
            buffer.append(' ');
        }
        buffer.append(Strings.getEntryText(textId));
    }

    /**
     * Appends the number, with the money sign in front when money is set.
     */
    public static void appendNumber(int value, boolean money) {
        if (money) {
            buffer.append(Strings.separators[1]);
        }
        buffer.append(value);
    }

    public static void append(String part) {
        buffer.append(part);
    }

    public static void newLine() {
        buffer.append(Strings.separators[4]);
    }

    /**
     * Shows the composed text in the given text colour for ticks updates; a closable message
     * also closes on FIRE or the right soft key.
     */
    public static void show(int textColour, int ticks, boolean keyCloses) {
        text = buffer.toString();
        colour = textColour;
        ticksLeft = ticks;
        closable = keyCloses;
        active = true;
    }

    public static void update() {
        // With ticks 0 the box closes on the next update; a negative count never reaches 0, so
        // only a key closes it.
        if (ticksLeft > 0) {
            ticksLeft--;
        }
        if (ticksLeft == 0) {
            active = false;
        }
    }

    public static void handleKey(int key) {
        if (closable && (key == 5 || key == 16 || key == 18)) {
            active = false;
        }
    }

    public static void render(Graphics g) {
        if (text == null) {
            return;
        }
        // The box is 12 pixels wider and 10 taller than the text, which sits 5 below its top; e.g.
        // text 100x20 gives a box of 112x30.
        int width = Strings.measureWidth(text) + 12;
        int height = Strings.measureHeight(text) + 10;
        // The subtraction runs before the shift; e.g. a 112-wide box on a 240-wide screen starts
        // at x 64.
        int x = Screen.width - width >> 1;
        int y = Screen.height - height >> 1;
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, height);
        g.setColor(209, 229, 150);
        // Width - 1 and height - 1 keep the outline inside the filled box.
        g.drawRect(x, y, width - 1, height - 1);
        Strings.drawText(g, text, Screen.width >> 1, y + 5, colour, 2);
    }
}
