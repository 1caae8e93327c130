/*
 * Draws textured quads on QuadMesh's geometry with a shader program linked from two raw resources.
 * After construction, setupHandles must run with the program in use to bind the attributes and
 * look up the uniforms. Each sprite is then drawn by bindTexture followed by drawQuad, which
 * builds the model-view-projection matrix from the current viewport fields.
 */
package works.neko.livewallpaperworkshop;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Handles rendering of a quad using a texture for graphics
 */

public class SpriteRenderer extends QuadMesh {
    int samplerHandle;
    int texCoordHandle;

    /**
     * GLES20 calls need a GL context current on the calling thread, so construction must happen
     * where one is.
     */
    public SpriteRenderer(Context ctx) {
        super(ctx);


        String vertexShader = RawResourceReader.readRawResource(ctx, R.raw.vshader_quad_sprite);
        String fragmentShader = RawResourceReader.readRawResource(ctx, R.raw.fshader_quad_sprite);

        int vertexId = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentId = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        programId = ShaderUtils.linkProgram(vertexId, fragmentId, null);
    }

    public void setupHandles() {
        GLES20.glUseProgram(programId);

        positionHandle = GLES20.glGetAttribLocation(programId,  "vertex_position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, vertexBuffer);

        samplerHandle = GLES20.glGetUniformLocation(programId,  "sampler_texture_1");

        texCoordHandle = GLES20.glGetAttribLocation(programId,  "texture_coordinate");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        mvpHandle = GLES20.glGetUniformLocation(programId,  "modelviewprojection_matrix");
        opacityHandle = GLES20.glGetUniformLocation(programId,  "opacity");
    }

    /**
     * Only values above 1 are clamped; values below 0 pass through.
     */
    public void setOpacity(float opacity) {
        if (opacity > 1.0f) {
            opacity = 1.0f;
        }

        GLES20.glUniform1f(opacityHandle, opacity);
    }

    public void drawQuad(float x, float y, float scaleX, float scaleY, float rotX, float rotY, float rotZ, float opacity) {
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        // The quad is moved to the centre of the target rectangle and then scaled, so it covers
        // x..x+scaleX: x 10 and scaleX 64 give centre 42 and edges 10 and 74. Rotations, in
        // degrees, turn it about that centre.
        Matrix.translateM(transformMatrix, 0, offsetX + x + (scaleX / 2), offsetY + y + (scaleY / 2.0f), 0);

        if (rotX != 0) {
            Matrix.rotateM(transformMatrix, 0, rotX, 1.0f, 0, 0);
        }

        if (rotY != 0) {
            Matrix.rotateM(transformMatrix, 0, rotY, 0, 1.0f, 0);
        }

        if (rotZ != 0) {
            Matrix.rotateM(transformMatrix, 0, rotZ, 0, 0, 1.0f);
        }

        Matrix.scaleM(transformMatrix, 0, scaleX, scaleY, 1.0f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transformMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(opacityHandle, opacity);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * Always uses texture unit 0 and points the sampler at it.
     */
    public void bindTexture(int texId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(samplerHandle, 0);
    }

    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }
}
