/*
 * Fixed pool of FloatingLabel entries, built on first use, with an IntStack of free slot indices
 * handing slots out and taking them back. addVisibleEntry and addText pop a slot and start a
 * label, and removeEntry pushes a label's slot back. updateEntries and drawEntries scan the array
 * but stop after activeCount active labels, so activeCount has to match the number of active
 * labels for all of them to be reached.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {
	private IntStack freeIndices;
	private FloatingLabel[] entries;
	/**
	 * Sets the array size when the entries are first built; after that, setCapacity only changes
	 * the cutoff used by addVisibleEntry, and only to a value below the array length.
	 */
	private int capacity = 80;
	private int activeCount = 0;

	public SpritePool(int maxCount) {
		this.capacity = maxCount;
		this.freeIndices = new IntStack(maxCount);		
	}

	private void ensureEntries() {
		if (this.entries == null) {
			this.entries = new FloatingLabel[this.capacity];
			for (int i = 0; i < this.entries.length; ++i) {
				this.entries[i] = new FloatingLabel(this, i);
				this.freeIndices.push(i);
			}
		}
	}

	public final boolean addVisibleEntry(final int id, final int mode, final int x, final int y) {
		this.ensureEntries();
		// Mode 1 entries are always placed. Other entries are dropped, yet still reported as
		// added, when they lie off screen or activeCount already exceeds capacity.
		if (mode != 1 && (!Viewport.viewRect.contains(x, y) || this.activeCount > this.capacity)) {
			return true;
		}
		final int index;
		// A negative pop means no slot is free, and the caller gets false.
		if ((index = this.freeIndices.pop()) >= 0) {
			++this.activeCount;
			this.entries[index].setAnimation(id, mode, x, y);
			return true;
		}
		return false;
	}

	public final boolean addText(final String text) {
		this.ensureEntries();
		final int index;
		if ((index = this.freeIndices.pop()) >= 0) {
			++this.activeCount;
			this.entries[index].setText(text);
			return true;
		}
		return false;
	}

	public final void removeEntry(final FloatingLabel sprite) {
		--this.activeCount;
		if (this.activeCount < 0) {
			this.activeCount = 0;
		}
		this.freeIndices.push(sprite.slot);
	}

	public final void setCapacity(final int capacity) {
		this.ensureEntries();
		if (capacity >= 0 && capacity < this.entries.length) {
			this.capacity = capacity;
		}
	}

	public final void updateEntries() {
		this.ensureEntries();
		FloatingLabel label = null;
		int updated = 0;
		for (int i = 0; i < this.entries.length; ++i) {
			if ((label = this.entries[i]).active) {
				label.update();
				++updated;
				if (updated >= this.activeCount) {
					return;
				}
			}
		}
	}

	public final void drawEntries(final Graphics graphics) {
		this.ensureEntries();
		FloatingLabel label = null;
		int drawn = 0;
		for (int i = 0; i < this.entries.length; ++i) {
			if ((label = this.entries[i]).active) {
				if (label.state == 1 || Viewport.viewRect.contains(label.position)) {
					label.render(graphics);
				}
				++drawn;
				if (drawn >= this.activeCount) {
					return;
				}
			}
		}
	}
}
