/**
 * Fixed-capacity stack of ints: push returns false once capacity is reached, and pop returns the
 * most recent value, or -1 when empty.
 */
public final class IntStack {

	private int[] items;
	private int size;
	private int capacity;

	public IntStack(int capacity) {
		items = new int[capacity];
		this.capacity = capacity;
		this.size = 0;
	}

	public final boolean push(int value) {
		if (size < capacity) {
			items[size++] = value;

			return true;

		} else {
			size = capacity - 1;
			System.err.println("FixedStack overflow");
			return false;
		}
	}

	public final int pop() {
		if (size > 0) {
			return items[--size];
		} else {
			size = 0;
			return -1;
		}
	}
}
