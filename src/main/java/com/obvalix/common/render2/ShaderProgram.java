/*
 * Builds a GL program from a vertex shader and a fragment shader stored as raw resources, then
 * caches its aPosition, aNormal and aTexCoord attribute locations. load must run on the GL thread
 * with a current context before use or any handle getter; until then the handles stay -1. Compile
 * and link failures are written to the log with GL's info log, and a compile failure also names
 * the resource.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.opengl.GLES20;

import com.xlocker.core.sdk.LogUtil;

import java.io.InputStream;
import java.util.Scanner;

/** A program linked from two GLSL sources in res/raw, with its attribute handles. */
public class ShaderProgram {
    private final Context context;
    private int program;
    /**
     * -1 is also what glGetAttribLocation returns when the linked program has no active attribute
     * of that name.
     */
    private int positionHandle = -1;
    private int normalHandle = -1;
    private int texCoordHandle = -1;

    public ShaderProgram(Context context) {
        this.context = context;
    }

    public void load(int vertexShaderRes, int fragmentShaderRes) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShaderRes));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderRes));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtil.e("ShaderProgram", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        normalHandle = GLES20.glGetAttribLocation(program, "aNormal");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    private int compile(int type, int sourceRes) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, readRaw(sourceRes));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtil.e("ShaderProgram", context.getResources().getResourceEntryName(sourceRes) + " failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private String readRaw(int res) {
        InputStream in = context.getResources().openRawResource(res);
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // file; an empty resource yields an empty string.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String source = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return source;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public int getNormalHandle() {
        return normalHandle;
    }

    public int getTexCoordHandle() {
        return texCoordHandle;
    }
}
