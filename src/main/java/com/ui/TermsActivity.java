/*
 * Inflates activity_terms, fills its text view with the terms_text string resource and makes the
 * back row finish the activity.
 */
package com.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrinex.smarp.R;

/**
 * Shows the terms of use; the back row only closes the screen.
 */
public class TermsActivity extends Activity {
	private TextView tvTerms;
	private RelativeLayout rlBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);

		tvTerms = (TextView) findViewById(R.id.tv_terms);
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);

		rlBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TermsActivity.this.finish();
			}

		});

		// The text is read from resources each time onCreate runs, so it follows the device's
		// current locale.
		tvTerms.setText(getString(R.string.terms_text));
	}

}
