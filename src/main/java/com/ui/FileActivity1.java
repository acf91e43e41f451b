/*
 * Shows the recording files stored on a connected device as a grid of thumbnails, and lets the
 * user download, stream or delete each one. Once MessageService is bound, a file-list request is
 * sent, and the broadcasts that follow drive the receiver. It parses the list file into filesList,
 * sorts it and queues thumbnail downloads for the visible cells through DownloadFileUtil1. Tapping
 * a cell pauses thumbnail downloading, waits for the util to reach state 4 or 0, then opens a
 * dialog whose choices send device commands. Results return as further broadcasts, and most sends
 * run on worker threads that post UI changes back with runOnUiThread or gl_uiHandler.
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
import com.talrinex.smarp.DownloadFileUtil1;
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

public class FileActivity1 extends Activity {

   /**
    * Request code passed to startActivityForResult for the playback screen; onActivityResult
    * matches it to resume thumbnail downloads.
    */
   static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;
   ProgressDialog gl_loading_view;
   GridView mGridView = null;
   ImageView mImageNoData = null;
   ProgressDialog pDialog;
   ProgressDialog pWaitThumDialog;
   SharedPreferences prefs;
   private LayoutInflater mInflater;
   /**
    * Builds the JSON command objects that are serialised with toString() and sent through
    * MessageService.
    */
   DeviceCommand cmd = new DeviceCommand();

   private boolean isBinded = false;
   private Service service;
   /**
    * Starts true and is false only between onResume and onPause; the stream broadcast is ignored
    * while it is true, so playback is only started from a resumed screen.
    */
   private boolean isPause = true;
   /**
    * Backing list for the grid adapter. Each entry holds "image" (placeholder drawable id), "text"
    * (the file name on the device) and "thumbnailFinish" (whether the local JPEG has been seen
    * complete). Indexes into this list are the positions carried in broadcasts and thumbnail
    * requests.
    */
   private List<Map<String, Object>> filesList;
   DownloadFileUtil1 downloadFileUtil;
   /**
    * Resume offset for an interrupted video download, taken from a non-zero "pos" extra and reset
    * to 0 when downloadFile starts a fresh download.
    */
   private int gl_download_pos = 0;
   /**
    * Stamped in onStart; onBackPressed compares against it to drop back presses during the first
    * 500 ms after returning from playback.
    */
   long gl_timeset = 0;
   boolean isFromPreview = false;
   SimpleAdapter gridViewAdapter;
   BitmapFactory.Options options;

   Handler checkDownloadHandler;

   Bitmap[] gl_thumbnail;
   /**
    * Window in seconds, counted from gl_retryTimeStart, during which an "SD card reading" reply
    * makes addItem request the list again.
    */
   private static final int GET_SD_CARD_RETRY_SECOND = 15;
   long gl_retry_base_time = 0;
   /**
    * Number of recordings found by the last addItem run; UpdateUIDataRunnable keeps rescheduling
    * itself while gl_download_thumbnail_index is below it.
    */
   int gl_record_file_count = 0;

   Handler gl_uiHandler;
   RelativeLayout rl_progress_wait;


   int gl_download_thumbnail_index = 0;
   private boolean gl_bGetThumbnail = false;

   private PowerManager.WakeLock mWakeLock;
   long gl_retryTimeStart = 0;

   /**
    * Set or cleared by BROADCAST_DOWNLOAD_FILE according to the status value, and read by
    * BROADCAST_DOWNLOAD_FILE_FINISH to choose between continuing the download chain and reporting
    * failure.
    */
   boolean gl_isDownloadFinish = false;
   /**
    * Video name chosen in the select dialog; its extension decides whether the finished .jpg name
    * is turned back into .avi or .mp4.
    */
   String gl_currentDownloadFile = "";
   boolean gl_isopenRtsp = false;

   private String mCurrentDownloadFile = "";
   /**
    * List index of the file whose delete command was sent; the delete-success branch removes that
    * entry after a bounds check.
    */
   private int mDeletePosition = 0;

   /**
    * Creates and takes the lock only when this activity holds none, so a second onStart without an
    * onStop does not stack locks.
    */
   private void acquireWakeLock() {
      if (mWakeLock == null) {
         PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
         mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
         mWakeLock.acquire();
      }
   }

   private void releaseWakeLock() {
      if (mWakeLock != null && mWakeLock.isHeld()) {
         mWakeLock.release();
         // Dropping the reference lets the next acquireWakeLock create a fresh lock.
         mWakeLock = null;
      }
   }

   /**
    * Visible window of the grid, updated by onScroll and read by addThumbnailItem to choose which
    * positions get thumbnail requests.
    */
   int gl_listFirstVisibleItem = 0;
   int gl_listVisibleItemCount = 0;
   int gl_listTotalItemCount = 0;
   /**
    * When true, the next addThumbnailItem run takes its first-load branch; set in onStart and
    * after a successful delete.
    */
   boolean gl_isAdditemByRenewList = false;


   @Override
   protected void onStart() {
      // Until a scroll event reports real values, three cells from position 0 are treated as
      // visible, so the first thumbnail pass queues positions 2, 1 and 0.
      gl_listFirstVisibleItem = 0;
      gl_listVisibleItemCount = 3;
      gl_listTotalItemCount = 0;
      super.onStart();
      // Paired with releaseWakeLock in onStop, so the screen is held on only while this activity
      // is started.
      acquireWakeLock();
      gl_isopenRtsp = false;
      gl_currentDownloadFile = "";
      gl_isAdditemByRenewList = true;
      gl_timeset = System.currentTimeMillis();
      gl_retry_base_time = System.currentTimeMillis();
   }

   @Override
   protected void onStop() {
      super.onStop();
      releaseWakeLock();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // requestWindowFeature must come before setContentView; Android rejects feature requests
      // once content has been added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      gl_uiHandler = new Handler();
      setContentView(R.layout.activity_file);
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      checkDownloadHandler = new Handler();
      isFromPreview = false;
      mInflater = LayoutInflater.from(this);
      initTitleBar();
      initListView();
      // Binding completes asynchronously: service and downloadFileUtil stay null until
      // conn.onServiceConnected runs, which is why many callers null-check downloadFileUtil.
      doBind();
      options = new BitmapFactory.Options();
      options.inPurgeable = true;
      options.inInputShareable = true;
      // With inSampleSize 2 BitmapFactory decodes at half width and height, so a 1920×1080 source
      // becomes 960×540, a quarter of the pixels.
      options.inSampleSize = 2;

      // register receiver
      registerReceiver(receiver, new IntentFilter("BROADCAST_GET_VIDEO_LIST"), DownloadFileUtil.BROADCAST_PERMISSION, null);
      // Every action is registered on the same receiver instance; onReceive tells them apart by
      // action string, and the single unregisterReceiver in onDestroy removes all of these filters
      // at once.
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
      // Teardown order: the util's own receiver, then the service binding (only if it was
      // established), then this activity's receiver.
      if (downloadFileUtil != null) {
         downloadFileUtil.unRegisterReceiver();
      }
      doUnbind();
      unregisterReceiver(receiver);
   }

   private void initTitleBar() {
      TextView textTitle = (TextView) findViewById(R.id.title_text);
      textTitle.setText(R.string.device_record_file);

      // back button
      LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_title);
      backButton.setVisibility(View.VISIBLE);
      // With no util yet the screen closes at once. Otherwise a worker thread asks the util to
      // stop, shows a non-cancelable wait dialog and polls the util's state before finishing.
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (downloadFileUtil == null) {
               finish();
               return;
            }
            new Thread(new Runnable() {
               @Override
               public void run() {
                  if (downloadFileUtil != null) {
                     downloadFileUtil.setForceStopFlag(true);
                  }
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        pWaitThumDialog = new ProgressDialog(FileActivity1.this);
                        pWaitThumDialog.setMessage(getString(R.string.please_wait));
                        pWaitThumDialog.setCancelable(false);
                        pWaitThumDialog.show();

                     }
                  });
                  // Polls every 100 ms; Count reaching 100 corresponds to about 10 seconds of
                  // waiting, at which point finish() is requested and the polling stops.
                  int Count = 0;
                  // wait until the thumbnail download is finished (4) or idle (0)
                  while (downloadFileUtil.getDownloadState() != 4 && downloadFileUtil.getDownloadState() != 0) {
                     if (Count == 100) {
                        Log.d("Allen", "thumbnail block 10 sec exit");
                        finish();
                        break;
                     }
                     try {
                        Thread.sleep(100);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                     Count++;
                  }

                  // Both the show and this dismiss are posted to the UI thread, so the queue runs
                  // the dismiss after the show.
                  runOnUiThread(new Runnable() {
                     @Override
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
      // Same stop-wait-finish sequence as the title-bar back control, except that the wait dialog
      // stays cancelable; returning true consumes the key-down event.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
         // The key never reaches onBackPressed, so its 500 ms guard is kept here too.
         if (isFromPreview && System.currentTimeMillis() - gl_timeset < 500)
            return true;
         if (downloadFileUtil == null) {
            finish();
            return false;
         }
         new Thread(new Runnable() {
            @Override
            public void run() {
               if (downloadFileUtil != null) {
                  downloadFileUtil.setForceStopFlag(true);
               }
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     pWaitThumDialog = new ProgressDialog(FileActivity1.this);
                     pWaitThumDialog.setMessage(getString(R.string.please_wait));
                     pWaitThumDialog.show();

                  }
               });
               int Count = 0;
               while (downloadFileUtil.getDownloadState() != 4 && downloadFileUtil.getDownloadState() != 0) {
                  if (Count == 100) {
                     Log.d("Allen", "thumbnail block 10 sec exit");
                     finish();
                     break;
                  }
                  try {
                     Thread.sleep(100);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
                  Count++;
               }

               runOnUiThread(new Runnable() {
                  @Override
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

   @Override
   public void onBackPressed() {

      // After playback returns, onStart resets gl_timeset and onActivityResult sets isFromPreview,
      // so back presses within 500 ms of coming back are ignored.
      if (isFromPreview) {
         if (System.currentTimeMillis() - gl_timeset < 500)
            return;
      }
      // Stops the thumbnail download and shows the touch-blocking overlay before leaving.
      if (downloadFileUtil != null) {
         downloadFileUtil.setDownloadState(false);
         downloadFileUtil.setForceStopFlag(true);
      }
      rl_progress_wait.setVisibility(View.VISIBLE);

      super.onBackPressed();

      System.gc();
      checkDownloadHandler.removeCallbacks(UpdateUIDataRunnable);
      finish();
   }

   /**
    * Deletes recursively: a directory's children are removed first because File.delete removes
    * only empty directories. A null listing returns early and leaves that directory in place.
    */
   public void deleteAll(File file) {
      if (!file.exists()) {
         return;
      }

      if (file.isFile()) {
         file.delete();
         return;
      }

      File[] files = file.listFiles();

      if (files == null) {
         return;
      }

      for (int i = 0; i < files.length; i++) {
         deleteAll(files[i]);
      }

      file.delete();
   }

   private void initListView() {

      rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
      // The listener returns true, so the overlay consumes every touch and the grid below cannot
      // be tapped while it is visible.
      rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View arg0, MotionEvent arg1) {

            return true;
         }
      });
      mGridView = (GridView) findViewById(R.id.gridView);
      mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
               // 当不滚动时，显示bitmap
               case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                  // Cancelling before reposting debounces the pass: only a scroll that stays idle
                  // for 500 ms queues thumbnails, and a fling that stops and restarts sooner
                  // queues nothing.
                  gl_uiHandler.removeCallbacks(addThumbnailItem);
                  // A total of 0 means the grid is empty, so no thumbnail pass is scheduled.
                  if (gl_listTotalItemCount == 0)
                     return;

                  if (downloadFileUtil != null) {
                     downloadFileUtil.setPutThumbnailFlag(true);
                     gl_uiHandler.postDelayed(addThumbnailItem, 500);
                  }
                  break;
               default:
                  break;
            }
         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
                              int visibleItemCount, int totalItemCount) {
            gl_listFirstVisibleItem = firstVisibleItem;
            gl_listVisibleItemCount = visibleItemCount;
            gl_listTotalItemCount = totalItemCount;


         }
      });
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view,
                                 int position, long id) {
            // The tap is not handled here; it is sent as a broadcast carrying the file name and
            // list position, and the receiver's BROADCAST_DOWNLOAD branch handles it.
            Intent intent = new Intent("BROADCAST_DOWNLOAD");
            intent.putExtra("filename", (String) (filesList.get(position)).get("text"));
            intent.putExtra("position", position);
            sendBroadcast(intent);
         }

      });

      mImageNoData = (ImageView) findViewById(R.id.image_no_data);

      filesList = new ArrayList<Map<String, Object>>();
      // getView is overridden so each cell is built by hand; the key and view-id arrays passed to
      // SimpleAdapter are not used for binding.
      gridViewAdapter = new SimpleAdapter(FileActivity1.this, filesList, R.layout.gridview_item,
              new String[]{"image", "text"}, new int[]{R.id.image, R.id.text}) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // Recycled cells keep their ViewHolder in the view tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
               convertView = mInflater.inflate(R.layout.gridview_item, null);
               holder = new ViewHolder();
               holder.image = ((ImageView) convertView.findViewById(R.id.image));
               holder.text = ((TextView) convertView.findViewById(R.id.text));
               convertView.setTag(holder);
            } else {
               holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText("" + (filesList.get(position)).get("text"));

            // Thumbnail path: the record name with .avi or .mp4 swapped for .jpg under
            // Const.download_path + "/tmp/record/"; for example "A.mp4" maps to
            // ".../tmp/record/A.jpg". A name with neither extension keeps its own name, because
            // the .avi replace finds nothing.
            File file;
            if (((String) (filesList.get(position)).get("text")).contains(".avi"))
               file = new File(Const.download_path + "/tmp/record/" + ((String) (filesList.get(position)).get("text")).replace(".avi", ".jpg"));
            else if (((String) (filesList.get(position)).get("text")).contains(".mp4"))
               file = new File(Const.download_path + "/tmp/record/" + ((String) (filesList.get(position)).get("text")).replace(".mp4", ".jpg"));
            else
               file = new File(Const.download_path + "/tmp/record/" + ((String) (filesList.get(position)).get("text")).replace(".avi", ".jpg"));

            // Once an entry is flagged finished, the file goes straight to Picasso without being
            // read here again.
            if ((boolean) (filesList.get(position)).get("thumbnailFinish"))
               Picasso.with(FileActivity1.this).load(file).resize(240, 135).noPlaceholder().into(holder.image);
            else {
               // Otherwise the whole file is read into memory to see whether it is complete. An
               // incomplete file leaves the cell with the default photo, and the check repeats on
               // the next bind of this position.
               if (file.exists()) {
                  byte[] Bytes = new byte[(int) file.length()];
                  BufferedInputStream buffer = null;
                  Picasso.with(FileActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
                  // Any failure is swallowed, including a file under two bytes long, where the
                  // end-marker index goes negative; the cell then keeps the default photo.
                  try {
                     buffer = new BufferedInputStream(new FileInputStream(file));
                     buffer.read(Bytes, 0, Bytes.length);

                     buffer.close();
                     // only show the thumbnail once the JPEG end marker (FF D9) has been written
                     if (Bytes[Bytes.length - 2] == ((byte) 0xFF) && Bytes[Bytes.length - 1] == ((byte) 0xD9)) {
                        // 240×135 keeps a 16:9 frame; flagging the entry afterwards means later
                        // binds skip the read.
                        Picasso.with(FileActivity1.this).load(file).resize(240, 135).noPlaceholder().into(holder.image);
                        ((HashMap<String, Object>) filesList.get(position)).put("thumbnailFinish", true);
                     }

                  } catch (Exception e) {
                  }
               } else
                  Picasso.with(FileActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
            }
            return convertView;
         }
      };
      mGridView.setAdapter(gridViewAdapter);


   }

   /**
    * Posted on gl_uiHandler, but the work runs on a new thread. It queues thumbnail requests for
    * the visible positions in DownloadFileUtil1, starts downloading, then hides the overlay.
    * Without a util it only hides the overlay.
    */
   Runnable addThumbnailItem = new Runnable() {

      @Override
      public void run() {
         new Thread(new Runnable() {
            @Override
            public void run() {
               if (downloadFileUtil == null) {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        if (rl_progress_wait != null) {
                           rl_progress_wait.setVisibility(View.GONE);
                           Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                        }
                     }
                  });
                  return;
               }

               // First pass after onStart or a delete: the flag is cleared so later passes take
               // the plain path below, and the overlay is also closed through openProgressLayout.
               if (gl_isAdditemByRenewList) {
                  gl_isAdditemByRenewList = false;
                  // Queueing is bracketed by setPutThumbnailFlag(true) and
                  // setPutThumbnailFlag(false), with setDownloadState(false) first; StartDownload
                  // is called only after the flag is cleared.
                  if (downloadFileUtil != null) {
                     downloadFileUtil.setPutThumbnailFlag(true);
                     downloadFileUtil.setDownloadState(false);
                  }
                  int firstVisibleItem = gl_listFirstVisibleItem;
                  // Positions are queued from the last visible cell down to the first; for example
                  // first 6 with 3 visible queues 8, 7, 6. A position past the end of filesList
                  // throws inside addItemInList and is skipped by its catch.
                  for (int i = gl_listVisibleItemCount + firstVisibleItem - 1; i >= firstVisibleItem; i--) {
                     addItemInList(i);

                  }

                  if (downloadFileUtil != null) {
                     downloadFileUtil.setPutThumbnailFlag(false);
                     downloadFileUtil.StartDownload();
                  }
                  openProgressLayout(false);
                  runOnUiThread(new Runnable() {
                     public void run() {
                        if (rl_progress_wait != null) {
                           rl_progress_wait.setVisibility(View.GONE);
                           Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                        }
                     }
                  });

                  return;

               }

               if (downloadFileUtil != null) {
                  downloadFileUtil.setPutThumbnailFlag(true);
                  downloadFileUtil.setDownloadState(false);
               }
               int firstVisibleItem = gl_listFirstVisibleItem;
               for (int i = gl_listVisibleItemCount + firstVisibleItem - 1; i >= firstVisibleItem; i--) {
                  if (downloadFileUtil != null) {
                     addItemInList(i);
                  }
               }


               downloadFileUtil.setPutThumbnailFlag(false);
               downloadFileUtil.StartDownload();

               runOnUiThread(new Runnable() {
                  public void run() {
                     if (rl_progress_wait != null) {
                        rl_progress_wait.setVisibility(View.GONE);
                        Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                     }
                  }
               });

            }
         }).start();


      }
   };

   /**
    * Dispatcher for the service's replies and for this activity's own tap broadcast; onReceive
    * runs on the main thread, so the long waits and device sends are pushed onto worker threads.
    */
   BroadcastReceiver receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();


         // Progress updates return early so they skip closeProgressDialog below, which would
         // otherwise close the download progress dialog on every update.
         if (action.equals("broadcast_download_percent")) {
            int percent = intent.getIntExtra("percent", 0);
            if (rl_progress_wait.getVisibility() == View.VISIBLE)
               rl_progress_wait.setVisibility(View.GONE);

            if (pDialog != null) {
               pDialog.setProgress(percent);
            }

            return;
         }

         // Every other action first closes whichever pDialog is showing, either the "get data"
         // dialog or the download dialog.
         closeProgressDialog();

         if (action.equals("BROADCAST_GET_VIDEO_LIST")) {

            intent.getIntExtra("status", 1);
            // The list is rebuilt from scratch: entries are cleared, Picasso's cache is emptied so
            // thumbnails stored under the same path are loaded again, and addItem reparses the
            // list file.
            filesList.clear();

            new Thread() {

               public void run() {

                  // Acknowledges the list file on a worker thread; if that send fails, the same
                  // command is sent once more 1 second later through sendCmdToDevice.
                  final boolean ret = ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7).toString());
                  gl_uiHandler.postDelayed(new Runnable() {
                     public void run() {
                        if (!ret)
                           sendCmdToDevice(cmd.DownloadFileFinish("filelist.txt", 7));
                     }
                  }, 1000);


               }
            }.start();


            Clear.ClearCache(Picasso.with(FileActivity1.this));
            addItem(Const.file_list_path);
            gl_download_thumbnail_index = 0;


         } else if (action.equals("BROADCAST_DOWNLOAD")) {
            String filename = intent.getStringExtra("filename");
            // Defaults to -1 when the extra is missing; the position is later stored as
            // mDeletePosition, whose removal check rejects -1.
            final int position = intent.getIntExtra("position", -1);

            // Thumbnail downloading is stopped first. After 700 ms a worker thread polls until the
            // util reports state 4 or 0, and only then hides the overlay and opens the select
            // dialog.
            if (downloadFileUtil != null)
               downloadFileUtil.setForceStopFlag(true);
            rl_progress_wait.setVisibility(View.VISIBLE);
            gl_uiHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  new Thread(new Runnable() {
                     @Override
                     public void run() {
                        if (downloadFileUtil != null) {

                           int Count = 0;
                           while (downloadFileUtil.getDownloadState() != 4 && downloadFileUtil.getDownloadState() != 0) {
                              Log.d("allen", "Retry count =" + Count);
                              try {
                                 Thread.sleep(100);
                              } catch (InterruptedException e) {
                                 e.printStackTrace();
                              }
                              Count++;
                           }
                        }
                        runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              rl_progress_wait.setVisibility(View.GONE);
                              openSelectDialog(
                                      getString(R.string.select_mode_title),
                                      getString(R.string.select_mode_message),
                                      filename, position);
                           }
                        });
                     }
                  }).start();
               }
            }, 700);

         } else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
            String filename = intent.getStringExtra("filename");
            final int status = intent.getIntExtra("status", 1);
            final int tag = intent.getIntExtra("tag", 0);

            // Tag 1 replies are ignored entirely: no flag change and no acknowledgement.
            if (tag == 1) {

               return;
            }
            // The status decides gl_isDownloadFinish: 69376 sets it, any other status clears it.
            if (status == 69376) {

               gl_isDownloadFinish = true;
            } else if (status == 17760513) {
               // For 17760513 an error toast is shown and, for an .avi name, the local file under
               // MessageService.RECORD_FILE_THUMBNAIL with "avi" replaced by "jpg" is deleted; only
               // the name's last part is taken, so the path stays in that folder.
               runOnUiThread(new Runnable() {
                  public void run() {
                     Toast.makeText(FileActivity1.this, getString(R.string.device_error), Toast.LENGTH_SHORT).show();
                     if (rl_progress_wait.getVisibility() == View.VISIBLE)
                        rl_progress_wait.setVisibility(View.GONE);
                  }
               });

               if (filename.contains("avi")) {
                  mCurrentDownloadFile = filename;
                  final String path;

                  if (filename.contains("avi"))
                     path = MessageService.RECORD_FILE_THUMBNAIL + "/" + new File(filename).getName().replace("avi", "jpg");
                  else if (filename.contains("mp4"))
                     path = MessageService.RECORD_FILE_THUMBNAIL + "/" + new File(filename).getName().replace("mp4", "jpg");
                  else
                     path = "";
                  File origin_pic = new File(path);
                  if (origin_pic.exists()) {
                     origin_pic.delete();
                  }
               }
               gl_isDownloadFinish = false;
            } else if (status == 1110033) {
               int pos = intent.getIntExtra("pos", 0);

               // A pos of 0 keeps the previous resume offset.
               if (pos != 0)
                  gl_download_pos = pos;
               gl_isDownloadFinish = false;
            } else
               gl_isDownloadFinish = false;

            final String finalFileName = filename;

            Runnable sender = new Runnable() {
               public void run() {
                  ((MessageService) service).send(cmd.DownloadFileFinish(finalFileName, 2, tag).toString());
               }
            };
            Thread thread = new Thread(sender);

            // The acknowledgement DownloadFileFinish(name, 2, tag) is built for every reply but
            // sent only for tags 0, 2 and 3.
            if (tag == 0 || tag == 2 || tag == 3) {
               thread.start();
            }

         } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
            intent.getIntExtra("status", 1);
            final String filename = intent.getStringExtra("filename");
            final int tag = intent.getIntExtra("tag", 0);
            // Tag 2 ends the thumbnail step of a user download. On success the video name is
            // derived from the .jpg name and downloaded; for example "A.jpg" with
            // gl_currentDownloadFile "A.mp4" becomes "A.mp4". On failure the overlay goes, a toast
            // is shown and thumbnail downloading restarts.
            if (tag == 2) {

               if (gl_isDownloadFinish) {

                  String download_file = "";
                  if (gl_currentDownloadFile.contains("avi"))
                     download_file = filename.replace("jpg", "avi");
                  else if (gl_currentDownloadFile.contains("mp4"))
                     download_file = filename.replace("jpg", "mp4");


                  downloadFile(download_file);
               } else {
                  rl_progress_wait.setVisibility(View.GONE);
                  MessageToast.show2(FileActivity1.this, 1110033);
                  startDownloadThumbnail();
               }
            } else if (tag == 3) {
               // Tag 3 ends the video download: success clears gl_currentDownloadFile and restarts
               // thumbnails, and failure offers to continue from gl_download_pos.
               if (gl_isDownloadFinish) {
                  gl_currentDownloadFile = "";
                  MessageToast.show2(FileActivity1.this, 69376);
                  startDownloadThumbnail();
               } else {

                  openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), filename, gl_download_pos);
                  MessageToast.show2(FileActivity1.this, 1110033);
               }
            }

         } else if (action.equals("BROADCAST_DELETE_FILE")) {
            int status = intent.getIntExtra("status", 1);

            MessageToast.show2(FileActivity1.this, status);

            downloadFileUtil.setForceStopFlag(false);

            // Only status 69888 removes the entry; the removal is posted to the UI thread, and
            // gl_isAdditemByRenewList is set so the next thumbnail pass takes the first-load path.
            // Whatever the status, thumbnail downloading is restarted after the branch.
            if (status == 69888) {

               gl_isAdditemByRenewList = true;
               new Thread() {
                  @Override
                  public void run() {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
               downloadFileUtil.StartDownload();
            }

         } else if (action.equals("BROADCAST_STREAM_VIDEO")) {
            // Acts only while resumed and when the "live" extra is 0: it opens RTSPClient2 in
            // playback mode for the file and finishes this screen.
            if (isPause)
               return;
            String streamName = intent.getStringExtra("filename");
            int isLive = intent.getIntExtra("live", 1);
            if (isLive == 0) {
               intent = new Intent(FileActivity1.this, RTSPClient2.class);
               intent.putExtra("isPlayback", true);
               intent.putExtra("playbackFile", streamName);
               intent.putExtra("type", 0);
               startActivity(intent);
               finish();
            }
         } else if (action.equals("broadcast_socket_connect")) {

         } else if (action.equals("BROADCAST_RENEW_LIST")) {
            intent.getStringExtra("filename");
            intent.getIntExtra("position", 0);
            // The extras are read but not used; the refresh re-runs getView, which is where newly
            // completed thumbnail files get picked up.
            gridViewAdapter.notifyDataSetChanged();
         } else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
            closeProgressDialog();
         } else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
            closeProgressDialog();
         }

      }
   };

   /**
    * Set by every select-dialog button that proceeds; the dismiss listener restarts thumbnail
    * downloading only when it is still false, meaning the dialog closed without a choice.
    */
   boolean gl_isCancelByOption = false;

   /**
    * Shows a non-cancelable loading dialog, refreshes the grid and has UpdateUILoadingOffRunnable
    * dismiss it 1 s later. It reposts itself every 5 s while gl_download_thumbnail_index <
    * gl_record_file_count.
    */
   Runnable UpdateUIDataRunnable = new Runnable() {

      @Override
      public void run() {
         gl_loading_view = ProgressDialog.show(FileActivity1.this, getString(R.string.loading),
                 getString(R.string.update_view_please_wait), false, false);
         gl_loading_view.setCancelable(false);
         gl_loading_view.setCanceledOnTouchOutside(false);
         gridViewAdapter.notifyDataSetChanged();
         checkDownloadHandler.postDelayed(UpdateUILoadingOffRunnable, 1000);
         if (gl_download_thumbnail_index < gl_record_file_count)
            checkDownloadHandler.postDelayed(UpdateUIDataRunnable, 5000);


      }
   };


   Runnable UpdateUILoadingOffRunnable = new Runnable() {

      @Override
      public void run() {
         gl_loading_view.dismiss();
      }

   };

   private void startDownloadThumbnail() {

      // The force-stop flag is cleared on the calling thread before StartDownload is called on a
      // new thread.
      downloadFileUtil.setForceStopFlag(false);
      new Thread(new Runnable() {
         @Override
         public void run() {
            if (downloadFileUtil != null) {
               downloadFileUtil.StartDownload();
            }
         }
      }).start();

   }

   private void openProgressLayout(final boolean open) {
      // Callable from worker threads: the visibility change is always posted to the UI thread, and
      // it does nothing before the overlay has been looked up.
      runOnUiThread(new Runnable() {
         public void run() {
            if (rl_progress_wait == null) return;
            if (open)
               rl_progress_wait.setVisibility(View.VISIBLE);
            else
               rl_progress_wait.setVisibility(View.GONE);
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Return from the playback screen opened by the select dialog: marks isFromPreview for the
      // back-press guard and resumes thumbnail downloads. resultCode and data are not read.
      if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
         isFromPreview = true;
         downloadFileUtil.setForceStopFlag(false);
         downloadFileUtil.StartDownload();
      }

   }

   /**
    * Offered when a video download finishes unsuccessfully. OK reopens the progress dialog and
    * resends the download for filename from pos, with setDownloadFile(filename, true); Cancel
    * restarts thumbnail downloading and calls deleteRecordFile on the service.
    */
   private void openDownloadContinueDialog(String title, String message, final String filename, final int pos) {
      CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
      builder.setTitle(title);

      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.layout_dialog, null);
      ((TextView) layout.findViewById(R.id.text_message)).setText(message);
      builder.setView(layout);

      builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            new Thread() {
               @Override
               public void run() {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        closeProgressDialog();
                        openDownloadProgressDialog(filename);
                     }
                  });

                  ((MessageService) service).setDownloadFile(filename, true);
                  ((MessageService) service).setDownloadFileType(0);

                  // Same command as downloadFile, except that pos replaces the 0 in the second
                  // argument.
                  boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, pos, 0, 3).toString());
                  if (!ret) {
                     runOnUiThread(new Runnable() {
                        public void run() {
                           closeProgressDialog();
                           Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }
                     });
                  }
               }
            }.start();
         }
      });
      builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startDownloadThumbnail();
            Log.d("Allen", "testxxx mCurrentDownloadFile =" + mCurrentDownloadFile);
            ((MessageService) service).deleteRecordFile();
         }
      });

      CamAlertDialog dialog = builder.show();
      dialog.setCanceledOnTouchOutside(false);
   }

   /**
    * Starts a full video download: opens the horizontal progress dialog fed by
    * "broadcast_download_percent", registers the file with the service as type 0 and sends
    * DownloadFile(filename, 0, 0, 3). The receiver then handles its finish under tag 3.
    */
   private void downloadFile(final String filename) {
      new Thread() {
         @Override
         public void run() {
            runOnUiThread(new Runnable() {
               public void run() {
                  closeProgressDialog();
                  openDownloadProgressDialog(filename);
               }
            });

            ((MessageService) service).setDownloadFile(filename, false);
            ((MessageService) service).setDownloadFileType(0);

            boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 0, 3).toString());
            // The resume offset is reset whether or not the send succeeded.
            gl_download_pos = 0;
            if (!ret) {
               runOnUiThread(new Runnable() {
                  public void run() {
                     closeProgressDialog();
                     Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                  }
               });
            }
         }
      }.start();
   }

   /**
    * Sends on a new thread and does not check the result.
    */
   private void sendCmdToDevice(final JSONObject obj) {
      Thread sender = new Thread(new Runnable() {
         @Override
         public void run() {
            ((MessageService) service).send(obj.toString());
         }
      });
      sender.start();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (gl_isopenRtsp) {
         gl_isopenRtsp = false;
      }
   }

   boolean isRTSPclick = false;

   /**
    * Three choices for a tapped file. Download fetches the .jpg thumbnail first (type 5,
    * DownloadFile(name, 0, 4, 2)) and remembers the video in gl_currentDownloadFile, and the tag 2
    * finish then starts the video. RTSP opens playback for a result. Delete sends DeleteFile and
    * records the position.
    */
   private void openSelectDialog(String title, String message, final String filename, final int position) {
      CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
      builder.setTitle(title);
      gl_isCancelByOption = false;
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.layout_dialog, null);
      ((TextView) layout.findViewById(R.id.text_message)).setText(message);
      isRTSPclick = false;

      builder.setView(layout);

      builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Needs at least 200 MB free on external storage. This return comes before
            // gl_isCancelByOption is set, so the dismiss listener will restart thumbnail
            // downloading.
            if (getSDCardFreeSize() < 200) {
               runOnUiThread(new Runnable() {
                  public void run() {
                     Toast.makeText(FileActivity1.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();
                  }
               });
               return;
            }
            gl_isCancelByOption = true;

            // After a 200 ms delay a worker thread sends the thumbnail request; the overlay is
            // shown only if the send succeeded.
            gl_uiHandler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  String download_file = "";
                  if (filename.contains("avi"))
                     download_file = filename.replace("avi", "jpg");
                  else if (filename.contains("mp4"))
                     download_file = filename.replace("mp4", "jpg");

                  gl_currentDownloadFile = filename;

                  final String filename_final = download_file;
                  new Thread(new Runnable() {
                     public void run() {
                        ((MessageService) service).setDownloadFile(filename_final, false);
                        ((MessageService) service).setDownloadFileType(5);
                        boolean ret = ((MessageService) service).send(cmd.DownloadFile(filename_final, 0, 4, 2).toString());

                        if (ret) {
                           runOnUiThread(new Runnable() {
                              public void run() {
                                 rl_progress_wait.setVisibility(View.VISIBLE);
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
         public void onClick(DialogInterface dialog, int which) {
            // Blocks a second tap from launching a second playback screen; openSelectDialog resets
            // the guard each time it builds a dialog.
            if (isRTSPclick)
               return;
            isRTSPclick = true;
            gl_isCancelByOption = true;
            gl_isopenRtsp = true;
            Intent intent = new Intent(FileActivity1.this, RTSPClient2.class);
            intent.putExtra("isPlayback", true);
            intent.putExtra("playbackFile", filename);
            intent.putExtra("type", 0);
            startActivityForResult(intent, RTSPCLIENT_ACTIVITY_RESULT_CODE);

         }
      });
      builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            new Thread() {
               @Override
               public void run() {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                     }
                  });

                  ((MessageService) service).setDownloadFile(filename, false);
                  // mDeletePosition is updated only when this send succeeds.
                  boolean ret = ((MessageService) service).send(cmd.DeleteFile(filename, 0).toString());

                  if (!ret) {
                     runOnUiThread(new Runnable() {
                        public void run() {
                           closeProgressDialog();
                           Toast.makeText(FileActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                        }
                     });
                  } else {
                     mDeletePosition = position;
                  }
               }
            }.start();
            gl_isCancelByOption = true;
         }
      });
      final CamAlertDialog dialog = builder.show();
      // Dismissal without a choice, by back or by the outside touch enabled below, resumes
      // thumbnail downloading.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

         @Override
         public void onDismiss(DialogInterface dialog) {
            if (!gl_isCancelByOption) {
               downloadFileUtil.setForceStopFlag(false);
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                     if (downloadFileUtil != null) {
                        downloadFileUtil.StartDownload();
                     }
                  }
               }).start();
            }
         }
      });
      dialog.setCanceledOnTouchOutside(true);
   }

   /**
    * Returns available external-storage space in MB, or 0 when storage is not mounted. For example
    * 1,000,000 available blocks of 4096 bytes give 4,096,000,000 / 1024 / 1024 = 3906 MB, since
    * integer division truncates.
    */
   public long getSDCardFreeSize() {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         File sdcardDir = Environment.getExternalStorageDirectory();
         StatFs sf = new StatFs(sdcardDir.getPath());
         long lBlockCount = sf.getBlockCount();
         long lBlockSize = sf.getBlockSize();
         long lAvailableBlocks = sf.getAvailableBlocks();
         long lFreeBlocks = sf.getFreeBlocks();
         long TotalSize = lBlockCount * lBlockSize / 1024 / 1024;
         return lAvailableBlocks * lBlockSize / 1024 / 1024;
      }
      return 0;
   }

   /**
    * Shown by addItem when the device still reports the SD card as being read after the retry
    * window; OK also closes this screen.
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
      builder.show().setCanceledOnTouchOutside(false);
   }

   /**
    * Determinate 0–100 dialog whose progress the receiver sets from "percent" extras; a null
    * number format hides the "x/100" count.
    */
   private void openDownloadProgressDialog(String fileName) {
      pDialog = new ProgressDialog(this);
      pDialog.setTitle(fileName + " " + getString(R.string.downloading));
      pDialog.setIndeterminate(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pDialog.setMax(100);
      pDialog.setCancelable(false);
      pDialog.setProgressNumberFormat(null);
      pDialog.setCanceledOnTouchOutside(false);
      pDialog.show();
   }

   private void doBind() {
      Intent intent = new Intent();
      intent.setClass(this, MessageService.class);
      // BIND_AUTO_CREATE creates MessageService if it is not running; conn receives the binder.
      isBinded = bindService(intent, conn, BIND_AUTO_CREATE);
   }

   private void doUnbind() {
      // isBinded becomes true once bindService goes through, so a screen left before the
      // connection is made unbinds too, and unbindService runs only for a bound connection.
      if (isBinded) {
         // Detach our existing connection.
         unbindService(conn);
         isBinded = false;
      }
   }

   private void openProgressDialog(String title, String message) {
      // Shares pDialog with the download dialog; opening either one replaces the reference, so
      // closeProgressDialog reaches only the latest.
      pDialog = new ProgressDialog(this);
      pDialog.setTitle(title);
      pDialog.setMessage(message);
      pDialog.setIndeterminate(true);
      pDialog.show();
   }

   private void closeProgressDialog() {
      if (pDialog != null) {
         if (pDialog.isShowing())
            pDialog.dismiss();
      }
   }

   private ServiceConnection conn = new ServiceConnection() {
      // Stores the service and creates the thumbnail util with type 4. On a worker thread it shows
      // the "get data" dialog, calls getList and sends GetVideoList. gl_retryTimeStart is stamped
      // after the send, and addItem measures its SD-card retry window from it.
      public void onServiceConnected(ComponentName name, IBinder binder) {
         isBinded = true;
         service = ((MessageService.ServiceBinder) binder).getService();
         downloadFileUtil = new DownloadFileUtil1((MessageService) service, FileActivity1.this);
         downloadFileUtil.setDownloadThumbnailType(4);

         // get data from Device
         new Thread() {
            public void run() {
               runOnUiThread(new Runnable() {
                  public void run() {
                     openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                  }
               });
               ((MessageService) service).getList();
               final boolean ret = ((MessageService) service).send(cmd.GetVideoList().toString());
               gl_retryTimeStart = System.currentTimeMillis();
               if (!ret) {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        closeProgressDialog();
                        Toast.makeText(FileActivity1.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                     }
                  });
               }
            }
         }.start();
      }

      public void onServiceDisconnected(ComponentName name) {
         isBinded = false;
      }
   };

   /**
    * Parses the device's list file on the calling main thread, one comma-separated line per record
    * with the name in the first field. Lines containing "txt" are skipped, "error" lines report a
    * missing card or trigger a retry, numeric lines form the record seed, and other lines become
    * grid entries. The list is then sorted and the first thumbnail pass scheduled.
    */
   private void addItem(String file_path) {
      // get List from file
      File file = new File(file_path);
      if (!file.exists()) {
         openProgressLayout(false);
         return;
      }

      FileInputStream fStream;
      try {
         fStream = new FileInputStream(file);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         openProgressLayout(false);
         return;
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(fStream));
      String line = "";
      String deviceCurrentSeed = "";
      int record_count = 0;
      // Normal paths end with continue or break; only an exception reaches line = null, which
      // stops reading and keeps the entries collected so far.
      while (line != null) {
         try {
            line = reader.readLine();
            if (line == null)
               break;
            final String[] result = line.split(",");
            Log.d("Allen", "result name  =" + result[0]);

            if (result[0].contains("txt"))
               continue;


            if (result[0].contains("error")) {

               if (result[0].contains("exist")) {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        Toast.makeText(FileActivity1.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                     }
                  });

               } else if (result[0].contains("reading")) {
                  // SD card is still being read: retry for a limited time, then give up
                  if (System.currentTimeMillis() - gl_retryTimeStart < GET_SD_CARD_RETRY_SECOND * 1000) {
                     // Within GET_SD_CARD_RETRY_SECOND of the first request, the list is requested
                     // again 1 s later; after that the failure dialog is shown. Either way parsing
                     // stops here.
                     gl_uiHandler.postDelayed(new Runnable() {
                        public void run() {
                           new Thread(new Runnable() {
                              public void run() {
                                 ((MessageService) service).send(cmd.GetVideoList().toString());
                              }
                           }).start();
                        }
                     }, 1000);
                  } else
                     showGetSDCardFailDialog();
                  openProgressLayout(false);
                  reader.close();
                  return;
               }
               continue;
            }

            Log.d("Allen", "aaaa result =" + result[0]);

            // numeric lines make up the device's record seed
            if (!(result[0].contains(".avi")) && !(result[0].contains(".mp4"))) {
               // Lines that parse as integers are appended to the seed string; any other line is
               // ignored here.
               try {
                  Integer.valueOf(result[0]);
                  deviceCurrentSeed += result[0];

               } catch (Exception mException) {

               }
               // Once the seed string exceeds 7 characters it is parsed and compared with the
               // stored seed, and a change wipes MessageService.RECORD_THUMBNAILPICTURE_TEMP
               // before the new value is saved. For example "1234" then "5678" gives 12345678. A
               // string too large for an int throws and ends reading through the outer catch.
               if (deviceCurrentSeed.length() > 7) {
                  int itemp = Integer.valueOf(deviceCurrentSeed);
                  if (prefs.getInt("SHARED_PREFERENCE_RECORD_SEED", 0) != itemp)
                     deleteAll(new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP));
                  Log.d("Allen", "deviceCurrentSeed =" + itemp);
                  prefs.edit().putInt("SHARED_PREFERENCE_RECORD_SEED", itemp).commit();
               }

               continue;
            }

            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", R.drawable.def_photo_img);
            item.put("text", result[0]);
            item.put("thumbnailFinish", false);

            filesList.add(item);
            record_count++;
            continue;
         } catch (IOException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }
         line = null;
      }
      try {
         reader.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Plain String.compareTo order, which is case-sensitive: "B.avi" sorts before "a.avi"
      // because uppercase letters come first.
      Collections.sort(filesList, new Comparator<Object>() {
         public int compare(Object object1, Object object2) {

            String val1 = ((String) ((Map<String, Object>) object1).get("text"));
            String val2 = ((String) ((Map<String, Object>) object2).get("text"));

            return val1.compareTo(val2);
         }
      });
      gl_record_file_count = record_count;
      if (mImageNoData != null)
         mImageNoData.setVisibility(View.GONE);
      gridViewAdapter.notifyDataSetChanged();

      // An empty result shows the no-data image and hides the overlay. Otherwise any pending
      // thumbnail pass is cancelled and a new one posted after 10 ms.
      if (record_count == 0) {
         mImageNoData.setVisibility(View.VISIBLE);
         gridViewAdapter.notifyDataSetChanged();
         runOnUiThread(new Runnable() {
            public void run() {
               if (rl_progress_wait != null) {
                  rl_progress_wait.setVisibility(View.GONE);
                  Log.d("Allen", "setrl_progress_wait.setVisibility(View.GONE) 1111");
               }
            }
         });

      } else {

         gl_uiHandler.removeCallbacks(addThumbnailItem);
         gl_uiHandler.postDelayed(addThumbnailItem, 10);

      }
   }

   private void addItemInList(int pos, int count) {
   }

   /**
    * Queues a thumbnail request for one list position: the record name with .avi or .mp4 replaced
    * by .jpg, wrapped in a DownloadObject with type 4 and the position. Out-of-range positions and
    * other failures are caught and skipped.
    */
   private void addItemInList(int pos) {
      if (downloadFileUtil != null) {
   	   DownloadObject object = null;

   	   String downloadFileName = "";

		   try {
			   String name = (String) (filesList.get(pos)).get("text");

			   if (name != null) {
				   if (name.contains(".avi")) {
					   downloadFileName = name.replace(".avi", ".jpg");
					   object = new DownloadObject(downloadFileName, 4, pos);
			   } else if (name.contains(".mp4")) {
					   downloadFileName = name.replace(".mp4", ".jpg");
					   object = new DownloadObject(downloadFileName, 4, pos);
			   } else {
					   downloadFileName = name.replace(".avi", ".jpg");
					   object = new DownloadObject(downloadFileName, 4, pos);
			   }

				   downloadFileUtil.putNodeFile(object, 4);
			   }

		   } catch (Exception e) {
		   }
      }
   }


   /**
    * Pairs an image view with a list position and a path, plus an update flag and a resource id;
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
         return this.iv;
      }

      public boolean isUpdate() {
         return this.mIsupdate;
      }

      public void setUpdateTag(boolean isUpdate) {
         this.mIsupdate = isUpdate;
      }

      public void setResId(int resId) {
         this.mResId = resId;
      }

      public int getResId() {
         return this.mResId;
      }

      public void setPath(String path) {
         this.mPath = path;
      }

      public String getPath() {
         return this.mPath;
      }

      public void clearImageView() {
         this.iv = null;
      }
   }

   /**
    * Caches a cell's image and text views in the view tag so recycled cells skip findViewById.
    */
   private class ViewHolder {
      ImageView image;
      TextView text;
   }
}
