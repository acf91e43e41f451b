/*
 * Exercises the device record screens for both protocol versions. Setup opens the screen through
 * the menu's record button, checks that the menu started the activity matching the version, and
 * waits for two records with thumbnails. Each test then taps a record through choose and a button
 * in the mode dialog. It checks files on the device and the phone, toasts, the progress overlay,
 * and thumbnail fetching across a dropped link. The device is reached through link.device, and the
 * link state through link.service.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import testing.DeviceLink;

/**
 * The device's record files, for protocol 1 (FileActivity) and 0 (FileActivity1), against
 * the device stand-in on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DeviceRecordsTest {

    /**
     * Two runs, with version 0 and version 1, each labelled by its protocol number.
     */
    @Parameters(name = "protocol {0}")
    public static List<Object[]> versions() {
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    private final int version;
    private DeviceLink link;
    private Activity screen;
    private GridView grid;

    public DeviceRecordsTest(int version) {
        this.version = version;
    }

    @Before
    public void openRecords() throws Exception {
        link = new DeviceLink(version);
        FileTypeActivity menu = Robolectric.setupActivity(FileTypeActivity.class);
        menu.findViewById(R.id.btn_record).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Version 1 expects FileActivity, 0 expects FileActivity1; the assert checks the menu's
        // choice.
        Class<? extends Activity> expected = version == 1 ? FileActivity.class : FileActivity1.class;
        assertEquals(expected.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(expected, next).setup().get();
        grid = (GridView) screen.findViewById(R.id.gridView);
        // Every test starts with both records listed and both thumbnails shown.
        DeviceLink.waitFor(() -> grid.getCount() == 2 && thumbnailShown(0) && thumbnailShown(1));
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void menuPicksThePictureScreenByVersionAndOpensProtectedFiles() {
        // Uses a fresh menu, because setup already consumed the first menu's started activity.
        FileTypeActivity menu = Robolectric.setupActivity(FileTypeActivity.class);
        menu.findViewById(R.id.btn_pic).performClick();
        assertEquals((version == 1 ? FilePicActivity.class : FilePicActivity1.class).getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_protect).performClick();
        assertEquals(FileProtectActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsTheDevicesRecordsWithTheirThumbnails() throws Exception {
        assertEquals("REC_0001_3.avi", item(0).get("text"));
        assertEquals("REC_0002_4.mp4", item(1).get("text"));
        DeviceLink.assertSameBytes(new File(link.folder, "record/REC_0002_4.jpg"), new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, "REC_0002_4.jpg"));
    }

    @Test
    public void downloadLandsWholeInPhoneRecordsWithProgress() throws Exception {
        choose(0, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_success));
        // The media file lands in PHONE_RECORD_PATH and its thumbnail in
        // PHONE_RECORD_THUMBNAIL_PATH.
        DeviceLink.assertSameBytes(new File(link.folder, "record/REC_0001_3.avi"), new File(Const.PHONE_RECORD_PATH, "REC_0001_3.avi"));
        DeviceLink.assertSameBytes(new File(link.folder, "record/REC_0001_3.jpg"), new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "REC_0001_3.jpg"));
        assertTrue(DeviceLink.progressReachedFull());
    }

    @Test
    public void downloadWhoseLinkDropsResumesWhereItStoppedOnceTheLinkIsBack() throws Exception {
        File local = new File(Const.PHONE_RECORD_PATH, "REC_0002_4.mp4");
        // The device drops the link after 100000 bytes of this file, so the partial file holds
        // exactly that much before the retry.
        link.device.dropLinkDuringNextTransfer("REC_0002_4.mp4", 100000);
        choose(1, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.dialogTitled(screen, R.string.download_fail) != null);
        assertEquals(100000, local.length());
        DeviceLink.dialogTitled(screen, R.string.download_fail).findViewById(R.id.dialog_positive).performClick();
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_success));
        DeviceLink.assertSameBytes(new File(link.folder, "record/REC_0002_4.mp4"), local);
    }

    @Test
    public void deleteRemovesTheFileOnTheDeviceAndFromTheList() throws Exception {
        // In this dialog the neutral button deletes, unlike the pictures screen.
        choose(0, R.id.dialog_neutral);
        DeviceLink.waitFor(() -> grid.getCount() == 1);
        assertEquals("REC_0002_4.mp4", item(0).get("text"));
        assertFalse(new File(link.folder, "record/REC_0001_3.avi").exists());
        assertTrue(DeviceLink.toastIs(screen, R.string.delete_success));
    }

    @Test
    public void failedDeleteShowsItsMessageAndKeepsTheRow() throws Exception {
        // Removing the file on the device first makes the delete fail, so the grid keeps both
        // rows.
        new File(link.folder, "record/REC_0001_3.avi").delete();
        choose(0, R.id.dialog_neutral);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.delete_fail));
        assertEquals(2, grid.getCount());
    }

    @Test
    public void downloadRefusedForWantOfSpaceLeavesTheScreenUsable() throws Exception {
        // Registers small stats for external storage, so the space check refuses the download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10000, 10000);
        choose(0, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.less_than_available_space));
        // The progress overlay must be hidden again, leaving the screen usable.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_progress_wait).getVisibility());
    }

    @Test
    public void thumbnailAskedForWhileTheLinkIsDownComesWithTheNextScrollOnceItIsBack() throws Exception {
        File thumbnail = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP, "REC_0001_3.jpg");
        // The cached thumbnail is removed so only a new fetch can bring it back.
        thumbnail.delete();
        link.device.stop();
        DeviceLink.waitFor(() -> !link.service.isSocketAlive());
        // This pass runs while the socket is down, so its request cannot succeed.
        scrollStops();
        // Restarts the device on the same port. After the socket is back, a second pass must fetch
        // the thumbnail.
        link.device.start(link.port);
        DeviceLink.waitFor(() -> link.service.isSocketAlive());
        scrollStops();
        DeviceLink.waitFor(thumbnail::exists);
    }

    /** The grid stops scrolling, and the thumbnail pass that this starts has had its time. */
    private void scrollStops() throws Exception {
        // Calls the listener directly with an idle state rather than scrolling the grid.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Lets 1.5 seconds of wall time pass, because the pass runs off the test thread.
        long end = System.currentTimeMillis() + 1500;
        DeviceLink.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Taps a record and, in the dialog that opens, a button: Download, Delete (neutral) or Play. */
    private void choose(int position, int button) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, position);
        DeviceLink.waitFor(() -> DeviceLink.dialogTitled(screen, R.string.select_mode_title) != null);
        DeviceLink.dialogTitled(screen, R.string.select_mode_title).findViewById(button).performClick();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> item(int position) {
        // Grid items are maps keyed by "text" and "thumbnailFinish".
        return (Map<String, Object>) grid.getAdapter().getItem(position);
    }

    private boolean thumbnailShown(int position) {
        return Boolean.TRUE.equals(item(position).get("thumbnailFinish"));
    }

}
