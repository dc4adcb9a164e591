/*
 * Mutable static screen size, tile size and offsets shared program-wide; the offsets start at
 * zero.
 */
package unnamed;

/**
 * Screen and tile size settings.
 */
public final class ScreenConfig {
    public static int screenWidth = 120;
    public static int screenHeight = 160;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int offsetX;
    public static int offsetY;
}
