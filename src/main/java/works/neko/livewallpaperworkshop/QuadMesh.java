/*
 * Builds one unit quad, a square from -0.5 to 0.5 centred on the origin and drawn as two
 * triangles. Its vertex, index, texture and normal arrays are copied into direct, native-order
 * buffers for GL. It also holds the matrices, shader handles and viewport fields that
 * SpriteRenderer fills and uses when drawing.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Quad object
 *
 */

public class QuadMesh {
    float[] vertexCoords =  new float[]{
            -0.5f, 0.5f, 0.0f,
            -0.5f, -0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
    };

    float[] normalCoords =  new float[]{
            0f, 0f, -1.0f,
            0f, 0f, -1.0f,
            0f, 0f, -1.0f,
            0f, 0f, -1.0f
    };

    short[] indices = {
            0, 1, 2,
            0, 2, 3
    };

    float[] texCoords = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };

    float[] projectionMatrix = new float[16];
    int programId;
    int positionHandle;
    int mvpHandle;
    int opacityHandle;

    FloatBuffer vertexBuffer;
    ShortBuffer indexBuffer;
    FloatBuffer texCoordBuffer;
    FloatBuffer normalBuffer;

    float[] transformMatrix = new float[16];
    float[] mvpMatrix = new float[16];

    /**
     * Viewport offset and size, written by SpriteHelper.setViewport; drawQuad adds offsetX and
     * offsetY to every quad position.
     */
    float offsetX;
    float offsetY;
    float width;
    float height;

    /**
     * Each buffer is direct and in native byte order, and its position is reset to 0 after put,
     * because put leaves it at the end and GL reads from the current position.
     */
    public QuadMesh(Context ctx) {
        //floatbuffer allocation sizes specified in bytes
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCoords.length * 4);   //float = 32 bits = 4 bytes
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();

        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);    //short = 16 bits = 2 bytes
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);

        ByteBuffer tb = ByteBuffer.allocateDirect(texCoords.length * 4);    //float = 32 bits = 4 bytes
        tb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tb.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);

        ByteBuffer nb = ByteBuffer.allocateDirect(normalCoords.length * 4);   //float = 32 bits = 4 bytes
        nb.order(ByteOrder.nativeOrder());
        normalBuffer = nb.asFloatBuffer();
        normalBuffer.put(normalCoords);
        ((Buffer) normalBuffer).position(0);
    }
}
