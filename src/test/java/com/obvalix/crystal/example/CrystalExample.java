package com.obvalix.crystal.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.crystal.CrystalLockscreen;
import com.obvalix.crystal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, with Robolectric as the phone: shows the lock screen in an Activity, plays the
 * GL thread whenever the renderer asks for a frame, drags and prints what the effect does.
 * Run: mvn -q test -Dtest=CrystalExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvalix.crystal")
public class CrystalExample {
    private static final String[] STATES = {"idle", "touch", "move", "flinging", "finished"};
    private static final String[] LAYERS = {"crystalLayer", "backLayer", "lighting1Layer", "lighting2Layer", "shadowLayer",
            "overlayLayer", "overlayLayer2", "iconLayer"};
    private GLSurfaceView glView;
    private GLSurfaceView.Renderer renderer;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrystalLockscreen lockscreen = new CrystalLockscreen(activity, activity);
        TextView clock = new TextView(activity);
        clock.setText("12:00");
        clock.setTextColor(Color.WHITE);
        Bitmap wallpaper = Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.rgb(30, 60, 120));
        LockDragLayerEffect lockView = lockscreen.createView(clock, new BitmapDrawable(activity.getResources(), wallpaper));
        activity.setContentView(lockView);
        shadowOf(getMainLooper()).idle();

        glView = (GLSurfaceView) lockView.getChildAt(1);
        renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
        lockView.draw(new Canvas(Bitmap.createBitmap(lockView.getWidth(), lockView.getHeight(), Bitmap.Config.ARGB_8888)));
        playFrames();
        print("shown " + lockView.getWidth() + "x" + lockView.getHeight() + ", ready "
                + ReflectionHelpers.callInstanceMethod(renderer, "isReady"));

        touch(lockView, MotionEvent.ACTION_DOWN, 160, 200);
        touch(lockView, MotionEvent.ACTION_MOVE, 160, 260);
        print("dragged 60 px");
        touch(lockView, MotionEvent.ACTION_UP, 160, 260);
        print("released: lock screen "
                + (lockView.getVisibility() == View.VISIBLE ? "still shown" : "hidden"));

        touch(lockView, MotionEvent.ACTION_DOWN, 160, 100);
        touch(lockView, MotionEvent.ACTION_MOVE, 160, 300);
        print("dragged 200 px");
        touch(lockView, MotionEvent.ACTION_UP, 160, 300);
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "soundPlayer"), "soundPool");
        print("unlocked: lock screen " + (lockView.getVisibility() == View.VISIBLE ? "still shown" : "hidden")
                + ", unlock sound " + (shadowOf(pool).wasResourcePlayed(R.raw.crystal_unlock) ? "played" : "silent"));

        lockscreen.onResume();
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.YELLOW);
        lockView.drawBitmap(icon, 60, 300);
        playFrames();
        touch(lockView, MotionEvent.ACTION_DOWN, 70, 310);
        touch(lockView, MotionEvent.ACTION_MOVE, 90, 280);
        print("dragged from the icon at (60, 300): crystal grows from ("
                + ReflectionHelpers.getField(renderer, "touchX") + ", " + ReflectionHelpers.getField(renderer, "touchY") + ")");
        touch(lockView, MotionEvent.ACTION_UP, 90, 280);
        print("released");
        lockscreen.onDestroy();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        playFrames();
    }

    /** The GL thread: draws a frame every 16 ms while a render is requested. */
    private void playFrames() {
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

    private void print(String what) {
        int shown = 0;
        for (String layer : LAYERS) {
            shown += (Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, layer), "shown") ? 1 : 0;
        }
        System.out.println("[crystal] " + what + "  (state " + STATES[(Integer) ReflectionHelpers.getField(renderer, "state")]
                + ", progress " + ReflectionHelpers.getField(renderer, "progress") + ", layers shown " + shown + "/8)");
    }
}
