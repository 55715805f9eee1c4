/*
 * Keeps one 4x4 model matrix for a shader program and uploads it to the uMMatrix uniform, plus
 * static blend switches shared by every caller. Callers reset with loadIdentity, stack transforms,
 * then call apply. apply selects the program before uploading, since glUniform writes to the
 * current program.
 */
package com.obvalix.common.render2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.Vector;

public class ModelMatrix {
	// Tracks whether blending was turned on, so disableBlend() only restores state when needed
	private static boolean blendEnabled = false;
	
	public static void disableBlend() {
		if (!blendEnabled) {
			return;
		}
		// Re-enables the depth test even when the matching enable call left it on.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		blendEnabled = false;
	}
	
	public static void enableBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, boolean disableDepth) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
		if (disableDepth) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		blendEnabled = true;
	}
	
	public static void enableBlend(boolean disableDepth) {
		GLES20.glEnable(GLES20.GL_BLEND);
		// Standard alpha blending for color; the result's alpha is the source alpha plus (1 -
		// source alpha) times the destination alpha.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		if (disableDepth) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		blendEnabled = true;
	}
	
	private int matrixHandle;
	private ShaderProgram shaderProgram;
	private float[] matrix = new float[16];
	private Vector<float[]> matrixStack = new Vector<float[]>();

	public ModelMatrix(ShaderProgram shaderProgram) {
		matrixHandle = -1;
		this.shaderProgram = shaderProgram;
		matrixStack.clear();
		initMatrix();
	}

	private void initMatrix() {
		matrixHandle = shaderProgram.getUniformLocation("uMMatrix");
		Matrix.setIdentityM(matrix, 0);
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
	}

	/**
	 * Each transform post-multiplies, so a later call acts on vertices first: after translate then
	 * scale, vertices are scaled before being moved.
	 */
	public void scale(float x, float y, float z) {
		Matrix.scaleM(matrix, 0, x, y, z);
	}

	public void rotate(float angle, float x, float y, float z) {
		Matrix.rotateM(matrix, 0, angle, x, y, z);
	}

	public void loadIdentity() {
		Matrix.setIdentityM(matrix, 0);
	}

	public void translate(float x, float y, float z) {
		Matrix.translateM(matrix, 0, x, y, z);
	}

	public void apply() {
		shaderProgram.use();
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
	}
}
