package com.obvalix.common.render2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.xlocker.core.sdk.LogUtil;

/** A GL texture holding a bitmap. Call on the GL thread. */
public class BitmapTexture {
    private final int[] id = new int[1];

    public BitmapTexture(Bitmap bitmap) {
        this(bitmap, true);
    }

    public BitmapTexture(Bitmap bitmap, boolean setCurrent) {
        GLES20.glGenTextures(1, id, 0);
        update(bitmap, setCurrent);
    }

    /** With recycle, the bitmap goes into the given texture if there is one; else into a new one. */
    public static BitmapTexture upload(BitmapTexture texture, Bitmap bitmap, boolean setCurrent, boolean recycle) {
        if (recycle && texture != null) {
            texture.update(bitmap, setCurrent);
            return texture;
        }
        return new BitmapTexture(bitmap, setCurrent);
    }

    /**
     * Uploads the bitmap; the texture stays bound to the active unit only with setCurrent. A null
     * bitmap, such as a crystal picture not taken yet, leaves the texture as it was.
     */
    public void update(Bitmap bitmap, boolean setCurrent) {
        if (bitmap == null) {
            LogUtil.e("BitmapTexture", "update() bitmap is null");
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (!setCurrent) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public int getId() {
        return id[0];
    }
}
