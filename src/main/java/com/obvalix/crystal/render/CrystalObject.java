/*
 * Draws a textured, alpha-blended faceted shape made of five vertex buffers from a
 * CrystalGeometry, placed at a touch point and turned about the z axis. onLayout and setCenter
 * turn screen coordinates into the centered, y-up values held in center and downPos. The setters
 * store time, alpha and rotation, onUpdateUniforms sends them to shader uniforms and the model
 * matrix, and onDraw issues the draw calls. setMesh must run before onDraw, and onLayout before
 * setCenter, because setCenter divides by the laid-out width and height.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.obvalix.common.render2.ModelMatrix;
import com.obvalix.common.render2.RenderObject;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.scene.RenderConfig;
import com.obvalix.common.render2.scene.RenderGroup;
import com.obvalix.common.render2.scene.RenderInfo;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class CrystalObject extends RenderObject {
    private float alpha = 1.0f;
    private int alphaHandle = -1;
    private float rotation = 0.0f;
    private float duration = 0.0f;
    private CrystalGeometry mesh = null;
    /**
     * Touch point measured from the surface middle with y pointing up, after
     * ScreenUtils.quarterOf; it becomes the model translation.
     */
    private float[] center = new float[2];
    private int downPosHandle = -1;
    /**
     * center divided by the laid-out width and height; it is sent as uDownPos with y negated.
     */
    private float[] downPos = new float[2];
    private float height = 0.0f;
    private FloatBuffer ringBuffer = null;
    private float offset = 0.0f;
    private float time = 0.0f;
    private int radiusHandle = -1;
    private FloatBuffer capBuffer = null;
    private FloatBuffer tipBuffer = null;
    private int textureHandle = -1;
    private FloatBuffer backFaceBuffer = null;
    private FloatBuffer frontFaceBuffer = null;
    private float width = 0.0f;

    public CrystalObject(Context context, boolean useDepth, boolean outputAlpha, RenderConfig config) {
        super(context, useDepth, outputAlpha, config);
    }

    @Override // com.obvalix.common.render2.RenderObject
    public void onLayout(RenderGroup parent, float posX, float posY, float width, float height, int count) {
        this.width = ScreenUtils.quarterOf(width);
        this.height = ScreenUtils.quarterOf(height);
    }

    @Override // com.obvalix.common.render2.RenderObject
    public void onSurfaceChanged(RenderInfo renderInfo, int areaWidth, int areaHeight) {
        // glUniform writes to the program currently in use, so uSpaceInfo only lands in this
        // shader if its program is active here.
        super.setupViewport(renderInfo, areaWidth, areaHeight, 64.0f);
        GLES20.glUniform2f(shaderProgram.getUniformLocation("uSpaceInfo"), ScreenUtils.quarterOf(areaWidth), ScreenUtils.quarterOf(areaHeight));
    }

    public void setMesh(CrystalGeometry newMesh) {
        this.mesh = newMesh;
        // A null mesh throws NullPointerException here. onDraw reads only these cached buffers, so
        // a new mesh is drawn from the next frame on.
        this.frontFaceBuffer = this.mesh.getUpperGirdleBuffer();
        this.backFaceBuffer = this.mesh.getUpperBezelBuffer();
        this.ringBuffer = this.mesh.getLowerBezelBuffer();
        this.capBuffer = this.mesh.getStarBuffer();
        this.tipBuffer = this.mesh.getTableBuffer();
    }

    public void setDuration(float duration) {
        this.duration = ScreenUtils.quarterOf(duration);
    }

    public void setCenter(float centerX, float centerY) {
        // Example: with surfaceWidth 1080, surfaceHeight 1920 and a touch at (810, 480), quarterOf
        // receives 270 and 480, because x is measured from the middle and y is flipped to point
        // up.
        this.center[0] = ScreenUtils.quarterOf(centerX - (surfaceWidth * 0.5f));
        this.center[1] = ScreenUtils.quarterOf((surfaceHeight * 0.5f) - centerY);
        // Both operands went through quarterOf, so the ratio is unit-free; a width of zero from
        // onLayout gives an infinite or NaN result.
        this.downPos[0] = this.center[0] / this.width;
        this.downPos[1] = this.center[1] / this.height;
    }

    @Override // com.obvalix.common.render2.RenderObject
    public void setTexture(Bitmap bitmap, boolean setCurrent, boolean recycleNeeded) {
        // Selects unit 0 before the superclass uploads the bitmap, matching uTexture, which
        // onInitUniforms sets to sampler unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        super.setTexture(bitmap, setCurrent, recycleNeeded);
    }

    @Override // com.obvalix.common.render2.RenderObject
    protected void onDraw() {
        ModelMatrix.enableBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glEnableVertexAttribArray(shaderProgram.getPositionHandle());
        GLES20.glEnableVertexAttribArray(shaderProgram.getTexCoordHandle());
        // Each vertex takes 40 bytes, ten floats: the position at float 0 and the texture
        // coordinate at float 8. The cast to Buffer makes the call resolve to Buffer.position
        // rather than the covariant FloatBuffer override found in newer Java versions.
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.frontFaceBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.frontFaceBuffer).position(8));
        // 30 vertices drawn as separate triangles give 10 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.backFaceBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.backFaceBuffer).position(8));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.ringBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.ringBuffer).position(8));
        // Five 4-vertex strips of two triangles each; drawing them one by one keeps neighbouring
        // strips from being joined.
        for (int i = 0; i < 5; i++) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
        }
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.capBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.capBuffer).position(8));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 15);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.tipBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.tipBuffer).position(8));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 5);
        // Attribute arrays and blending are switched off again so this state does not carry into
        // later draws.
        GLES20.glDisableVertexAttribArray(shaderProgram.getPositionHandle());
        GLES20.glDisableVertexAttribArray(shaderProgram.getTexCoordHandle());
        ModelMatrix.disableBlend();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setOffset(float offset) {
        this.offset = ScreenUtils.quarterOf(offset);
    }

    public void setTime(float time) {
        this.time = ScreenUtils.quarterOf(time);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override // com.obvalix.common.render2.RenderObject
    protected void onInitUniforms() {
        this.radiusHandle = shaderProgram.getUniformLocation("uRadius");
        // uRadius starts at 0.1 until onUpdateUniforms replaces it with time on each frame.
        GLES20.glUniform1f(this.radiusHandle, 0.1f);
        this.downPosHandle = shaderProgram.getUniformLocation("uDownPos");
        this.radiusHandle = shaderProgram.getUniformLocation("uRadius");
        this.textureHandle = shaderProgram.getUniformLocation("uTexture");
        GLES20.glUniform1i(this.textureHandle, 0);
        this.alphaHandle = shaderProgram.getUniformLocation("uAlpha");
        // Uses whatever alpha was set before initialization; later changes reach the shader
        // through onUpdateUniforms.
        GLES20.glUniform1f(this.alphaHandle, this.alpha);
    }

    @Override // com.obvalix.common.render2.RenderObject
    protected void onUpdateUniforms() {
        // center is y-up, so negating y hands the shader the offset with y pointing down again.
        GLES20.glUniform2f(this.downPosHandle, this.downPos[0], -this.downPos[1]);
        GLES20.glUniform1f(this.radiusHandle, this.time);
        GLES20.glUniform1f(this.alphaHandle, this.alpha);
        // The model matrix is rebuilt from identity on each frame, translated to center and then
        // rotated by rotation about z.
        matrixStack.loadIdentity();
        matrixStack.translate(this.center[0], this.center[1], 0.0f);
        matrixStack.rotate(this.rotation, 0.0f, 0.0f, 1.0f);
        matrixStack.apply();
    }
}
