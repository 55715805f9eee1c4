/*
 * Draws one textured quad with premultiplied-alpha blending, placed by a translate, a Z-axis
 * rotation and a scale that are rebuilt from scratch on every render call. The setters only store
 * values. render then writes the alpha uniform, builds the transform and calls draw. onInitShader
 * has to run before render, because render writes alpha to the uniform location that onInitShader
 * looks up.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.render2.GlSprite;
import com.obvalix.common.render2.ModelMatrix;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.callback.GeometryCallback;

public class FlatFacet extends GlSprite {
    /**
     * Opacity written to the uAlpha uniform on each render, where 1 is fully opaque.
     */
    private float alpha;
    /**
     * Uniform location, -1 until onInitShader looks it up. OpenGL ES ignores glUniform calls at
     * location -1, so alpha changes have no effect before then.
     */
    private int alphaUniform;
    private float edgeHeight;
    private float edgeWidth;
    private float rotation;
    private float positionX;
    private float positionY;
    private float radius;
    /**
     * Scale starts at zero on all three axes, which collapses the quad, so setScale must be given
     * non-zero values before the facet shows.
     */
    private float scaleX;
    private float scaleY;
    private float scaleZ;

    public FlatFacet(Context context, boolean useWorldSpace, boolean point, GeometryCallback geometryCallback) {
        super(context, useWorldSpace, point, geometryCallback);
        this.alpha = 1.0f;
        this.alphaUniform = -1;
        this.rotation = 0.0f;
        this.edgeWidth = 0.0f;
        this.edgeHeight = 0.0f;
        this.radius = 0.0f;
        this.scaleX = 0.0f;
        this.scaleY = 0.0f;
        this.scaleZ = 0.0f;
        this.positionX = 0.0f;
        this.positionY = 0.0f;
        resetAlpha();
    }

    private void resetAlpha() {
        this.alpha = 1.0f;
    }

    @Override
    public void onDraw() {
        // The blend pairing for colours already multiplied by alpha.
        ModelMatrix.enableBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        // Unit 0 is made active before binding, so the shader's sampler reads from texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.getId());
        // Stride 12 is three 4-byte floats per vertex; the 8 below is two floats
        // per texture coordinate.
        GLES20.glVertexAttribPointer(this.shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getPositionHandle());
        GLES20.glVertexAttribPointer(this.shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getTexCoordHandle());
        // Four vertices make the quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays and blending are switched off after the draw so that later draws by
        // other sprites start without them.
        GLES20.glDisableVertexAttribArray(this.shaderProgram.getPositionHandle());
        GLES20.glDisableVertexAttribArray(this.shaderProgram.getTexCoordHandle());
        ModelMatrix.disableBlend();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    /**
     * Stores the value after ScreenUtils.quarterOf, unlike setPosition, whose values are converted
     * only at render time.
     */
    public void setEdgeWidth(float f) {
        this.edgeWidth = ScreenUtils.quarterOf(f);
    }

    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    @Override
    protected void onInitShader() {
        this.shaderProgram.use();
        this.alphaUniform = this.shaderProgram.getUniformLocation("uAlpha");
        // Starts the shader at full opacity until render writes the stored alpha.
        GLES20.glUniform1f(this.alphaUniform, 1.0f);
    }

    public void setEdgeHeight(float f) {
        this.edgeHeight = ScreenUtils.quarterOf(f);
    }

    public void setRadius(float f) {
        this.radius = ScreenUtils.quarterOf(f);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void render() {
        // Writes to the current program, so this sprite's program is put in use first.
        this.shaderProgram.use();
        GLES20.glUniform1f(this.alphaUniform, this.alpha);
        // Starting from identity makes each frame's transform fresh rather than built on top of
        // the previous one.
        this.matrixStack.loadIdentity();
        // X is measured from the horizontal centre and Y is flipped, so a larger positionY moves
        // the quad the other way. For example, with width 200, height 400 and position (150, 100),
        // quarterOf receives 50 for X and 100 for Y.
        this.matrixStack.translate(ScreenUtils.quarterOf(this.positionX - (this.width * 0.5f)), ScreenUtils.quarterOf((this.height * 0.5f) - this.positionY), 0.0f);
        this.matrixStack.rotate(this.rotation, 0.0f, 0.0f, 1.0f);
        this.matrixStack.scale(this.scaleX, this.scaleY, this.scaleZ);
        draw();
    }
}
