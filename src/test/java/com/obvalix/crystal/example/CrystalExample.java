/*
 * Plays a scripted session for a reader and prints the effect's state after each step. The session
 * covers a short drag that springs back, a 200 px drag that unlocks, a resume, and a drag that
 * starts on a drawn icon. Every step goes through one CrystalHost, so the renderer carries its
 * state from one step to the next. It asserts nothing, and only prints what the host reads back.
 */
package com.obvalix.crystal.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.crystal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shows the lock screen, drags short, drags far to unlock, drags from an icon, and prints what
 * the effect did. Run: mvn -q test -Dtest=CrystalExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvalix.crystal")
public class CrystalExample {
    /**
     * Indexed by the renderer's integer state, so a state above 4 would throw when printed.
     */
    private static final String[] STATES = {"idle", "touch", "move", "flinging", "finished"};
    private CrystalHost host;

    @Test
    public void run() {
        host = new CrystalHost();
        printReady();
        host.show();
        print("shown " + host.lockView.getWidth() + "x" + host.lockView.getHeight());
        printReady();

        // 60 px gives progress 40 + 60 × 0.75 = 85, short of the 160 unlock radius, so the lock
        // screen stays shown after release.
        host.touch(MotionEvent.ACTION_DOWN, 160, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 260);
        print("dragged 60 px");
        host.touch(MotionEvent.ACTION_UP, 160, 260);
        print("released");

        // 200 px is past the 160 px that the rules test needs to unlock, and the following release
        // sounds the unlock unless host settings silence it.
        host.touch(MotionEvent.ACTION_DOWN, 160, 100);
        host.touch(MotionEvent.ACTION_MOVE, 160, 300);
        print("dragged 200 px");
        host.touch(MotionEvent.ACTION_UP, 160, 300);
        SoundPool pool = host.peek("soundPlayer.soundPool");
        print("released, unlock sound " + (shadowOf(pool).wasResourcePlayed(R.raw.crystal_unlock) ? "played" : "silent"));

        host.lockscreen.onResume();
        print("host resumed the lock screen");
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.YELLOW);
        host.lockView.drawBitmap(icon, 60, 300);
        host.playFrames();
        // The down at (70, 310) falls inside the 48 × 48 icon at (60, 300). The rules test expects
        // the crystal to start from the icon's position rather than the touch.
        host.touch(MotionEvent.ACTION_DOWN, 70, 310);
        host.touch(MotionEvent.ACTION_MOVE, 90, 280);
        print("dragged from the icon at (60, 300): crystal grows from (" + host.peek("touchX") + ", " + host.peek("touchY") + ")");
        host.touch(MotionEvent.ACTION_UP, 90, 280);
        print("released");
        host.lockscreen.onDestroy();
    }

    private void printReady() {
        System.out.println("[crystal] effect " + (host.lockscreen.isReady() ? "ready" : "not ready"));
    }

    private void print(String what) {
        // Layers shown counts the eight named renderer layers whose shown flag is set.
        System.out.println("[crystal] " + what + ": state " + STATES[(Integer) host.peek("state")]
                + ", progress " + host.peek("progress") + ", layers shown " + host.shownLayers() + "/8, lock screen "
                + (host.lockView.getVisibility() == View.VISIBLE ? "shown" : "hidden (unlocked)"));
    }
}
