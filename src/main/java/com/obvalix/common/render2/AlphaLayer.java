/*
 * Draws one textured quad at a screen offset, scale and depth, with an alpha uniform of 1.
 * updateTransform turns the pixel offset into a centered, quartered model translation and uploads
 * alpha. draw then sets blending from blendMode, binds the texture and the tightly packed position
 * and optional texcoord arrays, and draws a four-vertex strip.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.opengl.GLES20;

public class AlphaLayer extends BaseLayer {
	private int alphaHandle;
	private float alpha;

	@Override
	protected void initAlphaUniform() {
		shader.use();
		alphaHandle = shader.getUniformLocation("uAlpha");
		GLES20.glUniform1f(alphaHandle, 1.0f);
	}

	@Override
	public void updateTransform() {
		GLES20.glUniform1f(alphaHandle, alpha);
		modelMatrix.loadIdentity();
		
		// Moves the origin from the top-left to the view center with y up, then quarters it. With
		// viewWidth 1080 and offsetX 0, x = (0 - 540) / 4 = -135.
		float x = ScreenUtils.quarterOf(offsetX - viewWidth * 0.5f);
		float y = ScreenUtils.quarterOf(viewHeight * 0.5f - offsetY);
		// In FRUSTUM mode z stays 0; otherwise depth goes through GLConfig.DepthMapper.
		if (glConfig.getProjectionMode() == GLConfig.ProjectionMode.FRUSTUM) {
			modelMatrix.translate(x, y, 0.0f);
		} else {
			modelMatrix.translate(x, y, GLConfig.DepthMapper.toZ(depth));
		}
		modelMatrix.scale(scaleX, scaleY, scaleZ);
		applyTransform();
	}
	
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private float scaleZ = 1.0f;
	private float offsetX = 0f;
	private float offsetY = 0f;
	
	public AlphaLayer(Context ctx, boolean isDirectZ, boolean bumpTextureMode, GLConfig.LayerMode callback) {
		super(ctx, isDirectZ, bumpTextureMode, callback);
		alphaHandle = -1;
		alpha = 1.0f;
	}

	@Override
	public void draw() {
		// Ordinals 0 and 1 turn blending off, 2 turns on alpha blending with the depth test off,
		// and any other ordinal leaves the current state.
		switch (blendMode.ordinal()) {
		case 0:
		case 1:
			ModelMatrix.disableBlend();
			break;
		case 2:
			ModelMatrix.enableBlend(true);
			break;
		default:
			break;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
		GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
		if (hasTexCoords) {
			GLES20.glVertexAttribPointer(shader.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
			GLES20.glEnableVertexAttribArray(shader.getTexCoordHandle());
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(shader.getPositionHandle());
		if (hasTexCoords) {
			GLES20.glDisableVertexAttribArray(shader.getTexCoordHandle());
		}
		ModelMatrix.disableBlend();
	}
	
	@Override
	public void init(GLConfig.ProjectionMode mode, int width, int height) {
		super.init(mode, width, height);
	}

	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}
}
