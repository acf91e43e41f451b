/*
 * Shows a swipeable gallery of image files that opens on a chosen page, with the tapped image's
 * file name as the title. onCreate reads the "filename", "ImagePaths" and "currentPosition"
 * extras, then builds a ViewPager. Its adapter decodes each page's bitmap from disk only when the
 * pager creates that page, and it removes the view when the page is destroyed. A full wake lock
 * keeps the screen on from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrinex.smarp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class PhotoShowActivity extends Activity {

	private PowerManager.WakeLock mWakeLock;

	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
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

	private String gl_img_file_path;
	private String gl_title_text;
	private List<String> imgPaths;
	
	private int position;
	
	private LinearLayout title_icon;
	private Adapter adapter;
	TextView title_text;
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.activity_photo_show);

		title_icon = (LinearLayout) findViewById(R.id.ll_title);
		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header closes the viewer directly instead of going through back handling.
				finish();
			}
		});

		getVarFromIntent();
		initUI();
	}

	/**
	 * get data from intent
	 */
	private void getVarFromIntent() {
		try {
			gl_img_file_path = getIntent().getStringExtra("filename");
			imgPaths = getIntent().getStringArrayListExtra("ImagePaths");
			// The field's default of 0 is the fallback, so a missing position opens the first
			// image.
			position = getIntent().getIntExtra("currentPosition", position);
			Log.d("Huz", "Huz Image position22 " + position);
			
			String[] picname_split = null;
			
			// The title is the last path segment: "/sdcard/DCIM/a.jpg" splits into "", "sdcard",
			// "DCIM" and "a.jpg", and the last index gives "a.jpg". A path without "/" yields the
			// whole string.
			picname_split = gl_img_file_path.split("/");
			
			gl_title_text = picname_split[picname_split.length - 1];
		} catch (Exception e) {
			gl_title_text = "";
			gl_img_file_path = "";
		}
	}

	private void initUI() {
		// Initial view components
        
		adapter = new Adapter(PhotoShowActivity.this, imgPaths, position);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The pages come from imgPaths; the separately passed filename is used only for the title.
		viewPager.setAdapter(adapter);
		// set current item position
		viewPager.setCurrentItem(position);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(gl_title_text);

		if (gl_img_file_path == null || gl_img_file_path.equals("")) {
			return;
		}
	}

	/**
	 * Get Bitmap from File
	 * 
	 * @param imgPath full path file String
	 * @return Bitmap
	 */
	private Bitmap getBitmapFromFile(String imgPath) {
		// Returns null when the file is missing or cannot be read or decoded, and
		// setImageBitmap(null) then leaves the page blank.
		Bitmap bgBitmap = null;
		File file = new File(imgPath);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inPurgeable lets older platform versions reclaim the pixel memory of decoded
			// bitmaps, which helps when many full-size images are paged through.
			options.inPurgeable = true;
			// try-with-resources closes the stream whether decoding succeeds or throws.
			try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
				bgBitmap = BitmapFactory.decodeStream(in, null,
					options);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bgBitmap;
		}
		return null;
	}
	
	/**
	 * Each page's key object is its own ImageView: instantiateItem returns the view it added, and
	 * isViewFromObject matches by identity.
	 */
	class Adapter extends PagerAdapter {

		Context context;
		List<String> paths;
		private int itemPosition;

		public Adapter(Context context, List<String> paths, int position) {
			super();
			this.context = context;
			this.paths = paths;
			this.itemPosition = position;
		}

		@Override
		public int getCount() {
			// There is one page per path in the list taken from the intent.
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			ImageView image = new ImageView(context);
			// Decoding runs on the UI thread each time a page is created; the pager normally keeps
			// only the current page and its neighbours alive.
			image.setImageBitmap(getBitmapFromFile(paths.get(position)));
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets its bitmap be collected once the page leaves the pager's
			// retained range.
			container.removeView((View) object);
		}
		
		private ImageView imageView;
	}

}
