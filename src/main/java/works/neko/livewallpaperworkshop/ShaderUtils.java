/*
 * Builds a GL program in two steps: compileShader turns each source into a shader, and linkProgram
 * joins a vertex shader and a fragment shader. On failure both log the driver's message, delete
 * the failed object and return 0, so callers test for 0. The GLES20 calls need a current GL
 * context, so they belong on the GL thread.
 */
package works.neko.livewallpaperworkshop;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links them into a program.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * Returns the shader object, or 0 when compiling fails.
     */
    public static int compileShader(int type, String source) {
        int shaderId = GLES20.glCreateShader(type);
        if (shaderId == 0) {
            return 0;
        }
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            return 0;
        }
        return shaderId;
    }

    /**
     * Binds the attribute names, when given, to their index in the array before linking. Returns
     * the program, or 0 when linking fails.
     */
    public static int linkProgram(int vertexId, int fragmentId, String[] attributes) {
        int programId = GLES20.glCreateProgram();
        if (programId == 0) {
            return 0;
        }
        GLES20.glAttachShader(programId, vertexId);
        GLES20.glAttachShader(programId, fragmentId);
        if (attributes != null) {
            // Attribute locations take effect only at link time, so they are bound before
            // glLinkProgram; e.g. {"a_Position", "a_TexCoord"} get locations 0 and 1.
            for (int i = 0; i < attributes.length; i++) {
                GLES20.glBindAttribLocation(programId, i, attributes[i]);
            }
        }
        GLES20.glLinkProgram(programId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(programId));
            GLES20.glDeleteProgram(programId);
            return 0;
        }
        return programId;
    }
}
