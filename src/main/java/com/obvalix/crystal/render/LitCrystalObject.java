/*
 * Draws a lit, alpha-blended shape of five vertex buffers from a CrystalGeometry, whose vertices
 * carry a normal as well as position and texture coordinates. onLayout, setCenter and the setters
 * store sizes, the touch point, time, alpha and rotation. onUpdateUniforms first places two lights
 * from time and duration in updateLights, then uploads the downPos, radius and alpha uniforms, the
 * model matrix and an inverse rotation matrix. onDraw binds the textures and draws each part.
 * setMesh and setBackgroundBitmap must both run before onDraw, which dereferences the buffers and
 * the background texture.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.obvalix.common.render2.BitmapTexture;
import com.obvalix.common.render2.ModelMatrix;
import com.obvalix.common.render2.RenderObject;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.scene.RenderConfig;
import com.obvalix.common.render2.scene.RenderGroup;
import com.obvalix.common.render2.scene.RenderInfo;
import com.xlocker.core.sdk.LogUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class LitCrystalObject extends RenderObject {
    private float alpha = 1.0f;
    private int alphaHandle = -1;
    private float rotation = 0.0f;
    private float duration = 0.0f;
    private CrystalGeometry mesh = null;
    private float[] center = new float[2];
    private int downPosHandle = -1;
    private float[] downPos = new float[2];
    private float height = 0.0f;
    private int inverseRotateHandle = -1;
    /**
     * Reused on every frame to build the uInverseRotateMatrix uniform without allocating a new
     * array.
     */
    private float[] rotationMatrix = new float[16];
    private int lightPos2Handle = -1;
    private int lightPosHandle = -1;
    private FloatBuffer ringBuffer = null;
    private float offset = 0.0f;
    private float time = 0.0f;
    private int radiusHandle = -1;
    private FloatBuffer capBuffer = null;
    private FloatBuffer tipBuffer = null;
    /**
     * Created by setBackgroundBitmap; until then updateBackground only logs and onDraw throws
     * NullPointerException.
     */
    private BitmapTexture backgroundTexture = null;
    private FloatBuffer backFaceBuffer = null;
    private FloatBuffer frontFaceBuffer = null;
    private float width = 0.0f;

    public LitCrystalObject(Context context, boolean useDepth, boolean outputAlpha, RenderConfig config) {
        super(context, useDepth, outputAlpha, config);
    }

    @Override
    public void onLayout(RenderGroup parent, float posX, float posY, float width, float height, int count) {
        this.width = ScreenUtils.quarterOf(width);
        this.height = ScreenUtils.quarterOf(height);
    }

    @Override
    public void onSurfaceChanged(RenderInfo renderInfo, int areaWidth, int areaHeight) {
        // glUniform writes to the program currently in use, so uSpaceInfo only reaches this shader
        // if its program is active after setupViewport.
        super.setupViewport(renderInfo, areaWidth, areaHeight, 64.0f);
        GLES20.glUniform2f(shaderProgram.getUniformLocation("uSpaceInfo"), ScreenUtils.quarterOf(areaWidth), ScreenUtils.quarterOf(areaHeight));
    }

    public void setMesh(CrystalGeometry newMesh) {
        this.mesh = newMesh;
        // A null mesh throws NullPointerException here, and the cached buffers are what onDraw
        // reads.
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
        // Example: with a 720 by 1280 surface and a touch at (360, 1000), quarterOf receives 0 and
        // -360, so a point below the middle gets a negative y.
        this.center[0] = ScreenUtils.quarterOf(centerX - (surfaceWidth * 0.5f));
        this.center[1] = ScreenUtils.quarterOf((surfaceHeight * 0.5f) - centerY);
        // Both values went through quarterOf, so the ratio is unit-free; a zero width or height
        // from onLayout gives an infinite or NaN result.
        this.downPos[0] = this.center[0] / this.width;
        this.downPos[1] = this.center[1] / this.height;
    }

    public void updateBackground(Bitmap bitmap, boolean setCurrent) {
        // Logs and does nothing when no background texture exists yet or no bitmap is given;
        // otherwise the existing texture is updated in place rather than replaced.
        if (this.backgroundTexture == null || bitmap == null) {
            LogUtil.e("quilt CrystalObject", "mTextureBG or bitmap is null");
        } else {
            this.backgroundTexture.update(bitmap, setCurrent);
        }
    }

    @Override
    protected void onDraw() {
        ModelMatrix.enableBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        // With a duration of 0 this is infinite or NaN, and it is only passed to bindTexture.
        float progress = this.time / this.duration;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The background texture goes on unit 0 first, and each bindTexture call below binds the
        // object's own texture to that same unit before a part is drawn.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.backgroundTexture.getId());
        GLES20.glEnableVertexAttribArray(shaderProgram.getPositionHandle());
        GLES20.glEnableVertexAttribArray(shaderProgram.getNormalHandle());
        GLES20.glEnableVertexAttribArray(shaderProgram.getTexCoordHandle());
        bindTexture(progress, 1.0f);
        // Ten floats make up each 40-byte vertex: the position at float 0, the normal at 3 and the
        // texture coordinate at 6, with floats 8 and 9 skipped by the stride.
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.frontFaceBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getNormalHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.frontFaceBuffer).position(3));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.frontFaceBuffer).position(6));
        // 30 vertices drawn as separate triangles give 10 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
        bindTexture(progress, 0.9f);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.backFaceBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getNormalHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.backFaceBuffer).position(3));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.backFaceBuffer).position(6));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
        bindTexture(progress, 0.8f);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.ringBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getNormalHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.ringBuffer).position(3));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.ringBuffer).position(6));
        // Five separate 4-vertex strips start at 0, 4, 8, 12 and 16; one
        // call over all 20 vertices would join them with extra triangles.
        for (int i = 0; i < 5; i++) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
        }
        bindTexture(progress, 0.7f);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.capBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getNormalHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.capBuffer).position(3));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.capBuffer).position(6));
        // 15 vertices drawn as separate triangles give 5 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 15);
        bindTexture(progress, 0.6f);
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.tipBuffer).position(0));
        GLES20.glVertexAttribPointer(shaderProgram.getNormalHandle(), 3, GLES20.GL_FLOAT, false, 40, ((Buffer) this.tipBuffer).position(3));
        GLES20.glVertexAttribPointer(shaderProgram.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 40, ((Buffer) this.tipBuffer).position(6));
        // 5 vertices make 3 triangles sharing the first vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 5);
        // All three attribute arrays and blending are switched off so this state does not carry
        // into later draws.
        GLES20.glDisableVertexAttribArray(shaderProgram.getPositionHandle());
        GLES20.glDisableVertexAttribArray(shaderProgram.getNormalHandle());
        GLES20.glDisableVertexAttribArray(shaderProgram.getTexCoordHandle());
        ModelMatrix.disableBlend();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setOffset(float offset) {
        this.offset = ScreenUtils.quarterOf(offset);
    }

    public void setBackgroundBitmap(Bitmap textureBG, boolean reUseTexture) {
        // Each call creates a new BitmapTexture, which updateBackground then refreshes in place.
        this.backgroundTexture = new BitmapTexture(textureBG, reUseTexture);
    }

    public void setTime(float time) {
        this.time = ScreenUtils.quarterOf(time);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    // Moves the second light around the center and the first light inward as the time advances.
    private void updateLights() {
        double angle;
        // With a duration of 0, rate is infinite or NaN, so both comparisons below fail and the
        // angle becomes 0.
        float rate = this.time / this.duration;
        if (rate <= 1.0f) {
            // Over rates 0 to 1 the second light makes one full turn, over 1 to 2 it turns back,
            // and after 2 it rests at angle 0; for example, rate 0.25 gives an angle of pi/2.
            angle = rate * Math.PI * 2.0d;
        } else if (rate <= 2.0f) {
            angle = (2.0f - rate) * Math.PI * 2.0d;
        } else {
            angle = 0.0d;
        }
        // The orbit radius equals time, so the light spirals outward: at rate 0.25 and time t,
        // light 2 sits at (center.x, center.y + t, 0.7 t).
        float rad = (float) Math.cos(angle) * this.time;
        float y = (float) Math.sin(angle) * this.time;
        GLES20.glUniform3f(this.lightPos2Handle, this.center[0] + rad, y + this.center[1], 0.7f * this.time);
        // When duration is 0 this skips the upload, and uLightPos keeps its previous value.
        if (this.duration != 0.0f) {
            // rate is clamped at 0.6: rate 0.3 gives (0.35 width, 0.35 height, 30), and any rate
            // from 0.6 up gives (0.2 width, 0.2 height, 60).
            float area = rate > 0.6f ? 0.6f : rate;
            GLES20.glUniform3f(this.lightPosHandle, this.width * 0.5f * (1.0f - area), this.height * 0.5f * (1.0f - area), 100.0f * area);
        }
    }

    private void bindTexture(float rate, float scale) {
        // Binds the object's texture on the active unit, which onDraw has set to unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
    }

    @Override // com.obvalix.common.render2.RenderObject
    protected void onInitUniforms() {
        this.radiusHandle = shaderProgram.getUniformLocation("uRadius");
        GLES20.glUniform1f(this.radiusHandle, 0.1f);
        // The light positions receive values only from updateLights on each frame.
        this.lightPosHandle = shaderProgram.getUniformLocation("uLightPos");
        this.lightPos2Handle = shaderProgram.getUniformLocation("uLightPos2");
        this.downPosHandle = shaderProgram.getUniformLocation("uDownPos");
        this.inverseRotateHandle = shaderProgram.getUniformLocation("uInverseRotateMatrix");
        this.alphaHandle = shaderProgram.getUniformLocation("uAlpha");
        GLES20.glUniform1f(this.alphaHandle, this.alpha);
    }

    @Override // com.obvalix.common.render2.RenderObject
    protected void onUpdateUniforms() {
        // The lights are placed first, from the same time, duration, center and size used by the
        // rest of the frame.
        updateLights();
        GLES20.glUniform2f(this.downPosHandle, this.downPos[0], -this.downPos[1]);
        GLES20.glUniform1f(this.radiusHandle, this.time);
        GLES20.glUniform1f(this.alphaHandle, this.alpha);
        matrixStack.loadIdentity();
        matrixStack.translate(this.center[0], this.center[1], 0.0f);
        matrixStack.rotate(this.rotation, 0.0f, 0.0f, 1.0f);
        matrixStack.apply();
        // Matrix.rotateM by the negated angle in degrees about z inverts a z rotation by rotation
        // degrees; the result is uploaded without transposing.
        Matrix.setIdentityM(this.rotationMatrix, 0);
        Matrix.rotateM(this.rotationMatrix, 0, -this.rotation, 0.0f, 0.0f, 1.0f);
        GLES20.glUniformMatrix4fv(this.inverseRotateHandle, 1, false, this.rotationMatrix, 0);
    }
}
