/*
 * Keeps a textured quad's shader, model matrix, texture and buffers for a subclass to draw.
 * setProgram must run before setProjection and draw, because both rely on the program and the
 * model matrix it creates. The subclass's render places the sprite and ends by calling draw, which
 * applies the matrix and calls onDraw only while the sprite is not hidden.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvalix.common.render2.callback.GeometryCallback;
import com.obvalix.common.render2.types.MeshType;
import com.obvalix.common.render2.types.ProjectionType;

import java.nio.FloatBuffer;

/** A textured quad placed by its subclass's render(), which ends in draw(). */
public abstract class GlSprite {
    protected ShaderProgram shaderProgram;
    protected ModelMatrix matrixStack;
    protected BitmapTexture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected int width;
    protected int height;
    private boolean shown = true;

    public GlSprite(Context context, boolean useWorldSpace, boolean point, GeometryCallback geometryCallback) {
    }

    public abstract void onDraw();

    protected abstract void onInitShader();

    public abstract void render();

    public void setProgram(ShaderProgram program) {
        shaderProgram = program;
        program.use();
        matrixStack = new ModelMatrix(program);
        onInitShader();
    }

    /** width and height are the surface's. */
    public void setProjection(ProjectionType type, int width, int height) {
        // The surface size is kept for the subclass, and the projection makes the z = 0 plane fill
        // that surface.
        this.width = width;
        this.height = height;
        GLConfig.project(shaderProgram, GLConfig.ProjectionMode.valueOf(type.name()), width, height, GLConfig.DEFAULT_FOVY);
    }

    public void initMesh(MeshType type, float x, float y, float width, float height, int depth) {
        vertexBuffer = GLConfig.plane(x, y, width, height);
        texCoordBuffer = GLConfig.planeTexCoords();
    }

    public void loadTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        // With recycleNeeded the current texture is refilled; otherwise each call makes a new one.
        texture = BitmapTexture.upload(texture, bitmap, setCurrent, recycleNeeded);
    }

    public void hide() {
        shown = false;
    }

    public void reset() {
        shown = true;
    }

    protected void draw() {
        if (shown) {
            matrixStack.apply();
            onDraw();
        }
    }
}
