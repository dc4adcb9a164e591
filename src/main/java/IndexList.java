/**
 * A linked list of slot indexes kept in two link arrays, used as the draw order of RenderQueue.
 */
public final class IndexList {
	short head;
	short tail;
	short size;
	short[] nextLinks;
	short[] prevLinks;

	public IndexList(short capacity) {
		nextLinks = new short[capacity];
		prevLinks = new short[capacity];
		for (short i = 0; i < capacity; i++) {
			nextLinks[i] = (short) ((i + 1) % capacity);
			prevLinks[i] = (short) ((i + capacity - 1) % capacity);
		}
	}

	public final short next(short index) {
		return nextLinks[index];
	}

	/** Appends a slot at the tail and returns it, or -1 when the list is full. */
	public final short add() {
		if (size >= nextLinks.length) {
			return -1;
		}
		short slot = tail;
		tail = nextLinks[tail];
		size++;
		return slot;
	}
}
