/*
 * Static display helpers: a divide-by-four scale, a dp-to-pixel factor, screen size read once from
 * DisplayMetrics and cached, and a solid-color bitmap builder.
 */
package com.obvalix.common.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

public class ScreenUtils {
	private static long timeMarkA = -1;
	private static long timeMarkB = 0;
	private static int counter = 0;
	
	/**
	 * For example, quarterOf(1080) returns 270.
	 */
	public static float quarterOf(float value) {
		return (value / 4.0f);
	}
	
	public static float dpToPx(Context ctx, float dp) {
		// Zero means not yet read, so density is computed once as densityDpi / 160. At 480 dpi it
		// is 3.0, and 10 dp gives 30 px.
		if (Float.compare(density, 0.0f) == 0) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		}
		return (dp * density);
	}
	
	// Width and height are cached together on the first call of either getter
	public static float getScreenWidth(Context ctx) {
		// A zero value, whether unread or reported as zero, triggers a fresh read.
		if (Float.compare(screenWidth, 0.0f) == 0) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
		return screenWidth;
	}

	public static float getScreenHeight(Context ctx) {
		if (Float.compare(screenHeight, 0.0f) == 0) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
		return screenHeight;
	}
	
	public static Bitmap createColorBitmap(int width, int height, Bitmap.Config config, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas c = new Canvas(bitmap);
		c.drawColor(color);
		return bitmap;
	}
	
	private static float screenWidth = 0.0f;
	private static float screenHeight = 0.0f;
	private static float density = 0.0f;
}
