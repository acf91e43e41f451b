/*
 * Runs GLTextureView on its own GL thread under Robolectric, with GLESRendererImpl drawing through
 * ShadowRTSPClient, whose static per-side frame counters and captured shaders are read here. The
 * first test opens a left and a right view and waits until each side's counter has risen by three.
 * It then closes both and checks that drawing stops and that each side received the raw shader
 * texts and a non-zero program. The second test overrides the renderer callbacks to log them, and
 * walks a when-dirty view through open, request, pause, resume, resize and close. It checks the
 * exact order of the logged events.
 */
package com.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.talrinex.smarp.R;

import gl.ShadowRTSPClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLTextureViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The pair of views draws continuously, each side through its own native entry points. */
    @Test
    public void drawsBothSidesThroughTheNativeRendererUntilClosed() throws Exception {
        GLTextureView left = new GLTextureView(context);
        GLTextureView right = new GLTextureView(context);
        left.setRenderer(new GLESRendererImpl(context, true));
        right.setRenderer(new GLESRendererImpl(context, false));
        // The counters are static and may already hold frames from earlier runs, so the baseline
        // is read before the threads open; index 0 is the left side, 1 the right.
        int leftBefore = ShadowRTSPClient.frames.get(0);
        int rightBefore = ShadowRTSPClient.frames.get(1);

        left.openGlThread(new SurfaceTexture(0), 640, 360);
        right.openGlThread(new SurfaceTexture(1), 640, 360);
        // Three new frames on each side show both GL threads draw continuously.
        await(() -> ShadowRTSPClient.frames.get(0) >= leftBefore + 3
                && ShadowRTSPClient.frames.get(1) >= rightBefore + 3);
        left.closeGlThread();
        right.closeGlThread();

        int leftDrawn = ShadowRTSPClient.frames.get(0);
        // After closeGlThread the left counter must not move during 100 ms.
        Thread.sleep(100);
        assertEquals(leftDrawn, ShadowRTSPClient.frames.get(0));
        // The shader texts are read from the raw resources and must equal what each side handed to
        // the native side.
        String vertex = GLESRendererImpl.readRawTextFile(context, R.raw.video_vertex_shader);
        String fragment = GLESRendererImpl.readRawTextFile(context, R.raw.video_fragment_shader);
        for (int side = 0; side < 2; side++) {
            assertEquals(vertex, ShadowRTSPClient.vertexShader[side]);
            assertEquals(fragment, ShadowRTSPClient.fragmentShader[side]);
            assertNotEquals(0, ShadowRTSPClient.program[side]);
        }
        assertTrue(fragment.contains("gl_FragColor"));
    }

    /**
     * When dirty: one frame at the start and per request, none while paused, one on resuming, a
     * new size before the next frame (startGlThread on a running thread too), destroy last.
     */
    @Test
    public void drawsOnRequestAndNotWhilePaused() throws Exception {
        // Appended by the GL thread and read by the test thread, so every access locks the list.
        final List<String> log = new ArrayList<>();
        GLTextureView view = new GLTextureView(context);
        view.setRenderer(new GLESRendererImpl(context, true) {
            public void onSurfaceCreated() { add("created"); }
            public void onSurfaceChanged(int width, int height) { add(width + "x" + height); }
            public void onDrawFrame() { add("draw"); }
            public void onPause() { add("pause"); }
            public void onResume() { add("resume"); }
            public void onDestroy() { add("destroy"); }
            private void add(String event) { synchronized (log) { log.add(event); } }
        });
        view.setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY);

        view.openGlThread(new SurfaceTexture(0), 640, 360);
        // Open gives three entries: created, 640x360 and the first draw.
        awaitCount(log, 3);
        // The pause gives an unrequested frame time to appear; the final list allows none.
        Thread.sleep(100);
        view.requestRender();
        // One requestRender adds exactly one draw as the fourth entry.
        awaitCount(log, 4);
        view.onPause();
        awaitCount(log, 5);
        // A request while paused must add nothing during the next 100 ms.
        view.requestRender();
        Thread.sleep(100);
        view.onResume();
        // Resuming logs resume and then one draw, seven entries.
        awaitCount(log, 7);
        // On a running thread startGlThread delivers the new size, then one draw, nine entries.
        view.startGlThread(320, 180);
        awaitCount(log, 9);
        view.closeGlThread();

        // Asserted straight after closeGlThread, so destroy must already be logged when that call
        // returns.
        assertEquals(Arrays.asList("created", "640x360", "draw", "draw", "pause", "resume", "draw",
                "320x180", "draw", "destroy"), log);
    }

    private static void awaitCount(List<String> log, int count) throws InterruptedException {
        // The size is read under the same lock the renderer uses when adding.
        await(() -> { synchronized (log) { return log.size() >= count; } });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls at 10 ms, about 5 seconds, then a final assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
