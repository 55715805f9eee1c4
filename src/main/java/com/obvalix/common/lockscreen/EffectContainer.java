package com.obvalix.common.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Holds an effect's view and renderer over the host's lock screen: the content view, and the root
 * view whose background is the wallpaper.
 */
public abstract class EffectContainer {
    protected Context context;
    protected View contentView;
    protected View rootView;
    protected boolean initialized = false;
    /** The content view is shown, so mode 0 draws it into the captured background. */
    protected final boolean showContent = true;

    public EffectContainer(Context context, View contentView, float minRadius, float maxRadius, View rootView) {
        this.context = context;
        this.contentView = contentView;
        this.rootView = rootView;
    }

    public abstract View getEffectView();

    public abstract GLSurfaceView.Renderer getRenderer();

    /** Called after the lock screen has drawn; mode 0 is the content shown over the wallpaper. */
    public abstract void postDispatchDraw(Canvas canvas, int mode);

    public abstract void onVisibilityChanged(boolean visible);

    public abstract void onScreenTurnedOn();

    public abstract void onPause();

    public void destroy() {
        contentView = null;
        rootView = null;
    }

    /** The effect view reports being drawn (visible) or hidden. */
    public void onDrawn(boolean drawn) {
        onVisibilityChanged(drawn);
    }

    protected BitmapDrawable getBackgroundDrawable() {
        Drawable background = rootView.getBackground();
        return background instanceof BitmapDrawable ? (BitmapDrawable) background : null;
    }

    /** Where the view lies within the root view. */
    protected void getViewLocation(View view, Point outPoint) {
        int[] viewLocation = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        rootView.getLocationInWindow(rootLocation);
        outPoint.set(viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1]);
    }
}
