/*
 * Draws a textured quad with premultiplied-alpha blending, placed by a translate and a scale that
 * are rebuilt on every render call. The translate adds an offset of radius times 0.85 in the
 * direction of rotation minus 54 degrees, so rotation moves the quad around its position without
 * turning it. The setters store values, and onInitShader looks up the uAlpha location that render
 * writes each frame.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.render2.GlSprite;
import com.obvalix.common.render2.ModelMatrix;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.callback.GeometryCallback;

public class TiltedFacet54 extends GlSprite {
    private float alpha;
    /**
     * Stays -1 until onInitShader runs. OpenGL ES ignores uniform writes to location -1.
     */
    private int alphaUniform;
    private float edgeWidth;
    private float edgeHeight;
    /**
     * Stored after ScreenUtils.quarterOf, so it is in the same units as the converted position it
     * offsets. At zero, no offset is added.
     */
    private float radius;
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    private float positionX;
    private float positionY;
    /**
     * In degrees, since render passes it through Math.toRadians. It only sets the direction of the
     * offset.
     */
    private float rotation;

    public TiltedFacet54(Context context, boolean useWorldSpace, boolean point, GeometryCallback geometryCallback) {
        super(context, useWorldSpace, point, geometryCallback);
        this.alpha = 1.0f;
        this.alphaUniform = -1;
        this.rotation = 0.0f;
        this.edgeWidth = 0.0f;
        this.edgeHeight = 0.0f;
        this.radius = 0.0f;
        // A zero scale collapses the quad until setScale supplies non-zero values.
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
        // The factors ONE and ONE_MINUS_SRC_ALPHA expect colours already multiplied by alpha.
        ModelMatrix.enableBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture.getId());
        // The stride is 12 bytes for three position floats, and 8 bytes for the two
        // texture-coordinate floats below.
        GLES20.glVertexAttribPointer(this.shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getPositionHandle());
        GLES20.glVertexAttribPointer(this.shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.shaderProgram.getTexCoordHandle());
        // Four strip vertices form the quad as two triangles. The attributes and blending are
        // turned off afterwards so later draws start without them.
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
        // Full opacity until the first render writes the stored alpha.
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
        // glUniform1f writes to the current program, so this sprite's program is made current
        // first.
        this.shaderProgram.use();
        GLES20.glUniform1f(this.alphaUniform, this.alpha);
        this.matrixStack.loadIdentity();
        // offset the facet from its position along the rotated direction, without rotating it
        this.matrixStack.translate(ScreenUtils.quarterOf(this.positionX - (this.width * 0.5f)) + ((float) (this.radius * Math.cos(Math.toRadians(this.rotation - 54.0)))) * 0.85f, ScreenUtils.quarterOf((this.height * 0.5f) - this.positionY) + ((float) (Math.sin(Math.toRadians(this.rotation - 54.0)) * this.radius)) * 0.85f, 0.0f);
        this.matrixStack.scale(this.scaleX, this.scaleY, this.scaleZ);
        draw();
    }
}
