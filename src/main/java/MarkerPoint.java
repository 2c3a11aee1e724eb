import javax.microedition.lcdui.Graphics;

public final class MarkerPoint 
{

	public int x, y;       
	public int savedX, savedY;

	public MarkerPoint(int x, int y) 
	{
		this.x = x;
		this.y = y;
	}

	// Saves the current position as the "saved" location
	public final void savePosition() 
	{
		savedX = x;
		savedY = y;
	}

	// Draws a marker at the saved position
	public final void drawMarker(Graphics g) 
	{
		// Draws at the saved position, not the live x and y, so it shows nothing new until
		// savePosition is called.
		Sprites.drawSprite(g, 30, 0, savedX - Viewport.scroll.x, savedY - Viewport.scroll.y);
	}	
}
