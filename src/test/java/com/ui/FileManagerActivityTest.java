/*
 * Exercises the phone-side file browser, FileManagerActivity, and the PhotoShowActivity viewer it
 * opens, on local folders with no device. Each test starts from Sdcard.reset and builds its files
 * with folder. It opens the browser with a type and a folder path, then drives the grid and its
 * dialogs. After each dialog click the main looper is idled so that posted work completes. Checks
 * cover sorted listing and the intents for pictures and videos. They also cover rename and delete,
 * each carrying the thumbnail along, and multi-select deletion. The last two tests check a
 * 1001-picture folder and the open file descriptors while the viewer pages.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.player.PlayerActivity;
import com.dash.Const;
import com.talrinex.smarp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.Samples;
import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    @Before
    public void setUp() {
        Sdcard.reset();
    }

    /** Makes the named files in the folder: JPEG pictures, and small stand-ins for the rest. */
    private static File folder(String path, String... names) throws Exception {
        File dir = new File(path);
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name);
            if (name.endsWith(".jpg")) {
                // Writes a real 64 by 36 JPEG so picture decoding works.
                Samples.writeJpeg(file, 64, 36, java.awt.Color.BLUE);
            } else {
                // Other files hold three bytes; only their names matter to the browser.
                java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
            }
        }
        return dir;
    }

    private static FileManagerActivity open(String type, File dir) {
        // The browser reads its mode from "type" and its folder from "filePath".
        Intent intent = new Intent().putExtra("type", type).putExtra("filePath", dir.getPath());
        return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
    }

    private static List<String> shownNames(FileManagerActivity browser) {
        GridView grid = (GridView) browser.findViewById(R.id.gridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "text" key holds the file name.
            names.add((String) ((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("text"));
        }
        return names;
    }

    private static void clickButton(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs work posted by the click, so the next dialog or the
        // refreshed list is in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the item, chooses Rename and confirms the given name. */
    private static void rename(FileManagerActivity browser, int position, String name) {
        GridView grid = (GridView) browser.findViewById(R.id.gridView);
        // Calls the long-click listener directly with a null view.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        // Positive in the long-press dialog is Rename; the dialog it opens becomes the latest one.
        clickButton(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        Dialog renameDialog = ShadowDialog.getLatestDialog();
        ((EditText) renameDialog.findViewById(R.id.edt_rename)).setText(name);
        clickButton(renameDialog, R.id.dialog_positive);
    }

    @Test
    public void listsTheFolderAndOpensPicturesAndVideos() throws Exception {
        // Files are created in the order b, a, c but must be listed sorted.
        File pictures = folder(Const.PHONE_SNAPSHOT_PATH, "b.jpg", "a.jpg", "c.jpg");
        FileManagerActivity browser = open("picture", pictures);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), shownNames(browser));

        // Position 1 is b.jpg; the viewer must open at index 1 of all three pictures.
        shadowOf((GridView) browser.findViewById(R.id.gridView)).performItemClick(1);
        Intent show = shadowOf(browser).getNextStartedActivity();
        assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
        PhotoShowActivity viewer = Robolectric.buildActivity(PhotoShowActivity.class, show).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(3, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("b.jpg", ((TextView) viewer.findViewById(R.id.title_text)).getText().toString());

        File records = folder(Const.PHONE_RECORD_PATH, "rec_3.avi", "rec_4.mp4");
        browser = open("phone_record", records);
        // Position 1 is rec_4.mp4; the player gets its full path in "playFile".
        shadowOf((GridView) browser.findViewById(R.id.gridView)).performItemClick(1);
        Intent play = shadowOf(browser).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(records, "rec_4.mp4").getPath(), play.getStringExtra("playFile"));
    }

    @Test
    public void renamesAFileWithItsThumbnailAndRefusesAnUnchangedOrEmptyName() throws Exception {
        File records = folder(Const.PHONE_RECORD_PATH, "rec_3.avi");
        folder(Const.PHONE_RECORD_THUMBNAIL_PATH, "rec_3.jpg");
        FileManagerActivity browser = open("phone_record", records);
        String refused = browser.getString(R.string.please_input_another_name);

        // The current base name and a blank name are both refused, and the file stays.
        rename(browser, 0, "rec_3");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        rename(browser, 0, " ");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(records, "rec_3.avi").exists());

        // The extension is kept, giving holiday.avi, and the thumbnail follows as holiday.jpg.
        rename(browser, 0, "holiday");
        assertEquals(browser.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(records, "rec_3.avi").exists());
        assertTrue(new File(records, "holiday.avi").exists());
        assertTrue(new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "holiday.jpg").exists());
        assertEquals(Arrays.asList("holiday.avi"), shownNames(browser));
    }

    @Test
    public void deletesAFileWithItsThumbnail() throws Exception {
        File records = folder(Const.PHONE_RECORD_PATH, "rec_3.avi", "rec_4.avi");
        // Only rec_3 has a thumbnail, and both must go with the delete.
        folder(Const.PHONE_RECORD_THUMBNAIL_PATH, "rec_3.jpg");
        FileManagerActivity browser = open("phone_record", records);
        GridView grid = (GridView) browser.findViewById(R.id.gridView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Neutral in the long-press dialog is Delete.
        clickButton(ShadowDialog.getLatestDialog(), R.id.dialog_neutral);

        assertFalse(new File(records, "rec_3.avi").exists());
        assertFalse(new File(Const.PHONE_RECORD_THUMBNAIL_PATH, "rec_3.jpg").exists());
        assertEquals(Arrays.asList("rec_4.avi"), shownNames(browser));
    }

    @Test
    public void pictureModeDeletesExactlyTheChosenFiles() throws Exception {
        File pictures = folder(Const.PHONE_SNAPSHOT_PATH, "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        FileManagerActivity browser = open("picture", pictures);
        TextView choose = (TextView) browser.findViewById(R.id.title_choose);
        GridView grid = (GridView) browser.findViewById(R.id.gridView);

        choose.performClick();
        // Taps toggle: 1 is chosen, 3 is chosen, 3 is unchosen, 2 is chosen. Only b.jpg and c.jpg
        // are deleted, and the title shows its first label again.
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(3);
        shadowOf(grid).performItemClick(3);
        shadowOf(grid).performItemClick(2);
        choose.performClick();

        assertEquals("选择", choose.getText().toString());
        assertEquals(Arrays.asList("a.jpg", "d.jpg"), shownNames(browser));
        assertEquals(Arrays.asList("a.jpg", "d.jpg"), Arrays.asList(sorted(pictures.list())));
    }

    @Test
    public void aFolderOfOverAThousandPicturesScrollsToItsLast() throws Exception {
        String[] names = new String[1001];
        for (int i = 0; i < names.length; i++) {
            // Names p0000 to p1000, 1001 pictures, so index 1000 is the last.
            names[i] = String.format("p%04d.jpg", i);
        }
        FileManagerActivity browser = open("picture", folder(Const.PHONE_SNAPSHOT_PATH, names));
        GridView grid = (GridView) browser.findViewById(R.id.gridView);
        grid.setSelection(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, grid.getLastVisiblePosition());
    }

    @Test
    public void photoViewerLeavesNoPictureOpenAsItPages() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Each call adds one picture to the same folder, making 30.
            paths.add(new File(folder(Const.PHONE_SNAPSHOT_PATH, "p" + i + ".jpg"), "p" + i + ".jpg").getPath());
        }
        Intent show = new Intent().putExtra("filename", paths.get(0)).putStringArrayListExtra("ImagePaths", paths);
        PhotoShowActivity viewer = Robolectric.buildActivity(PhotoShowActivity.class, show).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewPager);
        // Counts the process's open file descriptors; this relies on Linux /proc.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 1; i < 30; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(29, pager.getCurrentItem());
        // After 29 page turns, fewer than ten new descriptors may remain open.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    private static String[] sorted(String[] names) {
        // Sorts in place, because File.list gives no fixed order.
        Arrays.sort(names);
        return names;
    }
}
