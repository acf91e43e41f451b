/*
 * The README's player example. Android is not here, so Robolectric is the host: as a phone would,
 * it shows the splash (LoadingActivity, from=Player), which after 700 ms opens PlayerActivity on a
 * recording; the host brings the player's surface, and this prints what the player shows while
 * the recording plays to its end, then presses back. It plays a sample recording that it makes
 * in the phone's record folder, or the .avi/.mp4 file given with -Dvideo=<path>.
 */
package player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import com.android.player.PlayerActivity;
import com.dash.Const;
import com.talrinex.smarp.R;
import com.ui.LoadingActivity;

import host.Decoders;
import media.Samples;

@RunWith(RobolectricTestRunner.class)
public class PlayVideo {

    @Test
    public void play() throws Exception {
        Decoders.register();
        String video = System.getProperty("video");
        if (video == null) {
            File sample = new File(Const.PHONE_RECORD_PATH, "sample_3.avi");
            sample.getParentFile().mkdirs();
            Samples.writeVideo(sample, 3, 15);
            video = sample.getPath();
        }
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent().putExtra("from", "Player").putExtra("playFile", video)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent intent = shadowOf(loading).getNextStartedActivity();
        System.out.println("Splash: LoadingActivity, then " + intent.getComponent().getShortClassName()
                + " with playFile=" + intent.getStringExtra("playFile"));

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Player: " + ((TextView) dialog.findViewById(R.id.dialog_title)).getText() + ": "
                    + ((TextView) dialog.findViewById(R.id.text_message)).getText());
            dialog.findViewById(R.id.dialog_positive).performClick();
            System.out.println("OK: the player closed (" + player.isFinishing() + ")");
            return;
        }
        SurfaceView surface = player.findViewById(R.id.sv);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        SeekBar bar = player.findViewById(R.id.seek);
        String fpsGone = player.getString(R.string.fps) + " ";
        String shown = "";
        long end = System.currentTimeMillis() + 600_000;
        // Until the end of the file: the bar at its end and the FPS text cleared by the player.
        while (System.currentTimeMillis() < end
                && !(bar.getProgress() == bar.getMax() && shown.endsWith(fpsGone))) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String now = text(player, R.id.title_text) + "  " + text(player, R.id.now_time)
                    + text(player, R.id.total_time) + "  seek bar " + bar.getProgress() + "/" + bar.getMax()
                    + "  " + text(player, R.id.tv_resolution) + "  " + text(player, R.id.tv_fps);
            if (!now.equals(shown)) {
                System.out.println("Player: " + now);
                shown = now;
            }
        }
        player.onBackPressed();
        controller.pause().stop().destroy();
        System.out.println("Back: the player closed (" + player.isFinishing() + ")");
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
