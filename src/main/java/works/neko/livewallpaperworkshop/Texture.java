/*
 * Loads an image from a folder or from an entry inside a zip file and uploads it as an OpenGL ES
 * 2.0 texture, keeping the image's pixel size for layout. Both loaders follow the same steps:
 * release the current texture, take a name from the shared Settings.nextTextureId counter, decode
 * the image as unscaled ARGB_8888, bind it, set the filters and the optional edge clamp, upload
 * it, and recycle the bitmap. The GLES20 calls need a current GL context on the calling thread.
 */
package works.neko.livewallpaperworkshop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Texture {
    /**
     * A glId of 0 marks "no texture", because GL never treats name 0 as a texture object.
     */
    public Texture() {
        glId = 0;
    }
    
    /**
     * The texture is deleted only when GL reports the name as a live texture; otherwise glId keeps
     * its current value.
     */
    public void release() {
        if (GLES20.glIsTexture(glId)) {
            GLES20.glDeleteTextures(1, new int[]{glId}, 0);
            glId = 0;
        }
    }

    /**
     * The path is a folder and is joined to the file name with "/". If decoding fails, the method
     * returns after glId is assigned but before anything is bound or uploaded, and width and
     * height keep their previous values.
     */
    public void loadFromFile(String path, String filename, TextureFilter filter, boolean clampEdges) {
        release();
        // The name comes from the shared Settings.nextTextureId counter and is bumped on every load,
        // so each load uses a new name.
        glId = Settings.nextTextureId;
        Settings.nextTextureId++;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the decoded size equal to the file's pixel size on any screen
        // density.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path + "/" + filename, options);

        if (bitmap == null)
            return;
        
        width = (float)bitmap.getWidth();
        height = (float)bitmap.getHeight();
        
        // Any filter other than NEAREST falls back to linear filtering.
        int f = filter == TextureFilter.NEAREST ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, f);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, f);
        // Without clamping, the wrap modes stay at the values the texture object already has
        // (GL_REPEAT for a new name).
        if (clampEdges) 
        {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        // The pixels are copied into GL here, so the bitmap can be recycled straight after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    /**
     * The filename is the zip file. Entries are scanned in order, and the first one whose name
     * exactly equals the entry is decoded straight from the stream. An IOException is swallowed
     * and leaves the bitmap null, which ends in the same early return as a missing entry.
     */
    public void loadFromZip(String filename, String entry, TextureFilter filter, boolean clampEdges) {
        release();
        Bitmap bitmap = null;
        ZipEntry ze;
        
        glId = Settings.nextTextureId;
        Settings.nextTextureId++;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (FileInputStream fis = new FileInputStream(filename);
             ZipInputStream zis = new ZipInputStream(fis)) {
            while((ze = zis.getNextEntry()) != null) {
                if(ze.getName().equals(entry)) {
                    bitmap = BitmapFactory.decodeStream(zis, null, options);
                    break;
                }
            }
        } catch  (IOException e) {
            
        }
        
        if (bitmap == null)
            return;
        width = (float)bitmap.getWidth();
        height = (float)bitmap.getHeight();
        // From here on the steps are the same as in loadFromFile.
        int f = filter == TextureFilter.NEAREST ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, f);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, f);
        if (clampEdges) 
        {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }
    
    int glId;
    /**
     * The image size in pixels, stored as floats so the scene can use it for layout.
     */
    float width, height;
}
