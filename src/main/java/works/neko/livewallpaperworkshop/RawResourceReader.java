/*
 * Loads a raw resource into a String: readRawResource opens the resource, hands the stream to
 * readText, and closes it afterwards.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw resources as text.
 */
public class RawResourceReader {
    /**
     * Returns the whole resource as UTF-8 text, or null when it cannot be read.
     */
    public static String readRawResource(Context context, int resourceId) {
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            return readText(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, leaving it open.
     */
    static String readText(InputStream inputStream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            text.write(buffer, 0, length);
        }
        // Decoding once at the end keeps intact a multi-byte character that spans two reads.
        return text.toString("UTF-8");
    }
}
