/*
 * Base MIDlet that creates the display and shared canvas once, publishes itself in static fields
 * and leaves init and destroy for subclasses to extend.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet
{
    public static Display display;
    public static GameCanvas2 canvas;    
      
    private boolean started;
    
    public static GameMidlet inst;
    
    public static String Version;
    
    public void startApp()
    {     
        // startApp runs again after a pause, so the flag keeps the canvas and init from being set
        // up twice.
        if (started) 
            return;

        started = true;

        GameMidlet.inst = this;
        
        GameMidlet.display = Display.getDisplay(this);
        GameMidlet.canvas = new GameCanvas2();

        GameMidlet.display.setCurrent(GameMidlet.canvas);
                
        init();
    }

    public void pauseApp()
    {    
    }

    public void destroyApp(boolean unconditional)
    {
        GameMidlet.display.setCurrent(null);
        destroy();
    }

    public void quit()
    {
        // The platform is told first, then destroyApp clears the display and shuts down the
        // canvas's screen.
        notifyDestroyed();
        destroyApp(true);
        System.gc();
    }
    
    public static void vibrate(int duration)
    {
        if(GameRegistry.canvasHidden) return;
        try { GameMidlet.display.vibrate(duration); }
        catch (Exception e) { }
    }

    public void init()
    {
    }

    public void destroy()
    {
        GameMidlet.canvas.shutdown();
    }
}
