import java.util.Vector;

import javax.microedition.io.Datagram;

/**
 * Keys, touches, text-entry and HTTP results and network packets from other threads, handed to
 * the game on the game thread.
 */
public final class CommandQueue {
    // Event kinds: 0 text callback, 1 packet, 2 key press, 3/4/5 pointer pressed/released/dragged.
    private static final Vector events = new Vector();
    // Screen corners where the soft-key labels are drawn; a tap there presses the soft key.
    private static Rect leftZone;
    private static Rect rightZone;

    /**
     * Called from other threads; the lock keeps each event whole while update takes events from
     * the front.
     */
    private static void add(int kind, int a, int b, Object data) {
        synchronized (events) {
            // The codes are {kind, a, b}, followed by the payload, or null.
            events.addElement(new Object[] {new int[] {kind, a, b}, data});
        }
    }

    public static void enqueueAt(int kind, int x, int y) {
        add(kind, x, y, null);
    }

    public static void enqueueText(int callback, String text) {
        add(0, callback, 0, text);
    }

    public static void enqueuePacket(int channel, Datagram packet) {
        add(1, channel, 0, packet);
    }

    /**
     * With the zones null, the next pointer event rebuilds them from the current screen size.
     */
    public static void resetZones() {
        leftZone = null;
        rightZone = null;
    }

    public static void update() {
        // The lock is held only to take one event, so a handler may enqueue more, and those run in
        // this same loop.
        while (true) {
            Object[] event;
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            int[] code = (int[]) event[0];
            switch (code[0]) {
                case 0:
                    onText(code[1], (String) event[1]);
                    break;
                case 1:
                    // A failing packet is logged and dropped, so the events queued behind it still
                    // run.
                    try {
                        Logger.handlePacket((Datagram) event[1]);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                case 2:
                    GameScreen.keyPressed(code[2]);
                    break;
                default:
                    onPointer(code[0], code[1], code[2]);
                    break;
            }
        }
    }

    private static void onPointer(int kind, int x, int y) {
        if (leftZone == null) {
            // Each zone is an eighth of the height and a third of the width; e.g. on 240x320 they
            // span x 0..80 and 160..240, y 280..320.
            int h = Screen.height >> 3;
            leftZone = new Rect(0, Screen.height - h, Screen.width / 3, Screen.height);
            rightZone = new Rect(Screen.width - Screen.width / 3, Screen.height - h, Screen.width, Screen.height);
        }
        int state = GameScreen.state;
        // Soft-key taps come first and count only on a press; drags and releases over the zones
        // fall through.
        if (kind == 3 && leftZone.contains(x, y)) {
            GameScreen.keyPressed(17);
        } else if (kind == 3 && rightZone.contains(x, y)) {
            GameScreen.keyPressed(18);
        } else if ((state & 536870912) == 536870912) {
            MenuScreen.handlePointer(kind, x, y);
        } else if (kind == 3 && (state & 1048576) == 1048576 && CursorController.tapAt(x, y)) {
            // In a level a tap moves the cursor there; a second tap on the same spot is FIRE.
            GameScreen.keyPressed(16);
        }
    }

    private static void onText(int callback, String text) {
        switch (callback) {
            case 1:
                // Reply of the online activation (menu action 46); null when the request failed.
                if (text == null) {
                    GameScreen.state = -134217674;
                } else if (Logger.parseResult(text) != 0) {
                    GameScreen.state = -134217673;
                } else {
                    String key = Logger.parseCode(text);
                    GameScreen.state = key != null && GameScreen.verifyKey(key) ? -134217676 : -134217675;
                }
                break;
            case 2:
                // The licence key typed in (menu action 89).
                GameScreen.state = GameScreen.verifyKey(text) ? -134217676 : -134217675;
                break;
            case 7:
                // The nickname; then the online flow connects.
                Logger.setUserName(text);
                GameScreen.state = -134211511;
                break;
            case Overlay.CHAT_CALLBACK:
                // A chat line typed in the online console.
                Logger.sendChat(text);
                break;
        }
    }
}
