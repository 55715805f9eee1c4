/*
 * Plugs the crystal effect into the shared lockscreen base. It supplies a CrystalLockScreen
 * container, a RendererBinder bridge, a sound resource, and a renderer listener that forwards
 * renderer events to the drag layer effect.
 */
package com.obvalix.crystal;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.BaseLockscreen;
import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.crystal.render.CrystalRenderer;
import com.obvalix.crystal.view.CrystalLockScreen;
import com.obvalix.crystal.widget.RendererBinder;

public class CrystalLockscreen extends BaseLockscreen{

	private LockDragLayerEffect mLockDragLayerEffect;
	private CrystalRenderer.EffectListener mCrystalCallBack = new CrystalRenderer.EffectListener() {
		@Override
		public void runWhenDrawn(LockDragLayerEffect.Callback state) {
			mLockDragLayerEffect.pendingState = state;
			mLockDragLayerEffect.post(mLockDragLayerEffect.drawnRunnable);
		}

		@Override
		public void runOnReady(LockDragLayerEffect.Callback state) {
			mLockDragLayerEffect.pendingState = state;
			mLockDragLayerEffect.post(mLockDragLayerEffect.readyRunnable);
		}
	};

	public CrystalLockscreen(Context context, Context controlContainer){
		super(context, controlContainer);
	}

	@Override
	public EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer renderer) {
		// Must run before the renderer fires any listener call, since the listener reads this
		// field; the renderer must be a CrystalRenderer or the cast throws.
		mLockDragLayerEffect = lockDragLayerEffect;
		((CrystalRenderer) renderer).setListener(mCrystalCallBack);
		return new RendererBinder();
	}

	@Override
	public EffectContainer getEffectContainer(Context context, View contentView, float minRadius, float maxRadius, View rootView) {
		return new CrystalLockScreen(context, contentView, minRadius, maxRadius, rootView);
	}

	public int getLockSoundResourceId() {
		return R.raw.crystal_lock;
	}
}
