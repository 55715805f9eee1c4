package com.obvalix.common.render2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A layer's projection, and the projections and quad that every layer shares. Positions are pixels
 * divided by 4 (ScreenUtils.quarterOf), centred on the surface, y up.
 */
public class GLConfig {
    public enum ProjectionMode {
        ORTHO, FRUSTUM
    }

    /** A layer's blend mode; AlphaLayer switches on its ordinal. */
    public interface LayerMode {
        int ordinal();
    }

    /** Maps a layer's depth, its distance into the screen, to z. */
    public static class DepthMapper {
        public static float toZ(float depth) {
            return -depth;
        }
    }

    public static final float DEFAULT_FOVY = 64.0f;
    // Ortho layers lie within this distance of z = 0, so the overlays at z -100 are the farthest.
    private static final float ORTHO_DEPTH = 128.0f;

    ProjectionMode projectionMode = ProjectionMode.ORTHO;

    public ProjectionMode getProjectionMode() {
        return projectionMode;
    }

    /**
     * Uploads to the program's uPMatrix a projection in which the z = 0 plane fills the surface.
     * FRUSTUM looks from where that holds for the vertical field of view fovy, in degrees.
     */
    public static void project(ShaderProgram program, ProjectionMode mode, int width, int height, float fovy) {
        float halfWidth = ScreenUtils.quarterOf(width) * 0.5f;
        float halfHeight = ScreenUtils.quarterOf(height) * 0.5f;
        float[] matrix = new float[16];
        if (mode == ProjectionMode.FRUSTUM) {
            float eye = halfHeight / (float) Math.tan(Math.toRadians(fovy * 0.5f));
            Matrix.perspectiveM(matrix, 0, fovy, halfWidth / halfHeight, eye * 0.25f, eye * 4.0f);
            Matrix.translateM(matrix, 0, 0.0f, 0.0f, -eye);
        } else {
            Matrix.orthoM(matrix, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, -ORTHO_DEPTH, ORTHO_DEPTH);
        }
        program.use();
        GLES20.glUniformMatrix4fv(program.getUniformLocation("uPMatrix"), 1, false, matrix, 0);
    }

    /** A width x height pixel quad centred on (x, y), as a triangle strip of 4 vertices. */
    static FloatBuffer plane(float x, float y, float width, float height) {
        float left = ScreenUtils.quarterOf(x - width * 0.5f);
        float right = ScreenUtils.quarterOf(x + width * 0.5f);
        float bottom = ScreenUtils.quarterOf(y - height * 0.5f);
        float top = ScreenUtils.quarterOf(y + height * 0.5f);
        return floatBuffer(left, bottom, 0.0f, right, bottom, 0.0f, left, top, 0.0f, right, top, 0.0f);
    }

    /** The plane's texture coordinates; v runs down the bitmap. */
    static FloatBuffer planeTexCoords() {
        return floatBuffer(0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
