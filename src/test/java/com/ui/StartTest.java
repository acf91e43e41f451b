package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.talrinex.smarp.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPhoneFilesAndAbout() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_phone_file).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FileTypeManagerActivity.class.getName(), next.getComponent().getClassName());
        main.findViewById(R.id.btn_about).performClick();
        next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AboutSoftwareActivity.class.getName(), next.getComponent().getClassName());
    }
}
