package com.obvalix.common.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

/** Carries the drag layer's touches and icon to an effect's view. */
public interface EffectBridge {
    void bind(View view, GLSurfaceView.Renderer renderer);

    void release();

    void onTouchDown(float x, float y, float radius);

    void onTouchUp(float x, float y, float radius);

    void onTouchMove(float x, float y, float radius);

    void drawBitmap(Bitmap bitmap, float x, float y);

    boolean isReady();
}
