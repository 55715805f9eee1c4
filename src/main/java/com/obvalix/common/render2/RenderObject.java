/*
 * A drawable that builds and projects its own mesh through hooks rather than the shared quad.
 * setProgram binds the shader, creates the model matrix and lets onInitUniforms look up uniforms.
 * setProjection then records the surface size and projection mode in renderInfo and calls
 * onSurfaceChanged, which can call setupViewport to upload the projection with its own field of
 * view. initMesh hands the layout to onLayout with the object as its own parent, and render,
 * unless hidden, uses the program, refreshes uniforms and draws.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvalix.common.render2.scene.RenderConfig;
import com.obvalix.common.render2.scene.RenderGroup;
import com.obvalix.common.render2.scene.RenderInfo;
import com.obvalix.common.render2.types.MeshType;
import com.obvalix.common.render2.types.ProjectionType;

/** An object that draws its own mesh, laying it out and setting its uniforms in the hooks. */
public abstract class RenderObject implements RenderGroup {
    protected ShaderProgram shaderProgram;
    protected ModelMatrix matrixStack;
    protected BitmapTexture texture;
    protected int surfaceWidth;
    protected int surfaceHeight;
    /**
     * Starts as FRUSTUM, as RenderInfo sets it, and each setProjection call overwrites it.
     */
    private final RenderInfo renderInfo = new RenderInfo();
    private boolean shown = true;

    public RenderObject(Context context, boolean useDepth, boolean outputAlpha, RenderConfig config) {
    }

    public abstract void onLayout(RenderGroup parent, float posX, float posY, float width, float height, int count);

    public abstract void onSurfaceChanged(RenderInfo renderInfo, int areaWidth, int areaHeight);

    protected abstract void onDraw();

    protected abstract void onInitUniforms();

    protected abstract void onUpdateUniforms();

    public void setProgram(ShaderProgram program) {
        shaderProgram = program;
        program.use();
        matrixStack = new ModelMatrix(program);
        onInitUniforms();
    }

    /** Leaves the program in use for onSurfaceChanged. */
    public void setProjection(ProjectionType type, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        renderInfo.projectionMode = GLConfig.ProjectionMode.valueOf(type.name());
        shaderProgram.use();
        onSurfaceChanged(renderInfo, width, height);
    }

    protected void setupViewport(RenderInfo renderInfo, int areaWidth, int areaHeight, float fovy) {
        // fovy is in degrees; with FRUSTUM the eye stands back just far enough that the z = 0
        // plane fills areaWidth x areaHeight.
        GLConfig.project(shaderProgram, renderInfo.projectionMode, areaWidth, areaHeight, fovy);
    }

    public void initMesh(MeshType type, float x, float y, float width, float height, int count) {
        onLayout(this, x, y, width, height, count);
    }

    public void loadTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        setTexture(bitmap, setCurrent, recycleNeeded);
    }

    public void setTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        // With recycleNeeded the current texture is refilled; without it a new texture replaces
        // the reference.
        texture = BitmapTexture.upload(texture, bitmap, setCurrent, recycleNeeded);
    }

    public void replaceTexture(BitmapTexture texture) {
        this.texture = texture;
    }

    public void hide() {
        shown = false;
    }

    public void reset() {
        shown = true;
    }

    public void render() {
        if (shown) {
            shaderProgram.use();
            onUpdateUniforms();
            onDraw();
        }
    }
}
