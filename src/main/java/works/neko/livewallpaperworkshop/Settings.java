package works.neko.livewallpaperworkshop;

/**
 * Contains all the shared settings
 */
public class Settings {
    /**
     * Resolved under the LiveWallpaperMaker folder on external storage. A ".zip" ending in any
     * letter case loads sprites from the archive.
     */
    public static String filePath = "";       //name of the file we're using
    public static boolean loop = true;
    public static int frameSkip = 1;
    public static boolean smoothing = true;
    /**
     * Multiplies every sprite's size and the particles' speed.
     */
    public static float scale = 4f;       //scale
    public static float speed = 1f;
    public static int repeatCount = 1;
    public static boolean visible = true;
    public static boolean vsync = true;
    public static boolean debug = true;
    public static int frameCount = 0;
    public static boolean paused = false;
    public static int currentIndex = 0;
    public static float elapsedAccum = 0;
    public static float gravity = 1;


    public static int[] textureIds = new int[1];
}
