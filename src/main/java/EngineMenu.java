/**
 * The running effects of GameMode: the talk box and the item message each hold a slot here while
 * they show (both are TextLayout boxes). GameController2.clearScene stops them all and releases
 * every slot still held; stopGame clears the list before it drops the engine.
 */
public final class EngineMenu {
	/** Slots in use: entries below size may be null once released. */
	int size;
	/** Room for the two effects GameMode shows, the talk and the message. */
	Object[] entries = new Object[2];

	/** Puts an effect into the first free slot and returns that slot. */
	int add(Object entry) {
		int index = 0;
		while (index < size && entries[index] != null) {
			index++;
		}
		entries[index] = entry;
		if (index == size) {
			size++;
		}
		return index;
	}

	/** Stops every effect: each box drops its text, so it draws nothing more. */
	void stopAll() {
		for (int i = 0; i < size; i++) {
			if (entries[i] != null) {
				((TextLayout) entries[i]).clear();
			}
		}
	}

	/** Frees a slot; size shrinks past the free slots at its end. */
	void release(int index) {
		entries[index] = null;
		while (size > 0 && entries[size - 1] == null) {
			size--;
		}
	}

	void clear() {
		for (int i = 0; i < entries.length; i++) {
			entries[i] = null;
		}
		size = 0;
	}
}
