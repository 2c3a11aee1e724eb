/**
 * Sets GameRegistry.booting before the first repaint, then builds the game on a background thread so
 * startApp returns quickly.
 */
public class Midlet extends GameMidlet
{
    public static GameScreen game;
        
    public void init()
    {   
        GameRegistry.booting = true;
        GameMidlet.canvas.repaint();
        
        new Thread()
        {            
            public final void run()
            {
                GameMidlet.Version = getAppProperty("MIDlet-Version");
                game = new GameScreen(GameMidlet.canvas);
              
                GameMidlet.canvas.setScreen(game);
            }
        }.start();         
    }
}
