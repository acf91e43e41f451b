package com.bravador;

/**
 * GL entry points of the native RTSP client, called by GLESRendererImpl on its GL thread. The
 * left view sets up with initGLES and draws with gldrawFrame, the right one uses initGLES2 and
 * gldrawFrame2; each setup takes the vertex and fragment shader sources.
 */
public class RTSPClient {
	public static native void initGLES(String vertexShader, String fragmentShader);

	public static native void initGLES2(String vertexShader, String fragmentShader);

	public static native void gldrawFrame();

	public static native void gldrawFrame2();
}
