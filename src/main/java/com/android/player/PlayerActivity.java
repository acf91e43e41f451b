/*
 * Plays a recorded AVI or MP4 file by stepping a native decoder on a background thread. Video
 * buffers passed to onReceiveVideoData are queued into a PlayerUtil decoder that draws to the
 * SurfaceView, and PCM buffers passed to onReceiveAudioData go to an AudioTrack. The PlayerUtil
 * decoder is configured from the first buffer with 103 at index 4. After each start or seek, such
 * a buffer must be queued first. A seek holds the activity's lock so that it cannot overlap a
 * step. Many flags and views are static, so the static callbacks and the UI helpers share one
 * activity's state.
 */
package com.android.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.VideoCodec.VideoHeader;
import com.dash.Const;
import com.talrinex.smarp.R;
import com.bravador.FrameObject;
import com.bravador.PlayerUtil;
import com.util.CamAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Holds the surface that openPlayerWithConfig hands to PlayerUtil; onCreate and surfaceCreated
	 * set it, and surfaceDestroyed nulls it.
	 */
	private static SurfaceHolder gl_holder;
	private RelativeLayout mMainLayout;
	private static ImageView mImageView;
	private static Bitmap bmp;
	/**
	 * Each buffer holds two bytes per pixel: 1280*720*2 = 1,843,200 bytes here, and 1920*1080*2 =
	 * 4,147,200 bytes in the full-HD buffer below.
	 */
	private static byte[] decodeBuf_hd = new byte[1280 * 720 * 2];
	private static byte[] decodeBuf_fhd = new byte[1920 * 1080 * 2];
	private static SurfaceView sv;
	private SeekBar seekBar;
	/**
	 * This is the decode loop's condition. It is volatile so that a false written on the UI thread
	 * by closeVideoTimer or onStop ends the loop.
	 */
	private static volatile boolean isRunning = false;
	/**
	 * Set by a seek-bar seek; while it is set, renewCurrentTime(int) moves the thumb only to a
	 * time equal to gl_currTime, then clears it.
	 */
	private static boolean gl_isSeek = false;
	/**
	 * While set, onReceiveVideoData queues only buffers with 103 at index 4 and drops the rest;
	 * the first such buffer clears it. onStart and every seek set it.
	 */
	private static boolean gl_isSeekbar = false;
	private TextView total_time;
	private TextView now_time;
	private ImageView play_btn;
	private RelativeLayout bot_layout;
	/**
	 * True from starting the decode thread until closeVideoTimer; getVideoTimer returns early
	 * while it is set, so no second thread is started then.
	 */
	private boolean isplay = false;
	/**
	 * Last seek-bar position in seconds, applied when the drag ends.
	 */
	private int sbProgress = 0;
	private static Activity gl_activity;
	static Handler gl_handler = new Handler();
	static TextView tv_resolution;
	static TextView tv_fps;
	static boolean isFirst = true;
	static boolean isFirstAudio = true;
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;
	private static AudioTrack gl_audioTrack;
	static{
		try {
			System.loadLibrary("Player");
		} catch (java.lang.UnsatisfiedLinkError ex) {
			System.out.println("loadLibrary(Player)," + ex.getMessage());
		}
	}

	/**
	 * Each queue holds up to 10000 buffers; in this class they are only cleared, on a seek and
	 * when the surface is destroyed.
	 */
	static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);
	/**
	 * Result of the last stepFrame4; the decode loop treats 0 as the end of the file.
	 */
	private int gl_getFrameresult = 0;
	private int gl_videoSizeInSecond = 0;
	private int gl_videoSizeInFrame = 0;
	private String path = "";
	/**
	 * Last value of currentTime4, in the seek bar's seconds; it is compared with the duration to
	 * detect the end and is used to re-seek on home key or screen off.
	 */
	private int gl_currTime;
	/**
	 * Pause flag: while true, the decode loop keeps checking it without stepping frames.
	 */
	private volatile boolean gl_isStop;
	/**
	 * Frames per second used to derive gl_videoSizeInFrame, e.g. 120 s * 30 = 3600.
	 */
	private int gl_GOP = 30;
	private View preview_common_title;
	private int mCurrentType = 0;
	private int mDisplayHeight;
	private int mDisplayWidth;
	/**
	 * Set on screen off, so the next play-button tap restarts the PlayerUtil decoder instead of
	 * toggling pause.
	 */
	boolean gl_isScreenOff = false;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * True while the user drags the seek bar, so timed updates don't move the thumb under the
	 * finger.
	 */
	boolean gl_isTouchSeekBar = false;
	static int gl_int_resolution = -1;
	/**
	 * Set when the file is empty, missing or refused by decodeinit4; onDestroy and onStop then
	 * skip the thread wait, and onDestroy also skips the native close.
	 */
	static boolean gl_isFileError = false;
	static boolean gl_isMp4 = false;
	/**
	 * Whether PlayerUtil's time base has been set since the last start or seek.
	 */
	static boolean isSetBaseTimestamp = false;

	/**
	 * Creates and acquires a full wake lock only when this field is null; releaseWakeLock nulls
	 * it, so the next onStart acquires a new one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	public static native void seekTime4(int seekTime);

	public static native int getWidth4();

	public static native int getHeigth4();

	public static native void decodeClose4();

	public static native double duration4();

	public static native int currentTime4();

	public static native int getFrameRate();

	public static native int stepFrame4();

	public static native void stopStepFrame4();

	/**
	 * Opens filePath with a FileType code; onCreate treats -1 as failure.
	 */
	public static native int decodeinit4(String filePath, int fileType);

	/**
	 * Codes passed as fileType to decodeinit4; mCurrentType stays 0 when the file name matches
	 * neither.
	 */
	public class FileType
	{

		public static final int AVI=1;
		public static final int MP4=2;

	}

	static FileOutputStream output = null;
	static int tmpSwitch = 1;

	/**
	 * Picks the name that writeToFile(byte[]) opens, but only takes effect before that method's
	 * first call, because the stream is opened once and kept.
	 */
	public void setWriteFileSwitch(int buToggle) {
		tmpSwitch = buToggle;
	}

	/**
	 * Appends every buffer to a single stream that is opened on first use under
	 * Const.download_path, creating the directory if needed. A tmpSwitch of 0 selects the mp4 name
	 * and any other value selects the avi name. Exceptions are printed.
	 */
	private static void writeToFile(byte[] by_tmp) {
		try {
			if (output == null) {
				File dir = new File(Const.download_path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (tmpSwitch == 0) {
					output = new FileOutputStream(Const.download_path + "/" + "test_record1.mp4");
				} else {
					output = new FileOutputStream(Const.download_path + "/" + "test_record2.avi");
				}
			}
			output.write(by_tmp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static PlayerUtil pUtil;
	static int tmpCount = 0;
	static int count = 0;
	/**
	 * Holds the SPS and PPS parsed from the first buffer with 103 at index 4, which
	 * openPlayerWithConfig passes to PlayerUtil.
	 */
	private static VideoHeader mVideoHeader;
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String OPEN_MEDIACODEC_SETTING = "OPEN_MEDIACODEC_SETTING";
	/**
	 * False until a buffer with 103 at index 4 configures the player; onStart resets it so that
	 * every start configures the player again.
	 */
	private static boolean mIsInit = false;

	/**
	 * Drops every buffer before the first one with 103 at index 4, because the header is parsed
	 * from that buffer. Each buffer must have at least five bytes.
	 */
	public static void onReceiveVideoData(byte[] mData) {

		// 103 (0x67) is the NAL header byte of an SPS unit
		if (!mIsInit) {
			if (mData[4] != 103) {
				return;
			}
			mVideoHeader.parseHeader(mData);
			openPlayerWithConfig(false);
			mIsInit = true;
		}
		if (pUtil != null) {
			try {
				// The timestamp is tmpCount * (1000/fps*1000) in integer math. At 30 fps, 1000/30
				// is 33, so frame 3 gets 3*33*1000 = 99000. Only onStart resets tmpCount, so
				// timestamps keep rising across seeks, including for dropped frames.
				FrameObject f = new FrameObject(mData, (long) tmpCount * (1000 / getFrameRate() * 1000));
				// The base comes from the first frame that is actually queued: any frame during
				// normal play, or the SPS buffer after a start or seek.
				if (!isSetBaseTimestamp && (!gl_isSeekbar || mData[4] == 103)) {
					pUtil.setTimeBase(f.getTimeStamp());
					isSetBaseTimestamp  = true;
				}
				tmpCount++;
				// After a start or seek, frames are dropped until a buffer with 103 at index 4
				// arrives; that buffer is queued and normal queuing resumes.
				if (!gl_isSeekbar) {
					pUtil.putVideoQueue(f);
				} else if (mData[4] == 103) {
					pUtil.putVideoQueue(f);
					gl_isSeekbar = false;

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a copy without the first nSize bytes; e.g. 10 bytes with nSize 4 gives 6. An nSize
	 * above b.length throws NegativeArraySizeException.
	 */
	private static byte[] RemoveByteBefore(byte[] b, int nSize) {
		byte[] temp = new byte[b.length - nSize];
		System.arraycopy(b, nSize, temp, 0, b.length - nSize);
		return temp;
	}

	/**
	 * Writes the raw bytes to the shared AudioTrack, which setAudioTrack must have created first.
	 */
	public static void onReceiveAudioData(byte[] mData) {
		gl_audioTrack.write(mData, 0, mData.length);
	}

	private void releaseAudioTrack() {
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}

	/**
	 * Builds a streaming, mono, 16-bit track at 11025 Hz with the platform's minimum buffer size,
	 * and posts play to gl_handler.
	 */
	private void setAudioTrack() {

		int sampleRate = 11025;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

		gl_handler.post(new Runnable() {

			public void run() {
				gl_audioTrack.play();
			}
		});
	}

	/**
	 * Resets the per-start decode state so that the next video buffers go through the SPS wait
	 * again: the player is reconfigured, the first queued frame must be an SPS buffer, and
	 * timestamps count from zero.
	 */
	@Override
	protected void onStart() {
		isSetBaseTimestamp = false;
		acquireWakeLock();
		super.onStart();
		mIsInit = false;
		gl_isTouchSeekBar = false;

		gl_isSeekbar = true;
		tmpCount = 0;
	}

	/**
	 * Reads the file type from the name and refuses an empty or unopenable file with a dialog
	 * before the surface callback is registered. It then sizes the surface and the seek bar from
	 * the native duration.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirst = true;
		isFirstAudio = true;
		gl_isSeek = false;
		gl_int_resolution = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		gl_isScreenOff = false;
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		mVideoHeader = new VideoHeader();
		setContentView(R.layout.activity_player1);
		// One receiver serves all eight filters; the single unregisterReceiver in onDestroy
		// removes all of them.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_FOREGROUND));
		registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
		// Static reference that lets setFps and setResolution read strings from static code.
		gl_activity = this;
		pUtil = new PlayerUtil(PlayerActivity.this);
		setAudioTrack();
		tv_resolution = (TextView) findViewById(R.id.tv_resolution);
		tv_fps = (TextView) findViewById(R.id.tv_fps);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(getString(R.string.playback_file));
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_title);
		preview_common_title = ((View) findViewById(R.id.preview_common_title));
		linearLayout.setVisibility(0);
		linearLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				closeVideoTimer();
				finish();
			}
		});
		bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		play_btn = (ImageView) findViewById(R.id.play_btn);
		// The tap has three cases. After screen off, it restarts the PlayerUtil decoder. While a
		// thread runs, it toggles pause and swaps the icon. Otherwise it starts a new thread,
		// rewinding first if the last run reached the end.
		play_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (gl_isScreenOff) {
					gl_isScreenOff = false;
					openPlayerWithConfig(true);
					return;
				} else if (isplay) {
					if (!gl_isStop) {
						gl_isStop = true;
						setPlayPic();
					} else {
						gl_isStop = false;
						setStopPic();
					}
				} else {
					// End case: the last step returned 0 and the time equals the duration, e.g. 95
					// == 95, so playback seeks to 0 before restarting.
					if (gl_getFrameresult == 0 && gl_currTime == gl_videoSizeInSecond && !gl_isSeek) {
						seekTime4(0);
						renewCurrentTime(0);
					}
					getVideoTimer();
				}

			}

		});
		try {
			path = getIntent().getStringExtra("playFile");
			String [] tmpString=path.split("/");

			// Matching uses contains on the last path segment, so avi is checked before mp4; e.g.
			// trip.mp4 gives MP4 with the title trip.
			if(tmpString[tmpString.length-1].contains("avi"))
			{
				mCurrentType= FileType.AVI;
				gl_isMp4 = false;
				tv.setText(tmpString[tmpString.length - 1].replace(".avi", ""));
			}
			else if(tmpString[tmpString.length-1].contains("mp4"))
			{
				mCurrentType= FileType.MP4;
				tv.setText(tmpString[tmpString.length - 1].replace(".mp4", ""));
				gl_isMp4 = true;
			}
			else
			{
				gl_isMp4 = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		sv = (SurfaceView) findViewById(R.id.sv);
		// File.length is also 0 for a missing file, so both cases show the damage dialog and
		// return before decodeinit4.
		if(new File(path).length() <= 0 ) {
			gl_isFileError = true;
			openFileFailDialog(getString(R.string.play_file_fail), getString(R.string.file_damage) );
			return;
		} else {
			gl_isFileError = false;
		}
		if (decodeinit4(path,mCurrentType) == -1) {
			openFileFailDialog(getString(R.string.play_file_fail), getString(R.string.file_damage) );
			gl_isFileError = true;
			return;
		}

		mMainLayout = (RelativeLayout) findViewById(R.id.layout);
		sv.getHolder().addCallback(this);
		// The portrait surface is 16:9 at screen width; e.g. a width of 1080 gives a height of
		// 1080*9/16 = 607.
		RelativeLayout.LayoutParams RL_DOWN = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16 );
		RL_DOWN.addRule(RelativeLayout.CENTER_IN_PARENT);
		sv.setLayoutParams(RL_DOWN);

		gl_holder = sv.getHolder();
		seekBarLayoutSetting();
		RelativeLayout.LayoutParams paramsResolution = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsResolution.addRule(RelativeLayout.BELOW, bot_layout.getId());
		tv_resolution.setLayoutParams(paramsResolution);
		setFps("");
		setResolution("");
		seekBar = (SeekBar) findViewById(R.id.seek);
		// The native duration, clamped to 0, becomes the seek bar maximum, so progress is in
		// seconds; a duration of zero disables seeking.
		gl_videoSizeInSecond = (int) duration4();
		if (gl_videoSizeInSecond < 0) {
			gl_videoSizeInSecond = 0;
		}
		total_time.setText(intToDate(gl_videoSizeInSecond));
		gl_videoSizeInFrame = gl_videoSizeInSecond * gl_GOP;
		seekBar.setMax(gl_videoSizeInSecond);
		if (gl_videoSizeInSecond == 0) {
			seekBar.setEnabled(false);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
				// The decode thread steps no frame while this runs, so no pre-seek frame reaches
				// the flushed decoder or sets the new base, and no frame after the seek is queued
				// before the seek flag makes it wait for an SPS frame.
				synchronized (PlayerActivity.this) {
					video_Queue.clear();
					pUtil.clearVideoQueue();
					isSetBaseTimestamp = false;
					seekTime4(sbProgress);
					pUtil.videoDecoderFlush();
					renewCurrentTime(sbProgress);
					System.gc();
					gl_isSeek = true;
					gl_isSeekbar = true;
				}
				gl_isTouchSeekBar = false;
			}


			public void onStartTrackingTouch(SeekBar arg0) {
				gl_isTouchSeekBar = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				sbProgress = progress;
			}
		});

	}

	/**
	 * In portrait, the 50 dp control bar sits below the surface. In landscape, it is pinned to the
	 * bottom over the full-screen surface and brought to the front; -1 is RelativeLayout.TRUE.
	 */
	private void seekBarLayoutSetting() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		if (mDisplayHeight > mDisplayWidth) {
			RelativeLayout.LayoutParams paramsSeek = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getPixels(50));
			paramsSeek.addRule(RelativeLayout.BELOW, R.id.sv);
			bot_layout.setLayoutParams(paramsSeek);
		} else {
			RelativeLayout.LayoutParams paramsSeek = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getPixels(50));
			paramsSeek.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			bot_layout.setLayoutParams(paramsSeek);
			bot_layout.setVisibility(0);
			bot_layout.bringToFront();
		}
	}

	/**
	 * The dialog can't be cancelled, so OK is the only way out, and OK finishes the activity.
	 */
	private void openFileFailDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.layout_dialog, null);
		TextView msg = (TextView) v.findViewById(R.id.text_message);
		msg.setText(message);
		builder.setView(v);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gl_isFileError) {
			return;
		}
	}

	/**
	 * Stops stepping before finishing so the decode loop ends along with the activity.
	 */
	@Override
	public void onBackPressed() {
		closeVideoTimer();
		finish();
		super.onBackPressed();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		sv.setVisibility(View.VISIBLE);
	}

	/**
	 * The thread wait and decodeClose4 are skipped after a file error. The audio track and
	 * receiver are released in every case, because onCreate sets them up before the file check.
	 */
	@Override
	protected void onDestroy() {
		if (!gl_isFileError) {
			WaitForThreadStop(receiveDataThread);
			decodeClose4();
		}
		releaseAudioTrack();
		unregisterReceiver(receiver);
		if (!gl_isFileError) {
			System.gc();
			bVideoQueueFirst = true;
			bAudioQueueFirst = true;
		}
		pUtil.clearVideoQueue();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Order matters: closeVideoTimer ends the loop and calls stopStepFrame4, then PlayerUtil is
	 * stopped, the thread is awaited, and only then is PlayerUtil released.
	 */
	@Override
	protected void onStop() {
		closeVideoTimer();
		isFirst = true;
		isFirstAudio = true;
		isRunning = false;
		pUtil.videoStop();
		if (!gl_isFileError) {
			WaitForThreadStop(receiveDataThread);
		}
		pUtil.videoRelease();
		releaseWakeLock();
		super.onStop();
	}


	public void openOrClose(View v) {
	}

	/**
	 * Maps the native width to 360, 720 or 1080 lines; any other width leaves the height at 0 and
	 * the resolution label unchanged. The play button passes true after screen off, and the first
	 * SPS buffer passes false.
	 */
	private static void openPlayerWithConfig(boolean isTrue) {
		if (gl_isFileError) {
			return;
		}
		int height = 0;
		if (getWidth4() == 640) {
			height = 360;
			setResolution("640 x 360");
		} else if (getWidth4() == 1280) {
			height = 720;
			setResolution("1280 x 720");
		} else if (getWidth4() == 1920) {
			height = 1080;
			setResolution("1920 x 1080");
		}
		pUtil.videoConfiguration(getWidth4(), height, getFrameRate(), gl_holder.getSurface(), mVideoHeader.getSPS(), mVideoHeader.getPPS(), null);
		pUtil.VideoStart(isTrue);
		pUtil.videoRun();
	}

	/**
	 * Portrait rebuilds the 16:9 size from the new width and shows the title bar (0 is VISIBLE);
	 * landscape fills the parent and hides it (8 is GONE).
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RelativeLayout.LayoutParams layoutParams;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
			layoutParams = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth * 9 / 16);
			preview_common_title.setVisibility(0);
		} else {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			preview_common_title.setVisibility(8);
		}

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (sv != null) {
			sv.setLayoutParams(layoutParams);
		}
		seekBarLayoutSetting();
	}


	/**
	 * Polls every 50 ms and returns true once the thread is null or has ended. The check
	 * max_count-- <= 0 first holds after 201 checks, about 10 s, and then Thread.stop is tried and
	 * false is returned.
	 */
	private boolean WaitForThreadStop(Thread mThreadToQuit) {
		int max_count = 200;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mThreadToQuit == null || mThreadToQuit.isAlive() == false) {
				return true;
			}
			if (max_count-- <= 0) {
				// err out; the platform may not support stop and throws instead
				try {
					mThreadToQuit.stop();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
				return false;
			}
		}
	}


	/**
	 * Advances the seek bar by one second per BROADCAST_RENEW_SEEKBAR unless the user is dragging.
	 * While dragging, the label shows the dragged position instead.
	 */
	private void renewCurrentTime() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (seekBar != null) {
					int curr = (seekBar.getProgress() );
					if (!gl_isTouchSeekBar) {
						curr++;
						seekBar.setProgress(curr);
					}
					if (now_time != null) {
						now_time.setText(intToDate(curr) + "/");
					}
				}
			}
		});

	}

	/**
	 * Sets an absolute position on the UI thread. Right after a seek, it moves the thumb only when
	 * the value equals gl_currTime and then clears gl_isSeek. The label is updated in every case.
	 */
	private void renewCurrentTime(int time) {
		final int currTime = time;
		runOnUiThread(new Runnable() {

			public void run() {
				if (seekBar != null && !gl_isTouchSeekBar ) {
					if (gl_isSeek) {
						if (currTime == gl_currTime)	 {		
							seekBar.setProgress(currTime);
							gl_isSeek = false;
						}
					} else {
						seekBar.setProgress(currTime);
					}
				}
				if (now_time != null) {
					now_time.setText(intToDate(currTime) + "/");

				}
			};
		});
	}

	/**
	 * Formats seconds as HH:MM:SS; e.g. 3725 gives hour 01 with 125 left, then minute 02 with 5
	 * left, so 01:02:05. Hours past 99 print more digits.
	 */
	private String intToDate(int sec) {
		int secs = sec;
		String hour = "00";

		if (secs >= 3600) {
			hour = String.format("%02d", secs / 3600);
			secs = secs % 3600;
		}

		String min = "00";
		if (secs >= 60) {
			min = String.format("%02d", secs / 60);
			secs = secs % 60;
		}

		return hour + ":" + min + ":" + String.format("%02d", secs);
	}

	/**
	 * Both icon setters post to the UI thread, so the decode thread can call them; the play icon
	 * shows when stopped or paused.
	 */
	private void setPlayPic() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (play_btn != null) {
					play_btn.setBackgroundResource(R.drawable.play);
				}
			}
		});
	}

	private void setStopPic() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (play_btn != null) {
					play_btn.setBackgroundResource(R.drawable.stop);
				}
			}
		});
	}

	Thread receiveDataThread = null;
	Thread receiveDataThread1 = null;
	long start_t = 0;
	long stop_t = 0;
	long diff_t = 0;
	long start_t1 = 0;
	long stop_t1 = 0;
	long diff_t1 = 0;

	/**
	 * Starts the decode thread unless isplay is set. gl_isStop is cleared first, so calling this
	 * while paused resumes playback; isplay is set only after the thread starts.
	 */
	private void getVideoTimer() {

		gl_isStop = false;
		if (isplay) {
			return;
		}
		setStopPic();
		isRunning = true;
		gl_isSeek	= false;
		setFps(String.valueOf(PlayerActivity.getFrameRate()));
		receiveDataThread = new Thread(new Runnable() {

			public void run() {
					while (isRunning) {
						if (gl_isStop) {
							continue;
						} else {
							start_t = System.currentTimeMillis();
							// A seek from the seek bar holds this lock, so a step never runs inside it.
							synchronized (PlayerActivity.this) {
								gl_getFrameresult = stepFrame4();
							}
							// Read after every step, outside the lock.
							gl_currTime = currentTime4();
							if (gl_getFrameresult != 0) {
								stop_t = System.currentTimeMillis();
								// At 25 fps, each frame gets 40 ms: a 12 ms step sleeps for 28 ms,
								// and a 45 ms step doesn't sleep.
								diff_t = stop_t - start_t;
									try {
										// keep the playback at the file's frame rate
										if (diff_t < 1000 / getFrameRate()) {
											Thread.sleep((1000/getFrameRate()) - diff_t);
										}
									} catch(InterruptedException e) {
										e.printStackTrace();
									} catch(Exception ex) {
										Log.d("PlayerActivity","Exception =" + ex.toString());
									}
							}
							else {
								// End of file: the time is set to the duration, so the play-button
								// rewind check and the BROADCAST_VIDEO_QUEUE_EMPTY check both see
								// the end state.
								gl_currTime = gl_videoSizeInSecond;
								closeVideoTimer();
								break;
							}
						}
					}
					// Runs on every exit, whether by end of file or by isRunning turning false, so
					// queued frames are dropped and the play icon returns.
					if (pUtil != null) {
						pUtil.clearVideoQueue();
					}
					setPlayPic();
				}
		});
		receiveDataThread.start();
		isplay = true;
	}

	/**
	 * Runs on the UI thread or, at end of file, on the decode thread. It only sets flags and the
	 * UI and does not wait for the thread.
	 */
	private void closeVideoTimer() {
		isRunning = false;
		isplay = false;
		stopStepFrame4();
		setFps("");
		setPlayPic();
	}



	/**
	 * Posts to gl_handler because it is called from static code and from the decode thread.
	 */
	private static void setFps(final String gl_playbackFps) {

		gl_handler.post(new Runnable() {

			public void run() {
				tv_fps.setText(gl_activity.getString(R.string.fps) + " " + gl_playbackFps);
			}
		});
	}

	/**
	 * Writes bf to a file under a fixed directory, named from filename and replacing any previous
	 * content. The stream is closed only when isClose is true, and IOException is ignored.
	 */
	private static void writeToFile(byte[] bf, String filename, boolean isClose) {

		try {
			FileOutputStream fos = new FileOutputStream("/sdcard/storefile1/" + "file" + filename + ".bin");
			fos.write(bf);
			if (isClose == true) {
				fos.close();
			}
		} catch (IOException e) {
		}
	}

	private static void setResolution(final String gl_playbackResolution) {

		gl_handler.post(new Runnable() {

			public void run() {
				tv_resolution.setText(gl_activity.getString(R.string.resolution) + " " + gl_playbackResolution);
			}

		});

	}

    /**
     * Home key and screen off re-seek the native decoder to gl_currTime and refresh the labels,
     * and screen off also marks that a restart is needed. The other listed actions do nothing
     * here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					seekTime4(gl_currTime);
					renewCurrentTime(gl_currTime);
				}
			} else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				gl_isScreenOff = true;
				seekTime4(gl_currTime);
				renewCurrentTime(gl_currTime);
			} else if(action.equals(Intent.ACTION_USER_FOREGROUND)) {
			} else if(action.equals(Intent.ACTION_VIEW)) {
			} else if(action.equals("BROADCAST_RENEW_SEEKBAR")) {
				renewCurrentTime();
			} else if (action.equals("BROADCAST_VIDEO_QUEUE_EMPTY")) {
				
				// An empty queue moves the seek bar to the full duration only at the end of the
				// file.
				if (gl_currTime == gl_videoSizeInSecond) {
					renewCurrentTime(gl_videoSizeInSecond);
				}
			}
		}
	};

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Playback starts automatically once the surface exists, and this holder replaces the one
	 * saved in onCreate.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		gl_holder = holder;
		getVideoTimer();
	}

	/**
	 * Drops buffered frames from the class queues and releases the surface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		gl_holder = null;
		if (video_Queue != null) {
			video_Queue.clear();
		}
		if (audio_Queue != null) {
			audio_Queue.clear();
		}
		holder.getSurface().release();
	}

	/**
	 * Converts dp to px rounded to the nearest pixel; e.g. 50 dp at density 3.0 gives 150.5, which
	 * becomes 150.
	 */
	public float getPixels(int unit) {
		return (int) ((float) unit * this.getResources().getDisplayMetrics().density + 0.5F);
	}

}
