/*
 * Tests PlayerActivity on recordings written by Samples.writeVideo into the phone record folder.
 * The player is opened through a FileManagerActivity tap or directly by an intent with "playFile".
 * Robolectric's surface holder does not call its callbacks, so surfaceCreated fires them by hand
 * before playback is expected. waitFor polls a condition while idling the main looper, so UI
 * updates posted during playback are applied. The tests check the seek bar progress in seconds,
 * the play button's drawable (stop while playing, play when paused or at the end), the time and
 * info labels, and PlayerActivity.currentTime4.
 */
package com.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import com.dash.Const;
import com.talrinex.smarp.R;
import com.ui.FileManagerActivity;

import host.Decoders;
import media.Clip;
import media.Samples;
import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void setUp() {
        Sdcard.reset();
        // Each test gets an empty sdcard, and the decoders are registered before any player is
        // built.
        Decoders.register();
    }

    @Test
    public void playsARecordingTappedInThePhoneFiles() throws Exception {
        File video = new File(Const.PHONE_RECORD_PATH, "rec_3.avi");
        video.getParentFile().mkdirs();
        // Writes 3 seconds at 10 fps, which matches the "FPS: 10" and "00:00:03" checked below.
        Samples.writeVideo(video, 3, 10);
        Intent browse = new Intent().putExtra("filePath", Const.PHONE_RECORD_PATH)
                .putExtra("type", "phone_record");
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, browse).setup().get();
        GridView grid = files.findViewById(R.id.gridView);
        // Tapping the only item makes the browser start the player. The intent it started is taken
        // for the build below.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(files).getNextStartedActivity();

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        surfaceCreated(player);
        SeekBar bar = player.findViewById(R.id.seek);
        boolean[] seen = new boolean[2];
        // The FPS label and a mid-file progress are only seen while the video plays, so flags
        // record them at any poll. The wait itself ends at the end of the file: progress 3 with
        // the play icon back.
        waitFor(() -> {
            seen[0] |= text(player, R.id.tv_fps).equals("FPS: 10");
            seen[1] |= bar.getProgress() > 0 && bar.getProgress() < 3;
            return bar.getProgress() == 3 && icon(player) == R.drawable.play;
        });
        assertTrue(seen[0] && seen[1]);
        assertEquals("rec_3", text(player, R.id.title_text));
        assertEquals("00:00:03", text(player, R.id.total_time));
        // The elapsed-time label ends with a slash, and the total time stands beside it.
        assertEquals("00:00:03/", text(player, R.id.now_time));
        assertEquals("Resolution: 640 x 360", text(player, R.id.tv_resolution));

        player.onBackPressed();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseHoldsAndSeekContinuesFromThere() throws Exception {
        ActivityController<PlayerActivity> controller = play("rec_4.mp4", 4);
        PlayerActivity player = controller.get();
        SeekBar bar = player.findViewById(R.id.seek);
        // Waits until at least one second has played, then taps pause.
        waitFor(() -> bar.getProgress() >= 1);
        player.findViewById(R.id.play_btn).performClick();
        Thread.sleep(150);
        int paused = PlayerActivity.currentTime4();
        Thread.sleep(300);
        // After a 150 ms settle, the position must stay the same over 300 ms, which shows the
        // pause holds.
        assertEquals(paused, PlayerActivity.currentTime4());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(3);
        // A drag is simulated as start tracking, set progress, stop tracking. The position is
        // already 3 right after the stop.
        listener.onStopTrackingTouch(bar);
        assertEquals(3, PlayerActivity.currentTime4());
        assertEquals("00:00:03/", text(player, R.id.now_time));
        player.findViewById(R.id.play_btn).performClick();
        // Playing resumes from second 3 and ends at second 4.
        waitFor(() -> bar.getProgress() == 4 && icon(player) == R.drawable.play);
        assertEquals(4, PlayerActivity.currentTime4());
        controller.pause().stop().destroy();
    }

    /** Each seek while playing feeds the decoder the key frame at the bar's second, then the frame after it. */
    @Test
    public void seeksWhilePlayingGoOnFromTheKeyFrame() throws Exception {
        List<byte[]> fed = new ArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(2_000_000, 2_000_000, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            // duplicate() reads the bytes without moving the input's position, so out.put(in)
            // still copies the whole buffer.
            in.duplicate().get(data);
            // The codec callback and the test thread both use the list, so each access locks it.
            synchronized (fed) {
                if (data.length > 0) fed.add(data);
            }
            out.put(in);
        }));
        ActivityController<PlayerActivity> controller = play("rec_4.avi", 4);
        Clip clip = Clip.read(new File(Const.PHONE_RECORD_PATH, "rec_4.avi"));
        SeekBar bar = controller.get().findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Ten seeks go to second 1. At 10 fps that is frame index 10, and index 11 must be fed
        // right after it.
        for (int seek = 0; seek < 10; seek++) {
            // at[0] is where this seek's feeds begin, so earlier matches are ignored. at[1] is the
            // index of frame 10, or -1 until it is found.
            int[] at = {fed.size(), -1};
            listener.onStartTrackingTouch(bar);
            bar.setProgress(1);
            listener.onStopTrackingTouch(bar);
            waitFor(() -> {
                synchronized (fed) {
                    // The loop stops at the first match because the condition requires at[1] < 0.
                    for (int i = at[0]; at[1] < 0 && i < fed.size(); i++) {
                        at[1] = Arrays.equals(fed.get(i), clip.frames.get(10).data) ? i : -1;
                    }
                    // Waits until the frame after the match has also been fed.
                    return at[1] >= 0 && at[1] + 1 < fed.size();
                }
            });
            assertArrayEquals(clip.frames.get(11).data, fed.get(at[1] + 1));
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void playAtTheEndOfTheFileStartsAgainFromZero() throws Exception {
        ActivityController<PlayerActivity> controller = play("rec_2.avi", 2);
        PlayerActivity player = controller.get();
        SeekBar bar = player.findViewById(R.id.seek);
        // Plays the 2-second file to its end first.
        waitFor(() -> bar.getProgress() == 2 && icon(player) == R.drawable.play);

        player.findViewById(R.id.play_btn).performClick();
        assertEquals(0, bar.getProgress());
        // Play at the end resets progress to 0 and shows the stop icon within the click itself,
        // before any looper idling.
        assertEquals(R.drawable.stop, icon(player));
        waitFor(() -> bar.getProgress() == 2 && icon(player) == R.drawable.play);
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyOrBrokenFileShowsItsMessage() throws Exception {
        File empty = new File(Const.PHONE_RECORD_PATH, "rec_1.avi");
        empty.getParentFile().mkdirs();
        empty.createNewFile();
        File broken = new File(Const.PHONE_RECORD_PATH, "rec_1.mp4");
        // Two bad inputs: a zero-length .avi and an .mp4 holding text. Both must show the same
        // message.
        Files.write(broken.toPath(), "not a video".getBytes());
        for (File file : new File[] {empty, broken}) {
            ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                    new Intent().putExtra("playFile", file.getPath())).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("The file is damaged", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
            // The dialog's positive button closes the player.
            dialog.findViewById(R.id.dialog_positive).performClick();
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }

    /** Opens the player on a new recording, with the intent the phone-files browser sends, and brings its surface. */
    static ActivityController<PlayerActivity> play(String name, int seconds) throws Exception {
        File video = new File(Const.PHONE_RECORD_PATH, name);
        video.getParentFile().mkdirs();
        // The video has the given length in seconds at 10 fps.
        Samples.writeVideo(video, seconds, 10);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("playFile", video.getPath())).setup();
        // The surface is brought up before the tests wait for playback progress.
        surfaceCreated(controller.get());
        return controller;
    }

    static int icon(PlayerActivity player) {
        // The play button is identified by the resource id its background drawable was created
        // from.
        return shadowOf(player.findViewById(R.id.play_btn).getBackground()).getCreatedFromResId();
    }

    static void surfaceCreated(PlayerActivity player) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.sv)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Each registered callback is called with the fake holder.
            callback.surfaceCreated(holder);
        }
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s. Past it, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idles the main looper so UI work posted during playback runs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
