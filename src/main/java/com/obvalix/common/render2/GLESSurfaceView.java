package com.obvalix.common.render2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

/** A GL view whose renderer takes the touches given to it. */
public abstract class GLESSurfaceView extends GLSurfaceView {
    protected GestureRenderer renderer;

    public GLESSurfaceView(Context context, GestureRenderer renderer) {
        super(context);
        this.renderer = renderer;
        renderer.attachSurface(this);
    }

    public abstract boolean onTouchDown(float x, float y, float pressure);

    public abstract boolean onTouchMove(float x, float y, float pressure);

    public abstract void onTouchUp(float x, float y, float pressure);

    /** A panel window type puts the surface over its window, as a panel would be. */
    public void setWindowTypeEx(int type) {
        setZOrderOnTop(type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
    }

    /** Detaches the renderer, which takes no more touches. */
    public void release() {
        if (renderer != null) {
            renderer.detachSurface();
            renderer = null;
        }
    }
}
