/**
 * Holds one animation record: mode, kind, group, layer and flip bytes, an origin and offset, a hit
 * box, and a parts array that clearParts nulls slot by slot before dropping it.
 */
final class AnimationData {

	byte mode;
	byte kind;
	byte group;
	byte layer;
	byte flip;

	public short originX;
	public short originY;
	public short offsetX;
	public short offsetY;

	byte rotation;
	byte scale;
	byte partCount;
	FramePart[] parts;
	byte hitX;
	byte hitY;
	byte hitW;
	byte hitH;

	public AnimationData() {
	}

	public final void clearParts() {
		int i = 0;
		if (parts != null) {
			for (i = 0; i < parts.length; i++) {
				if (parts[i] != null) {
					parts[i] = null;
				}
			}
			parts = null;
		}
	}

}
