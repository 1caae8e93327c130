/*
 * Process-wide static settings read directly by the sprite and rendering classes.
 */
package works.neko.livewallpaperworkshop;

/**
 * Contains all the shared settings
 */
public class Settings {
    /**
     * Appended to the LiveWallpaperMaker folder on external storage by the loaders; a .zip ending
     * makes them read from that archive.
     */
    public static String filePath = "";       //name of the file we're using
    public static boolean forceReload = true;
    public static int frameSkip = 1;
    public static boolean integerScale = true;
    /**
     * Multiplies sprite sizes and movement in the sprite classes, so 4 turns a 16-pixel frame into
     * 64 units.
     */
    public static float scale = 4f;       //scale
    public static float renderScale = 1f;
    public static int nextTextureId = 1;
    public static boolean showScreen = true;
    public static boolean showCharacters = true;
    public static boolean showParticles = true;
    public static int swipeMode = 0;
    public static boolean gyroscope = false;
    public static int baseOffset = 0;
    public static float horizontalOffset = 0;
    public static float horizontalFactor = 1;


    public static int[] maxTextureSize = new int[1];
}
