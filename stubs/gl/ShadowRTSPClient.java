/*
 * Stand-in for the native GL renderer behind com.bravador.RTSPClient's static natives (the
 * renderer library can't be had here). A Robolectric shadow, registered in robolectric.properties.
 * Each side (0: initGLES and gldrawFrame for the left view, 1: initGLES2 and gldrawFrame2 for the
 * right) links a GLES2 program from the shader sources it is handed, and each frame clears the
 * surface and draws a quad with that program. No decoded video reaches it, so it draws no picture;
 * it keeps the sources and counts the frames so that a caller can see what ran.
 */
package gl;

import android.opengl.GLES20;

import com.bravador.RTSPClient;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTSPClient.class)
public class ShadowRTSPClient {
    public static final String[] vertexShader = new String[2];
    public static final String[] fragmentShader = new String[2];
    public static final int[] program = new int[2];
    public static final AtomicIntegerArray frames = new AtomicIntegerArray(2);

    @Implementation
    protected static void initGLES(String vertex, String fragment) {
        init(0, vertex, fragment);
    }

    @Implementation
    protected static void initGLES2(String vertex, String fragment) {
        init(1, vertex, fragment);
    }

    @Implementation
    protected static void gldrawFrame() {
        draw(0);
    }

    @Implementation
    protected static void gldrawFrame2() {
        draw(1);
    }

    private static void init(int side, String vertex, String fragment) {
        vertexShader[side] = vertex;
        fragmentShader[side] = fragment;
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, compile(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(p, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(p);
        program[side] = p;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static void draw(int side) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program[side]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        frames.incrementAndGet(side);
    }
}
