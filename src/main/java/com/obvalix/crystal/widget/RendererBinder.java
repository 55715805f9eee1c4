/*
 * Forwards widget touch events and icon drawing to a bound crystal view, and readiness checks to
 * its renderer, until release clears both.
 */
package com.obvalix.crystal.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.widget.WidgetBinder;
import com.obvalix.crystal.render.CrystalRenderer;
import com.obvalix.crystal.render.CrystalView;

public class RendererBinder implements WidgetBinder {
	/**
	 * Both stay null before bind and after release, so the forwarding methods below do nothing
	 * then.
	 */
	private CrystalRenderer renderer = null;
	private CrystalView view = null;

	@Override
	public void bind(View view, GLSurfaceView.Renderer renderer) {
		// Throws ClassCastException unless the arguments are the crystal view and renderer types.
		this.view = (CrystalView) view;
		this.renderer = (CrystalRenderer) renderer;
	}

	@Override
	public void release() {
		renderer = null;
		view = null;
	}

	
	@Override
	public void onTouchDown(float x, float y, float radius) {
		if(view!=null)
			view.onTouchDown(x, y, radius);
	}

	@Override
	public void onTouchUp(float x, float y, float radius) {
		if(view!=null)
			view.onTouchUp(x, y, radius);
	}

	@Override
	public void onTouchMove(float x, float y, float radius) {
		if(view!=null)
		view.onTouchMove(x, y, radius);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float x, float y) {
		if(view!=null)
		view.setIcon(bitmap, x, y);
	}

	@Override
	public boolean isReady() {
		if(renderer!=null)
		return renderer.isReady();
		// With no renderer bound, readiness is reported as true.
		return true;
	}

}
