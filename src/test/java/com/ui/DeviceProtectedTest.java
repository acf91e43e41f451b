/*
 * Exercises the protected-records screen, FileProtectActivity, against a protocol-1 DeviceLink.
 * Before each test, the served protect folder is filled to ten records. Eight copies of the
 * PRO_0001_3 pair are added, plus one pair taken from the record folder. open enters through the
 * menu's protect button and waits for two list rows, ten cached thumbnails and two laid-out row
 * views. choose then taps a cell inside a row's own GridView and a button in the mode dialog.
 * Tests check toasts, dialogs, local and served files, row titles and the started player intent.
 * The last test runs the activity lifecycle straight through without waiting for the device.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravador.RTSPClient2;
import com.component.gridviewlist.ListViewData;
import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.RobolectricTestRunner;

import testing.DeviceLink;

/**
 * The device's protected records, FileProtectActivity with ListViewAdapter, against the
 * device stand-in on loopback. The device holds ten: PRO_0001_3.avi to PRO_0009_3.avi and
 * PRO_0010_4.mp4, each with its .jpg thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtectedTest {

    private DeviceLink link;
    /**
     * The folder the device serves protected records from; the tests delete and compare files
     * here.
     */
    private File served;
    private FileProtectActivity screen;
    private ListView list;

    @Before
    public void link() throws Exception {
        link = new DeviceLink(1);
        served = new File(link.folder, "protect");
        // Makes PRO_0002_3 to PRO_0009_3. The "PRO_000" prefix only suits single digits, so the
        // tenth record is named in full below.
        for (int i = 2; i <= 9; i++) {
            copy("protect/PRO_0001_3", "PRO_000" + i + "_3", ".avi");
        }
        // The tenth record is an mp4, taken from the record folder with its thumbnail.
        copy("record/REC_0002_4", "PRO_0010_4", ".mp4");
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void rowsOfNineShowTheProtectedRecordsWithTheirThumbnails() throws Exception {
        open();
        // Ten records in rows of nine give two rows.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(0);
        // Row titles read first-last / total: row 0 covers records 1 to 9 of 10.
        assertEquals("1-9 / 10", ((TextView) first.findViewById(R.id.textDate)).getText().toString());
        assertEquals(9, cells(first).getAdapter().getCount());
        View second = row(1);
        assertEquals("10-10 / 10", ((TextView) second.findViewById(R.id.textDate)).getText().toString());
        // the last row shows its one record and no empty cells
        assertEquals(1, cells(second).getAdapter().getCount());
        assertEquals("PRO_0010_4.mp4", ((TextView) cells(second).getChildAt(0).findViewById(R.id.textTime)).getText().toString());
        DeviceLink.assertSameBytes(new File(served, "PRO_0010_4.jpg"), new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP, "PRO_0010_4.jpg"));
    }

    @Test
    public void downloadLandsInProtectedFilesWithProgressAndThumbnail() throws Exception {
        open();
        // Row 1, cell 0 is the tenth record, PRO_0010_4.mp4; positive is Download.
        choose(1, 0, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_success));
        File local = new File(Const.download_path, "protect");
        DeviceLink.assertSameBytes(new File(served, "PRO_0010_4.mp4"), new File(local, "PRO_0010_4.mp4"));
        DeviceLink.assertSameBytes(new File(served, "PRO_0010_4.jpg"), new File(local, "thumbnail/PRO_0010_4.jpg"));
        // The thumbnail is saved under the .jpg name, never under the media file's name.
        assertFalse(new File(local, "thumbnail/PRO_0010_4.mp4").exists());
        assertTrue(DeviceLink.progressReachedFull());
    }

    @Test
    public void interruptedDownloadResumesWhereItStoppedAndEndsWhole() throws Exception {
        open();
        File local = new File(Const.download_path, "protect/PRO_0001_3.avi");
        // The device stops this transfer after 100000 bytes. The partial file must keep exactly
        // those bytes, and the retry must finish it byte-equal.
        link.device.cutNextTransfer("PRO_0001_3.avi", 100000);
        choose(0, 0, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.dialogTitled(screen, R.string.download_fail) != null);
        assertEquals(100000, local.length());
        DeviceLink.dialogTitled(screen, R.string.download_fail).findViewById(R.id.dialog_positive).performClick();
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_success));
        DeviceLink.assertSameBytes(new File(served, "PRO_0001_3.avi"), local);
    }

    @Test
    public void recordMissingOnTheDeviceIsAFailedDownload() throws Exception {
        open();
        new File(served, "PRO_0002_3.avi").delete();
        // Row 0, cell 1 is PRO_0002_3.avi, already removed from the served folder.
        choose(0, 1, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.dialogTitled(screen, R.string.download_fail) != null);
        assertTrue(DeviceLink.toastIs(screen, R.string.download_fail));
        assertFalse(new File(Const.download_path, "protect/PRO_0002_3.avi").exists());
        // a delete soon after it is not ended by the failed download's 20-second watchdog
        DeviceLink.dialogTitled(screen, R.string.download_fail).findViewById(R.id.dialog_negative).performClick();
        // Deletes PRO_0001_3.avi. Ten records less the two removed leave eight, all in one row
        // titled 1-8 / 8.
        choose(0, 0, R.id.dialog_neutral);
        DeviceLink.waitFor(() -> ((ListViewData) list.getAdapter().getItem(0)).getTitle().equals("1-8 / 8"));
        // Runs the main looper through the failed download's 20 seconds so its watchdog would fire
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(DeviceLink.toastIs(screen, R.string.download_fail));
    }

    @Test
    public void playOpensTheDevicePlayerOnTheRecord() throws Exception {
        open();
        // Row 0, cell 2 is PRO_0003_3.avi; the negative button is Play here.
        choose(0, 2, R.id.dialog_negative);
        Intent play = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RTSPClient2.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("isPlayback", false));
        assertEquals("PRO_0003_3.avi", play.getStringExtra("playbackFile"));
        assertEquals(1, play.getIntExtra("type", 0));
    }

    @Test
    public void deleteRemovesTheRecordOnTheDeviceAndReloadsTheList() throws Exception {
        open();
        choose(0, 0, R.id.dialog_neutral);
        // Nine records remain and fit in one row of nine.
        DeviceLink.waitFor(() -> list.getAdapter().getCount() == 1
                && ((ListViewData) list.getAdapter().getItem(0)).getTitle().equals("1-9 / 9"));
        assertFalse(new File(served, "PRO_0001_3.avi").exists());
        // With PRO_0001_3 gone, the first cell now names PRO_0002_3.avi.
        assertEquals("PRO_0002_3.avi", ((ListViewData) list.getAdapter().getItem(0)).getGridViewName(0));
    }

    @Test
    public void indexIsAskedForAgainWhileTheSdCardIsRead() throws Exception {
        link.device.reportCardError("error: sd card reading");
        open();
    }

    @Test
    public void leavingBeforeTheServiceIsLinkedLetsGoOfTheServiceAndTheReceivers() {
        FileTypeActivity menu = Robolectric.setupActivity(FileTypeActivity.class);
        menu.findViewById(R.id.btn_protect).performClick();
        // Runs create through destroy at once, before the device link can bind the service.
        Robolectric.buildActivity(FileProtectActivity.class, shadowOf(menu).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Exactly one service connection must have been unbound, and no receiver may remain
        // registered.
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertTrue(app.getRegisteredReceivers().isEmpty());
    }

    /**
     * Copies a record and its same-named .jpg thumbnail. Files.copy fails if the target already
     * exists.
     */
    private void copy(String from, String to, String extension) throws Exception {
        Files.copy(new File(link.folder, from + extension).toPath(), new File(served, to + extension).toPath());
        Files.copy(new File(link.folder, from + ".jpg").toPath(), new File(served, to + ".jpg").toPath());
    }

    /** Opens the protected files from the device-files menu and waits for the rows and thumbnails. */
    private void open() throws Exception {
        FileTypeActivity menu = Robolectric.setupActivity(FileTypeActivity.class);
        menu.findViewById(R.id.btn_protect).performClick();
        screen = Robolectric.buildActivity(FileProtectActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        list = (ListView) screen.findViewById(R.id.listView);
        File thumbnails = new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP);
        // thumbnails.list() is null until the folder exists. The child count makes sure both row
        // views are laid out before row() reads them.
        DeviceLink.waitFor(() -> list.getAdapter().getCount() == 2 && thumbnails.list() != null && thumbnails.list().length == 10
                && list.getChildCount() == 2);
    }

    private View row(int position) {
        return list.getChildAt(position);
    }

    private static GridView cells(View row) {
        return (GridView) row.findViewById(R.id.gridViewList);
    }

    /** Taps a record and, in the dialog that opens, a button: Download, Play (negative) or Delete (neutral). */
    private void choose(int row, int cell, int button) throws Exception {
        GridView cells = cells(row(row));
        // The cell index counts within the row's grid, not across the whole list.
        cells.performItemClick(cells.getChildAt(cell), cell, cell);
        DeviceLink.waitFor(() -> DeviceLink.dialogTitled(screen, R.string.select_mode_title) != null);
        DeviceLink.dialogTitled(screen, R.string.select_mode_title).findViewById(button).performClick();
    }

}
