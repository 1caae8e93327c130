/*
 * Holds the single shared SpriteRenderer; setViewport replaces its projection matrix and its
 * viewport offset and size.
 */
package works.neko.livewallpaperworkshop;

public class SpriteHelper {
    public static SpriteRenderer renderer;

    public static void setViewport(float x, float y, float w, float h, float[] projection) {
        renderer.projectionMatrix = projection;
        renderer.offsetX = x;
        renderer.offsetY = y;
        renderer.width = w;
        renderer.height = h;
    }
}
