/*
 * Runs MessageService linked through DeviceLink to a Device that serves files from a folder, and
 * records the broadcasts of six actions. Each test drives the service with DeviceCommand strings
 * and then uses hear to wait for the latest broadcast of one action. It then checks that
 * broadcast's extras and the files the service wrote. The cases are: launching from MainActivity,
 * index and video lists including a cut-short transfer, a missing file, two thumbnail downloads at
 * once, and stream replies. Deleting a declined partial download and reconnecting after the device
 * stops are covered too.
 */
package com.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.ui.FileTypeActivity;
import com.ui.MainActivity;
import com.util.MessageToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;
import testing.DeviceLink;

/** MessageService against the device stand-in: the broadcasts it makes of the device's replies. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    /**
     * Builds the command text each test passes to service.send.
     */
    private final DeviceCommand cmd = new DeviceCommand();
    /**
     * Filled by the receiver below and searched by hear.
     */
    private final List<Intent> heard = new ArrayList<>();
    private DeviceLink link;
    private MessageService service;

    @Before
    public void link() throws Exception {
        link = new DeviceLink(1);
        // The service under test is the one the link connected.
        service = link.service;
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; any other broadcast is ignored.
        for (String action : new String[] {"BROADCAST_SEED", "BROADCAST_GET_INDEX_FILE", "BROADCAST_GET_VIDEO_LIST",
                "BROADCAST_GET_INDEX_FILE_FILE_FAIL", "BROADCAST_DOWNLOAD_FILE", "BROADCAST_STREAM_VIDEO"}) {
            filter.addAction(action);
        }
        // Registered fresh for each test; the list of heard intents starts empty.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void launcherStartsTheServiceAndOpensDeviceFiles() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Launching MainActivity starts MessageService first.
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The device-file button opens FileTypeActivity.
        main.findViewById(R.id.btn_device_file).performClick();
        assertEquals(FileTypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listGoesWhereTheIndexTagSaysWithItsSeedFirst() throws Exception {
        service.getList();
        // With the index tag set, the index reply is written to the picture index path, as the
        // checks below read it from there.
        service.setIndexfileTag(101);
        assertTrue(service.send(cmd.GetIndexFile(2).toString()));
        Intent index = hear("BROADCAST_GET_INDEX_FILE");
        // The status defaults to 1 if the extra is missing, and success is judged by
        // MessageToast.isCommandSuccess.
        assertTrue(MessageToast.isCommandSuccess(index.getIntExtra("status", 1)));
        List<String> lines = Files.readAllLines(new File(Const.pic_file_index_path).toPath());
        // Line three of the index file starts with the first picture's entry.
        assertTrue(lines.get(2).startsWith("IMG_0001.jpg,"));
        // The seed broadcast comes before the index one and carries the number on the file's
        // second line.
        assertEquals("BROADCAST_SEED", heard.get(0).getAction());
        assertEquals(Integer.parseInt(lines.get(1)), heard.get(0).getIntExtra("seed", 0));
        // getList goes back to the record list
        service.getList();
        service.send(cmd.GetVideoList().toString());
        hear("BROADCAST_GET_VIDEO_LIST");
        assertTrue(Files.readAllLines(new File(Const.file_list_path).toPath()).get(2).startsWith("REC_0001_3.avi,"));
        // a list that does not arrive whole
        link.device.cutNextTransfer("filelist.txt", 10);
        service.send(cmd.GetVideoList().toString());
        // The incomplete list is reported through the fail action with STATUS_INTERRUPTED.
        assertEquals(MessageService.STATUS_INTERRUPTED, hear("BROADCAST_GET_INDEX_FILE_FILE_FAIL").getIntExtra("status", 0));
    }

    @Test
    public void fileMissingOnTheDeviceIsAFailureThatSaysSo() throws Exception {
        service.setDownloadFile("REC_0009_3.jpg", false);
        service.setDownloadFileType(4);
        service.send(cmd.DownloadFile("REC_0009_3.jpg", 0, 4, 1).toString());
        Intent reply = hear("BROADCAST_DOWNLOAD_FILE");
        // The reply echoes the tag and file name the download command was built with.
        assertEquals(1, reply.getIntExtra("tag", 0));
        assertEquals("REC_0009_3.jpg", reply.getStringExtra("filename"));
        // The command status is taken from the status extra by MessageToast.getCommandStatus, and
        // the error extra must equal the device's code.
        assertEquals(130, MessageToast.getCommandStatus(reply.getIntExtra("status", 0)));
        assertEquals(0x10F02, reply.getIntExtra("error", 0));
        // A failed download leaves no thumbnail file behind.
        assertFalse(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, "REC_0009_3.jpg").exists());
    }

    @Test
    public void crossingThumbnailRepliesLandUnderTheirOwnNames() throws Exception {
        service.setDownloadFileType(4);
        // Both requests are sent before either reply is awaited, so the replies can cross.
        for (String name : new String[] {"REC_0001_3.jpg", "REC_0002_4.jpg"}) {
            service.setDownloadFile(name, false);
            service.send(cmd.DownloadFile(name, 0, 4, 1).toString());
        }
        // Exactly two download broadcasts must arrive.
        DeviceLink.waitFor(() -> heard.size() == 2);
        for (String name : new String[] {"REC_0001_3.jpg", "REC_0002_4.jpg"}) {
            // Each thumbnail saved by the service must be byte-equal to the device's record file
            // of the same name.
            assertArrayEquals(Files.readAllBytes(new File(link.folder, "record/" + name).toPath()),
                    Files.readAllBytes(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, name).toPath()));
        }
    }

    @Test
    public void streamReplyNamesTheStreamOrFails() throws Exception {
        service.send(cmd.StreamVideo("REC_0001_3.avi", 0, 0).toString());
        Intent reply = hear("BROADCAST_STREAM_VIDEO");
        // The status is compared as the exact value the device sends for this file.
        assertEquals(70144, reply.getIntExtra("status", 0));
        // The stream name comes back prefixed with "0/", and the live extra is 0.
        assertEquals("0/REC_0001_3.avi", reply.getStringExtra("filename"));
        assertEquals(0, reply.getIntExtra("live", 1));
        // Cleared so hear waits for the second reply instead of returning the first.
        heard.clear();
        service.send(cmd.StreamVideo("REC_0009_3.avi", 0, 0).toString());
        assertEquals(70148, hear("BROADCAST_STREAM_VIDEO").getIntExtra("status", 0));
    }

    @Test
    public void declinedResumeDeletesThePartialRecordAndItsThumbnail() throws Exception {
        // The partial video and its thumbnail share a base name, one in each phone record path.
        File video = new File(Const.PHONE_RECORD_PATH, "REC_0002_4.mp4");
        File thumbnail = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "REC_0002_4.jpg");
        thumbnail.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[10]);
        Files.write(thumbnail.toPath(), new byte[10]);
        service.setDownloadFile("REC_0002_4.mp4", true);
        service.setDownloadFileType(0);
        // With resume declined for type 0, deleteRecordFile must remove both the video and the
        // thumbnail.
        service.deleteRecordFile();
        assertFalse(video.exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void linkGoesDownWithTheDeviceAndComesBackWithIt() throws Exception {
        // Stopping the device must bring the socket down, after which send returns false.
        link.device.stop();
        DeviceLink.waitFor(() -> !service.isSocketAlive());
        assertFalse(service.send(cmd.GetVideoList().toString()));
        // A new Device on the same folder and port must be reconnected to, and
        // Const.Current_version must then read 0.
        Device again = new Device(link.folder, 0);
        again.start(link.port);
        DeviceLink.waitFor(() -> service.isSocketAlive() && Const.Current_version == 0);
        // Stopped here so this second device does not outlive the test.
        again.stop();
    }

    private Intent hear(String action) throws InterruptedException {
        // Waits until any heard intent has the action, then returns the last such intent by
        // reducing to the latest.
        DeviceLink.waitFor(() -> heard.stream().anyMatch(intent -> intent.getAction().equals(action)));
        return heard.stream().filter(intent -> intent.getAction().equals(action)).reduce((a, b) -> b).get();
    }
}
