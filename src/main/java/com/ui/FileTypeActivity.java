/*
 * Shows a menu screen with a tappable header and three image buttons that each open another
 * activity, after hiding two phone-side buttons in the same layout. The record and picture buttons
 * read Const.Current_version on every click, so the screen they open depends on that value at
 * click time, not when the menu was created. The protect button always opens FileProtectActivity.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dash.Const;
import com.talrinex.smarp.R;

public class FileTypeActivity extends Activity {

	ImageView btn_phone_pic;
	LinearLayout title_icon;
	ProgressDialog pDialog;
	TextView title_text;

	static final int AVAILABLE_STORAGE_SPACE = 0;
	static final int TOTAL_STORAGE_SPACE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
	    requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.activity_file_type);

		initUI();
		Log.d("Allen", "current versionaaaa=" + Const.Current_version);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initUI(){
		// Initial view components
		btn_phone_pic = (ImageView) findViewById(R.id.btn_phone_pic);
		// The phone picture and phone record buttons exist in this layout but are hidden here, so
		// only the record, picture and protect buttons stay usable.
		btn_phone_pic.setVisibility(View.GONE);
		ImageView btn_phone_record = (ImageView) findViewById(R.id.btn_phone_record);
		btn_phone_record.setVisibility(View.GONE);
		
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.device_file_type));
		
		title_icon = (LinearLayout) findViewById(R.id.ll_title);
		title_icon.setVisibility(View.VISIBLE);
		// Tapping the header area behaves like the system back key.
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageView btn_record = (ImageView) findViewById(R.id.btn_record);
		btn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Log.d("Allen", "current version=" + Const.Current_version);
            	Intent fileExploreIntent = null;
            	// A version value of 1 opens FileActivity; any other value, such as 0 or 2, opens
            	// FileActivity1.
            	if (Const.Current_version == 1){
            		fileExploreIntent = new Intent(FileTypeActivity.this, FileActivity.class);
            	} else {
            		fileExploreIntent = new Intent(FileTypeActivity.this, FileActivity1.class);
            	}
            	startActivity(fileExploreIntent);
			}
		});
		
		ImageView btn_pic = (ImageView) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Intent fileExploreIntent = null;
            	// This uses the same rule as the record button: 1 picks FilePicActivity, and
            	// anything else picks FilePicActivity1.
            	if (Const.Current_version == 1){
            		fileExploreIntent = new Intent(FileTypeActivity.this, FilePicActivity.class);
            	} else {
            		fileExploreIntent = new Intent(FileTypeActivity.this, FilePicActivity1.class);
            	}
            	startActivity(fileExploreIntent);
			}
		});
		
		ImageView btn_protect = (ImageView) findViewById(R.id.btn_protect);
		btn_protect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Intent fileExploreIntent = new Intent(FileTypeActivity.this, FileProtectActivity.class);
            	startActivity(fileExploreIntent);
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

}
