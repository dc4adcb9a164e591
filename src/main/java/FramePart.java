/**
 * A frame piece: kind, group and layer bytes plus a short position and size.
 */
final class FramePart {

	byte kind;
	byte group;
	byte layer;
	short x;
	short y;
	short width;
	short height;

	public FramePart() {
	}

}
