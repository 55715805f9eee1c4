/*
 * Pins the lock-screen effect's touch, drag, unlock, sound, screenshot-retry and texture rules by
 * driving a shared CrystalHost and reading renderer fields through its peek. Each test starts from
 * a fresh host: the surface comes up and the lock screen is drawn, then touches are sent.
 * Timing-sensitive steps advance the main looper by hand, because the renderer's clock follows it.
 * The static root grant in RootService outlives a test, so it is reset after each one.
 */
package com.obvalix.crystal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.widget.EffectBridge;
import com.obvalix.crystal.example.CrystalHost;
import com.obvalix.crystal.render.CrystalRenderer;
import com.obvalix.crystal.widget.RendererBinder;
import com.xlocker.core.sdk.GlobalSettings;
import com.xlocker.core.sdk.root.RootService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.obvalix.crystal.CrystalLockscreenTest.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the effect rests on. Radii at this density: 40 px at a touch, 160 px to unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvalix.crystal")
public class CrystalRulesTest {
    private final CrystalHost host = new CrystalHost();

    /**
     * RootService keeps its grant and screen in static fields, so without this reset a rooted test
     * would hand its shot to the next test.
     */
    @After
    public void revokeRoot() {
        RootService.setRoot(false, null);
    }

    /**
     * Moves the looper clock forward by exactly millis and runs every task due by then, such as
     * pending screenshot retries.
     */
    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Calls onDrawFrame directly, skipping playFrames' render-request check, so fling progress can
     * be sampled at chosen times.
     */
    private void frameAfter(long millis) {
        idle(millis);
        host.renderer.onDrawFrame(null);
    }

    @Test
    public void touchesWaitForThePicturesAndAMoveWithNoDownActsAsADown() {
        host.surfaceUp();
        // The surface is up but nothing has been drawn yet, so both touches are dropped and state
        // stays 0, the first of the idle/touch/move states.
        host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        host.touch(MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(0, (int) host.<Integer>peek("state"));
        assertFalse(host.<Boolean>peek("touchActive"));

        host.draw();
        // After the first draw there is still no down in progress, so this move is taken as one.
        // The touch point (120, 150) becomes the origin and state becomes 1.
        host.touch(MotionEvent.ACTION_MOVE, 120, 150);
        assertEquals(1, (int) host.<Integer>peek("state"));
        assertEquals(120.0f, host.<Float>peek("touchX"), 0.0f);
        // The drag is 80 px from the origin, so progress is 40 + 80 × 0.75 = 100.
        host.touch(MotionEvent.ACTION_MOVE, 120, 230);
        assertEquals(2, (int) host.<Integer>peek("state"));
        assertEquals(100.0f, host.<Float>peek("progress"), 0.001f);
    }

    @Test
    public void dragMapsOntoTheRadiiAndTheUnlockRadiusDecides() {
        host.show();
        host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        host.touch(MotionEvent.ACTION_MOVE, 100, 100);
        // Progress maps drag distance d to 40 + 0.75·d, so zero distance gives the 40 px touch
        // radius. At 159 px, 40 + 119.25 = 159.25, just short of 160.
        assertEquals(40.0f, host.<Float>peek("progress"), 0.001f);
        host.touch(MotionEvent.ACTION_MOVE, 100, 259);
        assertEquals(159.25f, host.<Float>peek("progress"), 0.001f);

        // Released at 159.25, below the unlock radius, so the crystal flies back instead of
        // unlocking.
        host.lockView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 259, 0));
        // The first frame after release starts the fling clock. The second frame lands 150 ms
        // later, half of the 300 ms flight.
        frameAfter(16);
        frameAfter(150);
        // flying back over 300 ms on t squared: three quarters of the way at half the time
        assertEquals(159.25f * 0.75f, host.<Float>peek("progress"), 0.5f);
        host.playFrames();
        assertEquals(View.VISIBLE, host.lockView.getVisibility());

        // A 160 px drag gives 40 + 120 = 160, reaching the unlock radius, so the lock view is
        // hidden.
        host.drag(100, 100, 100, 260);
        assertEquals(View.GONE, host.lockView.getVisibility());
    }

    @Test
    public void soundOffInTheHostSettingsPlaysNothingOnUnlock() {
        // With the host's sound flag off, the unlock still happens but the pool must never play
        // the unlock sound.
        host.activity.getSharedPreferences(GlobalSettings.PREFS, 0).edit()
                .putBoolean(GlobalSettings.KEY_SOUND_ENABLED, false).commit();
        host.show();

        host.drag(160, 100, 160, 300);

        assertEquals(View.GONE, host.lockView.getVisibility());
        SoundPool pool = host.peek("soundPlayer.soundPool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.crystal_unlock));
    }

    @Test
    public void bridgeDropsEventsUnboundAndReportsReadyWithNoRenderer() {
        // A binder with no renderer accepts touches and bitmaps without failing and reports ready,
        // so the lock screen is not held waiting on it.
        RendererBinder unbound = new RendererBinder();
        unbound.onTouchDown(1, 1, 1);
        unbound.drawBitmap(solid(Color.YELLOW), 1, 1);
        assertTrue(unbound.isReady());

        host.show();
        EffectBridge bridge = ReflectionHelpers.getField(host.lockscreen, "bridge");
        // After release the bridge reports ready but drops the touch: touchActive stays false and
        // state stays 0.
        bridge.release();
        host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(bridge.isReady());
        assertFalse(host.<Boolean>peek("touchActive"));
        assertEquals(0, (int) host.<Integer>peek("state"));
    }

    @Test
    public void withRootAndNoShotTheRetriesStopAfterSixShotsOnTheBackground() {
        RootService.setRoot(true, null);
        host.show();
        Object container = ReflectionHelpers.getField(host.lockscreen, "container");

        // With root granted but no screen image, every shot comes back null. After 450 ms five
        // attempts have run and no crystal picture exists yet.
        host.lockscreen.onScreenTurnedOn();
        idle(450);
        assertEquals(5, (int) ReflectionHelpers.<Integer>getField(container, "crystalRetryCount"));
        assertNull(host.peek("crystalBitmap"));
        // By 500 ms the sixth attempt has run, and the crystal picture is taken from the wallpaper
        // instead. A further second adds no attempts.
        idle(50);
        assertEquals(CrystalHost.WALLPAPER_COLOR, host.<Bitmap>peek("crystalBitmap").getPixel(0, 0));
        idle(1000);
        assertEquals(6, (int) ReflectionHelpers.<Integer>getField(container, "crystalRetryCount"));
    }

    @Test
    public void destroyWithARetryPendingLeavesNoTaskAndTheViewIgnoresHovers() {
        RootService.setRoot(true, null);
        host.show();
        host.lockscreen.onScreenTurnedOn();

        // Destroy comes while a retry is pending. Idling a second afterwards runs anything left
        // queued, and a mouse hover must then go unconsumed.
        host.lockscreen.onDestroy();
        idle(1000);

        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 100, 100, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        assertFalse(host.glView.dispatchGenericMotionEvent(hover));
    }

    @Test
    public void aShotStoredBeforeTheFirstDrawLetsADragFromAnIconStart() {
        RootService.setRoot(true, solid(Color.RED));
        host.surfaceUp();
        host.lockscreen.onScreenTurnedOn();
        // The shot was stored before the first draw, and an icon sits at (60, 300). The down at
        // (100, 100) then starts the crystal from the icon's x of 60, not from the touch.
        host.lockView.drawBitmap(solid(Color.YELLOW), 60, 300);
        host.draw();
        host.playFrames();

        host.touch(MotionEvent.ACTION_DOWN, 100, 100);

        assertEquals(1, (int) host.<Integer>peek("state"));
        assertEquals(60.0f, host.<Float>peek("touchX"), 0.0f);
    }

    @Test
    public void aShotTakenWhileHiddenIsReplacedOnBecomingVisible() {
        RootService.setRoot(true, solid(Color.RED));
        // The shot taken while the window is hidden is red. Becoming visible must take a new shot,
        // so green replaces it.
        host.glView.dispatchWindowVisibilityChanged(View.GONE);
        host.show();
        assertEquals(Color.RED, host.<Bitmap>peek("crystalBitmap").getPixel(0, 0));

        RootService.setRoot(true, solid(Color.GREEN));
        host.glView.dispatchWindowVisibilityChanged(View.VISIBLE);
        host.draw();
        host.playFrames();

        assertEquals(Color.GREEN, host.<Bitmap>peek("crystalBitmap").getPixel(0, 0));
    }

    @Test
    public void aCrystalPictureWaitsUntilTheIconsTouchHasPassed() {
        host.show();
        host.lockView.drawBitmap(solid(Color.YELLOW), 60, 300);
        host.playFrames();
        Object texture = host.peek("crystalLayer.texture");

        ((CrystalRenderer) host.renderer).setCrystalBitmap(solid(Color.RED));
        frameAfter(16);
        assertSame(texture, host.peek("crystalLayer.texture"));

        host.touch(MotionEvent.ACTION_DOWN, 100, 100);
        frameAfter(16);
        assertNotSame(texture, host.peek("crystalLayer.texture"));
        assertEquals(1, (int) host.<Integer>peek("textureState"));
    }
}
