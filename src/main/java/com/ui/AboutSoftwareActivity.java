/*
 * Shows the about-software screen and wires its three clickable rows: back closes this activity,
 * and the other two open the terms and the privacy policy screens on top of it.
 */
package com.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrinex.smarp.R;

public class AboutSoftwareActivity extends Activity {

    private RelativeLayout rlConfirm,rlPrivacy,rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_software);

        // Each id must exist in the layout as a RelativeLayout, or the cast or the
        // setOnClickListener calls below fail.
        rlConfirm=(RelativeLayout)findViewById(R.id.rl_confirm);
        rlPrivacy=(RelativeLayout)findViewById(R.id.rl_privacy);
        rlBack=(RelativeLayout)findViewById(R.id.rl_back);

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to whichever activity opened this one.
                finish();
            }
        });

        rlConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explicit intent naming the terms screen; this activity stays on the stack
                // beneath it.
                Intent Actives = new Intent(AboutSoftwareActivity.this, TermsActivity.class);
                startActivity(Actives);
            }
        });

        rlPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Actives = new Intent(AboutSoftwareActivity.this, PrivacyPolicyActivity.class);
                startActivity(Actives);
            }
        });
    }
}
