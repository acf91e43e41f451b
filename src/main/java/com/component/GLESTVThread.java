package com.component;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * GL thread of a GLTextureView: makes an EGL context with a window surface on the view's
 * SurfaceTexture, calls the renderer's onSurfaceCreated once, then onSurfaceChanged for each new
 * size and onDrawFrame followed by a buffer swap, continuously or on requestRender. Nothing is
 * drawn before a size is known or while paused. onDestroy ends the thread and releases EGL.
 */
public class GLESTVThread extends Thread {
    private final Object mLock = new Object();
    private final SurfaceTexture mSurfaceTexture;
    private final IGLESRenderer mRenderer;

    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    // Shared with the callers' thread, guarded by mLock.
    private int mRenderMode = GLTextureView.RENDERMODE_CONTINUOUSLY;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mSizeChanged = false;
    private boolean mRequestRender = true;
    private boolean mPaused = false;
    private boolean mExit = false;

    public GLESTVThread(SurfaceTexture surface, IGLESRenderer renderer) {
        super("GLESTVThread");
        mSurfaceTexture = surface;
        mRenderer = renderer;
    }

    /**
     * GLTextureView.startGlThread may call this for a thread that openGlThread already started;
     * then it does nothing and only the new size is passed on.
     */
    @Override
    public synchronized void start() {
        if (getState() == State.NEW) {
            super.start();
        }
    }

    public void setRenderMode(int renderMode) {
        synchronized (mLock) {
            mRenderMode = renderMode;
            mLock.notifyAll();
        }
    }

    public void onSurfaceChanged(int width, int height) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void onPause() {
        synchronized (mLock) {
            mPaused = true;
            mLock.notifyAll();
        }
    }

    /**
     * Draws one frame on resuming, also in RENDERMODE_WHEN_DIRTY.
     */
    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    /**
     * Returns once the thread has ended and released EGL, so the SurfaceTexture can take a new
     * thread at once.
     */
    public void onDestroy() {
        synchronized (mLock) {
            mExit = true;
            mLock.notifyAll();
        }
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        initEgl();
        mRenderer.onSurfaceCreated();

        boolean paused = false;
        try {
            while (true) {
                boolean pauseChanged = false;
                boolean sizeChanged = false;
                int width;
                int height;
                synchronized (mLock) {
                    while (!mExit && mPaused == paused && (paused || mWidth <= 0 || mHeight <= 0
                            || (mRenderMode == GLTextureView.RENDERMODE_WHEN_DIRTY && !mRequestRender))) {
                        mLock.wait();
                    }
                    if (mExit) {
                        break;
                    }
                    if (mPaused != paused) {
                        paused = mPaused;
                        pauseChanged = true;
                    } else {
                        sizeChanged = mSizeChanged;
                        mSizeChanged = false;
                        mRequestRender = false;
                    }
                    width = mWidth;
                    height = mHeight;
                }

                if (pauseChanged) {
                    if (paused) {
                        mRenderer.onPause();
                    } else {
                        mRenderer.onResume();
                    }
                    continue;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(width, height);
                }
                mRenderer.onDrawFrame();
                EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
            }
        } catch (InterruptedException e) {
            // Interrupted: ends like onDestroy.
        }

        mRenderer.onDestroy();
        releaseEgl();
    }

    private void initEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mSurfaceTexture,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }

    private void releaseEgl() {
        EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mEglDisplay);
    }
}
