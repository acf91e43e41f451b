/*
 * Exercises the device picture screens under Robolectric for both protocol versions against a
 * DeviceLink that is created before each test and closed after it. Each test first calls
 * open(count), which enters through FileTypeActivity's picture button and sets the shared screen
 * and grid fields. open then waits until the grid holds count items and its first two report a
 * finished thumbnail. Tests then tap items and dialog buttons through choose. They check the
 * adapter's item maps, toasts, and byte equality between files in link.folder and the phone-side
 * folders. Preview checks find the showing dialog that contains motion_img and read the picture's
 * name from the screen's own title.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dash.Const;
import com.service.MessageService;
import com.talrinex.smarp.R;
import com.util.CamAlertDialog;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;

import testing.DeviceLink;

/**
 * The device's pictures, for protocol 1 (FilePicActivity) and 0 (FilePicActivity1),
 * against the device stand-in on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DevicePicturesTest {

    /**
     * Two runs, with version 0 and version 1, each labelled by its protocol number.
     */
    @Parameters(name = "protocol {0}")
    public static List<Object[]> versions() {
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    /**
     * Chooses both the DeviceLink protocol and the activity that open builds: 1 builds
     * FilePicActivity, 0 builds FilePicActivity1.
     */
    private final int version;
    private DeviceLink link;
    private Activity screen;
    private GridView grid;

    public DevicePicturesTest(int version) {
        this.version = version;
    }

    @Before
    public void link() throws Exception {
        link = new DeviceLink(version);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void listShowsTheDevicesPicturesWithTheirThumbnails() throws Exception {
        open(2);
        assertEquals("IMG_0001.jpg", item(0).get("text"));
        assertEquals("IMG_0002.jpg", item(1).get("text"));
        // The cached thumbnail must match the file the device serves byte for byte.
        DeviceLink.assertSameBytes(new File(link.folder, "picture/IMG_0002.jpg"), new File(MessageService.PIC_THUMBNAILPICTURE_TEMP, "IMG_0002.jpg"));
    }

    @Test
    public void downloadLandsInThePhonesPictures() throws Exception {
        open(2);
        // Position 1 is IMG_0002.jpg, and the positive button is Download.
        choose(1, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_success));
        DeviceLink.assertSameBytes(new File(link.folder, "picture/IMG_0002.jpg"), new File(Const.PHONE_SNAPSHOT_PATH, "IMG_0002.jpg"));
    }

    @Test
    public void previewShowsThePictureAndItsArrowsStopAtTheEnds() throws Exception {
        open(2);
        choose(0, R.id.dialog_neutral);
        Dialog preview = previewShowing("IMG_0001.jpg");
        assertNotNull(((ImageView) preview.findViewById(R.id.motion_img)).getDrawable());
        // At index 0 of two, the left arrow is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.img_left).getVisibility());
        // Moving right reaches index 1, the last of two, so the right arrow must then be hidden.
        preview.findViewById(R.id.img_right).performClick();
        previewShowing("IMG_0002.jpg");
        assertEquals(View.GONE, preview.findViewById(R.id.img_right).getVisibility());
        preview.findViewById(R.id.img_left).performClick();
        previewShowing("IMG_0001.jpg");
    }

    @Test
    public void deleteRemovesThePictureOnTheDeviceAndFromTheGrid() throws Exception {
        open(2);
        // In this dialog the negative button deletes.
        choose(0, R.id.dialog_negative);
        DeviceLink.waitFor(() -> grid.getCount() == 1);
        assertEquals("IMG_0002.jpg", item(0).get("text"));
        assertFalse(new File(link.folder, "picture/IMG_0001.jpg").exists());
        assertTrue(DeviceLink.toastIs(screen, R.string.delete_success));
        // the preview knows the list is one shorter: no arrow past its end
        choose(0, R.id.dialog_neutral);
        assertEquals(View.GONE, previewShowing("IMG_0002.jpg").findViewById(R.id.img_right).getVisibility());
    }

    @Test
    public void chosenPicturesAreDeletedTogetherInProtocol1() throws Exception {
        // Copies IMG_0001.jpg under two more names, so the device holds four pictures and open
        // waits for 4.
        for (String name : new String[] {"IMG_0003.jpg", "IMG_0004.jpg"}) {
            Files.copy(new File(link.folder, "picture/IMG_0001.jpg").toPath(), new File(link.folder, "picture/" + name).toPath());
        }
        open(4);
        TextView choose = (TextView) screen.findViewById(R.id.title_choose);
        // Protocol 0 hides the choose title, so the test only checks that and stops.
        if (version == 0) {
            assertEquals(View.GONE, choose.getVisibility());
            return;
        }
        assertEquals("选择", choose.getText().toString());
        choose.performClick();
        assertEquals("删除", choose.getText().toString());
        // chosen in ascending order, so removing by position would shift the second one
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        choose.performClick();
        // Waits for three things: the grid is down to two, the title shows its first label again,
        // and the device file is gone.
        DeviceLink.waitFor(() -> grid.getCount() == 2 && choose.getText().toString().equals("选择")
                && !new File(link.folder, "picture/IMG_0003.jpg").exists());
        assertEquals("IMG_0002.jpg", item(0).get("text"));
        assertEquals("IMG_0004.jpg", item(1).get("text"));
        // The device folder's sorted listing must hold exactly the two survivors, so nothing extra
        // was deleted.
        assertEquals(Arrays.asList("IMG_0002.jpg", "IMG_0004.jpg"), Arrays.asList(new File(link.folder, "picture").list()).stream().sorted()
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aCardOfOverAThousandPicturesScrollsToItsLast() throws Exception {
        // i runs from 3 to 1001, adding 999 copies to IMG_0001 and IMG_0002, for 1001 pictures in
        // all.
        for (int i = 3; i <= 1001; i++) {
            Files.copy(new File(link.folder, "picture/IMG_0001.jpg").toPath(), new File(link.folder, String.format("picture/IMG_%04d.jpg", i)).toPath());
        }
        open(1001);
        // Index 1000 is the last of 1001 items.
        grid.setSelection(1000);
        DeviceLink.waitFor(() -> grid.getLastVisiblePosition() == 1000);
        // The last laid-out child is the last visible row, so its text label must name the final
        // picture.
        assertEquals("IMG_1001.jpg", ((TextView) grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void pictureMissingOnTheDeviceIsAFailedDownload() throws Exception {
        open(2);
        // The picture is removed on the device after the list has loaded, so the download request
        // finds nothing.
        new File(link.folder, "picture/IMG_0002.jpg").delete();
        choose(1, R.id.dialog_positive);
        DeviceLink.waitFor(() -> DeviceLink.toastIs(screen, R.string.download_fail));
        assertFalse(new File(Const.PHONE_SNAPSHOT_PATH, "IMG_0002.jpg").exists());
    }

    @Test
    public void indexIsAskedForAgainWhileTheSdCardIsRead() throws Exception {
        // No asserts of its own: the test passes when open still reaches two items with thumbnails
        // after the device first reports this card error.
        link.device.reportCardError("error: sd card reading");
        open(2);
    }

    /** Opens the pictures from the device-files menu and waits for the list and its thumbnails. */
    private void open(int count) throws Exception {
        FileTypeActivity menu = Robolectric.setupActivity(FileTypeActivity.class);
        menu.findViewById(R.id.btn_pic).performClick();
        // Building the screen from the menu's own intent keeps whatever extras the menu adds.
        Intent next = shadowOf(menu).getNextStartedActivity();
        Class<? extends Activity> pictures = version == 1 ? FilePicActivity.class : FilePicActivity1.class;
        screen = Robolectric.buildActivity(pictures, next).setup().get();
        grid = (GridView) screen.findViewById(R.id.gridView);
        // Only items 0 and 1 are checked for thumbnails, so with 4 or 1001 items the later
        // thumbnails may still be loading.
        DeviceLink.waitFor(() -> grid.getCount() == count && Boolean.TRUE.equals(item(0).get("thumbnailFinish"))
                && Boolean.TRUE.equals(item(1).get("thumbnailFinish")));
    }

    /** Taps a picture and, in the dialog that opens, a button: Download, Preview (neutral) or Delete. */
    private void choose(int position, int button) throws Exception {
        // getChildAt needs the item to be laid out, so positions must be on screen.
        grid.performItemClick(grid.getChildAt(position), position, position);
        DeviceLink.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CamAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Waits until the picture dialog shows this picture, its name in the title. */
    private Dialog previewShowing(String name) throws Exception {
        // The picture name is read from the activity's title view, not from the dialog.
        TextView title = (TextView) screen.findViewById(R.id.title_text);
        DeviceLink.waitFor(() -> preview() != null && title.getText().toString().equals(name)
                && preview().findViewById(R.id.ll_progress).getVisibility() == View.GONE);
        return preview();
    }

    /**
     * Returns the first showing dialog that holds motion_img, or null. A null keeps the waits
     * polling until the preview appears.
     */
    private static Dialog preview() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.motion_img) != null) {
                return dialog;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> item(int position) {
        // Grid items are maps whose "text" key holds the file name and whose "thumbnailFinish" key
        // holds the thumbnail state.
        return (Map<String, Object>) grid.getAdapter().getItem(position);
    }

}
