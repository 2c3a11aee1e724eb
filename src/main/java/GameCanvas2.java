/*
 * Full-screen canvas that turns device input into CommandQueue entries and hands painting to the
 * current Screen. Pointer presses, drags and releases are queued with codes 3, 5 and 4 and their
 * coordinates. Key presses are mapped to indices, flagged in Screen.keys and queued with code 2,
 * while releases only clear the flag. paint refreshes Screen's size and orientation each frame
 * before drawing, and the show and hide callbacks pause and resume the screen through
 * GameRegistry.canvasHidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas
{
    private Screen screen;
    private boolean initialized;
    public static boolean hasPointer = false;
    public static boolean smallScreen = false;
    /**
     * Guards paint against re-entry; a call arriving during a paint returns without drawing.
     */
    public boolean painting;

    public GameCanvas2()
    {
        hasPointer = hasPointerEvents();
        // Full screen before the first paint too: a switch made inside paint leaves some hosts
        // (MicroEmulator) drawing at the normal canvas offset, with the bottom rows cut off.
        setFullScreenMode(true);
    }
    
    public final void pointerPressed(int x, int y)
    {
        CommandQueue.enqueueAt(3, x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        CommandQueue.enqueueAt(5, x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        CommandQueue.enqueueAt(4, x, y);
    }

    public final void setScreen(Screen screen)
    {
        // activate runs at once on the new screen; the previous screen gets no call.
        this.screen = screen;
        this.screen.activate();
    }

    public final void paint(Graphics graphics)
    {
        if(painting) return;
        painting = true;
        
        if (initialized == false)
        {
            setFullScreenMode(true);
            initialized = true;
        }

        Screen.width = getWidth();
        Screen.height = getHeight();
        
        // Set once width plus height is under 300, for example 128 by 160, and never cleared.
        if(Screen.width + Screen.height < 300) smallScreen = true;
        
        // Square screens count as landscape (0).
        if (Screen.width >= Screen.height) 
            Screen.orientation = 0;
        else
            Screen.orientation = 1;
        
        // -1 means no orientation has been recorded yet, so the first paint's value is kept.
        if(Screen.startOrientation == -1) Screen.startOrientation = Screen.orientation;
        
        // Drawing happens only when not paused through canvasHidden, after a screen is set, and
        // while GameRegistry.booting is false.
        if (GameRegistry.canvasHidden == false && screen != null && GameRegistry.booting == false)
        {                
            screen.paint(graphics);
        }
        painting = false;
    }

    public final void keyPressed(int keyCode)
    {
        if(screen != null)
        {
            int key = mapKey(keyCode);
            if(key != -1 && key < Screen.keys.length)
            {
                Screen.keys[key] = true;
                CommandQueue.enqueueAt(2, 0, key);
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (screen != null)
        {
            int key = mapKey(keyCode);
            if(key != -1 && key < Screen.keys.length)
            {
                // Only clears the flag; no command is queued for a release.
                Screen.keys[key] = false;
            }
        }
        
    }

    /**
     * Maps a key code to an index into Screen.keys, or -1. Digit codes 48 to 57 give 0 to 9 before
     * any game action is used, so 53 gives 5 even where the device maps it to a game action. Codes
     * -6 and -7 give 17 and 18; the other soft-key codes count only when they carry no game
     * action, so a device whose -1 means UP still gets 12. Pound and star return their own codes,
     * 35 and 42, and register only if Screen.keys is that long.
     */
    private int mapKey(int code) 
    {
        int k = getGameAction(code);
        if (code >= 48 && code <= 57) return code - 48;
        if (code == -6 || (k == 0 && (code == -21 || code == -1 || code == 21))) return 17;
        if (code == -7 || (k == 0 && (code == -22 || code == -4 || code == 22))) return 18;
        
        if(k == Canvas.DOWN) return 14;
        if(k == Canvas.FIRE) return 16;
        if(k == Canvas.LEFT) return 15;
        if(k == Canvas.RIGHT) return 13;
        if(k == Canvas.UP) return 12;
        
        if(code == -11) return 19;
        if(code == -8) return 20;
        
        if(code == Canvas.KEY_POUND) return Canvas.KEY_POUND;
        if(code == Canvas.KEY_STAR) return Canvas.KEY_STAR;
        
        return -1;
    }
    
    /**
     * Leaving the paused state on show is skipped while an SMS send holds GameRegistry.locked.
     */
    public final void showNotify()
    {        
        // Only the hidden-to-shown transition resumes the screen, so repeated show events do
        // nothing.
        if(GameRegistry.canvasHidden && GameRegistry.booting == false && GameRegistry.locked == false)
        {
            GameRegistry.canvasHidden = false;  
            if(screen != null) 
            screen.resume();
        
            return;
        }        
    }
    
    /**
     * Hiding the canvas pauses the screen by setting canvasHidden, which also stops painting and
     * vibration.
     */
    public final void hideNotify()
    {
        // Pauses only on the shown-to-hidden transition and never during boot.
        if(GameRegistry.canvasHidden == false && GameRegistry.booting == false && GameRegistry.locked == false)
        {
            GameRegistry.canvasHidden = true;
            if(screen != null)
            screen.pause();
        
            return;
        }
    }
    
    public final void shutdown()
    {
        screen.destroy();
    }
}
