/*
 * Short-lived labels and effects owned by a SpritePool: setText or setAnimation starts one, update
 * advances it once per call, render draws it, and when its time runs out it resets itself and asks
 * the pool to remove it. Text labels (state 1) share the static totalOffset to stack above earlier
 * ones and use screen coordinates, while states 0, 2, 3 and 4 are drawn relative to
 * Viewport.scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingLabel {
	
	public SpritePool owner;

	public Point position;
	public Point target;
	
	public String text;

	public int slot;
	public int imageIndex;
	public byte frameIndex;
	
	public boolean active;
	
	public int timer;
	public byte state;

	private int textWidth;

	/**
	 * Shared stacking height: each new state-1 label starts at y = -totalOffset and then adds its
	 * own height. With 0 and a 12-pixel text, the label starts at (3, 0) and the next one at (3,
	 * -12).
	 */
	public static int totalOffset = 0;
	
	public FloatingLabel(SpritePool pool, int slot) {
		this.slot = slot;
		this.owner = pool;
		active = false;
		position = new Point();
	}

	public final void setText(String text) {
		if (text == null) {
			return;
		}
		this.text = text;
		state = 1;
		textWidth = Strings.measureWidth(this.text);
		position.set(3, -totalOffset);
		totalOffset += Strings.measureHeight(text);
		timer = 0;
		active = true;
	}
	
	/**
	 * Command 2 centres the sprite on the point, so a 32x16 sprite at (100, 50) sits at (84, 42).
	 * Command 4 records the tile under the point, so with tileSize 16, (40, 70) gives tile (2, 4).
	 */
	public final void setAnimation(int imageOrAnimId, int command, int x, int y) {
		switch (command) {
		case 0:
			position.set(x, y);
			break;
		case 1:
			text = null;
			textWidth = Strings.getEntryWidth(imageOrAnimId);
			position.set(3, -totalOffset);
			totalOffset += Strings.getEntryHeight(imageOrAnimId);
			break;
		case 2:
			if (imageOrAnimId >= 0) {
				int halfWidth = Sprites.width(imageOrAnimId) >> 1;
				int halfHeight = Sprites.height(imageOrAnimId) >> 1;
				position.x = x - halfWidth;
				position.y = y - halfHeight;
			}
			break;
		case 3:
			if (imageOrAnimId >= 0) {
				position.set(x, y);
			}
			break;
		case 4:
			position.set(x, y);
			target = new Point(x / TileMap.tileSize, y / TileMap.tileSize);
			break;
		}		

		imageIndex = imageOrAnimId;
		state = (byte) command;
		timer = 0;
		active = true;
	}
	
	/**
	 * State 0 rises a pixel per call and ends on the 32nd call. State 3 shows frame 1 from the
	 * 61st call and frame 2 from the 121st, and ends on the 182nd. State 2 plays its frames once.
	 * State 4 ends early once a unit stands on its target tile, and otherwise ends on its fifth
	 * pass over the last frame.
	 */
	public final void update() {
		switch (state) {
		case 1: {
			if (totalOffset >= 0) {
				position.y++;
			}
			if (position.y > 0) {
				timer++;
			}
			// Counting only starts once the label is below y = 0. After 151 such calls it slides
			// left 10 pixels per call until its whole width has passed x = 0.
			if (timer > 150) {
				position.x -= 10;
				if (position.x < -textWidth) {
					release();
				}
			}
			break;
		}
		case 0:
			position.y--;
			if (timer++ > 30) {
				release();
			}
			break;
		case 3:
			if (timer++ > 180) {
				release();
			} else if (timer > 120) {
				frameIndex = 2;
			} else if (timer > 60) {
				frameIndex = 1;
			}
			break;
		case 2:
			if (frameIndex < Sprites.frameCount(imageIndex) - 1) {
				frameIndex++;
			} else {
				release();
			}
			break;
		case 4:
			if (frameIndex < Sprites.frameCount(imageIndex) - 1) {
				frameIndex++;
				if (TileMap.unitAt(target.x, target.y) >= 0) {
					release();
				}
			} else {
				if (timer > 3) {
					release();
				}
				frameIndex = 0;
				timer++;
			}
			break;
		}
	}

	private void release() {
		reset();
		owner.removeEntry(this);
	}	
	
	/**
	 * State -1 matches no case in update or render, so a reset label stays idle until it is
	 * started again.
	 */
	private void reset() {
		imageIndex = -1;
		frameIndex = 0;
		active = false;
		position.clear();
		target = null;
		text = null;
		timer = 0;
		state = -1;
		textWidth = 0;
	}
	
	public final void render(Graphics g) {
		switch (state) {
		case 1:
			if (text == null) {
				Strings.drawEntry(g, imageIndex, position.x, position.y, 2, 0);
			} else {
				Strings.drawText(g, text, position.x, position.y, 2, 0);
			}
			break;
		case 0:
			Strings.drawNumber(g, imageIndex, position.x - Viewport.scroll.x, position.y - Viewport.scroll.y, 1, 2);
			break;
		case 3:
		case 2:
		case 4:
			Sprites.drawSprite(g, imageIndex, frameIndex, position.x - Viewport.scroll.x, position.y - Viewport.scroll.y);
			break;
		}
	}
}
