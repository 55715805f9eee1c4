/*
 * Draws one textured quad. setProgram must run first, since it binds the shader and builds the
 * model matrix that projection and rendering both use. setProjection or init then uploads the
 * projection for the surface size, initMesh builds the quad in quarter-pixel units, and a texture
 * is loaded from a bitmap. Each render uses the program, lets the subclass update its transform
 * and draws, unless hide has been called since the last reset.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvalix.common.render2.types.MeshType;
import com.obvalix.common.render2.types.ProjectionType;

import java.nio.FloatBuffer;

/** A textured plane quad drawn with its own model matrix; subclasses set alpha and transform. */
public abstract class BaseLayer {
    protected ShaderProgram shader;
    protected ModelMatrix modelMatrix;
    protected BitmapTexture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected boolean hasTexCoords = false;
    protected final GLConfig glConfig = new GLConfig();
    protected final GLConfig.LayerMode blendMode;
    protected int viewWidth;
    protected int viewHeight;
    protected float depth;
    private boolean shown = true;

    public BaseLayer(Context context, boolean isDirectZ, boolean bumpTextureMode, GLConfig.LayerMode blendMode) {
        this.blendMode = blendMode;
    }

    protected abstract void initAlphaUniform();

    public abstract void updateTransform();

    public abstract void draw();

    public void setProgram(ShaderProgram program) {
        shader = program;
        program.use();
        modelMatrix = new ModelMatrix(program);
        initAlphaUniform();
    }

    public void setProjection(ProjectionType type, int width, int height) {
        // ProjectionType and GLConfig.ProjectionMode share their constant names, so valueOf by
        // name maps ORTHO to ORTHO and FRUSTUM to FRUSTUM.
        init(GLConfig.ProjectionMode.valueOf(type.name()), width, height);
    }

    public void init(GLConfig.ProjectionMode mode, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        glConfig.projectionMode = mode;
        GLConfig.project(shader, mode, width, height, GLConfig.DEFAULT_FOVY);
    }

    public void initMesh(MeshType type, float x, float y, float width, float height, int depth) {
        // x and y are the quad's centre in pixels; a 320 x 480 quad at (0, 0) spans -40 to 40 by
        // -60 to 60 once quartered.
        vertexBuffer = GLConfig.plane(x, y, width, height);
        texCoordBuffer = GLConfig.planeTexCoords();
        hasTexCoords = true;
        this.depth = depth;
    }

    public void loadTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        setTexture(bitmap, setCurrent, recycleNeeded);
    }

    /**
     * With recycleNeeded the bitmap refills the existing texture; without it, or before any
     * texture exists, each call makes a new one.
     */
    public void setTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        texture = BitmapTexture.upload(texture, bitmap, setCurrent, recycleNeeded);
    }

    public void replaceTexture(BitmapTexture texture) {
        this.texture = texture;
    }

    public void loadBitmap(Bitmap bitmap, boolean setCurrent) {
        setTexture(bitmap, setCurrent, false);
    }

    /** Puts the bitmap into the layer's texture. */
    public void setBitmap(Bitmap bitmap) {
        setTexture(bitmap, true, true);
    }

    protected void applyTransform() {
        modelMatrix.apply();
    }

    public void hide() {
        shown = false;
    }

    public void reset() {
        shown = true;
    }

    public void render() {
        if (shown) {
            shader.use();
            updateTransform();
            draw();
        }
    }
}
