package com.obvalix.common.render2;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/** A renderer that takes touches, in view pixels, and is joined to the view it draws in. */
public interface GestureRenderer {
    boolean onTouchDown(float x, float y, float pressure);

    boolean onTouchMove(float x, float y, float pressure);

    void onTouchUp(float x, float y, float pressure);

    boolean onTouchEvent(MotionEvent event);

    void attachSurface(GLSurfaceView view);

    void detachSurface();
}
