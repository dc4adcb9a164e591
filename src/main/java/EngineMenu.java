/**
 * STUB: the list of running effects of GameMode.
 */
public final class EngineMenu {
	int size;
	Object[] entries = new Object[0];

	void stopAll() {}
	void release(int index) {}
	void clear() {}
}
