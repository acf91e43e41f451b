/*
 * Brings up a Device on loopback for app tests and links MessageService to it. The constructor
 * empties and mounts the phone storage, then makes the sample files or reuses them. It copies the
 * samples into a freshly emptied served folder, starts the device, and writes its host and ports
 * into the default shared preferences. It then starts the service and returns only once
 * Const.Current_version equals the device's protocol version. The static helpers pump the main
 * looper until a condition holds, and inspect toasts, dialogs and copied files.
 */
package testing;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.util.CamAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import host.Services;

/**
 * The device stand-in on loopback, serving a fresh copy of its samples, and the app's
 * MessageService pointed at it and linked. The phone's storage is emptied, mounted, with 400 MB free.
 */
public final class DeviceLink {
    /**
     * The served folder is emptied and refilled on each construction, so files deleted on the
     * device in one test are back for the next.
     */
    public final File folder = new File("target/device-test").getAbsoluteFile();
    public final Device device;
    public final int port;
    public final MessageService service;
    private final ServiceController<MessageService> controller;

    public DeviceLink(int version) throws Exception {
        File sdcard = Sdcard.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks of the shadow's 4096 bytes give the roughly 400 MB of free space.
        ShadowStatFs.registerStats(sdcard, 100000, 100000, 100000);
        File samples = new File("target/device-samples");
        // Samples are made once under target/device-samples and reused by later links; only the
        // copy is served, so deletes on the device never reach them.
        if (!samples.isDirectory()) {
            Device.makeSamples(samples);
        }
        Sdcard.delete(folder);
        copy(samples, folder);
        device = new Device(folder, version);
        // start(0) lets the device take a free port, which is then handed to the service through
        // the preferences.
        port = device.start(0);
        // commit writes the values synchronously, so they are in place before the service is
        // started below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MessageService.PREF_DEVICE_HOST, "127.0.0.1")
                .putInt(MessageService.PREF_COMMAND_PORT, port)
                .putInt(MessageService.PREF_RTSP_PORT, device.rtspPort()).commit();
        // Set to -1 so the wait below cannot pass on a version left over from an earlier link.
        Const.Current_version = -1;
        controller = Services.startMessageService();
        service = controller.get();
        waitFor(() -> Const.Current_version == version);
    }

    /**
     * Destroys the service first, then stops the device, which closes its links and its ports.
     */
    public void close() throws Exception {
        controller.destroy();
        device.stop();
    }

    /** Runs the main looper, its clock going on with real time, until done (at most 30 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each turn, so one that is already true returns at once.
        // Each turn moves the looper 20 ms and sleeps 20 ms of real time, so the other threads can
        // make progress. 1500 turns of 20 ms give the 30 s limit.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * True only when the latest toast carries that string; an earlier toast with the same text
     * does not count.
     */
    public static boolean toastIs(Context context, int text) {
        return context.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The shown CamAlertDialog with that title, or null. */
    public static Dialog dialogTitled(Context context, int title) {
        // Only the latest dialog is looked at; an older dialog with that title still showing gives
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CamAlertDialog && dialog.isShowing()
                && context.getString(title).equals(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString())
                ? dialog : null;
    }

    /** Whether a progress dialog shown so far reached 100. */
    public static boolean progressReachedFull() {
        boolean full = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // |= makes any shown progress dialog at 100 count, whatever later dialogs show.
            full |= dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() == 100;
        }
        return full;
    }

    public static void assertSameBytes(File device, File phone) throws IOException {
        // Reads both files whole and compares them byte by byte, so a transfer that ends short or
        // resumes at the wrong offset fails here.
        assertArrayEquals(Files.readAllBytes(device.toPath()), Files.readAllBytes(phone.toPath()));
    }

    /** Copies the samples into the served folder, which was emptied first. */
    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        // Recurses into subfolders so that record/, picture/ and protect/ keep their layout;
        // REPLACE_EXISTING lets a file overwrite one of the same name.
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
