/*
 * The host's start: Android is not here, so Robolectric stands in for it. This starts the device
 * stand-in on loopback with its sample folder, points the app's device setting at it, runs the
 * app's launcher screen (whose MessageService links to the device) and prints what it shows. Run
 * it with the README's start command.
 */
package host;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dash.Const;
import com.service.MessageService;
import com.ui.MainActivity;

import device.Device;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File samples = new File("target/device");
        if (!samples.isDirectory()) {
            Device.makeSamples(samples);
        }
        Device device = new Device(samples, 1);
        int port = device.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MessageService.PREF_DEVICE_HOST, "127.0.0.1")
                .putInt(MessageService.PREF_COMMAND_PORT, port)
                .putInt(MessageService.PREF_RTSP_PORT, device.rtspPort()).commit();
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ServiceController<MessageService> service = Services.startMessageService();
        for (int i = 0; i < 100 && !service.get().isSocketAlive(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        System.out.println("Device stand-in: " + samples + " on 127.0.0.1:" + port + ", linked: "
                + service.get().isSocketAlive() + ", protocol " + Const.Current_version);
        System.out.println("Screen: " + launcher.getClass().getSimpleName());
        print(launcher.getWindow().getDecorView(), "  ");
        service.destroy();
        device.stop();
    }

    /** Prints each shown view that has an id or a text, indented by depth. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName()
                    + (id.isEmpty() ? "" : " #" + id) + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
