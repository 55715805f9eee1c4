package com.obvalix.crystal.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.crystal.CrystalLockscreen;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, with Robolectric as the phone: shows the lock screen in an Activity over a
 * wallpaper, draws it, plays the GL thread and passes on touches. Run it under Robolectric with
 * the renderer's package instrumented, so that its clock is the looper's.
 */
public class CrystalHost {
    public static final int WALLPAPER_COLOR = Color.rgb(30, 60, 120);
    private static final String[] LAYERS = {"crystalLayer", "backLayer", "lighting1Layer", "lighting2Layer",
            "shadowLayer", "overlayLayer", "overlayLayer2", "iconLayer"};

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CrystalLockscreen lockscreen = new CrystalLockscreen(activity, activity);
    public final LockDragLayerEffect lockView;
    public final GLSurfaceView glView;
    public final GLSurfaceView.Renderer renderer;

    public CrystalHost() {
        TextView clock = new TextView(activity);
        clock.setText("12:00");
        clock.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Bitmap wallpaper = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(WALLPAPER_COLOR);
        lockView = lockscreen.createView(clock, new BitmapDrawable(activity.getResources(), wallpaper));
        activity.setContentView(lockView);
        shadowOf(getMainLooper()).idle();
        glView = (GLSurfaceView) lockView.getChildAt(1);
        renderer = ReflectionHelpers.getField(glView, "mRenderer");
    }

    /** The GL surface comes up, then the phone draws the lock screen. */
    public void show() {
        surfaceUp();
        draw();
        playFrames();
    }

    public void surfaceUp() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
    }

    public void draw() {
        lockView.draw(new Canvas(Bitmap.createBitmap(lockView.getWidth(), lockView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch on the lock screen, then the frames it asks for. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        lockView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        playFrames();
    }

    public void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** The GL thread: draws a frame every 16 ms while a render is requested. */
    public void playFrames() {
        Object glThread = ReflectionHelpers.getField(glView, "mGLThread");
        for (int frame = 0; frame < 600; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            if (!(Boolean) ReflectionHelpers.getField(glThread, "mRequestRender")) {
                return;
            }
            ReflectionHelpers.setField(glThread, "mRequestRender", false);
            renderer.onDrawFrame(null);
        }
    }

    /** A field of the renderer, or a path such as "soundPlayer.soundPool", to show what the effect does. */
    @SuppressWarnings("unchecked")
    public <T> T peek(String path) {
        Object value = renderer;
        for (String field : path.split("\\.")) {
            value = ReflectionHelpers.getField(value, field);
        }
        return (T) value;
    }

    public int shownLayers() {
        int shown = 0;
        for (String layer : LAYERS) {
            shown += (Boolean) ReflectionHelpers.getField(peek(layer), "shown") ? 1 : 0;
        }
        return shown;
    }
}
