/*
 * The README's device playback example. Android is not here, so Robolectric is the host: it starts
 * the device stand-in on loopback with its sample folder (target/device), opens the device's record
 * list as a phone would (FileActivity for protocol 1, FileActivity1 for 0), chooses Play on a
 * record, and prints what the playback screen (RTSPClient2) shows while the record plays to its
 * end; then it presses back. The host brings the views' surfaces. -Dprotocol=0|1 picks the
 * device's protocol (default 1), -Drecord=<n> the record (default 0, the first).
 */
package rtsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.bravador.RTSPClient2;
import com.component.DualTextureView;
import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.ui.FileActivity;
import com.ui.FileActivity1;

import device.Device;
import host.Decoders;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class PlayDeviceVideo {

    @Test
    public void play() throws Exception {
        Decoders.register();
        int version = Integer.getInteger("protocol", 1);
        File samples = new File("target/device");
        if (!samples.isDirectory()) {
            Device.makeSamples(samples);
        }
        Device device = new Device(samples, version);
        int port = device.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MessageService.PREF_DEVICE_HOST, "127.0.0.1").putInt(MessageService.PREF_COMMAND_PORT, port)
                .putInt(MessageService.PREF_RTSP_PORT, device.rtspPort()).commit();
        ServiceController<MessageService> service = Services.startMessageService();
        waitUntil(() -> Const.Current_version == version);

        Class<? extends Activity> screen = version == 1 ? FileActivity.class : FileActivity1.class;
        ActivityController<? extends Activity> list = Robolectric.buildActivity(screen).setup();
        GridView grid = list.get().findViewById(R.id.gridView);
        int record = Integer.getInteger("record", 0);
        waitUntil(() -> grid.getCount() > record);
        grid.performItemClick(grid.getChildAt(record), record, record);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        System.out.println("Records (protocol " + version + "): " + grid.getCount() + "; Play on "
                + ((java.util.Map<?, ?>) grid.getAdapter().getItem(record)).get("text"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();

        ActivityController<RTSPClient2> controller = Robolectric.buildActivity(RTSPClient2.class, intent).setup();
        RTSPClient2 player = controller.get();
        DualTextureView dual = player.findViewById(R.id.dual);
        for (TextureView view : new TextureView[] {dual.getViewLeft(), dual.getViewRight()}) {
            // On a phone the system creates each TextureView's SurfaceTexture and calls
            // onSurfaceTextureAvailable once the view is drawn in a hardware-accelerated window;
            // Robolectric does neither, so both views of the dual view get a texture and the call
            // here, at 640x360.
            view.setSurfaceTexture(new SurfaceTexture(0));
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 640, 360);
        }
        SeekBar bar = player.findViewById(R.id.seekBar);
        String shown = "";
        long end = System.currentTimeMillis() + 600_000;
        // Until the bar is at the end, or a message shows instead.
        while (System.currentTimeMillis() < end && !(bar.getMax() > 0 && bar.getProgress() == bar.getMax())) {
            Thread.sleep(20);
            // Robolectric's main looper runs posted and delayed messages only when it is idled,
            // unlike a phone's main thread, so each pass moves its clock on by 20 ms alongside the
            // real 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.text_message) != null) {
                System.out.println("Player: " + text(dialog, R.id.dialog_title) + " " + text(dialog, R.id.text_message));
                break;
            }
            String now = text(player, R.id.title_text) + "  " + text(player, R.id.now_time) + text(player, R.id.total_time)
                    + "  seek bar " + bar.getProgress() + "/" + bar.getMax() + "  " + text(player, R.id.resolution_text)
                    + "  " + text(player, R.id.fps_text)
                    + (player.findViewById(R.id.rl_loading).getVisibility() == View.VISIBLE ? "  (loading)" : "");
            if (!now.equals(shown)) {
                System.out.println("Player: " + now);
                shown = now;
            }
        }
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        System.out.println("Back: the player closed (" + player.isFinishing() + ")");
        service.destroy();
        device.stop();
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
