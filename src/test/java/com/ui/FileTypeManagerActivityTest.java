/*
 * Checks that each of three buttons on FileTypeManagerActivity starts FileManagerActivity with a
 * "type" extra and the folder path for that type, on freshly emptied shared storage.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dash.Const;
import com.talrinex.smarp.R;

import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class FileTypeManagerActivityTest {

    @Before
    public void setUp() {
        // Sdcard.reset empties the storage folder and makes it the external storage directory, so
        // the protect path built from Environment below matches the one the activity uses.
        Sdcard.reset();
    }

    @Test
    public void eachButtonOpensTheFileBrowserOnItsFolder() {
        FileTypeManagerActivity menu = Robolectric.setupActivity(FileTypeManagerActivity.class);
        // Row i pairs with buttons[i]: first the expected "type" extra, then the "filePath" extra;
        // clicking btn_protect, for example, must send "protect" and the storage folder plus
        // /Endovision/protect.
        String[][] expected = {
                {"picture", Const.PHONE_SNAPSHOT_PATH},
                {"protect", Environment.getExternalStorageDirectory() + "/Endovision/protect"},
                {"phone_record", Const.PHONE_RECORD_PATH}};
        int[] buttons = {R.id.btn_phone_pic, R.id.btn_protect, R.id.btn_phone_record};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each loop turn sees only
            // the start its own click caused.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][0], intent.getStringExtra("type"));
            assertEquals(expected[i][1], intent.getStringExtra("filePath"));
        }
    }
}
