import javax.microedition.lcdui.Graphics;

/**
 * The in-game HUD (funds, wave, both sides' lives) and the notices that slide in below it.
 */
public final class Screen2 {

    private static final int NOTICE_COUNT = 8;

    public static boolean pendingRefresh = true;

    private static int funds;
    private static int round;
    private static int leftLives;
    private static int rightLives;
    private static int barHeight;

    private static SpritePool notices = new SpritePool(NOTICE_COUNT);

    static {
        // Creates the labels now, so that showMessage finds free ones.
        notices.setCapacity(NOTICE_COUNT - 1);
    }

    public static void showFunds(int value) {
        funds = value;
    }

    public static void showRound(int value) {
        round = value;
    }

    public static void showLeftLives(int value) {
        leftLives = value;
    }

    public static void showRightLives(int value) {
        rightLives = value;
    }

    public static void showNotice(int textId) {
        notices.addVisibleEntry(textId, 1, 0, 0);
    }

    public static void showMessage(String text) {
        notices.addText(text);
    }

    public static void update() {
        if (pendingRefresh) {
            // The bar is one text line plus 2 pixels. It is measured again only when
            // pendingRefresh is set.
            barHeight = Strings.getLineHeight() + 2;
            pendingRefresh = false;
        }
        notices.updateEntries();
        // Labels slide down while the stack offset is not negative, so each new label moves the
        // stack down by its own height and it comes to rest just below the bar.
        if (FloatingLabel.totalOffset >= 0) {
            // The offset stops at -1. New labels push it positive again.
            FloatingLabel.totalOffset--;
        }
    }

    public static void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Screen.width, barHeight);
        // Side 1's lives at the left, the wave at a quarter, funds past the middle, side 0's
        // lives at the right; lives of 5 or less are drawn in the alert colour.
        Strings.drawNumber(g, leftLives, 2, 1, 0, leftLives > 5 ? 2 : 0);
        String wave = Strings.getEntryText(31);
        int x = Screen.width >> 2;
        Strings.drawText(g, wave, x, 1, 2, 0);
        // The round number follows directly after the wave text.
        Strings.drawNumber(g, round, x + Strings.measureWidth(wave), 1, 0, 2);
        Strings.drawNumber(g, funds, (Screen.width >> 1) + 8, 1, 1, 2);
        // The number is right-aligned by measuring its digits, so it ends 2 pixels from the right
        // edge.
        x = Screen.width - 2 - Strings.measureWidth(String.valueOf(rightLives));
        Strings.drawNumber(g, rightLives, x, 1, 0, rightLives > 5 ? 2 : 0);
        notices.drawEntries(g);
    }
}
