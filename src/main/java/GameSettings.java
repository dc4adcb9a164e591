/*
 * Holds the cell width, two letter widths and line height used for text layout, and measures
 * strings with the font it is given. When enabled is set, setMetrics reads these from the font and
 * replaces any width or height of zero or less with a fixed value; otherwise it writes fixed
 * values.
 */
import javax.microedition.lcdui.Font;

public final class GameSettings {
    protected Font font;
    public boolean enabled = false;
    public byte cellWidth = 16;
    private byte mWidth = 16;
    private byte smallWidth = 16;
    public byte lineHeight = 20;

    /**
     * enabled is always false at this point, so the constructor keeps the fixed
     * 16/16/16/20 defaults.
     */
    public GameSettings(Font fontToTest) {
        font = fontToTest;
        if (enabled) {
            setMetrics((byte)16, (byte)16, (byte)8, (byte)20);
        }

    }

    /**
     * Measures the whole string in one charsWidth call over its character array.
     */
    public final int measureText(String str) {
        char[] charArray = str.toCharArray();
        return font.charsWidth(charArray, 0, charArray.length);
    }

    public final void setMetrics(byte baseWidth, byte charWidthM, byte charWidthm, byte height) {
        if (enabled) {
            // Each width is cast to byte, so a glyph 128 to 255 pixels wide turns negative and
            // takes the fallback below.
            cellWidth = (byte)font.charWidth('国');
            mWidth = (byte)font.charWidth('M');
            smallWidth = (byte)font.charWidth('m');
            lineHeight = (byte)font.getHeight();
            if (cellWidth <= 0) {
                cellWidth = 16;
            }

            if (mWidth <= 0) {
                mWidth = charWidthM;
            }

            if (smallWidth <= 0) {
                smallWidth = 8;
            }

            if (lineHeight <= 0) {
                lineHeight = 20;
            }
        } else {
            cellWidth = 16;
            mWidth = charWidthM;
            smallWidth = 8;
            lineHeight = 20;
        }

    }
}
