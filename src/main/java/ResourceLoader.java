/*
 * Holds shared start-up values and reads the launch data file. loadData fills textLines, rawBytes
 * and the background colour and returns the image stored in the file; drawDialog paints a
 * full-screen yes/no prompt through painter and soundTable.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	static int zero = 0;
	static String versionCode = "017";
	static String modelName = "N5800";
	static String tag = "sms";
	static String title = "少年包拯";
	static boolean debugFlag = false;
	static String emptyText = "";
	static String[] textLines;
	public static GameMenu painter;
	static RankManager rankManager;
	static ScriptPlayer soundTable;
	static String aboutText = "";
	static int countA = 0;
	static int bgRed = 0;
	static int bgGreen = 0;
	static int bgBlue = 0;
	static int countB = 0;
	static byte[] rawBytes;
	static byte flagByte = 0;
	/** The text box state set at start-up, and the score upload page: 0 summary, 1 sending, 2 answer, 3 timed out. */
	static int panelState;
	static int uploadState;

	static Image splashImage;

	/**
	 * Layout: two single bytes, then nine strings each prefixed by a two-byte little-endian
	 * length, then a length-prefixed image that is absent when the length is 0. Strings 5 to 7
	 * must be integers for the red, green and blue of the background. Any failure is printed and
	 * caught; an image already decoded is still returned, otherwise null.
	 */
	static Image loadData(String path) {						// LoadData
		Image image = null;
		Object loader = null;
		textLines = new String[9];									// 9 行字符串
		rawBytes = new byte[2];									// 2 个字节
		loader = new Object();
		try {
			DataInputStream is = new DataInputStream(loader.getClass().getResourceAsStream(path));
			byte[] buf = new byte[1];
			is.read(buf);
			rawBytes[0] = buf[0];
			is.read(buf);
			rawBytes[1] = buf[0];
			for (int q = 0; q < 9; q++) {
				byte[] lengthBytes = new byte[2];
				is.readFully(lengthBytes);
				short len_2 = readShort(lengthBytes);
				byte[] str = new byte[len_2];
				is.readFully(str);

				textLines[q] = readString(str);
				System.out.println(new StringBuffer("data=")
						.append(textLines[q]).toString());
			}
			byte[] len = new byte[2];
			is.readFully(len);
			short imageLength = readShort(len);
			if (imageLength != 0) {
				byte[] imageBytes = new byte[imageLength];
				is.readFully(imageBytes);
				image = Image.createImage(imageBytes, 0,
						imageBytes.length);
			}
			is.close();
			bgRed = Integer.parseInt(textLines[5]);
			bgGreen = Integer.parseInt(textLines[6]);
			bgBlue = Integer.parseInt(textLines[7]);
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer("LoadData:").append(
					e.toString()).toString());
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Reads an unsigned low byte first: 0x10 then 0x02 gives 0x0210, 528; values above 32767 wrap
	 * to negative.
	 */
	private static short readShort(byte[] is) {// getShort
		short q = 0;
		short len_1 = (short) (is[0] & 0xff);
		short len_2 = (short) (is[1] & 0xff);
		len_2 = (short) (len_2 << 8);
		q = (short) (len_2 | len_1);
		return q;
	}

	private static String readString(byte[] is)// 获取String
	{
		String s = "";
		try {
			s = new String(is, "UTF-8").trim();
		} catch (Exception ex) {
			System.out.println(new StringBuffer("getString:").append(
					ex.toString()).toString());
		}
		return s;
	}

	static void drawDialog(GraphicsWrapper ctx, int yes, boolean no) {//  确定否背景图
		ctx.setColor(0);
		ctx.fillRect(0, 0, World.screenWidth , World.screenHeight );
		ctx.setColor(16777215);
		// At stage 0 the text one index after yes is shown.
		if(GameState.stage==0){
			painter.setText(soundTable.getText(yes + 1), World.screenWidth -30, World.screenHeight -30,
					false,0);
		}else{
			painter.setText(soundTable.getText(yes), World.screenWidth -30, World.screenHeight -30, false,
					0);}
		painter.draw(ctx, 10, 10);
		// Anchors 36 and 40 place the labels at the bottom-left and bottom-right corners.
		ctx.drawString("是", 0, World.screenHeight, 36);
		ctx.drawString("否", World.screenWidth, World.screenHeight, 40);


	}
}
