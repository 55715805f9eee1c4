/*
 * Builds the faces of a ten-sided cut gem as five direct float buffers for GL. The constructor
 * fills one shared array of 25 vertices, each 10 floats of position, normal and two texture
 * coordinate pairs. Each builder then picks vertices from it by index and copies them through
 * appendVertices, which gives every vertex of a face the same face normal. Indices 0-9 form the
 * outer ring at radius 1 and z 0, 10-19 a middle ring, and 20-24 an inner pentagon. Each ring's z
 * equals (1 - radius) times a slope, so the shape rises toward its center.
 */
package com.obvalix.crystal.render;

import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.Vec3;
import com.xlocker.core.sdk.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class CrystalGeometry {
	/**
	 * 36 degrees splits the circle into ten sides.
	 */
	static final float angleStep = (float)Math.toRadians(36.0);
	static final float halfAngleStep = 0.5f * angleStep;
	/**
	 * Slopes: a ring at radius r sits at z = (1 - r) times one of these.
	 */
	static final float tanA = (float)Math.tan(Math.toRadians(26.0));
	static final float tanB = (float)Math.tan(Math.toRadians(28.0));
	
	private float height = 0.0f;
	private FloatBuffer lowerBezelBuffer = null;
	private float scaledHeight = 0.0f;
	private FloatBuffer starBuffer = null;
	private FloatBuffer tableBuffer = null;
	private FloatBuffer upperBezelBuffer = null;
	private FloatBuffer upperGirdleBuffer = null;
	private float width = 0.0f;
	private float scaledWidth = 0.0f;

	/**
	 * Sizes are quartered to match ScreenUtils.quarterOf in the layers, and all five buffers are
	 * built before the constructor returns.
	 */
	CrystalGeometry(float width, float height) {
		this.width = width;
		scaledWidth = ScreenUtils.quarterOf(width);
		this.height = height;
		scaledHeight = ScreenUtils.quarterOf(height);
		buildBuffers();
	}

	/**
	 * Copies 10 floats per listed vertex but replaces the normal with one face normal, cross(v1 -
	 * v0, v2 - v0), which is not normalized. Swapping index order flips it. With calcNormal false
	 * or fewer than three vDeques, the normal is (0, 0, 1). Returns the next write index.
	 */
	private int appendVertices(float[] buffer, int bufferIndex, float[] loc,
			int[] vDeques, boolean calcNormal) {
		float ax, ay, az; // normal vector
		{
			Vec3 edge1;
			Vec3 edge2;
			if (!calcNormal || (vDeques.length < 3)) {
				ax = 0.0f;
				ay = 0.0f;
				az = 1.0f;
			} else {
				int offset0 = vDeques[0] * 10;
				int offset1 = vDeques[1] * 10;
				int offset2 = vDeques[2] * 10;
				edge1 = new Vec3(loc[offset1 + 0] - loc[offset0
						+ 0], loc[offset1 + 1] - loc[offset0 + 1], loc[offset1
						+ 2] - loc[offset0 + 2]);
				edge2 = new Vec3(loc[offset2 + 0] - loc[offset0
						+ 0], loc[offset2 + 1] - loc[offset0 + 1], loc[offset2
						+ 2] - loc[offset0 + 2]);
				Vec3 normal = Vec3.cross(edge1, edge2);
				ax = normal.x;
				ay = normal.y;
				az = normal.z;
			}
		}
		// The same normal is written for every listed vertex, so a face carries one normal.
		for (int index : vDeques) {
			int offset = index * 10;
			buffer[bufferIndex++] = loc[offset + 0]; // px
			buffer[bufferIndex++] = loc[offset + 1]; // py
			buffer[bufferIndex++] = loc[offset + 2]; // pz
			buffer[bufferIndex++] = ax; // ax
			buffer[bufferIndex++] = ay; // ay
			buffer[bufferIndex++] = az; // az
			buffer[bufferIndex++] = loc[offset + 6]; // tu0
			buffer[bufferIndex++] = loc[offset + 7]; // tv0
			buffer[bufferIndex++] = loc[offset + 8]; // tu1
			buffer[bufferIndex++] = loc[offset + 9]; // tv1
		}
		return bufferIndex;
	}

	private void buildOutline(float[] point) {
		float halfWidth = 0.5f * scaledWidth;
		float halfHeight = 0.5f * scaledHeight;
		float[] uv = new float[2];
		int bufferIndex = 0;
		
		// outline
		for (int i = 0; i < 10; ++i) {
			// Half a step offsets the outer ring, so its vertices at 18, 54, ... degrees fall
			// between the middle ring's at 0, 36, ... degrees. Angle 0 points along +y because x
			// uses sin.
			float theta = (i * angleStep) + halfAngleStep;
			float x = (float)Math.sin(theta);
			float y = (float)Math.cos(theta);
			point[bufferIndex++] = x;
			point[bufferIndex++] = y;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 1.0f;
			// The first pair maps position to a screen-sized texture: with width 1080, scaledWidth
			// is 270, and x = 1 gives (1 + 135) / 270 ≈ 0.504.
			point[bufferIndex++] = (x + halfWidth) / scaledWidth;
			point[bufferIndex++] = (halfHeight - y) / scaledHeight;
			// The second pair maps onto a centered circle of radius 0.34. The vertex at 18 degrees
			// (x ≈ 0.309, y ≈ 0.951) gets about (0.605, 0.177), with v flipped so up is smaller.
			projectTexCoord(uv, x, y, -0.008f, -0.008f);
			point[bufferIndex++] = uv[0];
			point[bufferIndex++] = uv[1];
		}

		for (int i = 0; i < 10; ++i) {
			float x, y, z;
			// Even vertices sit at radius 0.82, z = 0.18 × tan 28° ≈ 0.096; odd ones sit at 0.87,
			// z ≈ 0.069.
			if ((i & 1) == 0) {
				x = (float)(0.82f * Math.sin(i * angleStep));
				y = (float)(0.82f * Math.cos(i * angleStep));
				z = 0.18f * tanB;
			} else {
				x = (float)(0.87f * Math.sin(i * angleStep));
				y = (float)(0.87f * Math.cos(i * angleStep));
				z = 0.13f * tanB;
			}
			point[bufferIndex++] = x;
			point[bufferIndex++] = y;
			point[bufferIndex++] = z;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 1.0f;
			point[bufferIndex++] = (x + halfWidth) / scaledWidth;
			point[bufferIndex++] = (halfHeight - y) / scaledHeight;
			if ((i & 1) == 0) {
				projectTexCoord(uv, x, y, 0.007f, 0.007f);
			} else {
				projectTexCoord(uv, x, y, 0.005f, 0.005f);
			}
			point[bufferIndex++] = uv[0];
			point[bufferIndex++] = uv[1];
		}

		// Five inner vertices at 36, 108, ... degrees, in line with the odd middle vertices 11,
		// 13, ..., at radius 0.463 and z = 0.537 × tan 26° ≈ 0.262.
		float innerStep = 2.0f * angleStep;
		float innerZ = 0.537f * tanA;
		for (int i = 0; i < 5; ++i) {
			float theta = (i * innerStep) + angleStep;
			float x = (float)(0.463f * Math.sin(theta));
			float y = (float)(0.463f * Math.cos(theta));
			point[bufferIndex++] = x;
			point[bufferIndex++] = y;
			point[bufferIndex++] = innerZ;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 0.0f;
			point[bufferIndex++] = 1.0f;
			point[bufferIndex++] = (x + halfWidth) / scaledWidth;
			point[bufferIndex++] = (halfHeight - y) / scaledHeight;
			projectTexCoord(uv, x, y, 0.043f, 0.043f);
			point[bufferIndex++] = uv[0];
			point[bufferIndex++] = uv[1];
		}
	}

	/**
	 * dxs widens the u radius and dxb the v radius beyond 0.348; every call here passes the same
	 * value for both.
	 */
	private void projectTexCoord(float[] uv, float x, float y, float dxs, float dxb) {
		uv[0] = (0.348f + dxs) * x + 0.5f;
		uv[1] = 0.5f - (0.348f + dxb) * y;
	}

	private void buildLowerBezel(float[] loc) {
		int[] vDeques = new int[4];
		// Five quads of 4 vertices and 10 floats each. Each joins two even middle vertices, the
		// odd one between them and the inner vertex in line with it; the wrap quad (18, 24, 19,
		// 10) closes the ring, and only the first three indices set the normal.
		float[] buffer = new float[200];
		vDeques[0] = 18;
		vDeques[1] = 24;
		vDeques[2] = 19;
		vDeques[3] = 10;
		int bufferIndex = 0;
		bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		for (int i = 1; i < 5; ++i) {
			vDeques[0] = 10 + i * 2 - 2;
			vDeques[1] = 20 + i - 1;
			vDeques[2] = 10 + i * 2 - 1;
			vDeques[3] = 10 + i * 2;
			bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		}
		lowerBezelBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		lowerBezelBuffer.put(buffer).position(0);
	}

	private void buildStar(float[] loc) {
		int[] vDeques = new int[3];
		// Five triangles, each an even middle vertex under two neighboring inner vertices: i = 1
		// gives (20, 21, 12), and (24, 20, 10) wraps around.
		float[] buffer = new float[150];
		vDeques[0] = 24;
		vDeques[1] = 20;
		vDeques[2] = 10;
		int bufferIndex = 0;
		bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		for (int i = 1; i < 5; ++i) {
			vDeques[0] = 20 + i - 1;
			vDeques[1] = 20 + i;
			vDeques[2] = 10 + i * 2;
			bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		}
		starBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		starBuffer.put(buffer).position(0);
	}

	private void buildTable(float[] loc) {
		float[] buffer = new float[50];
		int[] vDeques = new int[1];
		int bufferIndex = 0;
		for (int i = 0; i < 5; ++i) {
			// The inner pentagon from 24 down to 20, with the default (0, 0, 1) normal.
			vDeques[0] = 25 - i - 1;
			bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, false);
		}
		tableBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		tableBuffer.put(buffer).position(0);
	}

	private void buildUpperBezel(float[] loc) {
		int[] vDeques = new int[3];
		// Ten triangles, each an outer vertex with the two middle vertices on either side: i = 1
		// gives (0, 10, 11), and (9, 19, 10) wraps.
		float[] buffer = new float[300];
		vDeques[0] = 9;
		vDeques[1] = 19;
		vDeques[2] = 10;
		int bufferIndex = 0;
		bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		for (int i = 1; i < 10; ++i) {
			vDeques[0] = i - 1;
			vDeques[1] = 10 + i - 1;
			vDeques[2] = 10 + i;
			bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		}
		upperBezelBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		upperBezelBuffer.put(buffer).position(0);
	}

	private void buildBuffers() {
		// 25 vertices of 10 floats: position, normal, two texture coordinates
		float[] geometry = new float[250];
		{
			// The outline must fill geometry first, because every later builder reads vertices
			// from it.
			buildOutline(geometry);
		}
		buildUpperGirdle(geometry);
		buildUpperBezel(geometry);
		buildLowerBezel(geometry);
		buildStar(geometry);
		buildTable(geometry);
	}

	private void buildUpperGirdle(float[] loc) {
		int[] vDeques = new int[3];
		// Ten triangles joining two neighboring outer vertices to the middle vertex between them:
		// i = 1 gives (0, 11, 1), and (9, 10, 0) wraps.
		float[] buffer = new float[300];
		vDeques[0] = 9;
		vDeques[1] = 10;
		vDeques[2] = 0;
		int bufferIndex = 0;
		bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		for (int i = 1; i < 10; ++i) {
			vDeques[0] = i - 1;
			vDeques[1] = i + 10;
			vDeques[2] = i;
			bufferIndex = appendVertices(buffer, bufferIndex, loc, vDeques, true);
		}
		// Direct buffer in native byte order, 4 bytes per float, so GL can read it as a vertex
		// array; the position is reset to 0 for reading.
		upperGirdleBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		upperGirdleBuffer.put(buffer).position(0);
	}

	FloatBuffer getLowerBezelBuffer() {
		// Logs, then still returns the field whether it is null or not.
		if (lowerBezelBuffer == null) {
			LogUtil.e("quilt Crystal", "getLowerBezelBuffer() mLowerBezelBuffer is null");
		}
		return lowerBezelBuffer;
	}

	FloatBuffer getStarBuffer() {
		if (starBuffer == null) {
			LogUtil.e("quilt Crystal", "getStarBuffer() mStarBuffer is null");
		}
		return starBuffer;
	}

	FloatBuffer getTableBuffer() {
		if (tableBuffer == null) {
			LogUtil.e("quilt Crystal", "getTableBuffer() mTableBuffer is null");
		}
		return tableBuffer;
	}

	FloatBuffer getUpperBezelBuffer() {
		if (upperBezelBuffer == null) {
			LogUtil.e("quilt Crystal", "getUpperBezelBuffer() mUpperBezelBuffer is null");
		}
		return upperBezelBuffer;
	}

	FloatBuffer getUpperGirdleBuffer() {
		if (upperGirdleBuffer == null) {
			LogUtil.e("quilt Crystal", "getUpperGirdleBuffer() mUpperGirdleBuffer is null");
		}
		return upperGirdleBuffer;
	}
}
