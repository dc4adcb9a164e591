/*
 * Loads a named set of frame images from .dat files under basePath. loadFile reads an int code and
 * a tag string. Frames are built only for code 400 with tag SEPNG8 (palette indexes, which need
 * loadPalette first, since palettes are static and shared) or SEPNG24 (four bytes per pixel);
 * anything else loads nothing. An optional mask picks which frames to build, and the pixel data of
 * skipped frames is read past so the stream stays aligned.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 引擎中图片资源对应的封装类
 *
 */
public final class ImageSet {
	public String name = null;
	protected Image[] images;
	public static String basePath = "/da/";
	private static int[][] palettes;
	private static int paletteCount = 0;

	public ImageSet() {
	}


	public final boolean isMissing(int frame) {
		if (images[frame] == null) {
			return true;
		}
		return false;
	}

	/**
	 * A palette length byte of 0 means 256 entries. Each entry is three values turned into ARGB:
	 * (10, 20, 30) becomes 0xFF0A141E, while magenta (255, 0, 255) becomes fully transparent
	 * 0x00FF00FF.
	 */
	public static void loadPalette(String file) throws IOException {
		DataReader reader;
		(reader = new DataReader()).open(basePath + file);
		short count;
		if ((count = reader.readCompactShort()) != 0) {
			new StringBuffer("颜色表数量为:").append(count).toString();
		}
		if (count > 0) {
			palettes = new int[count][];
			for (int i = 0; i < count; i++) {
				short len;
				if ((len = reader.readCompactShort()) == 0) {
					len = 256;
				}
				palettes[i] = new int[len];
				for (int idx = 0; idx < len; idx++) {
					short red = reader.readCompactShort();
					short green = reader.readCompactShort();
					short blue = reader.readCompactShort();
					int alpha;
					// 品红 (255,0,255) 视为透明色
					if (red == 255 && green == 0 && blue == 255) {
						alpha = 0;
					} else {
						alpha = 255;
					}
					palettes[i][idx] = alpha << 24 | red << 16 | green << 8 | blue;
				}
			}
		}
		reader.close();
	}

	public static void releasePalettes() {
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = null;
			}
			palettes = null;
		}
	}

	/**
	 * Frame 0 stands for the size of the whole set.
	 */
	public final int getHeight() {
		return images[0].getHeight();
	}

	public final int getWidth() {
		return images[0].getWidth();
	}

	public final int getHeight(int frame) {
		return images[frame].getHeight();
	}

	public final int getWidth(int frame) {
		return images[frame].getWidth();
	}

	public final int getFrameCount() {
		return images.length;
	}

	public final boolean nameEquals(String other) {
		if (name == null) {
			return false;
		}
		return name.equals(other);
	}

	public final void unload() {
		name = null;
		releaseImages();
	}

	private void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
		}
	}

	/**
	 * The image argument is unused. Alpha processing is on, so the top byte of each int is kept as
	 * transparency.
	 */
	private static Image createImage(Image image, int[] rgb, int width, int height) {
		Image img;
		return img = Image.createRGBImage(rgb, width, height, true);
	}

	/**
	 * Reads a SEPNG24 body: a frame count, then for each frame a width and height as var shorts
	 * and w*h pixels of four bytes. Java evaluates the reads left to right, so the order is alpha,
	 * red, green, blue, and FF 10 20 30 gives 0xFF102030. An existing array of the same length is
	 * reused, keeping frames already present; a different count releases them all.
	 */
	private void loadFrames(DataReader reader, boolean[] mask) throws IOException {
		boolean z = true;
		short count = reader.readShort();
		if (images == null) {
			images = new Image[count];
		} else if (images.length != count) {
			releaseImages();
			images = new Image[count];
		}
		for (int i = 0; i < count; i++) {
			short w = reader.readVarShort();
			short h = reader.readVarShort();
			int pixelCount = w * h;
			if (mask != null) {
				z = mask[i];
			}
			// Builds only frames that are missing and allowed by the mask. A frame the mask turns
			// off is dropped, and every skipped frame consumes w*h*4 bytes.
			if (images[i] == null && z) {
				int[] pixels = new int[pixelCount];
				for (int p = 0; p < pixelCount; p++) {
					pixels[p] = reader.readByte() << 24 & ~0xffffff |
							reader.readByte() << 16 & 0xff0000 | reader.readByte() << 8 & 0xff00 | reader.readByte() & 0xff;
				}
				images[i] = createImage(images[i], pixels, w, h);
				new StringBuffer("create Image:").append(i).toString();
			} else {
				if (!z && images[i] != null) {
					images[i] = null;
					new StringBuffer("delete Image:").append(i).toString();
				} else {
					new StringBuffer("skip Image:").append(i).toString();
				}
				reader.skipBytes(pixelCount << 2);
			}
		}
	}

	public final void loadFile(String path, boolean[] mask) throws IOException {
		DataReader reader;
		(reader = new DataReader()).open(path);
		int code = reader.readInt();
		String tag = reader.readString();
		// The SEPNG8 body follows loadFrames, except each built frame starts with one byte that,
		// shifted right by one, selects the palette (4 selects palette 2). One palette index
		// follows per pixel, and skipped frames consume w*h + 1 bytes.
		if (code == 400) {
			if (tag.equals("SEPNG8")) {
				boolean[] flags1 = mask;
				DataReader reader1 = reader;
				ImageSet set = this;
				boolean z = true;
				short count = reader1.readShort();
				if (set.images == null) {
					set.images = new Image[count];
				} else if (set.images.length != count) {
					set.releaseImages();
					set.images = new Image[count];
				}
				for (int i = 0; i < count; i++) {
					short w = reader1.readVarShort();
					short h = reader1.readVarShort();
					int pixelCount = w * h;
					if (flags1 != null) {
						z = flags1[i];
					}
					if (set.images[i] == null && z) {
						int[] pixels = new int[pixelCount];
						byte bits;
						int palIdx = (bits = reader1.readByte()) >> 1;
						for (int p = 0; p < pixelCount; p++) {
							pixels[p] = palettes[palIdx][reader1.readCompactShort()];
						}
						set.images[i] = createImage(set.images[i], pixels, w, h);
					} else {
						if (!z && set.images[i] != null) {
							set.images[i] = null;
							new StringBuffer("delete Image:").append(i).toString();
						} else {
							new StringBuffer("skip Image:").append(i).toString();
						}
						reader1.skipBytes(pixelCount + 1);
					}
				}
			} else if (tag.equals("SEPNG24")) {
				loadFrames(reader, mask);
			}
		}
		reader.close();
	}

	public static ImageSet create(int w, int h) {
		ImageSet img;
		(img = new ImageSet()).images = new Image[1];
		img.images[0] = Image.createImage(w, h);
		return img;
	}


	/**
	 * name is first set to the bare file name. reload compares it with basePath + file and then
	 * replaces it with that full path.
	 */
	public static ImageSet load(String file) throws IOException {
		new StringBuffer("se_loadImage:").append(file).toString();
		ImageSet img;
		(img = new ImageSet()).name = file;
		img.reload(basePath + file);
		return img;
	}

	/**
	 * A path without ".dat" only records the name and loads nothing.
	 */
	public final void reload(String path) throws IOException {
		if (nameEquals(path)) {
			return;
		}
		name = null;
		name = path;
		if (path.indexOf(".dat") != -1) {
			loadFile(path, null);
		}
	}

	public final void applyPalette(int id, int frame) {
		int[] pixels = new int[((Object[]) null).length - 3];
		int row = 0;
		int col = 0;
		byte bits;
		int palIdx = (bits = ((byte[]) null)[0]) >> 1;
		byte wb = ((byte[]) null)[1];
		byte hb = ((byte[]) null)[2];
		short w = wb < 0 ? (short) (wb + 256) : (short) wb;
		short h = hb < 0 ? (short) (hb + 256) : (short) hb;
		for (int p = 3; p < ((Object[]) null).length; p++) {
			byte raw;
			int value = (raw = ((byte[]) null)[p]) < 0 ? raw + 256 : raw;
			pixels[p - 3] = palettes[palIdx][value];
		}
		images[frame] = createImage(images[frame], pixels, w, h);
	}

}
