/*
 * Draws one of two video streams by forwarding surface and frame callbacks to static RTSPClient
 * methods. mIsLeft chooses the first set of entry points (initGLES, gldrawFrame) or the second
 * (initGLES2, gldrawFrame2). onSurfaceCreated loads vertex and fragment shader source from raw
 * resources and passes it to the chosen init method. onDrawFrame then calls the matching draw
 * method.
 */
package com.component;

import android.content.Context;
import android.opengl.GLES20;

import com.talrinex.smarp.R;
import com.bravador.RTSPClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GLESRendererImpl implements IGLESRenderer {
    private static final String TAG = "GLESRendererImpl";

    private Context mContext = null;
    /**
     * Chooses which of the two RTSPClient stream paths this renderer drives; it is fixed at
     * construction.
     */
    private boolean mIsLeft = true;
    private int mWidth = 0;
    private int mHeight = 0;

    public GLESRendererImpl(Context context, boolean isLeft) {
        mContext = context;
        mIsLeft = isLeft;
    }

    public void onSurfaceCreated() {
        // If either read fails, null is what reaches the init call.
        String vertex = readRawTextFile(mContext, R.raw.video_vertex_shader);
        String fragment = readRawTextFile(mContext, R.raw.video_fragment_shader);
        if (mIsLeft) {
            RTSPClient.initGLES(vertex, fragment);
        } else {
            RTSPClient.initGLES2(vertex, fragment);
        }
    }

    public void onSurfaceChanged(int width, int height) {
        // Covers the whole surface with the viewport and records the new size.
        GLES20.glViewport(0, 0, width, height);
        this.mWidth = width;
        this.mHeight = height;
    }

    public void onDrawFrame() {
        if (mIsLeft) {
            RTSPClient.gldrawFrame();
        } else {
            RTSPClient.gldrawFrame2();
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public static String readRawTextFile(Context context, int resId) {
        // Reads the resource line by line and appends '\n' after every line, so the result ends
        // with a newline even when the file does not. An IOException gives null, and the finally
        // block closes the reader in either case.
        InputStream inputStream = context.getResources().openRawResource(resId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder body = new StringBuilder();

        try {
            String nextLine;

            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        return body.toString();
    }

}
