/*
 * Drives the crystal effect end to end through CrystalHost, which shows the lock screen, feeds
 * touches, runs pending GL frames with playFrames and reads the effect's values by name with peek.
 * Root access set through RootService decides whether the crystal gets a screenshot, and the
 * @After hook clears it so that one test's setting does not reach the next.
 */
package com.obvalix.crystal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.crystal.example.CrystalHost;
import com.xlocker.core.sdk.root.RootService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the effect does, through the lock screen as the host shows and drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvalix.crystal")
public class CrystalLockscreenTest {
    private final CrystalHost host = new CrystalHost();

    @After
    public void revokeRoot() {
        RootService.setRoot(false, null);
    }

    /**
     * A 32 x 32 bitmap filled with one colour, so any pixel, (0, 0) included, reads back as that
     * colour.
     */
    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void showsTheLockScreenWithItsPictureAndReportsReady() {
        // Not ready before show. After it, without root, the crystal picture is the lock-screen
        // bitmap itself, and its corner pixel is the wallpaper colour.
        assertFalse(host.lockscreen.isReady());

        host.show();

        assertTrue(host.lockscreen.isReady());
        Bitmap crystal = host.peek("crystalBitmap");
        assertSame(crystal, host.peek("lockScreenBitmap"));
        assertEquals(CrystalHost.WALLPAPER_COLOR, crystal.getPixel(0, 0));
    }

    @Test
    public void shortDragGrowsTheCrystalThenItFliesBackAndTheOverlayFades() {
        host.show();
        // A 60 px downward drag from (160, 200), short of unlocking, shows seven layers while the
        // finger is down.
        host.touch(MotionEvent.ACTION_DOWN, 160, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 260);
        // 40 px minimum radius plus 60 px of drag mapped onto the 120 px up to the 160 px maximum
        assertEquals(85.0f, host.<Float>peek("progress"), 0.001f);
        assertEquals(7, host.shownLayers());

        host.touch(MotionEvent.ACTION_UP, 160, 260);

        // Releasing before the unlock distance returns progress to 0, hides every layer and leaves
        // the lock screen visible.
        assertEquals(0.0f, host.<Float>peek("progress"), 0.0f);
        assertEquals(0, host.shownLayers());
        assertEquals(View.VISIBLE, host.lockView.getVisibility());
    }

    @Test
    public void farDragUnlocksWithTheSound() {
        host.show();

        // A 200 px drag maps to 40 + 200 x 120 / 160 = 190 px, past the 160 px maximum, so the
        // unlock completes, the lock view goes GONE and the unlock sound plays.
        host.drag(160, 100, 160, 300);

        assertEquals(View.GONE, host.lockView.getVisibility());
        SoundPool pool = host.peek("soundPlayer.soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.crystal_unlock));
    }

    @Test
    public void dragFromAnIconGrowsTheCrystalFromTheIconWithTheLockScreenPicture() {
        host.show();
        host.lockView.drawBitmap(solid(Color.YELLOW), 60, 300);
        host.playFrames();

        host.touch(MotionEvent.ACTION_DOWN, 100, 100);

        // The crystal starts from the icon's point (60, 300), not from the touch at (100, 100),
        // and shows one layer more than a plain drag's seven.
        assertEquals(60.0f, host.<Float>peek("touchX"), 0.0f);
        assertEquals(300.0f, host.<Float>peek("touchY"), 0.0f);
        assertEquals(8, host.shownLayers());
        assertEquals(2, (int) host.<Integer>peek("textureState"));
    }

    @Test
    public void screenOnTakesAScreenshotAndSwapsTheCrystalTexture() {
        // With root but no screenshot, crystalBitmap is null after show; the crystal layer's first
        // texture is kept for comparison.
        RootService.setRoot(true, null);
        host.show();
        assertNull(host.peek("crystalBitmap"));
        Object placeholder = host.peek("crystalLayer.texture");

        // The red screenshot arrives when the screen turns on. Once the frames run, the crystal
        // picture is red and its layer holds a different texture object.
        RootService.setRoot(true, solid(Color.RED));
        host.lockscreen.onScreenTurnedOn();
        host.playFrames();

        assertEquals(Color.RED, host.<Bitmap>peek("crystalBitmap").getPixel(0, 0));
        assertNotSame(placeholder, host.peek("crystalLayer.texture"));
        assertTrue(host.<Boolean>peek("imagesReady"));
    }

    @Test
    public void pauseHidesResumeResetsAndDestroyReleases() {
        host.show();
        host.touch(MotionEvent.ACTION_DOWN, 160, 200);
        host.touch(MotionEvent.ACTION_MOVE, 160, 260);

        // Pausing mid-drag hides every layer; resuming clears the state, the progress and the
        // touch flag.
        host.lockscreen.onPause();
        assertEquals(0, host.shownLayers());

        host.lockscreen.onResume();
        assertEquals(0, (int) host.<Integer>peek("state"));
        assertEquals(0.0f, host.<Float>peek("progress"), 0.0f);
        assertFalse(host.<Boolean>peek("touchActive"));

        SoundPool pool = host.peek("soundPlayer.soundPool");
        // The sound is marked loaded before destroy. After destroy, the pool is gone, the surface
        // is not ready and the crystal bitmap is cleared.
        shadowOf(pool).notifyResourceLoaded(R.raw.crystal_unlock, true);
        host.lockscreen.onDestroy();
        assertNull(host.peek("soundPlayer.soundPool"));
        assertFalse(host.<Boolean>peek("surfaceReady"));
        assertNull(host.peek("crystalBitmap"));
    }

    @Test
    public void lockSoundIsARawWave() throws Exception {
        int id = host.lockscreen.getLockSoundResourceId();

        assertEquals("raw", host.activity.getResources().getResourceTypeName(id));
        // A RIFF/WAVE file begins with "RIFF", a 4-byte length, then "WAVE", so its first 12 bytes
        // are enough to check it.
        byte[] header = new byte[12];
        try (InputStream in = host.activity.getResources().openRawResource(id)) {
            assertEquals(12, in.read(header));
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
    }
}
