/*
 * Owns a GLESTVThread that drives a GLESRendererImpl on a SurfaceTexture, and exposes calls that
 * create, resize, pause, resume and tear down that thread. setRenderer and setRenderMode must come
 * before openGlThread, because the renderer and mode are handed over only when the thread is
 * created. Calls made while no thread exists do nothing. closeGlThread and onDestroy clear the
 * reference, so a later openGlThread builds a new thread.
 */
package com.component;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener  {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    Context mContext = null;

    private GLESTVThread mGLThread = null;
    private GLESRendererImpl mRenderer = null;
    /**
     * Defaults to continuous rendering. A change only reaches a thread created afterwards.
     */
    private int mRendererMode = RENDERMODE_CONTINUOUSLY;

    public GLTextureView(Context context) {
        super(context);
        init(context);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void openGlThread(SurfaceTexture surface, int width, int height) {
        // Creates the thread only once; while one exists the call is ignored, size included.
        if (mGLThread == null) {
            mGLThread = new GLESTVThread(surface, mRenderer);
            mGLThread.setRenderMode(mRendererMode);
            mGLThread.start();

            mGLThread.onSurfaceChanged(width, height);
        }
    }

    public void startGlThread(int width, int height) {
        if (mGLThread != null) {
            mGLThread.start();

            mGLThread.onSurfaceChanged(width, height);
        }
    }

    public void updateWidthAndHeight(int width, int height) {

        if (mGLThread != null) {
            mGLThread.onSurfaceChanged(width, height);
        }
    }

    public void closeGlThread() {
        if (mGLThread != null) {
            mGLThread.onDestroy();
            mGLThread = null;
        }
    }

    public void setRenderer(GLESRendererImpl renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRendererMode = renderMode;
    }

    public void requestRender() {
        // Render requests are forwarded only in RENDERMODE_WHEN_DIRTY mode and are dropped in
        // continuous mode.
        if (mRendererMode != RENDERMODE_WHEN_DIRTY) {
            return;
        }

        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }
    private void init(Context context) {
        mContext = context;
    }

    public void onResume() {
        if (mGLThread != null) {
            mGLThread.onResume();
        }
    }

    public void onPause() {
        if (mGLThread != null) {
            mGLThread.onPause();
        }
    }

    public void onDestroy() {
        if (mGLThread != null) {
            mGLThread.onDestroy();
            mGLThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
