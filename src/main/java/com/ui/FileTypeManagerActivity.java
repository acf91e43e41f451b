/*
 * Shows a file-category menu whose three buttons all open FileManagerActivity, passing a directory
 * in the "filePath" extra and a category name in the "type" extra ("picture", "protect" or
 * "phone_record"). While the screen is visible it holds a full wake lock, taken in onStart and
 * released in onStop, so the display stays on. The header area closes the screen like the back
 * key.
 */
package com.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dash.Const;
import com.talrinex.smarp.R;

public class FileTypeManagerActivity extends Activity {

	ImageView btn_phone_pic;
	LinearLayout title_icon;
	ProgressDialog pDialog;
	TextView title_text;

	static final int AVAILABLE_STORAGE_SPACE = 0;
	static final int TOTAL_STORAGE_SPACE = 1;
	
	/**
	 * This is null whenever no lock is held. acquireWakeLock and releaseWakeLock both rely on
	 * this, so a second lock is never taken and a lock is never released twice.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * 获取唤醒锁
	 */
	private void acquireWakeLock() {
		// The null check makes a repeated onStart harmless, because a lock is created and acquired
		// only when none is stored.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness, and the class's canonical
			// name is used as the lock's tag.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * 释放唤醒锁
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			// Clearing the field lets the next onStart create and acquire a fresh lock.
			mWakeLock = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 保持屏幕高亮
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 不需要保持屏幕高亮
		releaseWakeLock();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
	    requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.activity_file_type_manager);

		initUI();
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
		btn_phone_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fileManagerIntent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// The picture category points FileManagerActivity at Const.PHONE_SNAPSHOT_PATH.
				fileManagerIntent.putExtra("filePath", Const.PHONE_SNAPSHOT_PATH);
				fileManagerIntent.putExtra("type", "picture");
				startActivity(fileManagerIntent);
			}
		});
		
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.device_file_type));
		
		title_icon = (LinearLayout) findViewById(R.id.ll_title);
		title_icon.setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageView btn_protect = (ImageView) findViewById(R.id.btn_protect);
		btn_protect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fileManagerIntent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
				// Unlike the other two buttons, this path is built at click time from the external
				// storage root plus a fixed subfolder, so it follows whatever root the platform
				// reports at that moment.
				fileManagerIntent.putExtra("filePath", Environment.getExternalStorageDirectory() + "/Endovision/protect");
				fileManagerIntent.putExtra("type", "protect");
				startActivity(fileManagerIntent);
			}
		});
		
		ImageView btn_phone_record = (ImageView) findViewById(R.id.btn_phone_record);
		btn_phone_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Log.d("WZZ", "FileManagerActivity   /phone_record");
		        Intent fileManagerIntent = new Intent(FileTypeManagerActivity.this, FileManagerActivity.class);
			    fileManagerIntent.putExtra("filePath", Const.PHONE_RECORD_PATH);
			    fileManagerIntent.putExtra("type", "phone_record");
				startActivity(fileManagerIntent);
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

 		finish();
	}

}
