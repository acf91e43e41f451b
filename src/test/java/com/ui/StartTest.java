/*
 * Checks navigation among the launcher, about, terms and privacy screens. Each click must start
 * the expected activity, the terms screen must show its text, and each back view must finish its
 * screen. Started intents are read from the Robolectric shadow, so a target activity only runs
 * when a test builds it from its intent.
 */
package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrinex.smarp.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Clicks the view with this id and returns the intent it started, taking it off the queue; the
     * result is null when the click started nothing.
     */
    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensPhoneFilesAndAbout() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(FileTypeManagerActivity.class.getName(),
                clickAndGetStarted(main, R.id.btn_phone_file).getComponent().getClassName());
        assertEquals(AboutSoftwareActivity.class.getName(),
                clickAndGetStarted(main, R.id.btn_about).getComponent().getClassName());
    }

    @Test
    public void aboutOpensTermsAndPrivacyAndBackCloses() {
        AboutSoftwareActivity about = Robolectric.setupActivity(AboutSoftwareActivity.class);
        // The terms intent is kept so that TermsActivity can be built from it below.
        Intent terms = clickAndGetStarted(about, R.id.rl_confirm);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(PrivacyPolicyActivity.class.getName(),
                clickAndGetStarted(about, R.id.rl_privacy).getComponent().getClassName());

        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // The text view must hold exactly the terms_text string resource.
        assertEquals(termsScreen.getString(R.string.terms_text),
                ((android.widget.TextView) termsScreen.findViewById(R.id.tv_terms)).getText().toString());
        termsScreen.findViewById(R.id.rl_back).performClick();
        assertTrue(termsScreen.isFinishing());

        // The about screen's back view is checked last, after the terms screen built from it has
        // already finished.
        about.findViewById(R.id.rl_back).performClick();
        assertTrue(about.isFinishing());
    }
}
