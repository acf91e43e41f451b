package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dash.Const;
import com.service.MessageService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import device.Device;
import host.Services;

/**
 * The device stand-in on loopback, serving a fresh copy of its samples, and the app's
 * MessageService pointed at it and linked. The phone's storage is emptied, mounted, with 400 MB free.
 */
public final class DeviceLink {
    public final File folder = new File("target/device-test").getAbsoluteFile();
    public final Device device;
    public final int port;
    public final MessageService service;
    private final ServiceController<MessageService> controller;

    public DeviceLink(int version) throws Exception {
        File sdcard = Sdcard.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sdcard, 100000, 100000, 100000);
        File samples = new File("target/device-samples");
        if (!samples.isDirectory()) {
            Device.makeSamples(samples);
        }
        Sdcard.delete(folder);
        copy(samples, folder);
        device = new Device(folder, version);
        port = device.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MessageService.PREF_DEVICE_HOST, "127.0.0.1")
                .putInt(MessageService.PREF_COMMAND_PORT, port)
                .putInt(MessageService.PREF_RTSP_PORT, device.rtspPort()).commit();
        Const.Current_version = -1;
        controller = Services.startMessageService();
        service = controller.get();
        waitFor(() -> Const.Current_version == version);
    }

    public void close() throws Exception {
        controller.destroy();
        device.stop();
    }

    /** Runs the main looper, its clock going on with real time, until done (at most 30 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Copies the samples into the served folder, which was emptied first. */
    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
