// Stand-in: an empty copy of an Android 16 (SDK 36) class that android-all 15 lacks. Robolectric
// 4.18.1's WallpaperManager shadow names it, so without it anything touching WallpaperManager fails
// with NoClassDefFoundError. Nothing here uses it.
package android.app.wallpaper;

/**
 * Has no members, unlike the Android class.
 */
public final class WallpaperDescription {
}
