/*
 * Drives LoadingActivity as a timed splash screen. Coming from the player, it forwards a recorded
 * video's path to PlayerActivity once the main looper's clock has run on, and then finishes. In
 * the connecting cases it shows a text and finishes itself. Time is moved forward by idling the
 * main looper, so the delays are checked without real waiting.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.android.player.PlayerActivity;
import com.dash.Const;
import com.talrinex.smarp.R;

import host.Decoders;
import media.Samples;
import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Before
    public void setUp() {
        Sdcard.reset();
        // Decoders are registered before each test, ahead of any activity that decodes media.
        Decoders.register();
    }

    @Test
    public void playerSplashForwardsThePlayFile() throws Exception {
        File video = new File(Const.PHONE_RECORD_PATH, "rec_2.avi");
        video.getParentFile().mkdirs();
        // Writes a two-second video at 10 frames per second, which the player later shows as
        // 00:00:02.
        Samples.writeVideo(video, 2, 10);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent().putExtra("from", "Player").putExtra("playFile", video.getPath())).setup().get();
        // Right after setup nothing has started yet, because the forward waits on the main
        // looper's clock.
        assertNull(shadowOf(loading).getNextStartedActivity());
        // 700 ms of looper time is enough for the forward to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getPath(), next.getStringExtra("playFile"));
        assertTrue(loading.isFinishing());

        // The player opens the file; back before its surface came closes it.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        // The total time comes from the two seconds written into the sample.
        assertEquals("00:00:02", ((TextView) player.get().findViewById(R.id.total_time)).getText().toString());
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        // Runs the player through the rest of its lifecycle so it is torn down before the next
        // test.
        player.pause().stop().destroy();
    }

    @Test
    public void connectingSplashCloses() {
        // "RTSP2" and "RETRY" must behave the same; each turn builds a new activity and checks the
        // same text and timing.
        for (String from : new String[] {"RTSP2", "RETRY"}) {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                    new Intent().putExtra("from", from)).setup().get();
            assertEquals("Connecting…",
                    ((TextView) loading.findViewById(R.id.txt_switch_resolution)).getText().toString());
            assertFalse(loading.isFinishing());
            // The splash is still open before these 900 ms of looper time and must be finishing
            // after them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertTrue(loading.isFinishing());
        }
    }
}
