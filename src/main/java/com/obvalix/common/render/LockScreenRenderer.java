package com.obvalix.common.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.obvalix.common.render2.GestureRenderer;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs a lock-screen effect on the GL thread: work posted from other threads runs at the start of
 * the next frame, then the subclass draws it.
 */
public abstract class LockScreenRenderer implements GLSurfaceView.Renderer, GestureRenderer {
    protected Context context;
    private volatile GLSurfaceView view;
    private volatile boolean surfaceReady = false;
    private final ConcurrentLinkedQueue<Runnable> glQueue = new ConcurrentLinkedQueue<Runnable>();

    public LockScreenRenderer(Context context) {
        this.context = context;
    }

    public abstract void initSurface(EGLConfig config);

    public abstract void onSurfaceResized(int width, int height);

    public abstract void drawFrame();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initSurface(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceResized(width, height);
        surfaceReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Runnable work;
        while ((work = glQueue.poll()) != null) {
            work.run();
        }
        drawFrame();
    }

    @Override
    public void attachSurface(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public void detachSurface() {
        view = null;
        surfaceReady = false;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void postToGlThread(Runnable work) {
        glQueue.add(work);
    }

    public void requestRender() {
        GLSurfaceView target = view;
        if (target != null) {
            target.requestRender();
        }
    }

    /** The lock screen's picture has changed: draws again. */
    public void setBitmap(Bitmap bitmap) {
        requestRender();
    }

    /** Hooks for the effect's life: a touch's reset and start, and pause and resume. */
    public void onReset() {
    }

    public void onRelease() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
