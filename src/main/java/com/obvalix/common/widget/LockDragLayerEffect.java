package com.obvalix.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvalix.common.lockscreen.EffectContainer;

/**
 * The lock screen's root: it holds the content and the effect view, hands its touches and a
 * dragged icon to the bridge, and tells the container when it has drawn.
 */
public class LockDragLayerEffect extends FrameLayout {
    public interface Callback {
        void onComplete();
    }

    /** Completed on the UI thread by the runnable posted after it is set. */
    public Callback pendingState;
    public final Runnable drawnRunnable = new Runnable() {
        @Override
        public void run() {
            pendingState.onComplete();
        }
    };
    /** Completes the unlock, and hides the lock screen until the host resumes it. */
    public final Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            pendingState.onComplete();
            setVisibility(View.GONE);
        }
    };
    private EffectBridge bridge;
    private EffectContainer container;

    public LockDragLayerEffect(Context context) {
        super(context);
    }

    public void attach(EffectBridge bridge, EffectContainer container) {
        this.bridge = bridge;
        this.container = container;
    }

    /** An icon dragged from the point (x, y). */
    public void drawBitmap(Bitmap icon, float x, float y) {
        bridge.drawBitmap(icon, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                bridge.onTouchDown(event.getX(), event.getY(), event.getPressure());
                break;
            case MotionEvent.ACTION_MOVE:
                bridge.onTouchMove(event.getX(), event.getY(), event.getPressure());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bridge.onTouchUp(event.getX(), event.getY(), event.getPressure());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        container.postDispatchDraw(canvas, 0);
    }
}
