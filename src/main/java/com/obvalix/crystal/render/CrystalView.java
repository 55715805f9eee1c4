/*
 * Hosts the crystal effect in a GL surface view: touch callbacks are forwarded to the renderer,
 * each followed by a render request, and a DrawListener learns whether the view is being drawn.
 * onWindowVisibilityChanged sets the drawn flag that dispatchDraw reads. As a result,
 * onDrawn(true) fires on draws after the window becomes visible, and onDrawn(false) fires once the
 * window is hidden.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.render2.GLESSurfaceView;
import com.obvalix.common.render2.GestureRenderer;
import com.xlocker.core.sdk.LogUtil;

public class CrystalView extends GLESSurfaceView {
    /**
     * Must not be null, since it is called without a check.
     */
    private final DrawListener drawListener;
    private boolean drawn = false;

    public interface DrawListener {
        public void onDrawn(boolean drawn);
    }

    public CrystalView(Context context, GestureRenderer renderer, DrawListener drawListener) {
        super(context, renderer);

        this.drawListener = drawListener;
    }

    /**
     * The renderer must be a CrystalRenderer, because it is cast here.
     */
    public void setIcon(Bitmap image, float x, float y) {

        if (renderer != null) {
            ((CrystalRenderer) renderer).setIcon(image, x, y);
            requestRender();
        } else {
            LogUtil.e("quilt CrystalView", "setIcon() mRenderer is null");
        }
    }

    /**
     * Returns true whenever a renderer exists, whatever the renderer returns.
     */
    @Override
    public boolean onTouchDown(float x, float y, float pressure) {
        boolean result = false;
        if (renderer != null) {
            renderer.onTouchDown(x, y, pressure);
            requestRender();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onTouchMove(float x, float y, float pressure) {

        boolean result = false;
        if (renderer != null) {
            renderer.onTouchMove(x, y, pressure);
            requestRender();
            result = true;
        }
        return result;
    }

    @Override
    public void onTouchUp(float x, float y, float pressure) {
        if (renderer != null) {
            renderer.onTouchUp(x, y, pressure);
            requestRender();
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(drawn) {
            drawListener.onDrawn(true);
        }
    }

    /**
     * Hover events go to the renderer's generic handler, which CrystalRenderer answers with false.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {


        if(renderer != null) {
            return renderer.onTouchEvent(event);
        }

        return false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Becoming visible forces a redraw, so dispatchDraw can report onDrawn(true).
        if(visibility == View.VISIBLE) {
            drawn = true;
            invalidate();
        }
        else
        {
            drawListener.onDrawn(false);
            drawn = false;
        }
    }

}
