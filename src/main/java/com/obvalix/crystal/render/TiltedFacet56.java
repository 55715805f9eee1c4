/*
 * Draws a textured quad with premultiplied-alpha blending. It is moved out from its position by
 * radius times 0.73 in the direction of rotation minus 56.5 degrees, then turned by rotation about
 * the Z axis. The transform is rebuilt from identity on each render, after the alpha uniform
 * looked up in onInitShader is written. The setters only store values, and scale starts at zero,
 * so setScale is needed before the quad has any size.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.render2.GlSprite;
import com.obvalix.common.render2.ModelMatrix;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.callback.GeometryCallback;

public class TiltedFacet56 extends GlSprite {
    private float alpha;
    /**
     * Stays -1 until onInitShader runs. OpenGL ES ignores uniform writes to location -1, so
     * earlier alpha changes are not applied.
     */
    private int alphaUniform;
    private float edgeWidth;
    private float edgeHeight;
    /**
     * Held in quarterOf units, matching the converted position it is added to.
     */
    private float radius;
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    private float positionX;
    private float positionY;
    /**
     * In degrees: it goes through Math.toRadians for the offset and is passed straight into
     * rotate.
     */
    private float rotation;

    public TiltedFacet56(Context context, boolean useWorldSpace, boolean point, GeometryCallback geometryCallback) {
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
        // The blend factors ONE and ONE_MINUS_SRC_ALPHA expect premultiplied colours.
        ModelMatrix.enableBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.getId());
        // The strides are 12 bytes for three position floats and 8 bytes for two texture floats.
        GLES20.glVertexAttribPointer(this.shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getPositionHandle());
        GLES20.glVertexAttribPointer(this.shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getTexCoordHandle());
        // A four-vertex strip draws two triangles. The arrays and blending are switched off
        // afterwards so they do not carry into other draws.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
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
        // Opaque until render writes the stored alpha.
        GLES20.glUniform1f(this.alphaUniform, 1.0f);
    }

    public void setEdgeHeight(float f) {
        this.edgeHeight = ScreenUtils.quarterOf(f);
    }

    /**
     * Converted when set, unlike setPosition, whose values are converted inside render.
     */
    public void setRadius(float f) {
        this.radius = ScreenUtils.quarterOf(f);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void render() {
        // glUniform1f writes to whichever program is current, so this sprite's program is put in
        // use first.
        this.shaderProgram.use();
        GLES20.glUniform1f(this.alphaUniform, this.alpha);
        this.matrixStack.loadIdentity();
        // offset the facet from its position along the rotated direction
        this.matrixStack.translate(ScreenUtils.quarterOf(this.positionX - (this.width * 0.5f)) + ((float) (this.radius * Math.cos(Math.toRadians(this.rotation - 56.5)))) * 0.73f, ScreenUtils.quarterOf((this.height * 0.5f) - this.positionY) + ((float) (Math.sin(Math.toRadians(this.rotation - 56.5)) * this.radius)) * 0.73f, 0.0f);
        // The same rotation value drives both the offset and this turn, so the quad turns as it
        // moves around its position.
        this.matrixStack.rotate(this.rotation, 0.0f, 0.0f, 1.0f);
        this.matrixStack.scale(this.scaleX, this.scaleY, this.scaleZ);
        draw();
    }
}
