package com.obvalix.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.render.LockScreenRenderer;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;

/**
 * An effect plug-in as the host sees it. context holds the plug-in's resources, controlContainer
 * is the host's. The host builds the lock screen with createView and passes on its life's events.
 */
public abstract class BaseLockscreen {
    private static final float MIN_RADIUS_DP = 40.0f;
    private static final float MAX_RADIUS_DP = 160.0f;

    protected final Context context;
    protected final Context controlContainer;
    private LockDragLayerEffect dragLayer;
    private EffectContainer container;
    private EffectBridge bridge;

    public BaseLockscreen(Context context, Context controlContainer) {
        this.context = context;
        this.controlContainer = controlContainer;
    }

    public abstract EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer renderer);

    /** minRadius and maxRadius are in pixels: the effect's size at a touch and the unlock distance. */
    public abstract EffectContainer getEffectContainer(Context context, View contentView, float minRadius, float maxRadius, View rootView);

    /** The lock screen: the host's content over its wallpaper, with the effect and the drag layer. */
    public LockDragLayerEffect createView(View content, Drawable wallpaper) {
        dragLayer = new LockDragLayerEffect(controlContainer);
        dragLayer.setBackground(wallpaper);
        container = getEffectContainer(context, content, ScreenUtils.dpToPx(context, MIN_RADIUS_DP), ScreenUtils.dpToPx(context, MAX_RADIUS_DP), dragLayer);
        dragLayer.addView(content);
        dragLayer.addView(container.getEffectView());
        bridge = getEffectBridge(dragLayer, container.getRenderer());
        bridge.bind(container.getEffectView(), container.getRenderer());
        dragLayer.attach(bridge, container);
        return dragLayer;
    }

    /** Whether the effect can take the lock screen's touches, as the bridge answers it. */
    public boolean isReady() {
        return bridge.isReady();
    }

    public void onScreenTurnedOn() {
        container.onScreenTurnedOn();
    }

    public void onPause() {
        container.onPause();
    }

    /** Shows the lock screen again, with the effect ready for the next round. */
    public void onResume() {
        dragLayer.setVisibility(View.VISIBLE);
        ((LockScreenRenderer) container.getRenderer()).onResume();
    }

    public void onDestroy() {
        bridge.release();
        container.destroy();
    }
}
