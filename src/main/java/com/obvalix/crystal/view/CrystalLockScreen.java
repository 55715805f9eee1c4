/*
 * Shows a lock-screen effect on a GLSurfaceView that redraws only on request, feeding its
 * CrystalRenderer two images. One is a background built from the background drawable with the
 * content view painted in; the other is a crystal bitmap from RootService.takeScreenshot.
 * postDispatchDraw builds the background on every pass and hands both images over on the first
 * pass. When no screenshot is ready, onScreenTurnedOn and onVisibilityChanged start
 * refreshCrystalTask, which retries every 100 ms and falls back to the background after six
 * attempts or when root is absent. The hidden and needRefreshCrystal flags mark a screenshot taken
 * while hidden so it is retaken once the view is visible again.
 */
package com.obvalix.crystal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.crystal.render.CrystalRenderer;
import com.obvalix.crystal.render.CrystalView;
import com.xlocker.core.sdk.LogUtil;
import com.xlocker.core.sdk.root.RootService;

public class CrystalLockScreen extends EffectContainer implements CrystalView.DrawListener {
    /**
     * Static, so it is shared by all instances; each constructor clears it.
     */
    private static Bitmap cachedBitmap;
    private Bitmap backgroundBitmap = null;
    private Bitmap crystalBitmap = null;
    private CrystalView crystalView;
    /**
     * Set when a screenshot is taken while hidden, so that onVisibilityChanged retakes it when the
     * view becomes visible.
     */
    private boolean needRefreshCrystal = false;
    private Handler handler = new Handler();
    private boolean hidden;
    private boolean screenshotBusy = false;
    /**
     * The lock-screen refresh task runs its body only while this is false.
     */
    private boolean skipRefresh = true;
    /**
     * Counts runs of refreshLockScreenTask, which stops reposting once this reaches 3.
     */
    private int refreshCount = 0;
    private Runnable refreshLockScreenTask = new Runnable() {
        @Override
        public void run() {
            // If any check fails, the task neither takes a screenshot nor reposts, so the chain
            // ends.
            if (!CrystalLockScreen.this.skipRefresh && CrystalLockScreen.this.initialized && !CrystalLockScreen.this.screenshotBusy) {
                LogUtil.i("crystal", "mRunnableRefreshingLockScreenImage");
                Bitmap bitmap = RootService.takeScreenshot(CrystalLockScreen.this.context, CrystalLockScreen.this.crystalView.getWidth(), CrystalLockScreen.this.crystalView.getHeight());
                if (bitmap != null) {
                    CrystalLockScreen.this.renderer.setCrystalBitmap(bitmap);
                }
                // The count rises even when the screenshot failed: runs 1 and 2 repost after 800
                // ms, and run 3 does not.
                CrystalLockScreen.this.refreshCount = CrystalLockScreen.this.refreshCount + 1;
                if (CrystalLockScreen.this.refreshCount < 3) {
                    CrystalLockScreen.this.handler.postDelayed(this, 800);
                }
            }
        }
    };
    private CrystalRenderer renderer;
    /**
     * Screenshot attempts in the current retry round, reset to 0 by onScreenTurnedOn and
     * onVisibilityChanged.
     */
    private int crystalRetryCount = 0;
    private Runnable refreshCrystalTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("crystal", "mRunnableRefreshCrystal.run()");
            // If a crystal bitmap is already present, the retry chain ends without another
            // screenshot.
            if (CrystalLockScreen.this.crystalBitmap == null) {
                Bitmap bitmap = RootService.takeScreenshot(CrystalLockScreen.this.context, CrystalLockScreen.this.crystalView.getWidth(), CrystalLockScreen.this.crystalView.getHeight());
                // Counted before the check below. With root and failing screenshots, counts 1 to 5
                // repost after 100 ms; on the sixth attempt the count is 6, which is greater than
                // 5, so the background is used.
                CrystalLockScreen.this.crystalRetryCount = CrystalLockScreen.this.crystalRetryCount + 1;
                // retry a few times while root is available, else fall back to the background
                if (bitmap != null || CrystalLockScreen.this.crystalRetryCount > 5 || !RootService.hasRoot()) {
                    if (bitmap == null) {
                        bitmap = CrystalLockScreen.this.backgroundBitmap;
                    }
                    CrystalLockScreen.this.crystalBitmap = bitmap;
                    CrystalLockScreen.this.renderer.setCrystalBitmap(bitmap);
                    CrystalLockScreen.this.crystalView.requestRender();
                    // A screenshot taken while hidden is kept, but flagged for retaking once the
                    // view is visible.
                    if (CrystalLockScreen.this.hidden) {
                        CrystalLockScreen.this.needRefreshCrystal = true;
                    } else {
                        CrystalLockScreen.this.needRefreshCrystal = false;
                    }
                } else {
                    // Posted on the view's message queue, so destroy can remove it through
                    // crystalView.removeCallbacks.
                    CrystalLockScreen.this.crystalView.postDelayed(CrystalLockScreen.this.refreshCrystalTask, 100L);
                }
            }
        }
    };

    public CrystalLockScreen(Context context, View contentView, float minRadius, float maxRadius, View rootView) {
        super(context, contentView, minRadius, maxRadius, rootView);
        initCrystalView(context, minRadius, maxRadius);
        cachedBitmap = null;
    }

    private boolean initCrystalView(Context context, float minRadius, float maxRadius) {
        // The same renderer goes to CrystalView and to setRenderer, and getRenderer returns it.
        this.renderer = new CrystalRenderer(context, minRadius, maxRadius);
        this.crystalView = new CrystalView(context, this.renderer, this);
        if (this.crystalView == null) {
            LogUtil.i("CrystalEffectContainerImpl", "init() - mCrystalView is null");
        } else {
            this.crystalView.setEGLContextClientVersion(2);
            // 8 bits per RGBA channel, a 16-bit depth buffer and no stencil. A translucent
            // format lets the alpha channel show through.
            this.crystalView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            this.crystalView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            this.crystalView.setRenderer(this.renderer);
            // Frames draw only on requestRender, which is why each bitmap change calls it.
            this.crystalView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            this.crystalView.setVisibility(View.VISIBLE);
            this.crystalView.setWindowTypeEx(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        this.renderer.release();
        this.backgroundBitmap = null;
        this.crystalBitmap = null;
        this.renderer = null;
        // The pending refreshCrystalTask is removed before crystalView is nulled, because the task
        // reads both crystalView and the renderer, which was nulled just above.
        this.crystalView.removeCallbacks(this.refreshCrystalTask);
        this.crystalView.release();
        this.crystalView = null;
    }

    @Override
    public void onPause() {
        // destroy nulls the renderer, so a pause after destroy is skipped.
        if (this.renderer != null) {
            this.renderer.onPause();
        }
    }

    private void rebuildBackground(int mode) {
        boolean needRemake;
        // The background is remade only when it is missing or its size differs from rootView. A
        // matching size keeps the old bitmap, so later content changes are not painted in.
        if (this.backgroundBitmap == null || this.backgroundBitmap.getWidth() != this.rootView.getWidth() || this.backgroundBitmap.getHeight() != this.rootView.getHeight()) {
            needRemake = true;
        } else {
            needRemake = false;
        }
        if (needRemake) {
            if (this.backgroundBitmap == null) {
                LogUtil.i("", "mCrystalBGDrawable is null, create it.");
            } else {
                LogUtil.i("", "wallpaper bg size changed, remake it.");
            }
            BitmapDrawable backgroundDrawable = getBackgroundDrawable();
            // With no drawable, backgroundBitmap keeps its previous value and the next call tries
            // again.
            if (backgroundDrawable == null) {
                LogUtil.i("CrystalEffectContainerImpl", "postDispatchDraw - mBGDrawable is null");
                return;
            }
            // The drawable's bitmap is copied to ARGB_8888 so the content is painted onto the copy
            // rather than the drawable's own bitmap.
            Bitmap background = Bitmap.createBitmap(backgroundDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true));
            // Content is painted in only for mode 0 with showContent set.
            if (mode == 0 && this.contentView != null && this.showContent) {
                this.contentView.setVisibility(View.VISIBLE);
                this.contentView.buildDrawingCache();
                Bitmap contentCache = this.contentView.getDrawingCache(false);
                if (contentCache != null) {
                    Bitmap contentBitmap = Bitmap.createBitmap(contentCache);
                    Point outPoint = new Point();
                    // The content is drawn at the point getViewLocation gives for contentView.
                    getViewLocation(this.contentView, outPoint);
                    Canvas canvas = new Canvas(background);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    canvas.drawBitmap(contentBitmap, outPoint.x, outPoint.y, p);
                    // Detaches the canvas from the bitmap once drawing is done.
                    canvas.setBitmap(null);
                }
                if (!this.showContent) {
                    this.contentView.setVisibility(View.INVISIBLE);
                }
            }
            this.backgroundBitmap = background;
        }
    }

    @Override
    public void postDispatchDraw(Canvas canvas, int mode) {
        if (this.crystalView != null) {
            // Runs on every pass, so a later rootView size change is picked up; the handoff to the
            // renderer below happens only once.
            rebuildBackground(mode);
            if (!this.initialized) {
                if (this.backgroundBitmap != null) {
                    Bitmap oldCrystalBitmap = this.crystalBitmap;
                    if (this.crystalBitmap == null) {
                        // A screenshot is taken only when no crystal bitmap exists yet.
                        // needRefreshCrystal becomes true only when a screenshot succeeds while
                        // hidden.
                        oldCrystalBitmap = RootService.takeScreenshot(this.context, this.crystalView.getWidth(), this.crystalView.getHeight());
                        if (oldCrystalBitmap == null || !this.hidden) {
                            this.needRefreshCrystal = false;
                        } else {
                            this.needRefreshCrystal = true;
                        }
                        // Without root, the background stands in. With root, a failed screenshot
                        // leaves crystalBitmap null so onScreenTurnedOn or refreshCrystalTask can
                        // fill it, and the renderer receives null here.
                        if (oldCrystalBitmap == null && !RootService.hasRoot()) {
                            oldCrystalBitmap = this.backgroundBitmap;
                        }
                        this.crystalBitmap = oldCrystalBitmap;
                    }
                    this.renderer.setLockScreenImage(oldCrystalBitmap, this.backgroundBitmap);
                    this.crystalView.requestRender();
                }
                // Set even when no background was available, so the first-pass handoff is
                // attempted only once.
                this.initialized = true;
            }
        }
    }

    @Override
    public View getEffectView() {
        return this.crystalView;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // hidden is the inverse of visible, and the screenshot paths read it to decide
        // needRefreshCrystal.
        this.hidden = !visible;
        LogUtil.i("hxdd", "onVisibilityChanged, visible = " + visible + ", mNeedToRefreshCrystalDrawable = " + this.needRefreshCrystal);
        if (visible && this.needRefreshCrystal) {
            // Clearing the bitmap lets refreshCrystalTask take a fresh screenshot instead of
            // stopping at its null check, and resetting the count gives it a full round of
            // attempts.
            this.crystalBitmap = null;
            this.crystalRetryCount = 0;
            this.crystalView.post(this.refreshCrystalTask);
        }
    }

    @Override
    public GLSurfaceView.Renderer getRenderer() {
        // Returns null after destroy.
        return this.renderer;
    }

    @Override
    public void onScreenTurnedOn() {
        if (this.crystalBitmap != null) {
            LogUtil.i("crystal", "onScreenTurnedOn mCrystalDrawable is not null" + SystemClock.uptimeMillis());
        } else {
            LogUtil.i("crystal", "onScreenTurnedOn " + SystemClock.uptimeMillis());
            // The attempt here counts as 1, so together with the task's retries the round takes at
            // most six screenshots before falling back to the background.
            this.crystalRetryCount = 0;
            Bitmap bitmap = RootService.takeScreenshot(this.context, this.crystalView.getWidth(), this.crystalView.getHeight());
            this.crystalRetryCount = this.crystalRetryCount + 1;
            // A failed screenshot hands off to refreshCrystalTask after 100 ms.
            if (bitmap == null && this.crystalRetryCount <= 5) {
                this.crystalView.postDelayed(this.refreshCrystalTask, 100);
            } else if (bitmap != null) {
                this.crystalBitmap = bitmap;
                this.renderer.setCrystalBitmap(this.crystalBitmap);
                this.crystalView.requestRender();
                if (this.hidden) {
                    this.needRefreshCrystal = true;
                } else {
                    this.needRefreshCrystal = false;
                }
            }
        }
    }
}
