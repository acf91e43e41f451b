package com.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.service.MessageService;
import com.talrinex.smarp.R;

/**
 * The screen the app starts on: it opens the device's files, the phone's files and About, and
 * starts MessageService, which links to the device and learns its protocol version.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startService(new Intent(this, MessageService.class));

		findViewById(R.id.btn_device_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FileTypeActivity.class));
			}
		});

		findViewById(R.id.btn_phone_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FileTypeManagerActivity.class));
			}
		});
		findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutSoftwareActivity.class));
			}
		});
	}
}
