import javax.microedition.lcdui.Graphics;

/**
 * Base of the game screen: screen and key state, and the game thread that updates and paints
 * one frame at a time at the chosen frame rate.
 */
public abstract class Screen implements Runnable {
    public static int width;
    public static int height;
    public static int orientation;
    public static int startOrientation = -1;
    // Indexed by mapped key code; KEY_STAR (42) is the highest.
    public static boolean[] keys = new boolean[43];
    // Full detail: nothing in the code lowers these.
    public static int detailLevel = 3;
    public static int unitDetailLevel = 2;
    // Frames per second: 24, 48 or 96 (setFps).
    public static int framesPerSecond = 24;
    // Automatic delay keeps framesPerSecond; a fixed delay sleeps frameDelay half
    // frames after each frame (settings[9]: 0 max speed .. 3 slow).
    public static boolean autoFrameDelay = true;
    public static int frameDelay;
    // Frames counted in each of the last 48 seconds of play.
    public static int[] fpsHistory;
    // Screen size as (width << 16) + height: the one the game was built for, and the current one.
    public static int lastSize = -1;
    public static int currentSize = -1;

    private final GameCanvas2 canvas;
    private Thread thread;
    /**
     * The loop reads this on the game thread, while destroy() writes it from another thread.
     */
    private volatile boolean running;

    public Screen(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract boolean isOutOfPlay();

    public abstract void onFocusLost();

    public abstract void onFocusGained();

    public abstract void dispose();

    public static void setFps(int fps) {
        framesPerSecond = fps;
    }

    public final void activate() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // This marks the start of the current one-second counting window.
        long second = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            long start = System.currentTimeMillis();
            // Width goes in the high 16 bits. A 240x320 screen gives 0x00F00140.
            currentSize = (width << 16) + height;
            // Until the size check is switched on, the size seen is the size the game is built for.
            if (!GameRegistry.sizeCheckOn) {
                lastSize = currentSize;
            }
            update();
            // A quit during update ends the MIDlet; its display then serves no more repaints.
            if (!running) {
                break;
            }
            canvas.repaint();
            canvas.serviceRepaints();
            frames++;
            // Once per second the history moves one place left, and the newest count goes last.
            if (start - second >= 1000) {
                // Menu states take input; only frames of play count.
                if (fpsHistory != null && !isOutOfPlay()) {
                    System.arraycopy(fpsHistory, 1, fpsHistory, 0, fpsHistory.length - 1);
                    fpsHistory[fpsHistory.length - 1] = frames;
                }
                frames = 0;
                second = start;
            }
            // This is integer division. 24 fps gives 41 ms, 48 fps gives 20 ms and 96 fps gives 10
            // ms.
            long frame = 1000 / framesPerSecond;
            // Automatic mode subtracts the frame's own time. A fixed frameDelay of 3 at 24 fps
            // sleeps 3 * 41 / 2 = 61 ms.
            long wait = autoFrameDelay ? frame - (System.currentTimeMillis() - start) : frameDelay * frame / 2;
            try {
                // The sleep is at least 1 ms, even after an overrun frame or with frameDelay 0.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // dispose runs on the game thread after the last frame, never during one.
        dispose();
    }

    // Hidden (a call, a form, another app): the game pauses and GameScreen.paused stays set
    // until the canvas shows again, so no second form opens meanwhile.
    public final void pause() {
        onFocusLost();
    }

    public final void resume() {
        onFocusGained();
    }

    // The game thread ends after its current frame and then disposes.
    public final void destroy() {
        running = false;
        // With no thread started, run never disposes, so this does it here.
        if (thread == null) {
            dispose();
        }
    }
}
