/*
 * Shows the recorded video files of a connected device in a grid, fetches their thumbnails in the
 * background, and lets the user download, stream or delete each file. When the bound
 * MessageService connects, a DownloadFileUtil is created and an index-file request is sent. The
 * reply comes back as a broadcast, and addItem parses the index file into filesList, which backs
 * the grid adapter. Thumbnail requests for the visible cells are queued through addItemInList
 * after the list loads or scrolling stops, and a cell shows its thumbnail only once the file ends
 * with a JPEG end marker. Tapping a cell broadcasts BROADCAST_DOWNLOAD to this activity's own
 * receiver, which pauses the thumbnail transfer and offers download, RTSP playback or delete.
 * Fields such as gl_currentDownloadFile, gl_download_pos and the visible-range values are read and
 * written from the UI thread, the receiver and worker threads alike.
 */
package com.ui;

import android.app.Activity;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.DownloadFileUtil;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
import com.bravador.RTSPClient2;
import com.service.MessageService;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.util.CamAlertDialog;
import com.util.MessageToast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FileActivity extends Activity {

	/**
	 * Length of the retry window for an index reply that says the card is still reading: addItem
	 * re-requests the index every 1000 ms until 15 * 1000 ms have passed since gl_retryTimeStart,
	 * then shows showGetSDCardFailDialog.
	 */
	private static final int GET_SD_CARD_RETRY_SECOND = 15;
	/**
	 * Request code for the RTSP player started from the select dialog; onActivityResult handles it
	 * under case 0, which is this value.
	 */
	final static int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0x00;

	/* UI Widget */
	GridView mGridView  = null;
	/**
	 * Built in initListView over filesList with an overridden getView; every change to filesList
	 * has to be followed by notifyDataSetChanged on the UI thread.
	 */
	SimpleAdapter gridViewAdapter;
	ImageView mImageNoData = null;
	/**
	 * Full-screen wait overlay; its touch listener consumes every touch, so the grid can't be
	 * tapped while it is visible.
	 */
	RelativeLayout rl_progress_wait;

    /***********************  Global variable ************************/
	ProgressDialog pDialog, pWaitThumDialog;
	/**
	 * Builds the JSON commands that are sent to the device as strings through MessageService.send.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * Set from bindService's return value and by the connection callbacks; doUnbind relies on it
	 * to decide whether unbindService may be called.
	 */
	private boolean isBinded = false;
	private Service mService;
	/**
	 * Starts true and is true whenever the activity is outside onResume..onPause;
	 * BROADCAST_STREAM_VIDEO is ignored while it is set.
	 */
	private boolean isPause = true;
	/**
	 * Resume point reported by a failed video download (status 0x10F011 with a non-zero "pos"
	 * extra); downloadContinueCmd sends it back, and downloadFile resets it to 0 for a fresh
	 * start.
	 */
	private long gl_download_pos = 0;
	/**
	 * Held from onStart to onStop so the screen stays on while this list is in front.
	 */
	private PowerManager.WakeLock mWakeLock;

	/* File related parameters */
	long gl_timeset = 0;
	long gl_retry_base_time = 0;
	/**
	 * Number of video entries found in the last parsed index; UpdateUIDataRunnable keeps repeating
	 * while gl_download_thumbnail_index is below it.
	 */
	int gl_record_file_count = 0;
	int gl_download_thumbnail_index = 0;
	Bitmap[] gl_thumbnail;

	/* View */
	BitmapFactory.Options options;

	/**
	 * Default shared preferences, holding the last known record seed under
	 * SHARED_PREFERENCE_RECORD_SEED; a different seed wipes the cached thumbnail directory.
	 */
	SharedPreferences prefs;

	/**
	 * One map per video: "image" holds a drawable id, "text" the file name and "thumbnailFinish" a
	 * Boolean that getView sets once the thumbnail is complete. List positions double as grid
	 * positions for thumbnail requests and deletions.
	 */
	private List<Map<String, Object>> filesList;
	private LayoutInflater mInflater;

	/**
	 * Null until onServiceConnected creates it, so most paths check it before use.
	 */
	DownloadFileUtil downloadFileUtil;

	boolean isFromPreview = false;
	/**
	 * Time the first index request was sent; the base of the card-reading retry window.
	 */
	long gl_retryTimeStart = 0;
	/********************** Download process ********************/
	String gl_currentDownloadFile = "";
	String gl_currentDownloadThumbFile = "";

	/********************** RTSP  ********************/
	boolean gl_isopenRtsp = false;

	/******************** Thumbnail processs ********************/
	Handler gl_uiHandler;
	/**
	 * Visible range of the grid, updated by onScroll; onStart seeds it with first 0 and count 3 so
	 * the first thumbnail pass covers the first three cells before any scroll event arrives.
	 */
	int gl_listFirstVisibleItem = 0;
	int gl_listVisibleItemCount = 0;
	int gl_listTotalItemCount = 0;
	/**
	 * True after onStart and after a successful delete; it makes the next addThumbnailItem run
	 * take the branch that pauses downloading while the visible range is requeued.
	 */
	boolean gl_isAdditemByRenewList = false;

	/**
	 * Stops a second tap on the RTSP button from launching the player twice.
	 */
	boolean isRTSPclick = false;
	/**
	 * Latest seed from BROADCAST_SEED; compared with the stored seed when an index reply arrives.
	 */
	int gl_global_seed = 0;
	/**
	 * Grid position of the file whose delete command was sent; the delete reply removes that row
	 * if it is still in range.
	 */
	private int mDeletePosition = 0;
	
	/********************** Broadcast receiver ******************/
	Handler checkDownloadHandler;
	/**
	 * True between onStart and onStop; decides whether failed downloads show a toast or open the
	 * continue dialog.
	 */
	private boolean mIsActivityShow = false;

	/*
	 * Do thumbnail after user stop scrolling off 0.5 second(500ms)
	 */

	Runnable addThumbnailItem = new Runnable() {

		// Posted on gl_uiHandler but does its work on a new thread. It queues thumbnail requests
		// for the visible cells from last to first: with first 4 and count 6 the loop requests
		// positions 9 down to 4. Positions past the list end are skipped inside addItemInList.
		public void run() {

			new Thread(new Runnable() {

				public void run() {
					if (downloadFileUtil == null) {
						openProgressLayout(false);
						return;
					}
					// Renew branch: downloading is paused with setDownloadState(false) while the
					// whole visible range is queued, then restarted with StartDownload(3); the
					// flag is cleared first so the next run takes the normal branch.
					if (gl_isAdditemByRenewList) {
						gl_isAdditemByRenewList = false;
						if (downloadFileUtil != null) {
							// setPutThumbnailFlag is set to true around the queueing loop and back
							// to false once every visible position has been queued.
							downloadFileUtil.setPutThumbnailFlag(true);
							downloadFileUtil.setDownloadState(false);
						}
						int firstVisible = gl_listFirstVisibleItem;
						for (int position = gl_listVisibleItemCount + firstVisible - 1; position >= firstVisible; position--) {
							addItemInList(position);
						}
						if (downloadFileUtil != null) {
							downloadFileUtil.setPutThumbnailFlag(false);
							downloadFileUtil.setDownloadState(true);
							downloadFileUtil.StartDownload(3);
						}
						openProgressLayout(false);
						return;
					}

					if (downloadFileUtil != null) {
						downloadFileUtil.setPutThumbnailFlag(true);
					}
					
					int firstVisible = gl_listFirstVisibleItem;
					for (int position = gl_listVisibleItemCount + firstVisible - 1; position >= firstVisible; position--) {
						if (downloadFileUtil != null) {
							addItemInList(position);
						}
					}
					downloadFileUtil.setPutThumbnailFlag(false);
					// The normal branch starts a transfer only when none is running, so a pass
					// that only adds requests does not restart an active download.
					if (downloadFileUtil.isDownload() == false) {
						downloadFileUtil.setDownloadState(true);
						downloadFileUtil.StartDownload(2);
					}
					openProgressLayout(false);
				}
			}).start();
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Progress broadcasts return early, so they never reach the closeProgressDialog call
			// below that every other action goes through; the first one also hides the wait
			// overlay left by the select dialog.
			if (action.equals("broadcast_download_percent")) {
				final int percent = intent.getIntExtra("percent", 0);
				if (rl_progress_wait.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {
						public void run() {
							rl_progress_wait.setVisibility(View.GONE);
						}
					});
				}
				if (pDialog != null) {
					pDialog.setProgress(percent);
				}
				return;
			}
			// Each action other than the percent update closes pDialog first, whatever dialog it
			// currently holds.
			closeProgressDialog();
			if (action.equals("BROADCAST_GET_INDEX_FILE")) {
				int status = intent.getIntExtra("status", 0x01);
				// Failed index request: hide the overlay and show the status for 2000 ms, leaving
				// the current list untouched.
				if (!MessageToast.isCommandSuccess(status)) {
					openProgressLayout(false);
					MessageToast.show2(FileActivity.this, status, 2000);
					return;
				} else {
					// The list is cleared before addItem re-parses the index, so a repeated reply
					// does not duplicate entries.
					filesList.clear();
					int device_seed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
					// A seed that differs from the stored one means the cached thumbnails are
					// wiped before the new seed is stored; addItem can also read a seed from the
					// index file itself and applies the same rule.
					if (gl_global_seed != device_seed) {
						deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
					}
					prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", gl_global_seed).commit();
					Clear.ClearCache(Picasso.with(FileActivity.this));
					addItem(Const.file_list_path);
					gl_download_thumbnail_index = 0;
				}
			} else if (action.equals("BROADCAST_DOWNLOAD")) {
				final String filename = intent.getStringExtra("filename");
				final int position = intent.getIntExtra("position", -1);
				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(true);
				}
				openProgressLayout(true);
				gl_uiHandler.postDelayed(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
							public void run() {
								if (downloadFileUtil != null) {
									int count = 0;
									// The loop keeps going until the state is 3 or 0, however long
									// that takes; with a null util it skips the wait and opens the
									// dialog at once.
									while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
										Log.d("allen", "Retry count =" + count);
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										count++;
									}
								}
								runOnUiThread(new Runnable() {
									public void run() {
										openProgressLayout(false);
										openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, position);
									}
								});
							}
						}).start();
					}
				}, 700);
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				final int status = intent.getIntExtra("status", 1);
				final int tag = intent.getIntExtra("tag", 0);
				// Replies with tag 1 are ignored here; tag 2 ends the thumbnail step of a user
				// download, and tag 3 is the video itself.
				if (tag == 1) {
					return;
				}
				// 0x10F00 needs no action. 0x10F011 stores a non-zero resume point. Any other
				// failure shows a toast (when the activity is shown and this is not the thumbnail
				// step) and derives the thumbnail path.
				if (status == 0x10F00) {

				} else if (status == 0x10F011) {
					long token = intent.getLongExtra("pos", 0);
					if (token != 0) {
						gl_download_pos = token;
						Log.d("Allen", "downloadtest 111 fail pos =" + gl_download_pos);
					}
				} else if (!MessageToast.isCommandSuccess(status)) {
					if (mIsActivityShow && tag != 2) {
						MessageToast.show2(context, status);
					}
					// String.replace swaps every occurrence, so "trip.avi" becomes
					// RECORD_FILE_THUMBNAIL + "/trip.jpg".
					if (gl_currentDownloadFile.contains("avi") || gl_currentDownloadFile.contains("mp4")) {
						if (gl_currentDownloadFile.contains("avi")) {
							String name = MessageService.RECORD_FILE_THUMBNAIL + "/" + gl_currentDownloadFile.replace("avi", "jpg");
							gl_currentDownloadThumbFile = name;

						} else if (gl_currentDownloadFile.contains("mp4")) {
							String name = MessageService.RECORD_FILE_THUMBNAIL + "/" + gl_currentDownloadFile.replace("mp4", "jpg");
							gl_currentDownloadThumbFile = name;
						}
					}
				}
				// Whatever the thumbnail step's status, the video download starts next.
				// gl_currentDownloadFile already holds the video name, so for "a.mp4"
				// replace("jpg", "mp4") leaves it as "a.mp4"; a name with neither "avi" nor "mp4"
				// passes "".
				if (tag == 2) {
					String fullName = "";
					if (gl_currentDownloadFile.contains("avi")) {
						fullName = gl_currentDownloadFile.replace("jpg", "avi");
					} else if (gl_currentDownloadFile.contains("mp4")) {
						fullName = gl_currentDownloadFile.replace("jpg", "mp4");
					}
					Log.d("Allen", "gl_currentDownloadFile 1111 gl_currentDownloadFile=" + gl_currentDownloadFile);
					Log.d("Allen", "gl_currentDownloadFile 1111 tmpFileName=" + fullName);
					downloadFile(fullName);
				} else if (tag == 3) {
					// Video finished: the current name is cleared, a 0x10F00 status toast is shown
					// and thumbnail downloading resumes.
					if (MessageToast.isCommandSuccess(status)) {
						gl_currentDownloadFile = "";
						MessageToast.show2(FileActivity.this, 0x10F00);
						startDownloadThumbnail();
					} else {
						// While visible, the failure is reported to the device as
						// downloadFileFinish(1, 3) on a worker thread; a later FINISH broadcast
						// with method 1 then opens the continue dialog. When not visible, the
						// dialog opens straight away.
						if (mIsActivityShow == true) {
							Runnable action2 = new Runnable() {
								public void run() {
									((MessageService) mService).send(cmd.downloadFileFinish(1, 3).toString());
								}
							};
							new Thread(action2).start();
							MessageToast.show2(FileActivity.this, 0x10F011);
						} else {
							openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
						}
					}
				}
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				int status = intent.getIntExtra("status", 1);
				int method = intent.getIntExtra("download_method", 2);
				int tag = intent.getIntExtra("tag", 0);
				// Only tag 3 (the video download) is handled; method 1 offers to resume from
				// gl_download_pos.
				if (tag != 3) {
					return;
				}
				if (method == 1) {
					openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
				}
			} else if (action.equals("BROADCAST_DELETE_FILE")) {
				// A successful delete marks the list for a renew pass, removes the local file at
				// Const.PHONE_RECORD_PATH on a worker thread, then drops the row on the UI thread.
				// Success or not, the thumbnail transfer is restarted with StartDownload(4).
				final int status = intent.getIntExtra("status", 1);
				MessageToast.show2(FileActivity.this, status);
				downloadFileUtil.setForceStopFlag(false);
				if (MessageToast.isCommandSuccess(status)) {
					gl_isAdditemByRenewList = true;
					new Thread() {
						public void run() {
							File f = new File(Const.PHONE_RECORD_PATH);
							if (f.exists()) {
								f.delete();
								Log.d("Allen", "f.delete()  ");
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The range check covers a list that was rebuilt or shortened
									// between sending the delete and getting its reply.
									if (mDeletePosition != -1 && mDeletePosition < filesList.size()) {
										filesList.remove(mDeletePosition);
										gridViewAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					}.start();
				}

				if (downloadFileUtil != null) {
					downloadFileUtil.setForceStopFlag(false);
					downloadFileUtil.StartDownload(4);
				}
			} else if (action.equals("BROADCAST_STREAM_VIDEO")) {
				// Ignored while paused. Only live == 0 opens the RTSP player in playback mode and
				// finishes this activity; a missing "live" extra defaults to 1 and does nothing.
				if (isPause == true) {
					return;
				}
				String filename = intent.getStringExtra("filename");

				int is_live = intent.getIntExtra("live", 1);
				if (is_live == 0) {
					Intent StartIntent = new Intent(FileActivity.this, RTSPClient2.class);
					StartIntent.putExtra("isPlayback", true);
					StartIntent.putExtra("playbackFile", filename);
					StartIntent.putExtra("type", 0);
					startActivity(StartIntent);
					finish();
				}
			} else if (action.equals("broadcast_socket_connect")) {

			} else if (action.equals("BROADCAST_RENEW_LIST")) {
				String filename = intent.getStringExtra("filename");
				int status = intent.getIntExtra("position", 0);
				// Redraws the grid so getView re-checks thumbnail files that may have completed
				// since the last draw.
				gridViewAdapter.notifyDataSetChanged();
			} else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
				closeProgressDialog();
			} else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
				closeProgressDialog();
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
				int status = intent.getIntExtra("status", 1);
				int method = intent.getIntExtra("download_method", 2);
				int tag = intent.getIntExtra("tag", 0);
				// Reply to downloadFileStart from the continue dialog; only tag 3 counts. On
				// success with the restart flag and method 1, a progress dialog opens and the
				// download resumes from gl_download_pos; on failure the continue dialog is offered
				// again.
				if (tag != 3) {
					return;
				}
				boolean restartFlag = intent.getBooleanExtra("restart", false);
				Log.d("Allen", "restart flag 1111=" + restartFlag);
				if (MessageToast.isCommandSuccess(status)) {
					if (restartFlag && method == 1) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								openDownloadProgressDialog(gl_currentDownloadFile);
							}
						});
						downloadContinueCmd(gl_currentDownloadFile, gl_download_pos);
						((MessageService) mService).setDownloadContinueFlag(false);
					}
				} else {
					if (restartFlag && method == 1) {
						openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), gl_currentDownloadFile, gl_download_pos);
					}
				}
			} else if (action.equals("BROADCAST_SEED")) {
				int seed = intent.getIntExtra("seed", 0);
				// Kept for the next index reply, which compares it with the stored seed.
				gl_global_seed = seed;
			}
		}
	};

	/**
	 * Reset to false when the select dialog opens and set by each of its buttons; the dismiss
	 * listener resumes thumbnail downloading only when it is still false, i.e. the dialog was
	 * closed without a choice.
	 */
	boolean gl_isCancelByOption = false;

	Runnable UpdateUIDataRunnable = new Runnable() {

		// Shows a blocking loading dialog, redraws the grid, dismisses the dialog 1000 ms later,
		// and re-posts itself every 5000 ms while gl_download_thumbnail_index <
		// gl_record_file_count.
		public void run() {
			gl_loading_view = ProgressDialog.show(FileActivity.this, getString(R.string.loading), getString(R.string.update_view_please_wait), false, false);
			gl_loading_view.setCancelable(false);
			gl_loading_view.setCanceledOnTouchOutside(false);
			gridViewAdapter.notifyDataSetChanged();
			checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
			if (gl_download_thumbnail_index < gl_record_file_count) {
				checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);
			}
		}
	};

	Runnable UpdateUILoadingOffRunnable = new Runnable() {

		public void run() {
			gl_loading_view.dismiss();
		}
	};
	ProgressDialog gl_loading_view;

	/**
	 * Created only when none is held; releaseWakeLock nulls the field, so each onStart acquires a
	 * new lock.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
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
		mIsActivityShow = true;
		gl_listFirstVisibleItem = 0;
		gl_listVisibleItemCount = 3;
		gl_listTotalItemCount = 0;
		super.onStart();
		acquireWakeLock();
		gl_isopenRtsp = false;
		gl_isAdditemByRenewList = true;
		gl_timeset = System.currentTimeMillis();
		gl_retry_base_time = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		mIsActivityShow = false;
		Log.d("Allen", "gl_download_pos 1111=" + gl_download_pos);
		new Thread(new Runnable() {
			public void run() {
				if (mService != null)
					((MessageService) mService).send(cmd.downloadFileFinish(1, 0).toString());
			}
		}).start();
		super.onStop();
		releaseWakeLock();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gl_uiHandler = new Handler();
		setContentView(R.layout.activity_file);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkDownloadHandler = new Handler();
		isFromPreview = false;
		mInflater = LayoutInflater.from(this);
		initTitleBar();
		initListView();
		doBind();
		options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 2;
		registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_STREAM_VIDEO"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("broadcast_download_percent"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_IS_READING"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_LIST"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_SEED"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_START"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (downloadFileUtil != null) {
			downloadFileUtil.unRegisterReceiver();
		}
		doUnbind();
		// A single unregisterReceiver removes this receiver from all thirteen registrations made
		// in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Sets the title and makes the back area visible and clickable; its click handler waits for
	 * the thumbnail transfer to stop before finishing.
	 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.device_record_file);
		LinearLayout llback = (LinearLayout) findViewById(R.id.ll_title);
		llback.setVisibility(View.VISIBLE);
		llback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Before finishing, the thumbnail transfer is force-stopped and polled every 100
				// ms until the state becomes 3 or 0. After 100 polls (about 10 s) finish is called
				// and the polling stops.
				if (downloadFileUtil == null) {
					finish();
					return;
				}

				new Thread(new Runnable() {
					public void run() {
						if (downloadFileUtil != null) {
							downloadFileUtil.setForceStopFlag(true);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								pWaitThumDialog = new ProgressDialog(FileActivity.this);
								pWaitThumDialog.setMessage(getString(R.string.please_wait));
								pWaitThumDialog.setCancelable(false);
								pWaitThumDialog.show();
							}
						});
						int count = 0;
						while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
							if (count == 100) {
								Log.d("Allen", "thumbnail block 10 sec exit");
								finish();
								break;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							count++;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								pWaitThumDialog.dismiss();
							}
						});
						Log.d("Allen", "close thumbnail ok finish");
						finish();
					}
				}).start();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (downloadFileUtil == null) {
				finish();
				return false;
			}

			new Thread(new Runnable() {
				public void run() {
					if (downloadFileUtil != null) {
						downloadFileUtil.setForceStopFlag(true);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							pWaitThumDialog = new ProgressDialog(FileActivity.this);
							pWaitThumDialog.setMessage(getString(R.string.please_wait));
							pWaitThumDialog.show();
						}
					});
					int count = 0;
					while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
						if (count == 100) {
							Log.d("Allen", "thumbnail block 10 sec exit");
							finish();
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count++;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							pWaitThumDialog.dismiss();
						}
					});
					Log.d("Allen", "close thumbnail ok finish");
					finish();
				}
			}).start();
			return true;

		}
		return false;
	}

	/**
	 * Depth-first: children are deleted before their directory, since File.delete fails on a
	 * non-empty directory. If listFiles returns null the directory is left in place.
	 */
	public void deleteAll(File file) {
		if (!file.exists()) { return; }
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null) { return; }
			for (int i = 0; i < childFiles.length; i++) {
				deleteAll(childFiles[i]);
			}
			file.delete();
		}
	}

	private void initListView() {

		rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
		
		rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Only the idle state matters: a pending pass is cancelled so a burst of scrolls
				// yields one pass 500 ms after the last stop. Nothing is queued for an empty grid
				// or before the util exists.
				case SCROLL_STATE_IDLE:
					gl_uiHandler.removeCallbacks(addThumbnailItem);
					if (gl_listTotalItemCount == 0) {
						return;
					}
					if (downloadFileUtil != null) {
						downloadFileUtil.setPutThumbnailFlag(true);
						gl_uiHandler.postDelayed(addThumbnailItem, 500);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				gl_listFirstVisibleItem = firstVisibleItem;
				gl_listVisibleItemCount = visibleItemCount;
				gl_listTotalItemCount = totalItemCount;
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The tap is routed as a broadcast to this activity's own receiver, which handles it
			// under BROADCAST_DOWNLOAD.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent filePlayIntent = new Intent("BROADCAST_DOWNLOAD");
				filePlayIntent.putExtra("filename", (String) filesList.get(position).get("text"));
				filePlayIntent.putExtra("position", position);
				sendBroadcast(filePlayIntent);
			}
		});

		mImageNoData = (ImageView) findViewById(R.id.image_no_data);
		filesList = new ArrayList<Map<String, Object>>();
		gridViewAdapter = new SimpleAdapter(this, filesList, R.layout.gridview_item, new String[] { "image", "text" }, new int[] { R.id.image, R.id.text }) {
			// Reuses cell views through ViewHolder. The thumbnail path swaps the extension, e.g.
			// "a.mp4" maps to Const.download_path + "/tmp/record/a.jpg"; a name with neither
			// extension keeps its name.
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.gridview_item, null);
					holder = new ViewHolder();
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.text = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.text.setText(filesList.get(position).get("text") + "");

				File each_thumbnail_file = null;
				if (((String) filesList.get(position).get("text")).contains(".avi")) {
					each_thumbnail_file = new File(Const.download_path + "/tmp/record/" + ((String) filesList.get(position).get("text")).replace(".avi", ".jpg"));
				} else if (((String) filesList.get(position).get("text")).contains(".mp4")) {
					each_thumbnail_file = new File(Const.download_path + "/tmp/record/" + ((String) filesList.get(position).get("text")).replace(".mp4", ".jpg"));
				} else {
					each_thumbnail_file = new File(Const.download_path + "/tmp/record/" + ((String) filesList.get(position).get("text")).replace(".avi", ".jpg"));
				}

				// Once a thumbnail has been seen complete, later redraws load it directly without
				// reading the file again.
				boolean isFinish = (Boolean) filesList.get(position).get("thumbnailFinish");
				if (isFinish == true) {
					Picasso.with(FileActivity.this).load(each_thumbnail_file).resize(240, 135).noPlaceholder().into(holder.image);
				} else {
					if (each_thumbnail_file.exists() == true) {
						BufferedInputStream reader;
						// Until the file shows itself complete (a file shorter than 2 bytes ends in
						// the silent catch), the cell shows the default photo, not a recycled row's.
						Picasso.with(FileActivity.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
						// Until completion the whole thumbnail file is read into memory on each
						// redraw of the cell, to inspect its last two bytes.
						byte[] tmpByte = new byte[(int) each_thumbnail_file.length()];
						try {
							reader = new BufferedInputStream(new FileInputStream(each_thumbnail_file));
							reader.read(tmpByte, 0, tmpByte.length);
							reader.close();
							// Only show the thumbnail once the JPEG end marker has arrived
							if ((tmpByte[tmpByte.length - 2] == (byte) 0xFF) && (tmpByte[tmpByte.length - 1] == (byte) 0xD9)) {
								Picasso.with(FileActivity.this).load(each_thumbnail_file).resize(240, 135).noPlaceholder().into(holder.image);
								// Marking the map makes the next redraw take the direct-load path
								// above.
								filesList.get(position).put("thumbnailFinish", true);
							}
						} catch (Exception e) {
						}
					} else {
						Picasso.with(FileActivity.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
					}
				}
				return convertView;
			}
		};
		mGridView.setAdapter(gridViewAdapter);
	}

	/**
	 * Clears the force-stop flag before restarting the transfer from a new thread with
	 * StartDownload(5).
	 */
	private void startDownloadThumbnail() {
		downloadFileUtil.setForceStopFlag(false);
		new Thread(new Runnable() {
			public void run() {
				if (downloadFileUtil != null) {
					downloadFileUtil.StartDownload(5);
				}
			}
		}).start();
	}

	private void openProgressLayout(final boolean isopen, int time) {
		gl_uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, time);
	}

	/**
	 * Posts to the UI thread so worker threads can call it; it does nothing if the overlay has not
	 * been looked up yet.
	 */
	private void openProgressLayout(final boolean isopen) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (rl_progress_wait == null) { return; }
				if (isopen) {
					rl_progress_wait.setVisibility(View.VISIBLE);
				} else {
					rl_progress_wait.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			isFromPreview = true;
			downloadFileUtil.setForceStopFlag(false);
			downloadFileUtil.sendDonwloadFileStart();
			break;
		}
	}

	/**
	 * Resumes a video from pos: same command as downloadFile apart from the offset, with
	 * setDownloadFile's second argument true instead of false.
	 */
	public void downloadContinueCmd(final String filename, final long pos) {
		Log.d("Allen", "gl_download_pos 00000=" + gl_download_pos);
		((MessageService) mService).setDownloadFile(filename, true);
		((MessageService) mService).setDownloadFileType(0);
		new Thread(new Runnable() {
			public void run() {
				((MessageService) mService).send(cmd.downloadFile(filename, pos, 0, 1, 3).toString());
			}
		}).start();

	}

	/**
	 * Resume prompt for a failed video download. OK marks the service for continuation and sends
	 * downloadFileStart(1, 3); the START reply then calls downloadContinueCmd. Cancel clears the
	 * continuation, resumes thumbnails, asks the service to delete the record file and forgets
	 * both current names.
	 */
	private void openDownloadContinueDialog(String title, String message, final String filename, final long pos) {
		Log.d("Allen", "openDownloadContinueDialog xxxx position=" + pos);
		Log.d("Allen", "filename=" + filename);
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setCancelable(false);
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Thread action = new Thread() {
					public void run() {
						((MessageService) mService).setDownloadFile(filename, true);
						((MessageService) mService).setDownloadFileType(0);
						((MessageService) mService).setDownloadContinueFlag(true);
						// A failed send is explained by socket state: no connection at all, or a
						// connection that refused the command.
						if (((MessageService) mService).send(cmd.downloadFileStart(1, 3).toString()) == false) {
							if (((MessageService) mService).isSocketAlive() == false) {
								runOnUiThread(new Runnable() {
									public void run() {
										closeProgressDialog();
										Toast.makeText(FileActivity.this, getString(R.string.no_connect_device), Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										closeProgressDialog();
										Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
									}
								});
							}
							return;
						}
					}
				};
				action.start();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				((MessageService) mService).setDownloadContinueFlag(false);
				downloadFileUtil.setForceStopFlag(false);
				downloadFileUtil.sendDonwloadFileStart();
				((MessageService) mService).deleteRecordFile();
				Log.d("Allen", "testxxxx =" + gl_currentDownloadFile);
				Log.d("Allen", "testzzzz =" + gl_currentDownloadThumbFile);
				gl_currentDownloadFile = "";
				gl_currentDownloadThumbFile = "";
				return;
			}
		});
		CamAlertDialog alert = builder.show();
		alert.setCanceledOnTouchOutside(false);
		return;
	}

	private void delFile(String filename) {
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Fresh video download from offset 0; the progress dialog opens first so percent broadcasts
	 * have something to update. The resume point is reset regardless of whether the send succeeds.
	 */
	private void downloadFile(final String filename) {

		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						closeProgressDialog();
						openDownloadProgressDialog(filename);
					}
				});
				((MessageService) mService).setDownloadFile(filename, false);
				((MessageService) mService).setDownloadFileType(0);
				boolean isSendSuccess = ((MessageService) mService).send(cmd.downloadFile(filename, 0, 0, 1, 3).toString());
				gl_download_pos = 0;
				if (isSendSuccess == false) {
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();

	}

	private void sendCmdToDevice(final JSONObject obj) {
		new Thread(new Runnable() {
			public void run() {
				((MessageService) mService).send(obj.toString());
			}
		}).start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (gl_isopenRtsp == true) {
			gl_isopenRtsp = false;
		}
	}

	/**
	 * Offers three actions for one file. Download checks free space, then requests the thumbnail
	 * first; RTSP opens the player; Delete sends the delete command. Closing the dialog without a
	 * choice resumes the paused thumbnail transfer.
	 */
	private void openSelectDialog(String title, String message, final String filename, final int pos) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		gl_isCancelByOption = false;
		View view = getLayoutInflater().inflate(R.layout.layout_dialog, null);
		TextView text_message = (TextView) view.findViewById(R.id.text_message);
		text_message.setText(message);
		isRTSPclick = false;
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				runOnUiThread(new Runnable() {
					public void run() {
						rl_progress_wait.setVisibility(View.VISIBLE);
					}
				});

				long size = getSDCardFreeSize();
				// getSDCardFreeSize returns MB, so downloads need at least 200 MB free. An
				// unmounted card returns 0 and is always refused, and the overlay goes again.
				if (size < 200) {
					runOnUiThread(new Runnable() {
						public void run() {
							rl_progress_wait.setVisibility(View.GONE);
							Toast.makeText(FileActivity.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				gl_isCancelByOption = true;
				// After 200 ms the video name is remembered and its thumbnail requested, e.g.
				// "b.avi" gives "b.jpg" with type 5 and last argument 2; the tag 2 reply then
				// starts the video. The overlay stays up until a percent broadcast or a failed
				// send hides it.
				gl_uiHandler.postDelayed(new Runnable() {
					public void run() {
						String thumbFilename = "";
						if (filename.contains("avi")) {
							thumbFilename = filename.replace("avi", "jpg");
						} else if (filename.contains("mp4")) {
							thumbFilename = filename.replace("mp4", "jpg");
						}
						gl_currentDownloadFile = filename;
						Log.d("Allen", "gl_currentDownloadFile 0000 gl_currentDownloadFile=" + gl_currentDownloadFile);
						final String tmpName = thumbFilename;
						new Thread(new Runnable() {
							public void run() {
								((MessageService) mService).setDownloadFile(tmpName, false);
								((MessageService) mService).setDownloadFileType(5);
								if (((MessageService) mService).send(cmd.downloadFile(tmpName, 0, 4, 1, 2).toString()) == false) {
									runOnUiThread(new Runnable() {
										public void run() {
											rl_progress_wait.setVisibility(View.GONE);
										}
									});
								}
							}
						}).start();
					}
				}, 200);
			}
		});

		builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// startActivityForResult is used so onActivityResult can resume the thumbnail
				// transfer when the player closes.
				if (isRTSPclick == false) {
					isRTSPclick = true;
					gl_isCancelByOption = true;
					gl_isopenRtsp = true;
					Intent intent = new Intent(FileActivity.this, RTSPClient2.class);
					intent.putExtra("isPlayback", true);
					intent.putExtra("playbackFile", filename);
					intent.putExtra("type", 0);
					startActivityForResult(intent, RTSPCLIENT_ACTIVITY_RESULT_CODE);
				}
			}
		});
		builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Thread action1 = new Thread() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
							}
						});
						((MessageService) mService).setDownloadFile(filename, false);
						boolean isSendSuccess = ((MessageService) mService).send(cmd.DeleteFile(filename, 0).toString());
						if (isSendSuccess == false) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(FileActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							// Stored only once the command is sent, so the reply removes the right
							// row; a failed send leaves the previous value.
							mDeletePosition = pos;
						}
					}
				};
				action1.start();
				gl_isCancelByOption = true;
			}
		});
		CamAlertDialog alert = builder.show();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (gl_isCancelByOption == false) {
					downloadFileUtil.setForceStopFlag(false);
					new Thread(new Runnable() {
						public void run() {
							if (downloadFileUtil != null) {
								downloadFileUtil.StartDownload(6);
							}
						}
					}).start();
				}
			}
		});
		alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * Returns available space in MB, using blocks available to apps rather than all free blocks.
	 * Example: 4096-byte blocks with 102400 available gives 419430400 bytes, 409600 KB, 400 MB;
	 * the integer divisions round down.
	 */
	public long getSDCardFreeSize() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { return 0; }
		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		long freeCount = sf.getFreeBlocks();
		long freesize = blockSize * availCount / 1024 / 1024; // MB
		long totalSize = blockSize * blockCount / 1024 / 1024; // MB
		return blockSize * availCount / 1024 / 1024;
	}

	/**
	 * Shown when the card is still reading after the 15-second retry window; OK leaves the
	 * activity.
	 */
	private void showGetSDCardFailDialog() {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sdcard_is_reading));
		builder.setMessage(getString(R.string.please_try_later));
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setIsError(true);
		CamAlertDialog alert = builder.show();
		alert.setCanceledOnTouchOutside(false);
	}

	/**
	 * Horizontal bar from 0 to 100, matching the "percent" extra; a null number format hides the
	 * count text, and the dialog can only be closed in code.
	 */
	private void openDownloadProgressDialog(String filename) {
		pDialog = new ProgressDialog(FileActivity.this);
		pDialog.setTitle(filename + " " + getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.setProgressNumberFormat(null);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	private ServiceConnection conn = new ServiceConnection() {
		// The util is created only here, so everything before this callback sees null; thumbnail
		// type 4 matches the type used for each DownloadObject in addItemInList. The index is then
		// requested on a worker thread and the retry clock starts.
		public void onServiceConnected(ComponentName className, IBinder service) {
			isBinded = true;
			mService = ((MessageService.ServiceBinder) service).getService();
			downloadFileUtil = new DownloadFileUtil((MessageService) mService, FileActivity.this);
			downloadFileUtil.setDownloadThumbnailType(4);
			new Thread() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
						}
					});
					((MessageService) mService).getList();
					((MessageService) mService).setIndexfileTag(102);
					boolean isSendSuccess = ((MessageService) mService).send(cmd.GetIndexFile(0).toString());
					gl_retryTimeStart = System.currentTimeMillis();
					if (isSendSuccess == false) {
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(FileActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the flag, so onDestroy will not unbind after the service has gone.
			isBinded = false;
		}
	};

	/**
	 * Reuses pDialog, so closeProgressDialog closes whichever of this or the download dialog was
	 * opened last.
	 */
	private void openProgressDialog(String title, String message) {
		pDialog = new ProgressDialog(FileActivity.this);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing() == true) {
			pDialog.dismiss();
		}
	}

	/**
	 * bindService's result is stored right away, so doUnbind works even if the connection never
	 * completes.
	 */
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(FileActivity.this, MessageService.class);
		isBinded = bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// Unbinds only after a bindService that went through, connected yet or not. Calling
		// unbindService without one throws.
		if (isBinded == true) {
			unbindService(conn);
			isBinded = false;
		}
	}

	/**
	 * Caches the two child views of a grid cell so recycled views skip findViewById.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text;
	}

	/**
	 * Parses the index file line by line, using only the first comma-separated field. "txt" lines
	 * are skipped; "error" lines report a missing card or start the reading retry; ".avi"/".mp4"
	 * names become entries; any other line may add digits to the seed. Any exception ends parsing
	 * but keeps what was read.
	 */
	private void addItem(String filaName) {
		File listFile = new File(filaName);
		if (listFile.exists() == false) {
			openProgressLayout(false);
			return;
		}

		FileInputStream fStream;
		try {
			fStream = new FileInputStream(listFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			openProgressLayout(false);
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(fStream));
		String lineText = "";
		int count = 0;
		String seed_str = "";
		while (lineText != null) {
			try {
				lineText = reader.readLine();
				if (lineText == null) {
					break;
				}
				String[] result = lineText.split(",");
				Log.d("Allen", "result name  =" + result[0]);
				if (result[0].contains("txt")) {

				} else if (result[0].contains("error")) {

					if (result[0].contains("exist")) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FileActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
							}
						});
					} else if (result[0].contains("reading")) {
						// Card still reading: re-request the index after 1000 ms while inside the
						// retry window, else show the fail dialog; either way it returns before
						// sorting and notifying the adapter.
						long current_retry_time = System.currentTimeMillis() - gl_retryTimeStart;
						if (current_retry_time < GET_SD_CARD_RETRY_SECOND * 1000) {
							gl_uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									new Thread(new Runnable() {
										public void run() {
											((MessageService) mService).send(cmd.GetIndexFile(0).toString());
										}
									}).start();
								}
							}, 1000);
						} else {
							showGetSDCardFailDialog();
						}
						openProgressLayout(false);
						reader.close();
						return;
					}
				} else if (result[0].contains(".avi") || result[0].contains(".mp4")) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("image", R.drawable.def_photo_img);
					item.put("text", result[0]);
					item.put("thumbnailFinish", false);
					filesList.add(item);
					count++;
				} else {

					// Numeric fields are concatenated until longer than 7 characters, e.g. "1234"
					// then "5678" gives "12345678", parsed as seed 12345678. A string beyond int
					// range makes valueOf throw, which the catch below turns into the end of
					// parsing.
					try {
						Integer tmp = Integer.valueOf(result[0]);
						seed_str += result[0];
					} catch (Exception m) {

					}

					if (seed_str.length() > 7) {
						int device_seed = Integer.valueOf(seed_str);
						int last_device_seed = prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0);
						if (last_device_seed != device_seed) {
							deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
						}
						Log.d("Allen", "deviceCurrentSeed =" + device_seed);
						prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", device_seed).commit();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				lineText = null;
			} catch (Exception e) {
				e.printStackTrace();
				lineText = null;
			}
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Sort entries by file name
		Collections.sort(filesList, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {

				String source = (String) ((Map<String, Object>) arg0).get("text");
				String target = (String) ((Map<String, Object>) arg1).get("text");
				return source.compareTo(target);
			}
		});

		gl_record_file_count = count;

		if (mImageNoData != null) {
			mImageNoData.setVisibility(View.GONE);
		}
		gridViewAdapter.notifyDataSetChanged();

		// An empty index shows the no-data image and hides the overlay; otherwise the first
		// thumbnail pass is posted 10 ms later, after the redraw.
		if (count == 0) {
			mImageNoData.setVisibility(View.VISIBLE);
			gridViewAdapter.notifyDataSetChanged();
			openProgressLayout(false);
		} else {
			gl_uiHandler.postDelayed(addThumbnailItem, 10);
		}
	}

	private void addItemInList(int last_index, int first_index) {
		if (downloadFileUtil == null) {
			return;
		}
	}

	/**
	 * Pairs a grid image view with its position, a path, a resource id and an update flag;
	 * clearImageView drops the view reference.
	 */
	class ImageObject {

		private ImageView iv;
		private boolean mIsupdate;
		private int mResId = 0;
		private int mPosition = 0;
		private String mPath = "";

		private ImageObject(ImageView iv, int position, String path) {
			this.iv = iv;
			this.mIsupdate = false;
			this.mResId = 0;
			this.mPosition = position;
			this.mPath = path;
		}

		public ImageView getImageView() {
			return iv;
		}

		public boolean isUpdate() {
			return mIsupdate;
		}

		public void setUpdateTag(boolean tag) {
			mIsupdate = tag;
		}

		public void setResId(int resid) {
			this.mResId = resid;
		}

		public int getResId() {
			return mResId;
		}

		public void setPath(String path) {
			this.mPath = path;
		}

		public String getPath() {
			return mPath;
		}

		public void clearImageView() {
			iv = null;
		}
	}

	/**
	 * Turns a grid position into a thumbnail request: "c.avi" becomes a DownloadObject for "c.jpg"
	 * with type 4 and that position, queued through putNodeFile. Any exception, such as a position
	 * past the end when fewer cells exist than the visible count, is swallowed and the position
	 * skipped.
	 */
	private void addItemInList(final int uiPosition) {
		if (downloadFileUtil == null) {
			return;
		}

		try {
			String filename = (String) filesList.get(uiPosition).get("text");
			if (filename != null) {
				DownloadObject tmpObject = null;
				if (filename.contains(".avi")) {
					tmpObject = new DownloadObject(filename.replace(".avi", ".jpg"), 4, uiPosition);
				} else if (filename.contains(".mp4")) {
					tmpObject = new DownloadObject(filename.replace(".mp4", ".jpg"), 4, uiPosition);
				} else {
					tmpObject = new DownloadObject(filename.replace(".avi", ".jpg"), 4, uiPosition);
				}
				Log.d("Allen", "tmp name= " + tmpObject.getFileName());
				downloadFileUtil.putNodeFile(tmpObject, 4);
			}
		} catch (Exception e) {

		}
	}
}
