/*
 * Drives an OpenGL ES lock-screen effect: dragging grows a set of crystal-like layers around the
 * touch point, and releasing either springs them back or plays an unlock animation. The public
 * onTouchDown, onTouchMove and onTouchUp overloads post matching private handlers through
 * postToGlThread, and those handlers only store the drag origin, a mapped progress value and a
 * state. drawFrame first applies any pending icon and image uploads. updateState then turns state,
 * mode and elapsed time into each layer's time, radius, scale, rotation and alpha before the eight
 * layers render. initSurface must run before onSurfaceResized, because the resize sizes meshes
 * from bitmap dimensions measured in initSurface, and setListener must be called before a drag is
 * released.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.render.LockScreenRenderer;
import com.obvalix.common.render2.AlphaLayer;
import com.obvalix.common.render2.BitmapTexture;
import com.obvalix.common.render2.ScreenUtils;
import com.obvalix.common.render2.ShaderProgram;
import com.obvalix.common.render2.types.BlendMode;
import com.obvalix.common.render2.types.MeshType;
import com.obvalix.common.render2.types.ProjectionType;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.crystal.R;
import com.xlocker.core.sdk.LogUtil;

import javax.microedition.khronos.egl.EGLConfig;

public class CrystalRenderer extends LockScreenRenderer {

    /**
     * Callbacks handed to the listener when animations end: runWhenDrawn after the spring-back
     * finishes, whose callback starts the overlay fade, and runOnReady two frames after an unlock
     * starts, whose callback sets unlockReady.
     */
    public static interface EffectListener {
        public void runWhenDrawn(LockDragLayerEffect.Callback effect);

        public void runOnReady(LockDragLayerEffect.Callback effect);
    }

    /**
     * Multiplier for the main and shadow layer bitmaps; the constructor scales it by density/1.5,
     * so at density 3.0 it becomes 2.5.
     */
    private float scale = 1.25f;
    /**
     * Scaled size of the crystal_main_layer bitmap, set in initSurface and used by
     * onSurfaceResized for the back and shadow meshes; it stays 0 if the resize runs first.
     */
    private float mainHeight = 0.0f;
    private float mainWidth = 0.0f;
    /**
     * Multiplier for the lighting bitmaps, scaled the same way; at density 3.0 it becomes about
     * 3.333.
     */
    private float sizeScale = 1.666667f;
    /**
     * Scaled size of crystal_lighting_1, used for both lighting meshes.
     */
    private float lightHeight = 0.0f;
    private float lightWidth = 0.0f;

    /**
     * crystalLayer and backLayer share one CrystalGeometry mesh with a frustum projection; the
     * other layers are flat planes with an orthographic projection.
     */
    private LitCrystalObject crystalLayer;
    private CrystalObject backLayer;
    private TiltedFacet54 lighting1Layer;
    private TiltedFacet56 lighting2Layer;
    private FlatFacet shadowLayer;
    private CrystalLayer overlayLayer;
    private CrystalLayer overlayLayer2;
    private AlphaLayer iconLayer;
    private SoundPlayer soundPlayer;

    private int textureState = 0; // 0: blank, 1: crystal image, 2: lock screen image

    /**
     * Drag origin in surface pixels; the icon position replaces the touch point when an icon is
     * pending.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;

    private EffectListener listener;

    /**
     * state selects what updateState does each frame: TOUCH and MOVE follow the finger, FLINGING
     * runs the animation chosen by mode, and IDLE and FINISH_FLINGING leave the layers as they
     * are.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_TOUCH = 1;
    private static final int STATE_MOVE = 2;
    private static final int STATE_FLINGING = 3;
    private static final int STATE_FINISH_FLINGING = 4;

    /**
     * Animation kinds used while FLINGING; MODE_FLY is the resting value and has no animation
     * branch.
     */
    private static final int MODE_FLY = 0;
    private static final int MODE_CLOSE = 2;
    private static final int MODE_FINISH = 3;
    private static final int MODE_DISMISS_MENU = 4;

    private int mode = 0;
    private int state;

    /**
     * Mapped drag distance that drives every layer; it equals minRadius at touch down and reaches
     * maxRadius once the finger has moved maxRadius pixels.
     */
    private float progress = 0.0f;
    private float interpolate = 0.0f;
    private float alpha = 1.0f;
    private float maxRadius = 0.0f;
    private float minRadius = 0.0f;
    /**
     * End point of the unlock animation, 1.3 times the screen diagonal, set in initSurface.
     */
    private float maxDistance = 0.0f;
    private float iconX = 0.0f;
    private float iconY = 0.0f;
    /**
     * progress at release, the value both animations start from.
     */
    private float start;
    /**
     * With the default factor this returns t squared, so animations start slowly; halfway through,
     * 0.5 becomes 0.25.
     */
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Wall-clock milliseconds at which the current animation began.
     */
    private long startTime;

    /**
     * Set and read only in the public touch overloads, so a move without a handled down is turned
     * into a down, and an up without one is ignored.
     */
    private boolean touchActive = false;
    /**
     * Set by each handled touch down and consumed by the next applyTextureState, so the texture
     * choice happens once per touch.
     */
    private boolean touching = false;

    private CrystalGeometry mesh = null;

    /**
     * Bitmaps held until drawFrame uploads them; the pending flags are set by the public setters
     * and cleared once the bitmaps are applied.
     */
    private Bitmap lockScreenBitmap = null;
    private Bitmap crystalBitmap = null;
    private boolean pendingCrystalImage = false;
    private boolean pendingLockImage = false;

    private static final int AUTOREVERSE_DEFAULT_DURATION = 300;

    private ShaderProgram crystalProgram;
    private ShaderProgram overlayProgram;
    private ShaderProgram crystalOverlayProgram;
    private long touchDownTime;

    /**
     * pendingIcon makes the next touch down start at the icon position; iconPending asks the next
     * frame to upload the icon bitmap.
     */
    private boolean pendingIcon = false;
    /**
     * Gates touch handling; set when a crystal image arrives through either setter.
     */
    private boolean imagesReady = false;
    private Bitmap iconBitmap = null;
    /**
     * While true, the next touch shows the lock screen bitmap on the crystal layer, and pending
     * crystal image replacements wait.
     */
    private boolean iconSet = false;
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Set by the runOnReady callback once the listener reports that it is done.
     */
    private boolean unlockReady = false;
    /**
     * Set by startUnlock; checkUnlockFrame counts frames in frameCounter while it stays true.
     */
    private boolean finishing = false;
    private boolean finishPending = false;

    private int frameCounter = 0;

    private boolean iconPending = false;

    /**
     * Creates the layer objects and the sound player; GL resources are made later in initSurface
     * and onSurfaceResized. minRadius and maxRadius are compared with distances between touch
     * points, so they use the same pixel units.
     */
    public CrystalRenderer(Context context, float minRadius, float maxRadius) {
        super(context);
        this.context = context;

        crystalLayer = new LitCrystalObject(context, true, true, BlendMode.TRANPARENT);
        overlayLayer = new CrystalLayer(this.context, true, false, BlendMode.TRANPARENT);
        overlayLayer2 = new CrystalLayer(this.context, true, false, BlendMode.TRANPARENT);
        backLayer = new CrystalObject(this.context, true, false, BlendMode.TRANPARENT);
        lighting1Layer = new TiltedFacet54(this.context, true, false, BlendMode.TRANPARENT);
        lighting2Layer = new TiltedFacet56(this.context, true, false, BlendMode.TRANPARENT);
        shadowLayer = new FlatFacet(this.context, true, false, BlendMode.TRANPARENT);

        iconLayer = new AlphaLayer(context, true, false, BlendMode.TRANPARENT);

        soundPlayer = new SoundPlayer(context);


        this.minRadius = minRadius;
        this.maxRadius = maxRadius;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density 1.5 keeps the defaults; density 2.0 gives sizeScale about 2.222 and scale about
        // 1.667.
        sizeScale *= (metrics.density / 1.5f);

        // sizes are relative to a density of 1.5 (240dpi)
        scale *= metrics.density/1.5f;
    }

    /**
     * Maps the drag radius to the scale of the lighting and shadow layers;
     * radii up to the minimum radius give 0.
     */
    private float toScale(float radius) {
        // At or below minRadius the scale is 0, which hides the lighting and shadow planes near
        // the end of the spring-back.
        radius = radius > minRadius ? radius : 0;
        // Simplifies to radius / (229.27676 * pixels per dp); with 1.5 pixels per dp, a radius of
        // about 344 gives scale 1.0.
        return 2*(0.5f/(229.27676f * ScreenUtils.dpToPx(context, 1.0f))*radius);
    }

    /**
     * Runs through postToGlThread; resets every layer and rebuilds it at minRadius around the
     * touch point, or around the icon when setIcon has left one pending, in which case the icon
     * layer is also reset.
     */
    private void onTouchDown(float x, float y) {

        LogUtil.i("quilt CrystalRenderer", "down, x = "+x+", y = "+y);

        // onReset comes first so that nothing from an earlier animation remains.
        onReset();
        touchX = x;
        touchY = y;
        touching = true;
        touchDownTime = System.currentTimeMillis();
        setState(STATE_TOUCH);

        iconLayer.hide();

        if(pendingIcon) {
            pendingIcon = false;
            touchX = iconX;
            touchY = iconY;

            iconLayer.reset();
        } else {
            touchX = x;
            touchY = y;
        }

        crystalLayer.setCenter(touchX, touchY);
        crystalLayer.setTime(minRadius);
        crystalLayer.setAlpha(1.0f);

        backLayer.setCenter(touchX, touchY);
        backLayer.setTime(minRadius);
        backLayer.setAlpha(1.0f);

        lighting1Layer.setPosition(touchX, touchY);
        lighting1Layer.setRadius(minRadius);
        lighting1Layer.setAlpha(1.0f);

        lighting2Layer.setPosition(touchX, touchY);
        lighting2Layer.setRadius(minRadius);
        lighting2Layer.setAlpha(1.0f);

        shadowLayer.setPosition(touchX, touchY);
        shadowLayer.setRadius(minRadius);
        shadowLayer.setAlpha(1.0f);

        overlayLayer.setAlpha(1.0f);
        overlayLayer2.setAlpha(1.0f);

        onRelease();
    }

    private void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * Pushes one progress value to all five drag-driven layers; the crystal and back layers take
     * it as time, the flat layers as radius.
     */
    private void applyProgress(float progress) {
        crystalLayer.setTime(progress);
        backLayer.setTime(progress);
        lighting1Layer.setRadius(progress);
        lighting2Layer.setRadius(progress);
        shadowLayer.setRadius(progress);
    }


    /**
     * Maps the straight-line distance d from the drag origin to minRadius +
     * d*(maxRadius-minRadius)/maxRadius; with minRadius 50 and maxRadius 300, d = 150 gives 175
     * and d = 300 gives exactly 300.
     */
    private void onTouchMove(float x, float y) {
        progress = (float) Math.hypot(x - touchX, y - touchY);
        progress = minRadius + progress * ((maxRadius - minRadius) / maxRadius);

        // The layers change later, when updateState reads the MOVE state.
        setState(STATE_MOVE);
    }

    private void setState(int state) {

        this.state = state;
    }

    /**
     * Fades the five drag-driven layers; the overlays and the icon keep their own alpha.
     */
    private void setLayersAlpha(float a) {
        crystalLayer.setAlpha(a);
        backLayer.setAlpha(a);
        lighting1Layer.setAlpha(a);
        lighting2Layer.setAlpha(a);
        shadowLayer.setAlpha(a);
    }

    private void applyRotation(float angle) {
        crystalLayer.setRotation(angle);
        backLayer.setRotation(angle);
        shadowLayer.setRotation(angle);
        lighting1Layer.setRotation(angle);
        lighting2Layer.setRotation(angle);
    }

    /**
     * Only the flat lighting and shadow planes scale; the crystal and back meshes grow through
     * setTime instead.
     */
    private void applyScale(float scaleFactor) {
        lighting1Layer.setScale(scaleFactor, scaleFactor, 1.0f);
        lighting2Layer.setScale(scaleFactor, scaleFactor, 1.0f);
        shadowLayer.setScale(scaleFactor, scaleFactor, 1.0f);
    }

    /**
     * Ignored until the surface is ready, and a null bitmap is logged and dropped. It only stores
     * the bitmap, position and flags: applyPendingIcon uploads the bitmap on the next frame, and
     * the next touch down is anchored at (x, y).
     */
    public void setIcon(Bitmap bitmap, float x, float y) {

        if(isSurfaceReady()) {

            if(bitmap == null)
            {
                LogUtil.e("quilt ParticleRenderer", "setIcon() Bitmap is null");
                return;
            }

            iconSet = true;

            iconX = x;
            iconY = y;

            iconLayer.setOffset(iconX, iconY);

            iconBitmap = bitmap;

            iconPending = true;

            pendingIcon = true;
        }
    }

    /**
     * lockScreenImage is required. crystalImage is optional, but a non-null one alone is enough to
     * start accepting touches.
     */
    public void setLockScreenImage(Bitmap crystalImage, Bitmap lockScreenImage) {

        if(lockScreenImage == null)
        {
            LogUtil.e("quilt CrystalRenderer", "setLockScreenImage() Bitmap is null");
            return;
        }

        // imagesReady is set here only when a crystal image is given; otherwise it waits for
        // applyPendingCrystal.
        if(crystalImage != null) {
            crystalBitmap = crystalImage;
            imagesReady = true;
        }

        lockScreenBitmap = lockScreenImage;
        // Applied to the layers by applyPendingLockImage on the next frame.
        pendingLockImage = true;

        super.setBitmap(lockScreenImage);
    }

    /**
     * Queues a replacement crystal image for applyPendingCrystal; a null image is logged and
     * ignored.
     */
    public void setCrystalBitmap(Bitmap image) {

        if(image == null)
        {
            LogUtil.e("quilt CrystalRenderer", "setLockScreenImageCrystal() Bitmap is null");
            return;
        }

        crystalBitmap = image;
        pendingCrystalImage = true;
    }

    /**
     * Runs every frame, but holds the pending image back while an icon is set. drawFrame calls
     * this before applyTextureState, so once iconSet is cleared the replacement happens on the
     * following frame. Each layer gets its own BitmapTexture built from the same bitmap.
     */
    private void applyPendingCrystal() {

        if(!iconSet && pendingCrystalImage) {
            pendingCrystalImage = false;

            if(crystalBitmap != null) {
                LogUtil.i("quilt CrystalRenderer", "start change textures " + SystemClock.uptimeMillis());

                BitmapTexture texture = new BitmapTexture(crystalBitmap);
                crystalLayer.replaceTexture(texture);
                BitmapTexture texture2 = new BitmapTexture(crystalBitmap);
                overlayLayer2.replaceTexture(texture2);

                imagesReady = true;
                textureState = 1;

                LogUtil.i("quilt CrystalRenderer", "end change textures " + SystemClock.uptimeMillis());
            }
        }
    }

    /**
     * The overlay gets the lock screen image, the crystal layer and second overlay get the crystal
     * bitmap, and the lock screen image also becomes the crystal layer's background.
     */
    private void applyPendingLockImage() {

        if(pendingLockImage) {
            pendingLockImage = false;

            textureState = 1;
            overlayLayer.setTexture(lockScreenBitmap, false, false);

            crystalLayer.setTexture(crystalBitmap, false, false);

            overlayLayer2.setTexture(crystalBitmap, false, false);

            crystalLayer.updateBackground(lockScreenBitmap, false);
        }
    }

    /**
     * Uses the same mapping as onTouchMove; with minRadius 50 and maxRadius 300, a release 300
     * pixels or more from the origin unlocks, while 240 pixels gives 250 and springs back.
     */
    private void onTouchUp(float x, float y) {

        progress = (float) Math.hypot(x - touchX, y - touchY);
        progress = minRadius + progress * ((maxRadius - minRadius) / maxRadius);

        if (progress >= maxRadius) {
            startUnlock();
        } else {
            startReturning();

        }
    }

    /**
     * Once per touch, picks what the crystal layer shows: the lock screen bitmap when an icon was
     * set (textureState 2), otherwise the crystal bitmap (1). Comparing textureState skips setting
     * a texture that is already shown.
     */
    private void applyTextureState() {

        if(touching) {
            touching = false;

            if(iconSet) {
                iconSet = false;
                if(textureState != 2) {
                    crystalLayer.setTexture(lockScreenBitmap, false, true);
                    textureState = 2;
                }
            } else {
                if(textureState != 1) {
                    crystalLayer.setTexture(crystalBitmap, false, true);
                    textureState = 1;
                }
            }
        }
    }

    /**
     * Starts the 300 ms spring-back from the release progress; updateState's MODE_CLOSE branch
     * produces the frames.
     */
    private void startReturning() {

        setState(STATE_FLINGING);
        setMode(MODE_CLOSE);

        startTime = System.currentTimeMillis();
        start = progress;
    }

    /**
     * While an unlock runs, counts drawn frames and hands the listener a callback on the second
     * one. The counter and flag are then cleared, so the listener is called once per unlock.
     */
    private void checkUnlockFrame() {

        if(finishing) {

            frameCounter++;

            // notify the listener once two frames have been drawn after the unlock started
            if(frameCounter >= 2) {

                unlockReady = false;
                listener.runOnReady(new LockDragLayerEffect.Callback() {
                    @Override
                    public void onComplete() {
                        unlockReady = true;
                    }
                });

                frameCounter = 0;
                finishing = false;
                finishPending = false;
            }
        }
    }

    /**
     * Uploads the icon given to setIcon during the next frame, once per setIcon call.
     */
    private void applyPendingIcon() {

        if(iconPending) {
            iconPending = false;

            iconLayer.setBitmap(iconBitmap);
        }
    }

    /**
     * Starts the 400 ms unlock animation toward maxDistance, arms checkUnlockFrame and plays the
     * unlock sound, which is silent unless the sound setting was enabled at the last resize.
     */
    private void startUnlock() {
        finishing = true;

        setState(STATE_FLINGING);
        setMode(MODE_FINISH);

        startTime = System.currentTimeMillis();
        start = progress;

        soundPlayer.playSound(SoundPlayer.SND_UNLOCK);
    }

    private void updateState() {

        // All animations are timed against wall-clock milliseconds, so a late frame jumps ahead
        // instead of slowing the animation.
        long current = System.currentTimeMillis();

        // Rotation follows progress: progress equal to half the surface width turns the layers by
        // -45 degrees.
        float angle = -(progress / surfaceWidth) * 90;
        applyRotation(angle);

        LogUtil.i("quilt CrystalRenderer", "updateState, mState = "+state+", mMode = "+mode);

        switch (state) {
        // While the finger is down, the layers track progress directly.
        case STATE_TOUCH:
        case STATE_MOVE:
            applyProgress(progress);
            applyScale(toScale(progress));

            break;

        case STATE_FLINGING:
            switch(mode) {
            // Unlock: over 400 ms, progress accelerates from start to maxDistance while the layers
            // fade linearly. At 200 ms, delta is 0.5, interpolate 0.25, progress start +
            // 0.25*(maxDistance - start) and alpha 0.5.
            case MODE_FINISH:
                final float effectDuration = 400.0f;
                float delta = (current - startTime) / effectDuration;
                if (delta <= 1.0f) {
                    interpolate = interpolator.getInterpolation(delta);
                    progress = start + (maxDistance - start) * interpolate;

                    applyProgress(progress);
                    applyScale(toScale(progress));

                    setLayersAlpha(1.0f - delta);

                    // The lock screen overlay is hidden after 240 ms.
                    if(delta > 0.6f) {
                        overlayLayer.hide();
                    }

                } else {
                    // After the animation, the flat layers shrink to nothing and onPause hides
                    // every layer.
                    applyScale(0f);

                    onPause();

                    setMode(MODE_FLY);
                    setState(STATE_FINISH_FLINGING);
                }
                break;
            // Spring-back: over 300 ms, progress falls from start to 0; once it drops to minRadius
            // or below, toScale returns 0 and the flat layers vanish.
            case MODE_CLOSE:
                float returnDelta = (current - startTime) / (float)AUTOREVERSE_DEFAULT_DURATION;

                if (returnDelta <= 1.0f) {
                    interpolate = interpolator.getInterpolation(returnDelta);

                    progress = start * (1 - interpolate);

                    applyProgress(progress);
                    applyScale(toScale(progress));

                } else {
                    setMode(MODE_FLY);
                    setState(STATE_FINISH_FLINGING);
                    progress = 0.0f;
                    applyProgress(progress);

                    // The callback can run later; it hides the second overlay and starts the 450
                    // ms fade of the lock screen overlay, so the listener must be set.
                    listener.runWhenDrawn(new LockDragLayerEffect.Callback() {
                        @Override
                        public void onComplete() {

                            LogUtil.i("quilt CrystalRenderer", "onFinishDrawing");

                            startTime = System.currentTimeMillis();

                            overlayLayer2.hide();

                            setState(STATE_FLINGING);
                            setMode(MODE_DISMISS_MENU);

                            requestRender();
                        }
                    });
                }
                break;

            // Fades the lock screen overlay from 1 to 0 over 450 ms, then hides everything through
            // onPause.
            case MODE_DISMISS_MENU:

                float fadeDelta = (current - startTime) / 450.0f;

                if(fadeDelta <= 1.0f) {

                    overlayLayer.setAlpha(1.0f - fadeDelta);

                } else {

                    setState(STATE_FINISH_FLINGING);
                    setMode(MODE_FLY);

                    onPause();
                }

                break;

            default:
                break;
            }

            // Keeps frames coming while an animation runs; one more frame is also requested after
            // an animation ends.
            requestRender();

            break;
        // Nothing moves until a new touch or onResume changes the state.
        case STATE_FINISH_FLINGING:

            setState(STATE_FINISH_FLINGING);
            break;
        default:
            break;
        }
    }

    /**
     * Releases the sound pool, or defers that until loading finishes, and drops the bitmap
     * references.
     */
    @Override
    public void detachSurface() {
        super.detachSurface();

        soundPlayer.releaseSound();

        lockScreenBitmap = null;
        crystalBitmap = null;
        iconBitmap = null;
    }

    /**
     * Rebuilds the viewport and all meshes for the new size; crystalLayer and backLayer share one
     * new CrystalGeometry.
     */
    @Override
    public void onSurfaceResized(int width, int height) {

        surfaceWidth = width;
        surfaceHeight = height;

        GLES20.glViewport(0, 0, width, height);

        mesh = new CrystalGeometry(width, height);

        crystalLayer.setProjection(ProjectionType.FRUSTUM, surfaceWidth, surfaceHeight);
        crystalLayer.initMesh(MeshType.CUSTOM_MESH, 0, 0, surfaceWidth, surfaceHeight, 100);
        crystalLayer.setMesh(mesh);

        overlayLayer.setProjection(ProjectionType.ORTHO, width, height);
        overlayLayer.initMesh(MeshType.PLANE, 0, 0, width, height, -1);

        overlayLayer2.setProjection(ProjectionType.ORTHO, width, height);
        overlayLayer2.initMesh(MeshType.PLANE, 0, 0, width, height, -1);

        backLayer.setProjection(ProjectionType.FRUSTUM, width, height);
        // mainWidth and mainHeight come from initSurface, so initSurface must have run first.
        backLayer.initMesh(MeshType.CUSTOM_MESH, 0, 0, mainWidth, mainHeight, -1);
        backLayer.setMesh(mesh);

        lighting1Layer.setProjection(ProjectionType.ORTHO, width, height);
        lighting1Layer.initMesh(MeshType.PLANE, 0, 0, lightWidth, lightHeight, -1);

        lighting2Layer.setProjection(ProjectionType.ORTHO, width, height);
        lighting2Layer.initMesh(MeshType.PLANE, 0, 0, lightWidth, lightHeight, -1);

        shadowLayer.setProjection(ProjectionType.ORTHO, width, height);
        shadowLayer.initMesh(MeshType.PLANE, 0, 0, mainWidth, mainHeight, -1);

        iconLayer.setProjection(ProjectionType.ORTHO, surfaceWidth, surfaceHeight);
        // The icon is drawn on a fixed 64 by 64 plane.
        iconLayer.initMesh(MeshType.PLANE, 0.0f, 0.0f, 64, 64, -1);


        // Leaves only the two overlay layers visible until a touch starts.
        hideLayers();
        // The sound setting is read again on each resize.
        soundPlayer.refreshSoundEnabled();
    }
    /**
     * Sets GL state, builds the three shader programs and gives each layer a texture. Layers whose
     * images arrive later through the setters get 16 by 16 placeholders; the back, lighting and
     * shadow layers load drawable resources.
     */
    @Override
    public void initSurface(EGLConfig config) {

        GLES20.glClearColor(0.0f, 0.0f,  0.0f,  0.0f);

        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

        // The LEQUAL depth test and back-face culling apply to every layer drawn afterwards.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        initShaders();

        crystalLayer.setProgram(crystalProgram);
        overlayLayer.setProgram(overlayProgram);
        overlayLayer2.setProgram(overlayProgram);

        backLayer.setProgram(crystalOverlayProgram);

        lighting1Layer.setProgram(overlayProgram);
        lighting2Layer.setProgram(overlayProgram);
        shadowLayer.setProgram(overlayProgram);

        Bitmap blank = ScreenUtils.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888 , 0);
        Bitmap blank2 = ScreenUtils.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888 , 0);
        Bitmap blank3 = ScreenUtils.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888 , 0);

        crystalLayer.loadTexture(blank, true, false);
        crystalLayer.setBackgroundBitmap(blank2, false);

        overlayLayer.loadTexture(blank2, true, false);
        overlayLayer2.loadTexture(blank3, true, false);


        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.crystal_main_layer);
        // Scaled by scale; with scale 1.25, a 400-pixel-wide bitmap gives mainWidth 500.
        mainWidth = b.getWidth() * scale;
        mainHeight = b.getHeight() * scale;

        backLayer.loadTexture(b, true, false);

        b = BitmapFactory.decodeResource(context.getResources(), R.drawable.crystal_lighting_1);

        // The second lighting bitmap reuses these sizes.
        lightWidth = b.getWidth() * sizeScale;
        lightHeight = b.getHeight() * sizeScale;

        lighting1Layer.loadTexture(b, true, true);

        b = BitmapFactory.decodeResource(context.getResources(), R.drawable.crystal_lighting_2);
        lighting2Layer.loadTexture(b, true, true);

        b = BitmapFactory.decodeResource(context.getResources(), R.drawable.crystal_shadow_layer);
        shadowLayer.loadTexture(b, true, true);

        iconLayer.setProgram(overlayProgram);
        Bitmap blank4 = ScreenUtils.createColorBitmap(16, 16, Bitmap.Config.ARGB_8888 , 0);
        iconLayer.loadBitmap(blank4, true);

        // A 1080 by 1920 screen has a diagonal of about 2203, so maxDistance is about 2864.
        maxDistance = 1.3f * (float)Math.hypot(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));

        // Each drag-driven layer receives maxRadius and maxDistance here, so both are fixed by the
        // time the surface is created.
        crystalLayer.setDuration(maxRadius);
        crystalLayer.setOffset(maxDistance);

        backLayer.setDuration(maxRadius);
        backLayer.setOffset(maxDistance);

        lighting1Layer.setEdgeWidth(maxRadius);
        lighting1Layer.setEdgeHeight(maxDistance);

        lighting2Layer.setEdgeWidth(maxRadius);
        lighting2Layer.setEdgeHeight(maxDistance);

        shadowLayer.setEdgeWidth(maxRadius);
        shadowLayer.setEdgeHeight(maxDistance);

        // Records that the crystal layer shows the placeholder.
        textureState = 0;
    }

    private void initShaders() {
        crystalProgram = new ShaderProgram(context);
        crystalProgram.load(R.raw.crystal_vs, R.raw.crystal_fs);

        overlayProgram = new ShaderProgram(context);
        overlayProgram.load(R.raw.overlay_vs, R.raw.crystal_bg_fs);

        crystalOverlayProgram = new ShaderProgram(context);
        crystalOverlayProgram.load(R.raw.crystal_overlay_vs, R.raw.crystal_overlay_fs);
    }

    /**
     * Ignored until a crystal image is available, but always returns true. The layer work runs in
     * the private onTouchDown through postToGlThread.
     */
    @Override
    public boolean onTouchDown(final float x, final float y, float pressure) {

        if(imagesReady) {
            touchActive = true;

            postToGlThread(new Runnable() {
                public void run() {
                    onTouchDown(x, y);
                }
            });

            requestRender();
        }

        return true;
    }

    @Override
    public boolean onTouchMove(final float x, final float y, float pressure) {

        if(!touchActive) {
            // no touch down was handled yet, so treat this move as one
            onTouchDown(x, y, 0.0f);

            if(!imagesReady) {
                LogUtil.e("quilt CrystalRenderer", "touchMove() LockScreenImage is not set");
            }
        }
        else
        {
            postToGlThread(new Runnable() {
                public void run() {
                    onTouchMove(x, y);
                }
            });

            requestRender();
        }

        return true;
    }

    /**
     * Returns false, so generic events are not consumed, including hover events forwarded by
     * CrystalView; gestures arrive through the three overloads instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchUp(final float x, final float y, float pressure) {
        // An up is handled only after a handled down, and clearing touchActive makes the next move
        // start a new drag.
        if(touchActive) {

            if(imagesReady) {

                touchActive = false;

                postToGlThread(new Runnable() {
                    public void run() {
                        onTouchUp(x, y);
                    }
                });

                requestRender();
            }
        }
    }

    /**
     * Applies deferred work first, in a fixed order: unlock frame counting, icon upload, crystal
     * replacement, the per-touch texture choice, then the lock screen images. updateState then
     * sets every layer for this frame before the layers render in the order below.
     */
    @Override
    public void drawFrame() {

        checkUnlockFrame();

        applyPendingIcon();

        applyPendingCrystal();

        applyTextureState();

        applyPendingLockImage();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        updateState();

        overlayLayer2.render();
        overlayLayer.render();
        crystalLayer.render();

        iconLayer.render();

        backLayer.render();

        shadowLayer.render();
        lighting1Layer.render();
        lighting2Layer.render();
    }

    /**
     * The null checks allow this to be called before the constructor has created the layers.
     */
    @Override
    public void onReset() {
        super.onReset();

        if (crystalLayer != null) {
            crystalLayer.reset();
        }
        if (backLayer != null) {
            backLayer.reset();
        }

        if (lighting1Layer != null) {
            lighting1Layer.reset();
        }
        if (lighting2Layer != null) {
            lighting2Layer.reset();
        }
        if (shadowLayer != null) {
            shadowLayer.reset();
        }
        if (overlayLayer != null) {
            overlayLayer.reset();
        }
        if (overlayLayer2 != null) {
            overlayLayer2.reset();
        }
    }

    /**
     * Returns to idle with progress 0; lighting and shadow scale to 0, so those planes stay
     * invisible until a drag sets their scale.
     */
    @Override
    public void onResume() {
        state = STATE_IDLE;
        mode = MODE_FLY;
        progress = 0.0f;
        touching = false;
        touchActive = false;

        if (crystalLayer != null) {
            crystalLayer.setTime(progress);
            crystalLayer.setAlpha(1.0f);
        }
        if (backLayer != null) {
            backLayer.setTime(progress);
            backLayer.setAlpha(1.0f);
        }

        if (lighting1Layer != null) {
            lighting1Layer.setRadius(progress);
            lighting1Layer.setScale(0.0f, 0.0f, 1.0f);
            lighting1Layer.setAlpha(1.0f);
        }
        if (lighting2Layer != null) {
            lighting2Layer.setRadius(progress);
            lighting2Layer.setScale(0.0f, 0.0f, 1.0f);
            lighting2Layer.setAlpha(1.0f);
        }
        if (shadowLayer != null) {
            shadowLayer.setRadius(progress);
            shadowLayer.setScale(0.0f, 0.0f, 1.0f);
            shadowLayer.setAlpha(1.0f);
        }
        if (overlayLayer != null) {
            overlayLayer.setAlpha(1.0f);
        }
        if (overlayLayer2 != null) {
            overlayLayer2.setAlpha(1.0f);
        }

        if(iconLayer != null) {
            // The icon offset returns to the origin until setIcon sets it again.
            iconLayer.setOffset(0.0f, 0.0f);
        }
    }

    /**
     * Hides all eight layers, including both overlays; called at the end of the unlock and fade
     * animations.
     */
    @Override
    public void onPause() {

        LogUtil.i("quilt CrystalRenderer", "hideAll =======");

        super.onPause();

        if (crystalLayer != null) {
            crystalLayer.hide();
        }
        if (backLayer != null) {
            backLayer.hide();
        }

        if (lighting1Layer != null) {
            lighting1Layer.hide();
        }

        if (lighting2Layer != null) {
            lighting2Layer.hide();
        }

        if (shadowLayer != null) {
            shadowLayer.hide();
        }

        if (overlayLayer != null) {
            overlayLayer.hide();
        }

        if (overlayLayer2 != null) {
            overlayLayer2.hide();
        }
        
        if(iconLayer != null) {
            iconLayer.hide();
        }
    }

    /**
     * Unlike onPause, this leaves both overlay layers visible.
     */
    public void hideLayers() {
        if (crystalLayer != null) {
            crystalLayer.hide();
        }

        if (backLayer != null) {
            backLayer.hide();
        }

        if (lighting1Layer != null) {
            lighting1Layer.hide();
        }

        if (lighting2Layer != null) {
            lighting2Layer.hide();
        }

        if (shadowLayer != null) {
            shadowLayer.hide();
        }

        if(iconLayer != null) {
            iconLayer.hide();
        }
    }

    public void release() {
    }

    /**
     * True once the surface is ready and a crystal image has arrived.
     */
    public boolean isReady() {
        return (isSurfaceReady() && imagesReady);

    }

    /**
     * Must be called before a drag is released, because the end of both animations calls the
     * listener.
     */
    public void setListener(EffectListener listener) {
        this.listener = listener;
    }
}
