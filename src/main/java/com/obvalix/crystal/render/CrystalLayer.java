/*
 * Draws one textured quad pushed back to z -100 with a settable alpha. setAlpha only stores the
 * value; updateTransform uploads it along with the translation, so a change shows after the next
 * update.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.render2.BaseLayer;
import com.obvalix.common.render2.GLConfig;
import com.obvalix.common.render2.ModelMatrix;

public class CrystalLayer extends BaseLayer {
	private int alphaHandle;
	private float alpha;

	@Override
	protected void initAlphaUniform() {
		// The program is selected first because glUniform1f writes to the current program. Until
		// this runs, alphaHandle is -1, and GL ignores uploads to location -1.
		shader.use();
		alphaHandle = shader.getUniformLocation("uAlpha");
		GLES20.glUniform1f(alphaHandle, 1.0f);
	}

	@Override
	public void updateTransform() {
		GLES20.glUniform1f(alphaHandle, alpha);
		modelMatrix.loadIdentity();
		modelMatrix.translate(0.0f, 0.0f, -100.0f);
		applyTransform();
	}

	public CrystalLayer(Context context, boolean isDirectZ, boolean bumpTextureMode, GLConfig.LayerMode callback) {
		super(context, isDirectZ, bumpTextureMode, callback);
		alphaHandle = -1;
		resetAlpha();
	}

	private void resetAlpha() {
		alpha = 1.0f;
	}
	
	@Override
	public void draw() {
		// Same factors as ModelMatrix.enableBlend, but with the depth test left on; the closing
		// disableBlend re-enables the depth test anyway.
		ModelMatrix.enableBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
		GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
		GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(shader.getPositionHandle());
		GLES20.glDisableVertexAttribArray(shader.getTexCoordHandle());
		ModelMatrix.disableBlend();
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
