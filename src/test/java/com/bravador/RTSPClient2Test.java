package com.bravador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.component.DualTextureView;
import com.talrinex.smarp.R;
import com.ui.FileActivity;
import com.ui.FileActivity1;
import com.util.CamAlertDialog;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import media.Samples;
import testing.DeviceLink;

/**
 * Playback of the device's records over RTSP: RTSPClient2 as the record screens open it,
 * against the device stand-in on loopback, with the QuatetecLive2 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RTSPClient2Test {
    /** 6 s at 30 fps: more frames than the 90 that SyncThread buffers before it plays. */
    private static final File LONG = new File("target/rtsp-test/REC_0003_6.avi");

    /** Each frame that reached a decoder: {frames show() had been given by then, 1 if a key frame}. */
    private final List<int[]> decoded = Collections.synchronizedList(new ArrayList<int[]>());
    private DeviceLink link;
    private ActivityController<RTSPClient2> controller;

    @Before
    public void setUp() {
        // The host's decoder, noting each frame it is given.
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(2_000_000, 2_000_000, (in, out) -> {
            if (in.remaining() > 0) {
                decoded.add(new int[] {RTSPClient2.gl_framecount, in.get(in.position() + 4) == 0x67 ? 1 : 0});
            }
            out.put(in);
        }));
    }

    @After
    public void close() throws Exception {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy(); // the app's static state stays for the next test
        }
        if (link != null) {
            link.close();
            // the served folder is shared with the other device tests: take away what was added
            new File(link.folder, "record/REC_0003_6.avi").delete();
            new File(link.folder, "record/REC_0003_6.jpg").delete();
        }
    }

    @Test
    public void playsARecordChosenInTheListSeeksShowsTheDualViewAndCloses() throws Exception {
        link = new DeviceLink(1);
        if (!LONG.isFile()) {
            LONG.getParentFile().mkdirs();
            Samples.writeVideo(LONG, 6, 30);
        }
        Files.copy(LONG.toPath(), new File(link.folder, "record/REC_0003_6.avi").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Samples.writeJpeg(new File(link.folder, "record/REC_0003_6.jpg"), 320, 180, Color.CYAN);
        controller = play(FileActivity.class, 3, 2);
        RTSPClient2 player = controller.get();
        SeekBar bar = player.findViewById(R.id.seekBar);

        // Frames reach the player once 90 are buffered; size, frame rate and length show.
        DeviceLink.waitFor(() -> !shown(player, R.id.rl_loading) && decoded.size() >= 2
                && text(player, R.id.fps_text).matches("FPS: [1-9]\\d*"));
        assertEquals("Resolution: 640 x 360", text(player, R.id.resolution_text));
        assertEquals("00:00:06", text(player, R.id.total_time));
        assertEquals(6, bar.getMax());
        assertTrue(decoded.get(0)[1] == 1 && decoded.get(0)[0] >= 90);
        // The host brought both views' surfaces: the left and the right decoder get each frame.
        assertEquals(1, decoded.get(1)[1]);

        // A seek to second 1 while the stream still comes: the player drops frames until their
        // times fall back to the device's clock (RTCP), then waits for a key frame, so it goes on
        // from second 2; the bar goes from 1 to the end.
        bar.setProgress(1);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        int before = decoded.size();
        assertTrue(shown(player, R.id.rl_loading));
        List<Integer> progress = new ArrayList<>();
        DeviceLink.waitFor(() -> {
            if (progress.isEmpty() || progress.get(progress.size() - 1) != bar.getProgress()) {
                progress.add(bar.getProgress());
            }
            return !shown(player, R.id.rl_loading) && bar.getProgress() == 6;
        });
        assertEquals(List.of(1, 2, 3, 4, 5, 6), progress);
        assertEquals("00:00:06/", text(player, R.id.now_time));
        int after = (decoded.size() - before) / 2;
        assertTrue("frames after the seek: " + after, after >= 120 && after < 130); // seconds 2 to 6, and what the player held

        // Dual view: the right view beside the left, the slider sets the gap; then single again.
        DualTextureView dual = player.findViewById(R.id.dual);
        player.findViewById(R.id.btn_dual).performClick();
        SeekBar gap = player.findViewById(R.id.sk_dual);
        assertTrue(dual.getDualView() && gap.getVisibility() == View.VISIBLE);
        gap.setProgress(40);
        int half = player.getResources().getDisplayMetrics().widthPixels / 2;
        assertEquals(half - 40, dual.getViewRight().getLayoutParams().width);
        assertEquals(20, ((android.widget.RelativeLayout.LayoutParams) dual.getViewRight().getLayoutParams()).leftMargin);
        player.findViewById(R.id.btn_dual).performClick();
        assertTrue(!dual.getDualView() && gap.getVisibility() == View.GONE && dual.getViewRight().getLayoutParams().width == 2);

        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void protocol0PlaysAfterTheStreamVideoReplyAndTheEndMarkerPlaysAShortRecordWhole() throws Exception {
        link = new DeviceLink(0);
        controller = play(FileActivity1.class, 2, 1);
        RTSPClient2 player = controller.get();
        SeekBar bar = player.findViewById(R.id.seekBar);
        // 60 frames, fewer than the 90 SyncThread waits for: nothing plays before the end marker,
        // then all of them, in each decoder.
        DeviceLink.waitFor(() -> decoded.size() == 120 && bar.getProgress() == 4);
        assertEquals(60, decoded.get(0)[0]);
        assertEquals("00:00:04", text(player, R.id.total_time));
        assertEquals("Resolution: 640 x 360", text(player, R.id.resolution_text));

        // Stopped and started again, no Home key (another screen was in front), the phone on the
        // camera's Wi-Fi: the watchdog asks for the record again when no frame has come within
        // 15 s; the first player's decoders are let go.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CHIMED_CAMERA");
        shadowOf((WifiManager) player.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        java.lang.reflect.Field field = RTSPClient2.class.getDeclaredField("gl_PlayerUtil");
        field.setAccessible(true);
        PlayerUtil first = (PlayerUtil) field.get(null);
        controller.pause().stop().restart().resume();
        DeviceLink.waitFor(() -> decoded.size() == 240);
        assertNull(first.video_decoder);
        assertNull(first.video_decoder2);
    }

    @Test
    public void aRecordTheDeviceCannotPlayShowsItsMessage() throws Exception {
        // Protocol 0: the device refuses the StreamVideo command; protocol 1: the RTSP setup fails.
        String[] messages = {"Cannot play the file: The file is damaged", ": RTSP Fail"};
        for (int version = 0; version < 2; version++) {
            link = new DeviceLink(version);
            Files.write(new File(link.folder, "record/REC_0001_3.avi").toPath(), new byte[] {'R', 'I', 'F', 'F'});
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RTSPClient2.class).putExtra("isPlayback", true)
                    .putExtra("playbackFile", "REC_0001_3.avi").putExtra("type", 0);
            controller = Robolectric.buildActivity(RTSPClient2.class, intent).setup();
            DeviceLink.waitFor(RTSPClient2Test::dialogShown);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(messages[version], ((TextView) dialog.findViewById(R.id.dialog_title)).getText() + ": "
                    + ((TextView) dialog.findViewById(R.id.text_message)).getText());
            dialog.findViewById(R.id.dialog_positive).performClick();
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
            link.close();
            link = null;
        }
    }

    @Test
    public void opensWithoutAFileNameAndShowsNoLength() throws Exception {
        // Started without a file (live mode): the title is empty, so there are no seconds in it.
        controller = Robolectric.buildActivity(RTSPClient2.class).create();
        assertEquals("00:00:00", text(controller.get(), R.id.total_time));
        controller.destroy();
    }

    /**
     * Opens the record screen, waits for its list and thumbnails, chooses Play on a record and
     * opens the player it starts, the screen stopped behind it; the host brings the views' surfaces
     * before the stream can start.
     */
    private ActivityController<RTSPClient2> play(Class<? extends Activity> screen, int records, int position) throws Exception {
        ActivityController<? extends Activity> list = Robolectric.buildActivity(screen).setup();
        GridView grid = list.get().findViewById(R.id.gridView);
        DeviceLink.waitFor(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                if (!Boolean.TRUE.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("thumbnailFinish"))) {
                    return false;
                }
            }
            return grid.getCount() == records;
        });
        grid.performItemClick(grid.getChildAt(position), position, position);
        DeviceLink.waitFor(RTSPClient2Test::dialogShown);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActivityController<RTSPClient2> player = Robolectric.buildActivity(RTSPClient2.class, intent).create();
        DualTextureView dual = player.get().findViewById(R.id.dual);
        for (TextureView view : new TextureView[] {dual.getViewLeft(), dual.getViewRight()}) {
            view.setSurfaceTexture(new SurfaceTexture(0));
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 360);
        }
        return player.start().postCreate(null).resume().visible();
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
