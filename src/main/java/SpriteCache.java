/*
 * Keeps per-slot character resources in parallel static arrays: an ImageSet, a flag byte,
 * compacted frame and action byte tables, a file name and a key, all indexed by the same slot
 * number. init sizes the arrays and marks every key free. loadCharacter fills one slot from three
 * files, findFreeSlot finds an empty slot, and releaseSprites or destroy empty slots again. Slots
 * below firstSceneSlot are left in place by releaseSprites(false) and emptied only by
 * releaseSprites(true) or destroy. loadCharacter and findFreeSlot index the arrays without null
 * checks, so init must run before them.
 */
import java.io.IOException;

public final class SpriteCache
{
	/**
	 * Each entry is the table built by loadFrames for that slot, or null when the slot is empty.
	 */
	static byte[][] frameData = null;

	static byte[][] actionData = null;

	static byte[] auxData;

	static byte[] auxIndex;
	static ImageSet[] sprites = null;
	static byte[] spriteFlags = null;

	static String[] spriteNames = null;
	private static short[] spriteKeys = null;

	static byte[] sharedData;

	/**
	 * Dividing index between the slots releaseSprites(false) keeps and the ones it empties; set by
	 * init.
	 */
	static int firstSceneSlot = 0;

	private static short[] altKeys;

	/**
	 * Prepended to the .frm and .act file names in loadCharacter, but not to the .dat name.
	 */
	public static String pathPrefix;

	protected SpriteCache()
	{
	}

	/**
	 * Empties every slot, including those below firstSceneSlot, before dropping the arrays; init
	 * must run again before anything is loaded.
	 */
	protected static void destroy()
	{
		releaseSprites(true);
		frameData = null;
		actionData = null;
		sprites = null;
		spriteFlags = null;
		spriteNames = null;
		spriteKeys = null;
		altKeys = null;

		auxData = null;
		auxIndex = null;
		sharedData = null;

		auxData = null;
		auxIndex = null;
		sharedData = null;

		pathPrefix = null;
		System.gc();
	}

	/**
	 * num is the slot count, and each parallel array gets exactly num entries.
	 */
	protected static void init(int num, int firstSlot)
	{
		int i = 0;
		try
		{
			firstSceneSlot = firstSlot;

			sprites = new ImageSet[num];
			spriteFlags = new byte[num];
			frameData = new byte[num][];
			actionData = new byte[num][];
			spriteNames = new String[num];
			spriteKeys = new short[num];
			// 1000 marks a free slot
			for (i = 0; i < spriteKeys.length; i++)
			{
				spriteKeys[i] = 1000;
			}
		} catch (Exception e)
		{
			new StringBuffer("NewSpriteTypeList Err: ").append(e.toString()).toString();
		}
	}

	/**
	 * Unloads each ImageSet before dropping it and resets the slot's key to the free marker, so
	 * findFreeSlot can reuse the slot. With clear the loop starts at 0 instead of firstSceneSlot.
	 * Does nothing while sprites is null.
	 */
	protected static void releaseSprites(boolean clear)
	{
		try
		{
			if (sprites != null)
			{
				// without clear, slots below firstSceneSlot are kept
				if (!clear)
					for (int i = firstSceneSlot; i < sprites.length; i++)
					{
						frameData[i] = null;
						actionData[i] = null;
						spriteNames[i] = null;
						spriteKeys[i] = 1000;

						if (sprites[i] != null)
						{
							sprites[i].unload();
							sprites[i] = null;

							if (spriteFlags[i] != -1) spriteFlags[i] = -1;

						}
					}
				else
				{
					for (int i = 0; i < sprites.length; i++)
					{
						frameData[i] = null;
						actionData[i] = null;
						spriteNames[i] = null;
						spriteKeys[i] = 1000;

						if (sprites[i] != null)
						{
							sprites[i].unload();
							sprites[i] = null;

							if (spriteFlags[i] != -1) spriteFlags[i] = -1;

						}
					}
				}
			}
		} catch (Exception e)
		{
			new StringBuffer("DestoryCharacterData Err: ").append(e.toString()).toString();
		}
	}

	protected static void loadCharacter(short key, String fileName, int slot) throws IOException
	{
		try
		{
			byte indx = -1;
			short key1 = key;
			// nothing is loaded if the key is already in use
			for (int i = 0; i < spriteKeys.length; i++)
			{
				// Finding the key in any slot, not only in the target slot, skips the load.
				if (spriteKeys[i] == key1 && spriteKeys[i] != 999) { indx = (byte) i; break; }
			}

			if (indx == -1)
			{
				// An occupied target slot is left untouched and the method returns without
				// loading.
				if (sprites[slot] != null)
				{
					new StringBuffer("LoadCharacterData Err: SpriteImg[").append(slot).append("] is not empty").toString();
					return;
				}
				short key2 = key;

				// The image set is read from fileName plus .dat without pathPrefix, while the
				// frame and action tables below use pathPrefix.
				sprites[slot] = ImageSet.load(new StringBuffer(String.valueOf(fileName)).append(".dat").toString());

				spriteFlags[slot] = -1;

				frameData[slot] = loadFrames(new StringBuffer(String.valueOf(pathPrefix)).append(fileName).append(".frm").toString());

				actionData[slot] = loadActions(new StringBuffer(String.valueOf(pathPrefix)).append(fileName).append(".act").toString());

				spriteNames[slot] = fileName;
				// The key is stored last, after all three loads have returned; a stored key marks
				// the slot as taken for findFreeSlot and for the key check above.
				spriteKeys[slot] = key;
			}
		} catch (Exception e)
		{
			new StringBuffer("LoadCharacterData Err").append(e.toString()).append("FileName: ").append(fileName).toString();
			// Rethrown, so the caller sees any load failure.
			throw e;
		}
	}

	/**
	 * Returns the first slot at or after type whose key is the free marker 1000, or -1 if none is
	 * free; with keys {5, 1000, 1000} and type 2 it returns 2.
	 */
	protected static int findFreeSlot(int type)
	{
		int slot = -1;
		int i;
		for (i = type; i < sprites.length; i++)
		{
			if (spriteKeys[i] == 1000)
			{
				slot = i;
				break;
			}
		}

		return slot;
	}

	/**
	 * Reads the frame file twice, first to size the buffer and then to fill it. The buffer holds
	 * the two count bytes, the index entries, then each frame's 8 + 7*n bytes. With two frames of
	 * n = 1 and n = 3 the size is 2 + 6 + 15 + 29 = 52, and the frames start at offsets 8 and 23.
	 */
	private static byte[] loadFrames(String path) throws IOException
	{

		short count = 0; // frame数
		byte[] frameBytes = null;
		byte[] frameCount = new byte[2];
		short frameDataLen = 0;

		try
		{
			DataReader is;
			(is = new DataReader()).open(path);
			is.skipBytes(20);
			frameDataLen = 2;

			// first pass: work out the buffer size
			count = (short) is.readShort();
			frameDataLen += (3 * count);

			short sLength = 0;
			for (int i = 0; i < count; i++)
			{
				sLength = is.readCompactShort();
				frameDataLen += 8 + (7 * sLength);
				is.skipBytes(8 + (7 * sLength));
			}
			is.close();

			// second pass: a 3-byte entry per frame (offset low, offset high, length), then the frame data
			is.open(path);
			frameBytes = new byte[frameDataLen];
			is.skipBytes(20);

			frameCount[0] = is.readByte();
			frameCount[1] = is.readByte();
			// The count is rebuilt from the two raw bytes, the first being the low byte, and the
			// same bytes are copied to the start of the buffer.
			count = (short) ((frameCount[1] << 8) | (frameCount[0] & 0xFF));
			frameBytes[0] = frameCount[0];
			frameBytes[1] = frameCount[1];
			// From here frameDataLen is the write offset, starting just past the index entries.
			frameDataLen = (short) (2 + 3 * count);

			for (int i = 0; i < count; i++)
			{
				sLength = is.readCompactShort();

				frameBytes[2 + i * 3] = (byte) (frameDataLen & 0xFF);
				frameBytes[3 + i * 3] = (byte) (frameDataLen >> 8);

				// Only the low 8 bits of n are kept in the entry.
				frameBytes[4 + i * 3] = (byte) sLength;

				is.readBytes(frameBytes, frameDataLen, 8 + (7 * sLength));

				frameDataLen += (8 + (7 * sLength));
			}
			is.close();
		} catch (Exception e)
		{
			new StringBuffer("LoadFrames Err: ").append(e.toString()).append(path).toString();
			throw e;
		}
		return frameBytes;
	}

	/**
	 * Same two-pass shape as loadFrames. Each action's 8-byte entry holds its offset (low byte,
	 * then high byte), five bytes copied from the file and its step count. One action with two
	 * steps gives 2 + 8 + 24 = 34 bytes, with the steps starting at offset 10. The local array
	 * shadows the static actionData field, which this method does not change.
	 */
	private static byte[] loadActions(String path) throws IOException
	{
		byte[] actionData = null;
		int count = 0;
		byte[] counts = new byte[2];
		short Len = 0, moCount = 0;

		try
		{
			DataReader is;
			(is = new DataReader()).open(path);
			is.skipBytes(20);

			// first pass: work out the buffer size
			count = is.readShort();
			Len = (short) (2 + (count * 8));
			for (int i = 0; i < count; i++)
			{
				is.skipBytes(20);
				moCount = is.readCompactShort();
				Len += 12 * moCount;
				is.skipBytes(5 + 22 * moCount);
			}
			is.close();

			// second pass: an 8-byte entry per action, then 12 bytes per step
			is.open(path);
			actionData = new byte[Len];

			is.skipBytes(20);

			counts[0] = is.readByte();
			counts[1] = is.readByte();
			count = (counts[1] << 8) | (counts[0] & 0xFF);
			actionData[0] = counts[0];
			actionData[1] = counts[1];
			Len = (short) (2 + 8 * count);

			for (int i = 0; i < count; i++)
			{
				// skip the action name
				is.skipBytes(20);
				moCount = is.readCompactShort();
				actionData[2 + 8 * i] = (byte) (Len & 0xFF);
				actionData[3 + 8 * i] = (byte) (Len >> 8);

				is.readBytes(actionData, 4 + 8 * i, 5);
				actionData[9 + 8 * i] = (byte) moCount;

				// each step is 22 bytes in the file, of which 12 are kept
				for (int j = 0; j < moCount; j++)
				{
					// Step bytes 0 to 2 are kept; after that, bytes 4, 6, ..., 20 are kept and
					// bytes 3, 5, ..., 21 are read and dropped.
					actionData[Len + j * 12] = is.readByte();
					actionData[Len + j * 12 + 1] = is.readByte();
					actionData[Len + j * 12 + 2] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 3] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 4] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 5] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 6] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 7] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 8] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 9] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 10] = is.readByte();
					is.readByte();
					actionData[Len + j * 12 + 11] = is.readByte();
					is.readByte();
				}

				// Len moves past this action's steps, so the next action's offset points after
				// them.
				Len += moCount * 12;
			}

			is.close();
		} catch (Exception e)
		{
			new StringBuffer("LoadAction Err: ").append(e.toString()).append(path).toString();
			throw e;
		}
		return actionData;
	}
}
