/*
 * Plays an RTSP stream from a device on two texture views, either as a live preview or as playback
 * of a recorded file named in the starting intent. The activity binds to MessageService, which
 * carries the device command socket. Depending on the mode, it either asks the service to stream
 * or builds an rtsp URL and starts ConnectThread, which drives the native RTSP client declared at
 * the end. Frame buffers come back through the static show callback, which filters playback frames
 * and queues them to SyncThread; the first usable one creates the PlayerUtil that decodes to the
 * left and right surfaces. SyncThread paces frames into the player and handles rebuffering and
 * seeks, while service and system broadcasts drive WiFi scans, reconnects and seek bar updates.
 * Much state is static and shared between the activity, the callback and the worker threads, so
 * onStart resets it and onStop tears the pipeline down in a fixed order.
 */
package com.bravador;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.H264HeaderParser;
import com.android.VideoCodec.VideoHeader;
import com.component.DualTextureView;
import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.R;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.util.CamAlertDialog;
import com.util.MessageToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RTSPClient2 extends Activity {

	
	/**
	 * Bound MessageService instance, set in onServiceConnected and cast back to MessageService
	 * wherever a command is sent; null until the binding completes.
	 */
	private Service service;
	private Intent serviceIntent;
	final int MSG_PROGRAM_EXIT = -1;
	/**
	 * Result codes that ConnectThread posts to mHandler; ProcessResult shows or dismisses the
	 * connecting dialog for them. MESSAGE_UPDATE_UI has the same value but goes to messageHandler
	 * instead.
	 */
	final int MSG_SHOW_CONNECT_DIALOG = 101;
	final int MSG_DISMISS_CONNECT_DIALOG = 102;
	private static final int MESSAGE_UPDATE_UI = 102;
	private static final int MESSAGE_START_FPS_THREAD = 103;

	/**
	 * Repeat period in milliseconds of the receive check; openCheckReceiveTimer first runs it
	 * after 15 seconds, then every 10 seconds.
	 */
	private static final int CHECK_RECEIVE_TIME = 1000 * 10;

	/**
	 * Starts from the fixed host, which as a compile-time constant may be read before its
	 * declaration; the stream and playback paths rebuild it from the host and RTSP port that
	 * MessageService reports before ConnectThread reads it.
	 */
	private String strVideoPath = "rtsp://" + URL + "/media/stream2";
	
	private WifiManager wifiManager;

	private ConnectThread mConnectThread = null;
	private Dialog dialog = null;
	
	
	RelativeLayout top_layout, time_layout;
	LinearLayout bot_layout;
	
	private Handler h = new Handler();
	private boolean isScan = false;
	/**
	 * True until onStart and again after onStop; while set, the broadcast handlers ignore stream,
	 * scan and connectivity events and openProgressDialog shows nothing.
	 */
	private boolean isPause = true;
	private boolean isBinded = false;
	private boolean isShowClick = true;
	/**
	 * Set by ConnectThread after a successful setup, just before it enters the native event loop;
	 * onStop and stopJniLive end the session only while it is set, and the stream broadcast and
	 * startPlayback start no connect thread while it holds.
	 */
	private boolean mIsConnection = false;
	private boolean isAlreadyAlert = false;
	/**
	 * Set when a scan finds the device network while the phone is joined to another one; the next
	 * connectivity broadcast that reports the device network clears it and asks the service to
	 * reconnect.
	 */
	private boolean isConnectDevice = false;

	DeviceCommand cmd = new DeviceCommand();

	private String playbackFile = "";
	ProgressDialog pDialog;
	private long exitTime = 0;

	
	
	SharedPreferences prefs;
	private WifiAdmin wifiAdmin;
	private static final String URL = "192.168.99.1";

	private int mDisplayWidth;
	private int mDisplayHeight;
	
	
	public static Activity gl_activity = null;
	private String gL__current_ssid = "";
	private String gL_wifiManager_ssid = "";
	/**
	 * While true in live mode, connect() sends nothing and the stream command is sent by the
	 * socket-connect broadcast instead, which then clears it; paths that call reconnect set it
	 * again so the command follows the new socket.
	 */
	private boolean gl_isFirstStartActivity = true;
	
	/**
	 * Whether the two texture views show side by side; toggled by btn_dual and read by init and
	 * onConfigurationChanged to size the preview.
	 */
	private boolean dualState = false;
	private PowerManager.WakeLock mWakeLock;
	
	private long preTimeMillis = 0;
	/**
	 * Seek bar range in seconds: 250 until ConnectThread replaces it with the length the native
	 * session reports, then used to cap the shown time and to handle a seek to the very end.
	 */
	private int SEEKBAR_MAX_VALUE = 250;
	
	/**
	 * Set by the home key, a screen-off broadcast or the receive check; in playback mode connect()
	 * resends the playback command only while it is set. Cleared in onCreate and onDestroy.
	 */
	private boolean gl_isHomekeyPress = false;
	private Thread gl_fpsInfoThread;
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	
	private static DualTextureView dual;
	private TextureView mTexture_l, mTexture_r;
	TextView total_time, now_time;
	private static TextView resolution_text, fps_text;
	private Button btn_dual;
	private TextView title_text;
	private SeekBar sk_dual;
	static SeekBar seekBar;
	private LinearLayout ll_dual;
	private LinearLayout title_icon;
	private static Surface mSurface_l, mSurface_r;
	Timer checkSocketTimer;
	int checkSocketCount = 0;
	static RelativeLayout rl_loading;
	LinearLayout Llayout_preview;
	
	
	private ImageView battery_status;
	private View preview_title;
	
	/**
	 * Last progress reported by the seek bar, read by the seek worker thread when the user lets
	 * go.
	 */
	int seekPosition = 0;
	/**
	 * True while the user drags the seek bar, so renewCurrentTime stops advancing it.
	 */
	private boolean gl_isSeeking = false;
	int rtspCount;
	
	private static boolean isVideoNeedSleep = false;
	private static int gl_width = 0;
	
	private static Handler uiHandler = new Handler();

	private static boolean gl_isfirstSetResolution = true;
	private static boolean gl_isFirstStartStream = true;
	private static int CURR_RESOLUTION = 0;
	private RelativeLayout mMainLayout;
	private static MessageHandler messageHandler = new MessageHandler();
	private final static Lock onscreenLock = new ReentrantLock();
	
	/**
	 * Set by show() when a frame arrives and cleared by the receive check, both under lock, so the
	 * check can tell whether any data came since its last run.
	 */
	private static boolean isGetData = false;
	static Lock lock = new ReentrantLock();
	static Lock Vgalock = new ReentrantLock();
	/**
	 * Static, so it keeps its value between instances: onStart reads it from the intent and
	 * onDestroy resets it to false; the static frame callback and message handler read it too.
	 */
	private static boolean isPlayback = false;
	private static boolean isFirst = true; // for Lock
	
	/**
	 * Decoder wrapper shared by the static callbacks and SyncThread; show() creates it on the
	 * first usable playback frame, and onStart and onDestroy release and drop it.
	 */
	private static PlayerUtil gl_PlayerUtil;
	
	/**
	 * On binding, live mode starts the heartbeat thread, while playback mode shows a wait dialog
	 * and sends the playback command, so the command goes out once the service exists.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isBinded = true;
			RTSPClient2.this.service = ((MessageService.ServiceBinder) service).getService();

			if (!isPlayback) {
				getConnectStatus();
			} else {
				openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
				sendCmdToDevice();
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;

		}
	};

	/**
	 * Counter shown as the live FPS by getFpsInfo, which zeroes it each second.
	 */
	private static int frameCount = 0;

	/**
	 * Keeps the time display in step with the player: a seek bar tick advances the bar by one
	 * second, and an empty video queue near the end moves it to its last value.
	 */
	BroadcastReceiver playerUtilReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("BROADCAST_RENEW_SEEKBAR")) {
				renewCurrentTime();
			} 
			else if (action.equals("BROADCAST_VIDEO_QUEUE_EMPTY")) {
				int now_play_sec = seekBar.getProgress();
				// Moves to the end only when the end marker has come, the bar is one short of the
				// maximum and the sync queue holds at most 3 frames; with a maximum of 250,
				// progress 249 becomes 250 and the time reads 00:04:10/.
				if(gl_getEndFlag == true && now_play_sec == SEEKBAR_MAX_VALUE - 1 && mSyncThread.getVideoSize() <= 3) {
					seekBar.setProgress(now_play_sec+1);
					now_time.setText(intToDate(now_play_sec+1) + "/");
				}
			}
		}
	};
	
	/**
	 * Handles service and system broadcasts: stream command results, WiFi scan results,
	 * connectivity changes, the home key, screen off, picture results and the command socket
	 * coming up.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast closes the current progress dialog before it is dispatched.
			closeProgressDialog();

			if (intent.getAction().equals("BROADCAST_STREAM_VIDEO")) {
				if (!isPause) {
					playbackFile = intent.getStringExtra("filename");
					intent.getIntExtra("live", 1);
					int status = intent.getIntExtra("status", 1);

					// Status 70144 starts playing the file named in the broadcast; 70148 and any
					// other status stop the receive check and show a failure dialog whose OK
					// finishes the activity.
					switch (status) {
					case 70144:
						getFpsInfo();
						strVideoPath = "rtsp://" + MessageService.getDeviceHost(context) + ":" + MessageService.getDevicePort(context, MessageService.PREF_RTSP_PORT) + "/" + playbackFile;
						
						if (!mIsConnection) {
							StartConnectThread();
						}

						break;
					case 70148:
						closeCheckReceiveTimer();
						openRTSPFailDialog(getString(R.string.play_file_fail), getString(R.string.file_damage));
						break;
					default:
						closeCheckReceiveTimer();
						openRTSPFailDialog(getString(R.string.play_file_fail), getString(R.string.device_error));
						break;
					}
				}

			} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { // listen Scan Result broadcast
				// Only the first scan result after scan() is handled, and none while paused, since
				// isScan is cleared here.
				if (isPause) {
					return;
				}

				if (!isScan) {
					return;
				}
				isScan = false;

				boolean isFoundDevice = false;
				List<ScanResult> wifiList = wifiManager.getScanResults();

				String ssid = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this).getString("DEVICE_SSID", "");
				
				// The stored SSID is matched against each result both bare and wrapped in double
				// quotes, so either spelling counts as found.
				for (ScanResult sr : wifiList) {
					
					if (sr.SSID.equals(ssid)) {
						isFoundDevice = true;
						break;
					} else if (sr.SSID.equals("\""+ssid+"\"")) {
						isFoundDevice = true;
						break;
					}
				}
				if (isFoundDevice) {

					// Device network found and already joined: in live mode with no session, send
					// the stream command if the socket is alive, else reconnect and let the
					// socket-connect broadcast send it.
					if (Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals(ssid) ) {
						Log.d("Quatetec", "WiFi Connected(Scan): " + ssid);

						if (!mIsConnection && strVideoPath != null && !isPlayback) {
							
							if (((MessageService)service).isSocketAlive()) {
								
								if (isPlayback) {
									sendCmdToDevice();
								} else {
									new Thread(new Runnable() {

										@Override
										public void run() {
											((MessageService)service).send(cmd.StreamVideo("", 1, -1).toString());
										}
									}).start();
								}
							} else {
								new Thread(new Runnable() {
									@Override
									public void run() {
										((MessageService)service).reconnect();
										
									}
								}).start();
								gl_isFirstStartActivity = true;
							}
						}
					} else if(Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals("\""+ssid+"\"")) {
						
						Log.d("Quatetec", "WiFi Connected(Scan): " + ssid);

						if (!mIsConnection && strVideoPath != null && !isPlayback) {
							
							if (((MessageService)service).isSocketAlive()) {
								
								if (isPlayback) {
									sendCmdToDevice();
								} else {
									new Thread(new Runnable() {

										@Override
										public void run() {
											((MessageService)service).send(cmd.StreamVideo("", 1, -1).toString());
										}
									}).start();
								}
							} else {
								new Thread(new Runnable() {
									@Override
									public void run() {
										((MessageService)service).reconnect();
										
									}
								}).start();
								gl_isFirstStartActivity = true;
							}
						}
					} else {
						isConnectDevice = true;

						Log.d("Rtsp client", "rtsp  add network....");
					}
				} else {
					if (!isAlreadyAlert) {
						isAlreadyAlert = true;
					}

				}

			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Acts only after a scan set isConnectDevice; when the joined network then matches
				// the stored SSID, bare or quoted, the dialog closes and the service reconnects,
				// leaving the stream command to the socket-connect broadcast.
				if (isPause) {
					return;
				}

				wifiManager.getConnectionInfo();
				SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this);
				String ssid = _sp.getString("DEVICE_SSID", "");

				if (isConnectDevice) {
					if (Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals(ssid) ) {
						Log.d("Quatetec", "WiFi Connected: " + ssid);

						closeProgressDialog();
						isConnectDevice = false;
						
						if (service != null) {
							((MessageService)service).reconnect();
						}
			
						gl_isFirstStartActivity = true;
						
					} else if(Wifi.getWIFISSID(gl_activity) != null && Wifi.getWIFISSID(gl_activity).equals("\""+ssid+"\"")) {
						
						Log.d("Quatetec", "WiFi Connected: " + ssid);

						closeProgressDialog();
						isConnectDevice = false;
						
						if (service != null) {
							((MessageService)service).reconnect();
						}
			
						gl_isFirstStartActivity = true;
						
					}
				}

			}  else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					// 按下Home鍵
					PreferenceManager.getDefaultSharedPreferences(RTSPClient2.this).getString("DEVICE_SSID", "");
					
					gl_isHomekeyPress = true;
				}
				
			} else if (intent.getAction().equals("BROADCAST_GET_RECORD_STATUS")) {

			} else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				// Passes the status extra, 1 if absent, to MessageToast for display.
				int status = intent.getIntExtra("status", 1);
				MessageToast.show2(RTSPClient2.this, status);

			} else if (action.equals("broadcast_socket_connect")) {
				
			
				// The command socket is up: restart the heartbeat thread if it has stopped, then
				// in live mode send the stream command once per first start, or in playback mode
				// send the playback command.
				getConnectStatus();
				
				if (!isPlayback) {
					if (gl_isFirstStartActivity) {
						
						try {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									((MessageService)service).send(cmd.StreamVideo("", 1, -1).toString());
									Log.d("StreamDebug", "StreamDebug rtsp串流");
								};
							}).start();
						} catch (Exception e) {
						}
						
						gl_isFirstStartActivity = false;
					}
				} else {
					sendCmdToDevice();
				}
			} else if (action.equals("BROADCAST_SET_RECORD_STATUS")) {

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				gl_isHomekeyPress = true;
			}
		}
	};

	/**
	 * Writes b to testfile<filename>.bin under a tmp1 folder in the download path, creating the
	 * folder first; the stream is opened without append, so each call replaces the file, and IO
	 * errors are ignored.
	 */
	private static void writeToFile(byte[] b, String filename, boolean isAppend) {
		FileOutputStream os;
		File folder = new File(Const.download_path + "/tmp1");
		if(!folder.exists()) {
			folder.mkdirs();
		}
		try {
			os = new FileOutputStream(Const.download_path + "/tmp1/testfile"
					+ filename + ".bin");
			os.write(b);
			if (isAppend)
				os.close();
		} catch (IOException e) {

		}
	}
	
	/**
	 * Static one-second UI timer, created once by openFpsTimer and cancelled only in onDestroy.
	 */
	static Timer gl_FpsTimer = null;
	
	/**
	 * Stops and frees the track created by setAudioTrack; onStop calls it after the audio thread
	 * has been stopped.
	 */
	private void releaseAudioTrack(){
        gl_audioTrack.stop();
        gl_audioTrack.release();
	}
	
	private static AudioTrack gl_audioTrack = null;
	
	/**
	 * Builds a streaming 16-bit mono track at 11025 Hz with the smallest buffer the platform
	 * allows for that format, and starts it through the UI handler.
	 */
	private void setAudioTrack(){
		
		int minSize = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		gl_audioTrack = new AudioTrack (
		        AudioManager.STREAM_MUSIC,
		        11025,
		        AudioFormat.CHANNEL_OUT_MONO,
		        AudioFormat.ENCODING_PCM_16BIT,
		        minSize,
				AudioTrack.MODE_STREAM);
		
		uiHandler.post(new Runnable() {
		      @Override
		      public void run() {
					gl_audioTrack.play();
		      }
		 });
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	/**
	 * Keeps the screen bright while the activity is started; a lock is created only when none is
	 * held, and releaseWakeLock clears the field so the next onStart makes a new one.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Places the time bar and dual button for the current display: in portrait the time bar sits
	 * below the preview and the button below it at the right; in landscape the time bar is pinned
	 * to the bottom over the video and the button is centred at the right edge.
	 */
	private void seekBarLayoutSetting() {
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		
		if(mDisplayHeight > mDisplayWidth) {
			RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getPixels(50));
			paramsTime.addRule(RelativeLayout.BELOW, Llayout_preview.getId());
			time_layout.setLayoutParams(paramsTime);
			
			RelativeLayout.LayoutParams paramsBtnDual = new RelativeLayout.LayoutParams((int)getPixels(50), (int)getPixels(50));
			paramsBtnDual.addRule(RelativeLayout.BELOW, time_layout.getId());
			paramsBtnDual.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			paramsBtnDual.setMargins(0, (int)getPixels(10), 0, 0);
			btn_dual.setLayoutParams(paramsBtnDual);
		} else {
			RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getPixels(50));
			paramsTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			time_layout.setLayoutParams(paramsTime);
			time_layout.setVisibility(View.VISIBLE);
			time_layout.bringToFront();
			
			RelativeLayout.LayoutParams paramsBtnDual = new RelativeLayout.LayoutParams((int)getPixels(50), (int)getPixels(50));
			paramsBtnDual.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			paramsBtnDual.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			paramsBtnDual.setMargins(0, 0, (int)getPixels(10), 0);
			btn_dual.setLayoutParams(paramsBtnDual);
		}
	}
	
	/**
	 * Converts dp to whole pixels, rounding to nearest: 50 dp at density 1.5 gives 75 + 0.5 =
	 * 75.5, stored as 75.
	 */
	public float getPixels (int dip) {
        return (int)(dip * getResources().getDisplayMetrics().density + 0.5f);
    }
	
	/**
	 * Sets up the view, parsers and service, then registers for broadcasts; the stream itself
	 * starts in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gl_activity = this;
		mVideoHeader = new VideoHeader();
		
		setContentView(R.layout.activity_preview1);
				
		mHeadParser = new H264HeaderParser();
		gl_isHomekeyPress = false;
		
		gl_isfirstSetResolution = true;
		gl_framecount = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		// isPlayback still holds the value left by an earlier instance here, since it is read from
		// the intent only in onStart; after onDestroy it is false, so a fresh start launches the
		// service.
		if (!isPlayback) {
			serviceIntent = new Intent(RTSPClient2.this, MessageService.class);
			startService(serviceIntent);
		}
		
		// mHandler must exist before ConnectThread is created, since the thread posts its results
		// to it.
		CreateMessageHandler();
		
		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);
		
		init(1);
		
		doBind();
		
		// In landscape the title bar is hidden so the video gets the whole screen.
		if(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90 || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
			preview_title.setVisibility(View.GONE);
		} else {
			preview_title.setVisibility(View.VISIBLE);
		}
		
		// get WiFi Service
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiAdmin = new WifiAdmin(this);
		
		gl_isFirstStartActivity = true;
		
		
		// Each filter adds one action to receiver; the unregister calls in onDestroy remove them
		// all.
		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_SET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_BATTERY_STATUS"));
		registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_RECORD_STATUS"));
		registerReceiver(receiver, new IntentFilter("BROADCAST_TAKE_PICTURE"));
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		registerReceiver(playerUtilReceiver, new IntentFilter("BROADCAST_RENEW_SEEKBAR"));
		registerReceiver(playerUtilReceiver, new IntentFilter("BROADCAST_VIDEO_QUEUE_EMPTY"));
	
	}


	/**
	 * Cancels and drops the static receive check timer; with none running it only clears the
	 * field.
	 */
	private static void closeCheckReceiveTimer() {
		if (checkReceiveDataTimer != null) {
			checkReceiveDataTimer.cancel();
		}
		checkReceiveDataTimer = null;
	}

	/**
	 * Watches for stalled playback: each run checks whether show() set isGetData since the last
	 * one. The first arrival of data stops the checks for good; no data restarts the native
	 * session from the UI thread and reconnects with the home key flag set, so connect() sends the
	 * playback command again.
	 */
	private void openCheckReceiveTimer() {
		if (checkReceiveDataTimer == null) {
			checkReceiveDataTimer = new Timer();
		}
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// isGetData is read and cleared under lock because show() sets it from another
				// thread.
				lock.lock();
				if (isGetData) {
					isGetData = false;
					lock.unlock();
					closeCheckReceiveTimer();
				} else {
					lock.unlock();
					// The restart runs on the UI thread because it shows a dialog and calls
					// connect(), which touches views and the service.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// send again
							stopJniLive();
							final ProgressDialog prodialog = new ProgressDialog(RTSPClient2.this);
							prodialog.setMessage(getString(R.string.initializing));
							prodialog.setIndeterminate(false);
							prodialog.setCancelable(false);
							prodialog.setProgressNumberFormat(null);
							prodialog.setCanceledOnTouchOutside(false);
							prodialog.show();
							
							gl_isFirstStartActivity = false;
							// As after the Home key, connect() sends the playback command again.
							gl_isHomekeyPress = true;
							connect();
							
							prodialog.dismiss();
							
						}
					}, 20);
					
				}
			}
		};

		// checkReceiveData timer after 15 seconds
		checkReceiveDataTimer.schedule(task, 1000 * 15, CHECK_RECEIVE_TIME);
	}

	private void closeFpsTimer() {
		if (gl_FpsTimer != null) {
			gl_FpsTimer.cancel();
		}
		gl_FpsTimer = null;
	}
	
	/**
	 * Starts a task, unless the timer already exists, that after 200 ms and then each second asks
	 * messageHandler to refresh the resolution and FPS text, but only while a player exists.
	 */
	private static void openFpsTimer() {
		if (gl_FpsTimer != null) {
			return;
		} else {
			gl_FpsTimer = new Timer();
		}

		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			
				if (gl_PlayerUtil != null) {
					Message message = messageHandler.obtainMessage(MESSAGE_UPDATE_UI);
					messageHandler.sendMessage(message);
				}
			}
		};

		gl_FpsTimer.schedule(task, 200, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		
	}

	
	/**
	 * Builds the pipeline for this start: fresh sync and audio threads, the audio track, the frame
	 * filter state and the receive check, then connects according to the intent's mode. onStop
	 * undoes these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		mActivity = this;
		gl_getEndFlag = false;
		gl_isSeeking = false;
		rl_loading.setVisibility(View.VISIBLE);
		// The sync thread is created here but started by show() once the first usable frame and
		// its header have arrived.
		mSyncThread = new SyncThread(30);
		gl_audioThread = new AudioThread(24);
		// Resets the frame filter in show(): with _drop true every playback frame is dropped until
		// the next header frame.
		_pic = 0;
		_poc = 0;
		_drop = true;
		isGetData = false;
		setAudioTrack();
		openFpsTimer();

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.initializing));
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.setProgressNumberFormat(null);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// Cleared so the FPS display waits for show() to record the width of the new stream.
		gl_width = 0;

		// The player of an earlier start (its loop ended in onStop) lets go of its decoders.
		if (gl_PlayerUtil != null) gl_PlayerUtil.videoRelease();
		gl_PlayerUtil = null;
		
		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);

		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		acquireWakeLock();
	
		
		try {
			// Reads the mode, file name and playback type from the intent; the type becomes part
			// of the playback URL or command.
			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
			playbackFile = getIntent().getStringExtra("playbackFile");
			gl_plyabackType = getIntent().getIntExtra("type", 0);
		} catch (Exception e) {
		}

		if (isPlayback) {
			top_layout.setVisibility(View.GONE);
			bot_layout.setVisibility(View.GONE);
			title_icon.setVisibility(View.VISIBLE);
		} else {
			seekBar.setVisibility(View.VISIBLE);
			title_icon.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}
		
		if (video_Queue != null) {
			video_Queue.clear();
		}
                
		gl_isStopGetVideo = false;
		isShowResolution = true;
		
		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);

		
		try {
			isPlayback = getIntent().getBooleanExtra("isPlayback", false);
		} catch (Exception e) {

		}

		prefs.getString("DEVICE_SSID", "");
		
		// Clearing the pause flag before connect() lets the broadcast handlers and progress
		// dialogs act again.
		isPause = false;
		
		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"", "");
		gL_wifiManager_ssid = Wifi.getWIFISSID(gl_activity);
		
		connect();

		// Only playback is watched for stalls; the check starts after the first connect attempt.
		if (isPlayback) {
			openCheckReceiveTimer();
		}

		
		// The initializing dialog is dismissed after a 100 ms pause on this thread.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		
		pd.dismiss();
	}

	/**
	 * Starts playback of playbackFile in one of two ways chosen by Const.Current_version: with 1
	 * the activity opens the RTSP URL itself through startPlayback; otherwise the service is asked
	 * to stream the file, and a failed send triggers a reconnect and a toast.
	 */
	private void sendCmdToDevice() {

		if (Const.Current_version == 1) {
			startPlayback();
		} else {
			// The send runs off the UI thread; only the dialog and toast go back to it.
			new Thread() {
				public void run() {
					if (!((MessageService)service).send(cmd.StreamVideo(playbackFile, 0, gl_plyabackType).toString())) {
						
						((MessageService)service).reconnect();
						
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeProgressDialog();
								Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

			}.start();
			
		}
	}

	/**
	 * Resets the native client, then decides by network: being joined to a network whose name
	 * contains the stored prefix lets the mode's command be sent, while anything else starts a
	 * WiFi scan whose result the receiver handles.
	 */
	private void connect() {
		initLive();
		gL__current_ssid = prefs.getString("DEVICE_SSID", "").replace("\"", "");
		gL_wifiManager_ssid = Wifi.getWIFISSID(this);
		
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {
			
			// The prefix comes from preferences, with a built-in default when none is stored.
			String wifiPrefix = prefs.getString("SHARED_PREFERENCE_SSID_PREFIX_KEY", "CHIMED_");
			
			if (gL_wifiManager_ssid.contains(wifiPrefix)) {

				if (!isPlayback) {
					// On a first start the socket-connect broadcast sends the stream command, so
					// nothing is sent here.
					if (!gl_isFirstStartActivity) {
						if (((MessageService)service).isSocketAlive()) {
							new Thread(new Runnable() {
									
									@Override
									public void run() {
										((MessageService)service).send(cmd.StreamVideo("", 1, -1).toString());
									}
							}).start();
						} else {
							((MessageService)service).reconnect();
							// After a reconnect request the flag is set so the coming
							// socket-connect broadcast sends the stream command.
							gl_isFirstStartActivity = true;
						}
					} 
				} else {
					// In playback mode the command is resent here only after the home key, screen
					// off or a stalled receive check; otherwise the service binding or socket
					// broadcast sends it.
					if (gl_isHomekeyPress) {
						sendCmdToDevice();
					}
				}
			} else {
				scan();
			}
		} else {
			scan();
		}
	}

	
	/**
	 * Sends the live stream command once the service is bound and its socket is alive, polling
	 * every 50 ms for at most 30 tries, about 1.5 seconds; after that it gives up silently.
	 */
	private void sendRTSPCMD() {
		rtspCount = 0;
		new Thread(new Runnable() {
			public void run() {
				while (rtspCount < 30) {
					if (service == null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						rtspCount++;
						continue;
					} else {
						if (((MessageService)service).isSocketAlive()) {
							((MessageService)service).send(cmd.StreamVideo("", 1, -1).toString());
							break;
						} else {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							rtspCount++;
							continue;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Tears the pipeline down in order: stop taking frames, stop the native session and give it
	 * 200 ms, end the RTSP session, stop and wait for the sync and audio threads, then free audio
	 * and the connect thread. bVideoQueueFirst is reset so the next start creates a player and
	 * starts a new sync thread.
	 */
	@Override
	protected void onStop() {
		releaseWakeLock();
		// Stops the player's loop but keeps its decoders; onStart or onDestroy releases them.
		if(gl_PlayerUtil!=null) gl_PlayerUtil.videoStop();
		gl_isFirstStartActivity = false;
		// From here show() drops incoming frames.
		gl_isStopGetVideo = true;
		closeCheckReceiveTimer();
		gl_isfirstSetResolution = true;
		gl_isFirstStartStream = true;
		isPause = true;

		if (service != null) {
			// With version 0 the service is told the file stream is finished; a failed send only
			// shows a toast.
			if (Const.Current_version == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!((MessageService)service).send(cmd.StreamVideoFinish(playbackFile).toString())) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(RTSPClient2.this, getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
		}

		stopLive();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// tearDown runs only for a session ConnectThread actually set up.
		if (mIsConnection) {
			tearDown();
			mIsConnection = false;
		}
		if (mSyncThread != null) {
			mSyncThread.stopPlay();
			WaitForThreadStop(mSyncThread);
			mSyncThread = null;
		}
		if (gl_audioThread.isAudioThreadRun()) {
			gl_audioThread.stopPlay();
			WaitForThreadStop(gl_audioThread);
		}
		audioDeAlloc();
		releaseAudioTrack();
		StopConnectThread();
		System.gc();
		bVideoQueueFirst = true;
		super.onStop();
	}
	
	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Ends the native session the way onStop does, without touching threads or audio; the receive
	 * check calls it before it reconnects.
	 */
	private void stopJniLive() {

		stopLive();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mIsConnection) {
			tearDown();
			mIsConnection = false;
		}
	}

	/**
	 * Final cleanup: UI timer, player, timers, dialog, binding, heartbeat thread, receivers and
	 * the service started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeFpsTimer();
		if (gl_PlayerUtil != null) {
			gl_PlayerUtil.clearVideoQueue();
			gl_PlayerUtil.videoRelease();
			gl_PlayerUtil = null;
		}
		
		gl_isHomekeyPress = false;
		
		/****** timer ******/
		if (t_video != null) {
			t_video.cancel();
			t_video = null;
		}
		if (t_audio != null) {
			t_audio.cancel();
			t_audio = null;
		}

		closeProgressDialog();
		
		boolean f = isPlayback;
		isPlayback = false;

		// Unbinding clears isBinded, which ends the heartbeat and FPS thread loops before the
		// heartbeat thread is waited on.
		doUnbind();
		if (t_connect != null) {
			WaitForThreadStop(t_connect);
			t_connect = null;
		}
		
		unregisterReceiver(playerUtilReceiver);
		unregisterReceiver(receiver);
		
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
	}

	/**
	 * In live mode Back needs two presses within 2 seconds: a press at 10,000 ms stores the time
	 * and shows a hint, and a second at 11,500 ms, 1,500 apart, finishes. In playback a single
	 * press returns RESULT_CANCELED. Other keys and events return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		int action = event.getAction();

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (action == KeyEvent.ACTION_DOWN)) {

			closeProgressDialog();

			if (!isPlayback) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					exitTime = System.currentTimeMillis();
					Toast.makeText(RTSPClient2.this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT)
							.show();

				} else {
					finish();
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}

			return true;
		}
		return false;
	}

	private void barDisplay() {
		top_layout.setVisibility(View.GONE);
		bot_layout.setVisibility(View.GONE);
	}

	/**
	 * Resizes the preview for the new orientation: portrait uses a 16:9 box across the width, so
	 * 1080 wide gives 1080 x 607, and landscape the whole display. Dual mode resets its middle
	 * padding and slider, and the bars are hidden.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Log.d("PlayerDebug","onConfigurationChanged 00");
	    isShowClick = false;
	    barDisplay();
	    RelativeLayout.LayoutParams params;
	    
	    DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		
		if (dualState == true) {
			dual.setPaddingMeddle(0);
			sk_dual.setProgress(0);
		}
		
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        params = new RelativeLayout.LayoutParams(mDisplayWidth, (mDisplayWidth * 9) / 16);
	        preview_title.setVisibility(View.VISIBLE);
	    } else {
	        preview_title.setVisibility(View.GONE);
	    	params = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayHeight);
	    }
	    // Each picture is sized 16:9 from the height: full height in single mode, half height in
	    // dual, so height 1080 gives 1920 x 1080 or 960 x 540.
	    if (dualState) {
	    	dual.setImageSize((mDisplayHeight/2) * 16/9, mDisplayHeight/2);
	    } else {
	    	dual.setImageSize(mDisplayHeight * 16/9, mDisplayHeight);
	    }
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    Llayout_preview.setLayoutParams(params);
	    
	    seekBarLayoutSetting();
   }
	
	private static int gl_plyabackType = 0;
	
	/**
	 * Looks up all views and wires their listeners, sizes the preview for the current dual state
	 * and display, and fills the title and total time from the playbackFile extra.
	 */
	private void init(int timeout) {

		sk_dual = (SeekBar) findViewById(R.id.sk_dual);
		sk_dual.setMax(SEEKBAR_MAX_VALUE);
		sk_dual.bringToFront();
		sk_dual.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dual.setPaddingMeddle(seekBar.getProgress());
				// Slider value p shrinks each half picture by p and keeps 16:9 in integer steps:
				// width 1920 and p 100 give 860 wide and 860/16*9 = 53*9 = 477 high.
				dual.setImageSize((mDisplayWidth/2)-seekBar.getProgress(), ((mDisplayWidth/2)-seekBar.getProgress())/16*9);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});

		ll_dual = (LinearLayout) findViewById(R.id.ll_dual);
		time_layout = (RelativeLayout) findViewById(R.id.time_layout);
		total_time = (TextView) findViewById(R.id.total_time);
		now_time = (TextView) findViewById(R.id.now_time);
		// Seek button: clears the sync queues and asks the native client to seek with the fixed
		// arguments 240 and 60.
		Button temp = (Button) findViewById(R.id.seek);
		temp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mSyncThread.resetState();
				rtspSeek(240, 60);
			}
		});
		
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		// The loading overlay swallows touches so the controls underneath can't be used while it
		// shows.
		rl_loading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rl_loading.bringToFront();
		preview_title = findViewById(R.id.preview_title);
		title_text = (TextView)findViewById(R.id.title_text);
		try {
			title_text.setText(getIntent().getStringExtra("playbackFile"));
		} catch (Exception e) {
			title_text.setText("");
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.getString("DEVICE_SSID", "");
		
		
		title_icon = (LinearLayout)findViewById(R.id.ll_title);


		mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);

		Llayout_preview = (LinearLayout) findViewById(R.id.Llayout_preview);
		
		dual = (DualTextureView) findViewById(R.id.dual);
		mTexture_l = dual.getViewLeft();
		// Surfaces for the player are created here and stored statically; show() hands them to the
		// decoder when it first opens the player.
		mTexture_l.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// The texture is released here and false is returned, so the view leaves its
				// release to this code.
				surface.release();
				return false;
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				Log.d("PlayerDebug", "onSurfaceTextureAvailable");
				// The shared listener tells the right view's texture apart by identity; any other
				// texture is taken as the left one.
				if (surface == mTexture_r.getSurfaceTexture()) {
					mSurface_r = new Surface(surface);
					return;
				}
				mSurface_l = new Surface(surface);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				
			}
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				
			}
		});
		mTexture_r = dual.getViewRight();
		// The right view shares the left one's listener, which tells their surfaces apart.
		mTexture_r.setSurfaceTextureListener(mTexture_l.getSurfaceTextureListener());
		
	    DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		
		btn_dual = (Button)findViewById(R.id.btn_dual);
		
		
		dual.setDualView(dualState);
		if (dualState) {
			
			// Dual mode fits two 16:9 pictures side by side, so the height is width*9/32: 1920
			// wide gives 540.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDisplayWidth, (mDisplayWidth*9)/32);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(params);
			sk_dual.setVisibility(View.VISIBLE);
			dual.setImageSize((mDisplayHeight/2) * 16/9, mDisplayHeight/2);
		} else {
			Log.d("PlayerDebug","((mDisplayWidth * 9) / 16) =" +((mDisplayWidth * 9)/16));
			dual.setImageSize(mDisplayHeight * 16/9, mDisplayHeight);
			sk_dual.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDisplayWidth, (mDisplayWidth*9)/16);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			Llayout_preview.setLayoutParams(params);
		}


		seekBar = (SeekBar)findViewById(R.id.seekBar);
		String strDate = title_text.getText().toString();
		
		// The extension is stripped before the name is split, so clip_95.mp4 leaves 95 as the last
		// part and shows 00:01:35; a last part that is not all digits shows 00:00:00.
		if (strDate.contains("avi")) {
			strDate = strDate.replace(".avi", "");
		} else if (strDate.contains("mp4")) {
			strDate = strDate.replace(".mp4", "");
		}
		// the last "_" separated part of the file name is its length in seconds, if it is a number
		String [] seconds = strDate.split("_");
		total_time.setText(intToDate(seconds[seconds.length-1].matches("\\d+") ? Integer.valueOf(seconds[seconds.length-1]) : 0));
		
		seekBar.setProgress(0);
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// A release at the maximum clears the end flag, so setWaitIFlag below is not
				// forced off by it.
				if (seekBar.getProgress() == SEEKBAR_MAX_VALUE) {
					gl_getEndFlag = false;
				}
				rl_loading.setVisibility(View.VISIBLE);
				stopLive();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				mSyncThread.resetState();
			    mSyncThread.setWaitIFlag(true);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						int tmpSeekPos = seekPosition;
						
						// With a maximum of 250, a seek to 250 asks for 248.
						if(tmpSeekPos == SEEKBAR_MAX_VALUE) {
							tmpSeekPos = SEEKBAR_MAX_VALUE - 2;
						}
						rtspSeek(tmpSeekPos, 0);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								now_time.setText(intToDate(seekPosition)+"/");
							}
						});
						// stopLive ran above, so the native event loop is started again here on
						// this worker thread.
						runEventLoopLive2();
					}
				}).start();
				
				// Runs on the UI thread right after the worker starts, so time ticks resume before
				// the seek completes.
				gl_isSeeking = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				gl_isSeeking = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekPosition = progress;
			}
		});
		
		if (dualState == true) {
			btn_dual.setBackgroundResource(R.drawable.ic_single);
		} else {
			btn_dual.setBackgroundResource(R.drawable.ic_dual);
		}
		btn_dual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				RelativeLayout.LayoutParams params;
				// Toggles side-by-side view, switching the button icon and slider and resizing the
				// preview as init does; dual mode also resets the middle padding to 0.
				dualState = !dualState;
				if (dualState == true) {
					btn_dual.setBackgroundResource(R.drawable.ic_single);
				} else {
					btn_dual.setBackgroundResource(R.drawable.ic_dual);
				}
				dual.setDualView(dualState);
				
				if(dual.getDualView()) {
					sk_dual.setVisibility(View.VISIBLE);
				} else {
					sk_dual.setVisibility(View.GONE);
				}
				
				if (dualState) {
					dual.setPaddingMeddle(0);
					sk_dual.setProgress(0);
					
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;
					
					params = new RelativeLayout.LayoutParams(mDisplayWidth,(mDisplayWidth*9)/32);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					dual.setImageSize((mDisplayWidth/2)-(SEEKBAR_MAX_VALUE/2), ((mDisplayWidth/2)-(SEEKBAR_MAX_VALUE/2))/16*9);
					dual.setImageSize((mDisplayHeight/2) * 16/9, mDisplayHeight/2);

					if (Llayout_preview != null) {
						Llayout_preview.setLayoutParams(params);
					}					
					
				} else {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mDisplayWidth = dm.widthPixels;
					mDisplayHeight = dm.heightPixels;
					
					params = new RelativeLayout.LayoutParams(mDisplayWidth, (mDisplayWidth*9)/16);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					dual.setImageSize(mDisplayHeight * 16/9, mDisplayHeight);
					

					if (Llayout_preview != null)
						Llayout_preview.setLayoutParams(params);
				}
			}
		});
		
		resolution_text = (TextView) findViewById(R.id.resolution_text);
		fps_text = (TextView) findViewById(R.id.fps_text);
		fps_text.setText(getString(R.string.fps));


		// A tap on the video hides the top and bottom bars.
		dual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				barDisplay();
				

			}
		});
		

		mIsConnection = false;
		

		battery_status = (ImageView)findViewById(R.id.battery_status);
		
		top_layout = (RelativeLayout)findViewById(R.id.top_layout);
		bot_layout = (LinearLayout)findViewById(R.id.bot_layout);
		
		// The top bar consumes its touches so they don't reach the video below.
		top_layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		seekBarLayoutSetting();
	}

	/**
	 * Alert without a title whose OK closes it and finishes the activity.
	 */
	private void openAlertDialogNoTitle(String message) {
		CamAlertDialog.Builder dlgAlert = new CamAlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_dialog, null);
		TextView message_text = (TextView) view.findViewById(R.id.text_message);
		message_text.setText(message);
		dlgAlert.setView(view);
		dlgAlert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				finish();
			}
		});

		dlgAlert.show();
		dlgAlert.setCancelable(false);
	}

	/**
	 * Starts a WiFi scan and arms isScan so the receiver handles the next scan result; with WiFi
	 * off it only shows an alert asking to turn it on.
	 */
	private void scan() {

		if (!wifiManager.isWifiEnabled()) {
			openAlertDialog(getString(R.string.device_scan_failure), getString(R.string.please_open_wifi));
			return;
		}

		wifiManager.startScan();
		isScan = true;
		
		openProgressDialog(getString(R.string.scan_wifi), getString(R.string.please_wait));

	
	}

	/**
	 * Formats seconds as HH:mm:ss with two-digit fields: 3725 gives 1 hour with 125 left, then 2
	 * minutes with 5 left, so 01:02:05. Hours are not capped, so 360000 gives 100:00:00.
	 */
	private String intToDate(int i) {
		StringBuilder sb= new StringBuilder();
		int M = 0;
		int H = 0;
		int S = 0;
		if (i >= 3600) {
			H = i / 3600;
			i = i % 3600;
		}
		if (i >= 60) {
			M = i / 60;
			i = i % 60;
		}
		
		S = i;
		
		String strHour = String.format("%02d", H);
		String strMinute = String.format("%02d", M);
		String strSecond = String.format("%02d", S);
		sb.append(strHour).append(":").append(strMinute).append(":").append(strSecond);
		return sb.toString();
	}
	
	/**
	 * Creates the static handler that receives ConnectThread's results; only MSG_TYPE_RESULT
	 * messages are acted on, through ProcessResult.
	 */
	public void CreateMessageHandler() {
	
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_RESULT:
					int Result = msg.getData().getInt("Result");
					ProcessResult(Result);
					break;
				}
			}
		};
	}
	
	
	/**
	 * Runs for each seek bar tick broadcast: adds one second to the bar unless the user is
	 * dragging, and shows the time capped at the maximum, so 251 shows as 00:04:10 with a maximum
	 * of 250.
	 */
	private void renewCurrentTime() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(seekBar != null) {
					int playtime = seekBar.getProgress();
					if(!gl_isSeeking) {
						seekBar.setProgress(++playtime);
					}
					if(now_time != null) {
						if(playtime > SEEKBAR_MAX_VALUE) {
							playtime = SEEKBAR_MAX_VALUE;
						}
						now_time.setText(intToDate(playtime)+"/");
					}
				}
			}
		});
	}
	
	public void startPlayback() {
		if (isPause) {
			return;
		}
		getFpsInfo();
		strVideoPath = "rtsp://" + MessageService.getDeviceHost(this) + ":" + MessageService.getDevicePort(this, MessageService.PREF_RTSP_PORT) + "/" + gl_plyabackType +"/"+playbackFile;
		Log.d("PlayerDebug","strVideoPath =" +strVideoPath);
		if (!mIsConnection) {
			StartConnectThread();
		}
	}

	private void doBind() {

		Intent i = new Intent();
		i.setClass(this, MessageService.class);
		bindService(i, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only if bound, so a second call does nothing.
	 */
	private void doUnbind() {
		if (isBinded) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Failure dialog whose OK finishes the activity.
	 */
	private void openRTSPFailDialog(String title, String message) {
		
		CamAlertDialog.Builder dlgAlert = new CamAlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_dialog, null);
		
		TextView message_text = (TextView) view.findViewById(R.id.text_message);
		message_text.setText(message);
		dlgAlert.setView(view);
		dlgAlert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
				finish();
			}
		});

		dlgAlert.show();
		dlgAlert.setCancelable(false);
	}
	
	/**
	 * Information dialog; OK only closes it.
	 */
	private void openAlertDialog(String title, String message) {
		
		CamAlertDialog.Builder dlgAlert = new CamAlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_dialog, null);
		
		TextView message_text = (TextView) view.findViewById(R.id.text_message);
		message_text.setText(message);
		dlgAlert.setView(view);
		dlgAlert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		dlgAlert.show();
	}
	
	private Thread t_connect = null;
	int count_test = 0;
	/**
	 * Starts, unless one runs already, a thread that keeps the command socket alive while bound:
	 * it polls every 50 ms while the socket is down and otherwise wakes every 500 ms, sending a
	 * heartbeat on every 40th wake.
	 */
	private void getConnectStatus() {

		if (t_connect != null && t_connect.isAlive()) {
			return;
		} else {
			t_connect = new Thread() {
				public void run() {
					// Ends once unbinding clears isBinded.
					while (isBinded) {
						if (!((MessageService)service).isSocketAlive()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// heartbeat about every 20 seconds
						if (count_test == 40) {
							((MessageService)service).send(cmd.getHeartBeatByte().toString());
							count_test = 0;
						}
						
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count_test++;
					}
				}

			};
			t_connect.start();
		}

	}
	
	/**
	 * Starts the once-a-second thread, unless it runs already, that runs until unbind; in live
	 * mode it shows frameCount only for 640 or 1280 widths and always resets the counter.
	 */
	private void getFpsInfo() {
		if (gl_fpsInfoThread != null && gl_fpsInfoThread.isAlive()) {
			return;
		}
		gl_fpsInfoThread = new Thread() {
			public void run() {
				while (isBinded) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isPlayback) {
								if (fps_text != null) {
									if(gl_width == 640 || gl_width == 1280){
										String tmp_str = getString(R.string.fps) + " " + frameCount;
										fps_text.setText(tmp_str);
									}
								}

								frameCount = 0;
							}

						}
					});

					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		gl_fpsInfoThread.start();
	}
	

	/**
	 * Replaces any open progress dialog with a new indeterminate one; while paused the old one is
	 * closed and nothing is shown.
	 */
	private void openProgressDialog(String title, String message) {
		closeProgressDialog();

		if (isPause) {
			return;
		}

		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(true);
		pDialog.show();

	}

	final void closeProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing())
				pDialog.dismiss();
		}
	}

	private static Handler mHandler;

	public static final int MSG_TYPE_RESULT = 1;

	/**
	 * Shows the get-data dialog and starts ConnectThread unless one is alive. A side thread waits
	 * for the service to bind, but the caller does not wait for it; always returns true.
	 */
	private boolean StartConnectThread() {
		openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
		
		new Thread() {
			public void run() {
				while (service == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		if (mConnectThread == null || mConnectThread.isAlive() == false) {
			mConnectThread = new ConnectThread(mHandler);
			mConnectThread.setRunning(true);
			mConnectThread.start();
		}
		return true;
	}

	/**
	 * Clears the running flag, which ConnectThread checks only between attempts, then waits
	 * briefly for the thread and stops it.
	 */
	private void StopConnectThread() {
		if (mConnectThread != null) {
			if (mConnectThread.isAlive() == true) {
				mConnectThread.setRunning(false);
				WaitForThreadStop(mConnectThread);
				mConnectThread = null;
			}
		}
	}

	/**
	 * Interrupts th and checks twice, 20 ms apart, whether it ended; if it still runs, Thread.stop
	 * is tried. Returns true for a null or ended thread or when stop returns, and false when stop
	 * throws or the thread ended after the last check.
	 */
	private boolean WaitForThreadStop(Thread th) {
		
		if (th == null) {
			return true;
		}
		th.interrupt();
		for (int i = 0; i < 2; i++) {
			if (th.isAlive() == false) {
				return true;
			}
			try {
				Thread.sleep(20);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (th.isAlive() == true) {
			try {
				th.stop();
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 means the connect attempt failed and shows an alert that finishes the activity; the show
	 * and dismiss codes drive the connecting dialog.
	 */
	private void ProcessResult(int nResult) {
		switch (nResult) {
		case -1:
			mIsConnection = false;
			openAlertDialogNoTitle("RTSP Fail");
			break;
		case MSG_SHOW_CONNECT_DIALOG:
			openProgressDialog(getString(R.string.connecting), getString(R.string.please_wait));
			break;
		case MSG_DISMISS_CONNECT_DIALOG:
			closeProgressDialog();
			break;
		}
	}

    static {
          // Loads the native library that implements the RTSP methods declared at the end of the
          // class.
          System.loadLibrary("QuatetecLive2");
    }

    /**
     * Runs one RTSP connect attempt off the UI thread, then on success stays in the native event
     * loop until it returns; results reach the UI through the handler given to it.
     */
    public class ConnectThread extends Thread {
        final public int MSG_TYPE_RESULT        = 1;
        final public int MSG_TYPE_SHOW_IMAGE    = 2;
        final public int MSG_TYPE_SHOW_MESSAGE    = 3;
        final public int MSG_TYPE_ERROR_CODE    = 4;

        /**
         * Checked only before each attempt, so clearing it does not interrupt a running setup or
         * event loop.
         */
        public boolean bRunning = false;

        int ConnectCount = 0;

        Handler mHandler;
        String  strResult = null;

        ConnectThread(Handler h) {
              mHandler        = h;
        }

        public void setRunning(boolean bIsRunning) {
              this.bRunning = bIsRunning;
        }

        /**
         * Error and text messages use codes 4 and 3, which the activity's handler does not act on.
         */
        public void PostErrorMessage(int ErrNum) {
              Message msg = mHandler.obtainMessage(4);
              Bundle data = new Bundle();
              data.putInt("ErrorCode", ErrNum);
              msg.setData(data);
              mHandler.sendMessage(msg);
        }

        /**
         * Posts result code msgType under code 1, read by ProcessResult from the Result extra.
         */
        public void PostResultMessage (int msgType)
        {
              Message msg = mHandler.obtainMessage(1);
              Bundle data = new Bundle();
              data.putInt("Result", msgType);
              msg.setData(data);
              mHandler.sendMessage(msg);
        }

        public void PostResultMessage (String string)
        {
              Message msg = mHandler.obtainMessage(3);
              Bundle data = new Bundle();
              data.putString("Message", string);
              msg.setData(data);
              mHandler.sendMessage(msg);
        }

        public void run() {
              boolean ConnectSuccess    = false;
              try {
                     sleep(100);
              } catch (InterruptedException e) {
                     e.printStackTrace();
              }
              while (true) {
                if (bRunning == false)
                {
                        break;
                }
                // ConnectCount is 1 on the first pass, so the retry test below fails and only one
                // attempt is made.
                ConnectCount ++;
                PostResultMessage(MSG_SHOW_CONNECT_DIALOG);
                Log.d("PlayerDebug","rtsp 000000000000");
                if (strVideoPath != null) {
					// Only a setup result of 0 counts as success; the subsession gets a 20-minute
					// timeout, 20*60*1000 = 1,200,000 ms.
					if (setupLive(strVideoPath)==0) {
						Log.d("PlayerDebug","rtsp 11111");
						subsessionLive( 20 * 60 * 1000 );
						Log.d("PlayerDebug","rtsp 22222");
						// The seek bar range and total time come from the length the native
						// session reports, set on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int total_seconds = getRtspVideoLength();
								Log.d("PlayerDebug","videoLength="+total_seconds);
								seekBar.setMax(total_seconds);
								seekBar.setProgress(0);
								now_time.setText(intToDate(0)+"/");
								SEEKBAR_MAX_VALUE = total_seconds;
								total_time.setText(intToDate(total_seconds));
							}
						});
	                    playLive();
	                    Log.d("PlayerDebug","rtsp 33333");
	                    PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);
	                    ConnectSuccess = true;
	                    break;
					}
                }
                PostResultMessage(MSG_DISMISS_CONNECT_DIALOG);

                if (ConnectCount < 1)
                {
                	try {
                		sleep(300);
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                }
                else
                {
                	break;
                }
         }

              // On success the thread marks the connection and then blocks in the native event
              // loop; if a session was already marked, it returns without running it.
              if (ConnectSuccess) {
                     if (mIsConnection == true)
                            return;
                     mIsConnection     = true;
                     runEventLoopLive2();
              } else {
              	
                     // Failure posts -1, which shows the RTSP Fail alert.
                     PostResultMessage(-1);
              }
              bRunning = false;
        }
    };

    /**
     * Configures the player from the parsed header's size, SPS and PPS for the given frame rate
     * and both surfaces, then starts and runs it; openVideo is only logged.
     */
    private static void openPlayerWithConfig(int framerate, int openVideo, Surface leftSurface, Surface rightSurface) {
	  Log.d("PlayerDebug","videoConfiguration state="+ openVideo);
	  gl_PlayerUtil.videoConfiguration(mVideoHeader.getWidth(), mVideoHeader.getHeight(), framerate, leftSurface,
	  			mVideoHeader.getSPS(), mVideoHeader.getPPS(), rightSurface);
	  
	  gl_PlayerUtil.VideoStart(true);
	  gl_PlayerUtil.videoRun();
    }
    
    static byte [] tmpAudioOutput = new byte[50000];
	public static void audioCallback(byte [] data, double time) {
    }
  	
    static AudioThread gl_audioThread = null;
	private static boolean isShowResolution = true;
	static int gl_framecount = 0;
	static Timer t_video = null;
	static Timer t_audio = null;
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;
	private static boolean isAudioNeedSleep = false;
	static Activity mActivity = null;
	static FileOutputStream output = null;
	static int testCount = 0;
	
	private static String strResolution = "";
	private static String strFPS = "";
	
    static BlockingQueue<FrameObject> video_Queue = new ArrayBlockingQueue<FrameObject>( 10000 );
    static BlockingQueue<byte []> audio_Queue = new ArrayBlockingQueue<byte []>( 10000 );
    
    /**
     * Frame filter state for show(): _pic is the expected counter byte of the next frame, and
     * _drop drops frames until the next header frame.
     */
    static int _pic = 0;
    static int _poc = 0;
    static boolean _drop = true;
    static long preTime = 0;
    static long preAudioTime = 0;
	private static boolean gl_isStopGetVideo = false;
	/**
	 * Set when show() gets the 8-byte end marker and cleared by any other buffer; the seek bar and
	 * the sync thread's wait state check it.
	 */
	static boolean gl_getEndFlag = false;
	static SyncThread mSyncThread;
	
	
	/**
	 * Takes each frame or marker buffer with its time. An 8-byte buffer starting with 'S','N'
	 * marks the end of data, and other 8-byte buffers are ignored; any other length is a frame
	 * that, in playback mode only, is filtered and queued to the sync thread, the first one after
	 * a header opening the player.
	 */
	public static void show(byte [] data, double time) {
		
		if (data.length == 8) {
			if (data[0] == 'S' && data[1] == 'N') {//getEnd
				if (!gl_getEndFlag) {
					gl_getEndFlag = true;
					
					// On the UI thread the loading overlay is hidden and both sync queue limits
					// drop to 1, so the last frames play without waiting for a full buffer.
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									rl_loading.setVisibility(View.GONE);
								}
							});
							if (mSyncThread != null) {
								if (mSyncThread.isSyncThreadRun()) {
									mSyncThread.setCurrentAudioQueueSizeLimit(1);
									mSyncThread.setCurrentVideoQueueSizeLimit(1);
								}
							}
						}
					});
					
				}
			}
		} else {
			gl_getEndFlag = false;
			// Play video
			long currentTime_D = preTime = (long) time;
			// Frames are counted and their time kept even when they are then dropped.
			gl_framecount++;
			if (gl_isStopGetVideo) {			
				return;
			}
			
			// Tells the receive check that data is arriving.
			if (isGetData == false) {
				lock.lock();
				isGetData = true;
				lock.unlock();
			}

			try {
				if (isPlayback) {

				    // Filters by the byte at index 4: 0x67 frames parse the header the first time,
				    // reset the counter to 2 and stop dropping; 0x41 frames must carry the
				    // expected counter at index 6 or dropping starts, and each advances it by 2;
				    // 0x01 frames with another counter are skipped alone. After a header, 0x41
				    // frames carrying 2 then 4 pass, but 5 where 6 is expected starts dropping.
				    if (data[4] == 0x67) {
				    	if ( mVideoHeader.getSPS() == null ){					
				    		mVideoHeader.parseHeader( data );
				    	}
				    	_pic = 2;
				    	_poc = 3;
				    	_drop = false;
				    } else if (data[4] == 0x41){
				    	if (_pic != data[6])
				    		_drop = true;
				    	_pic += 2;
				    } else if ((data[4] == 0x01)) {	
				    	if (_pic != data[6]) {
				    		return;
				    	}
				    }
				    
				    if (_drop) {
				    	Log.d("RTSPClient2", "Frame drop ");
				    	return;
				    }
				    
					FrameObject fObject = new FrameObject( data, currentTime_D );
					if ( data[4] == 0x67 ) {
						fObject.setIFlag( true );
					}
					mSyncThread.putVideo( fObject );
					
					// The first queued frame once a header exists creates the player if none
					// exists, records the stream width for the FPS and resolution text, and starts
					// the sync thread; bVideoQueueFirst then stays false until onStop.
					if (bVideoQueueFirst) {
						if ( mVideoHeader.getSPS() != null ){
							if (gl_PlayerUtil == null) {
								gl_PlayerUtil = new PlayerUtil(mActivity);
								openPlayerWithConfig( getFramerate(), 4, mSurface_l, mSurface_r);
								gl_width = mVideoHeader.getWidth();
							}
							mSyncThread.start();
						    bVideoQueueFirst = false;
						}
					}
				}
			} catch (Exception e) {
				Log.d("RtspClient2", "receive show Exception: " + e.toString());
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("surface","surface create");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("surface","surface destroy");
	}
    
    /**
     * Refreshes the resolution and FPS text once a second in playback mode: widths 1920, 1280 and
     * 640 map to 1080, 720 and 360 lines, other widths leave the text as it was, and the FPS comes
     * from the player.
     */
    private static class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_START_FPS_THREAD:
				break;
			case MESSAGE_UPDATE_UI:
				if (isPlayback) {
					if (gl_width == 1920) {
						resolution_text.setText(strResolution + " " + 1920 + " x " + 1080);

					} else if (gl_width == 1280) {
						resolution_text.setText(strResolution + " " + 1280 + " x " + 720);

					} else if (gl_width == 640) {
						resolution_text.setText(strResolution + " " + 640 + " x " + 360);
					}

					if (gl_PlayerUtil != null) {
						int currentFps = gl_PlayerUtil.getFps();
						fps_text.setText(strFPS + " " + currentFps);
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
    	
    }
    
	class SyncThread extends Thread {
		BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>( 10000 );
	    BlockingQueue<FrameObject> Video_data_Queue = new ArrayBlockingQueue<FrameObject>( 10000 );
	    
	    boolean isRun = false;
	    boolean isVideoRun;
	    long currentTime = 0;
	    /**
	     * Buffer thresholds: 90 video frames must be queued before playback starts or resumes; 24
	     * is the matching audio threshold.
	     */
	    int AUDIO_SIZE = 24;
	    int VIDEO_SIZE = 90;
	    
	    int audioSize = 0;
	    int videoSize = 0;
	    
	    boolean isAudioTake = false;
	    boolean isVideoTake = false;
	    long current_audio = 0;
	    long current_video = 0;

	    long audio_diff = 0;
	    long video_diff = 0;
	    long currentTimeforSeek = 0;
	    
	    boolean isWaitI = false;
	    long baseTime = 0;
	    int waitI = 0;
	    boolean isWaitBigNum = false;
	    boolean isWaitBigNumVideo = false;
	    
		public SyncThread(int queueSize) {
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			
			isRun = false;
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
			currentTimeforSeek = 0;
			
			baseTime = 0;
		}
		
		// true while frames are dropped until the next I frame
		public boolean getWaitIFlag() {
			return isWaitI;
		}
		
		/**
		 * Sets or clears the waiting states together; while the end marker is set they are all
		 * forced off, so a seek near the end does not wait for frames.
		 */
		public void setWaitIFlag(boolean value) {
			isWaitI = value;
			isWaitBigNum = isWaitI;
			isWaitBigNumVideo = isWaitI;
			if(gl_getEndFlag == true) {
				isWaitBigNum = false;
				isWaitBigNumVideo = false;
				isWaitI = false;
				
			}
		}
		
		public void setCurrentVideoQueueSizeLimit(int size) {
			videoSize = size;
		}
		
		public void setCurrentAudioQueueSizeLimit(int size) {
			audioSize = size;
		}
		
		/**
		 * Called before a seek: empties both queues and restores the buffer thresholds, so
		 * playback waits for 90 frames again.
		 */
		public void resetState() {
			audio_data_Queue.clear();
			Video_data_Queue.clear();
			audioSize = AUDIO_SIZE;
			videoSize = VIDEO_SIZE;
		}
		
		public boolean isSyncThreadRun() {
			return isRun;
		}
		
		
		/**
		 * isRun is set before the thread starts so run() does not exit at once.
		 */
		@Override
		public synchronized void start() {
			isRun = true;
			super.start();
		}
	
		@Override
		public void run() {
			super.run();
			
			// Loops until stopPlay clears isRun; each pass either waits for the buffer, sets the
			// time base from the first frame, or plays one 99 ms step.
			while (isRun) {
				
				// not enough video buffered yet, wait
				if (Video_data_Queue.size() < videoSize) {
					// An empty queue restores the 90-frame threshold, for instance after the end
					// marker lowered it to 1, and the time base is dropped so the next frame
					// starts a new one.
					if (Video_data_Queue.size() == 0)
						videoSize = VIDEO_SIZE;
					
					currentTime = 0;
					currentTimeforSeek = 0;
					
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					// Once the buffer is full the loading overlay is hidden unless frames are
					// still awaited after a seek, and the threshold drops to 1 so play continues
					// while any frame is queued.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if(!getWaitIFlag()){
								rl_loading.setVisibility(View.GONE);
							}
						}
					});
					videoSize = 1;
				}
				
				if (!Video_data_Queue.isEmpty()) {

					try {
						if(currentTime == 0) { // first frame sets the time base
							FrameObject data = Video_data_Queue.take();

				            if (baseTime == 0) {
				            	baseTime = data.getTimeStamp();
				            }
			            	currentTime = data.getTimeStamp();
			            	
			            	gl_PlayerUtil.setTimeBase(currentTime);

							if(getWaitIFlag()){
								if(data.getIFlag() == true){
									gl_PlayerUtil.putVideoQueue(data);
								} else {
									continue;
								}
							} else {
							    gl_PlayerUtil.putVideoQueue(data);
							}
							
						} else {
							
							isAudioTake = true;
							isVideoTake = true;
							audio_diff = 0;
							
							// video part
							long startTime = System.currentTimeMillis();
							while (isVideoTake) {
								if (Video_data_Queue.isEmpty()) {
									isVideoTake = false;
									videoSize = VIDEO_SIZE;

									/** waiting for video frame **/
									break;
								}
								
								FrameObject data = Video_data_Queue.take();
					            video_diff = data.getTimeStamp() - currentTime;

					           	if (video_diff < -99000) {
					           		// frame time stamp jumped back, restart the time base from it
					           		currentTime = data.getTimeStamp();
					           		gl_PlayerUtil.setTimeBase(currentTime);
					           		isWaitBigNum = false;
					           		
					           		if(data.getIFlag() == true){
						           		setWaitIFlag(false);
										gl_PlayerUtil.videoDecoderFlush();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												rl_loading.setVisibility(View.GONE);
											}
										});
									    gl_PlayerUtil.putVideoQueue(data);
						           		
					           		}
					           		
					           		continue;
					           	} else {
					           		
					           		if (isWaitBigNum) {

						           		continue;
					           		} else {

					           			if (getWaitIFlag()) {
					           				if (data.getIFlag() != true) {
					           					gl_PlayerUtil.clearVideoQueue();
					           					continue;
					           				} else {
						           				
					           					gl_PlayerUtil.videoDecoderFlush();
							           			
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														rl_loading.setVisibility(View.GONE);
													}
												});
												setWaitIFlag(false);
					           				}
					           			}
						           		gl_PlayerUtil.putVideoQueue(data);
					           		}
					           	}
					           	
								// Frames are passed up to the first one later than the current
								// time, which is still queued and ends the step.
								if (data.getTimeStamp() > currentTime) {
									isVideoTake = false;
									break;
								}
							}
							
							// Advances the expected time by one step; the pass then sleeps for
							// what remains of 99 ms: a pass taking 30 ms sleeps 69 ms, and one
							// taking 120 ms is capped to sleep 0.
							currentTime += 99000;
							currentTimeforSeek += 99;
							
							// FPS sync
							long cnt = currentTimeforSeek % 990;
							
							long diffTime = System.currentTimeMillis() - startTime;
							if (diffTime > 99)
								diffTime = 99;
							
							Thread.sleep(99 - diffTime);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					videoSize = VIDEO_SIZE;
					currentTime = 0;
				}
			}
		}
		
		public int getVideoSize() {
			return Video_data_Queue.size();
		}
		
		public void putVideo(FrameObject videoObject) {
			try {
				Video_data_Queue.put(videoObject);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void putAudio( FrameObject audioObject) {
			try {
				audio_data_Queue.put( audioObject );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * run() ends at its next loop test; onStop then interrupts and waits for the thread.
		 */
		public void stopPlay() {
			isRun = false;
			isVideoRun = false;
		}
	}
	
	/**
	 * Writes queued PCM buffers to the shared audio track, first waiting until a set number are
	 * queued and then writing as long as any remain.
	 */
	class AudioThread extends Thread {
		BlockingQueue<byte []> audio_data_Queue = new ArrayBlockingQueue<byte []>( 10000 );
		private boolean isAudioRun = false;
		int size = 0;
		int AUDIO_QUEUE_SIZE = 0;
		
		public AudioThread(int size) {
			isAudioRun = false;
			audio_data_Queue.clear();
			this.size = size;
			AUDIO_QUEUE_SIZE = size;
		}
		
		public boolean isAudioThreadRun() {
			return isAudioRun;
		}
		
		@Override
		public synchronized void start() {
			isAudioRun = true;
			super.start();
		}

		@Override
		public void run() {
			super.run();

			byte [] tmp_data = null;
			while (isAudioRun) {

				// Until size buffers are queued nothing is written and the queue is checked again
				// at once; afterwards the threshold is 0 until the queue empties, which restores
				// it.
				if (audio_data_Queue.size() < size)
					continue;

				size = 0;
				
				if ( !audio_data_Queue.isEmpty() ) {
					try {
						tmp_data = audio_data_Queue.take();
						if (tmp_data != null)
							gl_audioTrack.write(tmp_data, 0, tmp_data.length);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					size = AUDIO_QUEUE_SIZE;
				}
			}
		}
		
		public void putData(byte [] data) {
			try {
				audio_data_Queue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
		public void stopPlay() {
			isAudioRun = false;
		}
		
	}
	
	/**
	 * Implemented in the native library loaded by the static block; ConnectThread, the seek paths
	 * and the stop paths call them.
	 */
	private native void stopLive();
	private native int getRtspVideoLength();
	private native void initLive();
    private native void playLive();
    private native int setupLive(String url);
    private native int subsessionLive(int timeout);
    private native void tearDown();
    private native void resetSDCardStatus();
    private native void runEventLoopLive2();
    public static native void audioDeAlloc();
    private static native int getFramerate();
    private native void rtspSeek(double duration, double percent);
    
	/**
	 * Header of the current stream, made in onCreate and filled by show() from the first header
	 * frame; openPlayerWithConfig reads its size, SPS and PPS.
	 */
	static VideoHeader mVideoHeader; 
	H264HeaderParser mHeadParser;
	
	/**
	 * Static receive check timer opened by openCheckReceiveTimer and cancelled by
	 * closeCheckReceiveTimer, including from its own task.
	 */
	static Timer checkReceiveDataTimer = null;
   
}
