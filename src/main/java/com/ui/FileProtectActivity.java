/*
 * Lists the protected recordings kept on a connected device and lets the user download, play back
 * or delete each one. Binding to MessageService triggers an index request, and the
 * BROADCAST_GET_INDEX_FILE reply makes addItem parse the local index file into the sorted
 * className array and into list rows of nine recordings each. addThumbnailItem then queues
 * thumbnail names for the rows on screen into DownloadFileUtil, which exists only after the
 * service connects, so most paths check it for null first. Device replies come back as broadcasts
 * to the single receiver, which drives the download, resume and delete dialogs through shared gl_
 * flags that both worker threads and the UI thread write.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.component.gridviewlist.ListViewAdapter;
import com.component.gridviewlist.ListViewData;
import com.dash.Const;
import com.device.DeviceCommand;
import com.talrinex.smarp.DownloadFileUtil;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
import com.bravador.RTSPClient2;
import com.service.MessageService;
import com.util.CamAlertDialog;
import com.util.MessageToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Most work runs on short-lived threads that call back through runOnUiThread, so the gl_ fields
 * below are read and written from several threads without locking.
 */
public class FileProtectActivity extends Activity {

    /**
     * Shows one row per group of nine recordings; its scroll listener drives thumbnail loading.
     */
    ListView mListView = null;

    ImageView mImageNoData = null;

    /**
     * Backing list shared with listViewAdapter; addItem appends one entry per nine recordings and
     * the index broadcast clears it, so each change must be followed by notifyDataSetChanged.
     */
    List<ListViewData> mListViewData = new ArrayList<ListViewData>();

    ListViewAdapter listViewAdapter;

    /**
     * Holds whichever dialog was opened last, the indeterminate "get data" one or the download
     * progress bar; each open replaces the reference, so closeProgressDialog only reaches the
     * newest.
     */
    ProgressDialog pDialog;
    /**
     * Shown while leaving the screen, until the thumbnail download reports that it has stopped.
     */
    ProgressDialog pWaitThumDialog;

    /**
     * Resume position taken from a BROADCAST_DOWNLOAD_FILE with status 1110033 and handed to the
     * continue-download dialog; downloadFile resets it to 0 for a fresh start.
     */
    private int gl_download_pos = 0;

    /**
     * Builds the JSON commands that are sent as text through the bound service.
     */
    DeviceCommand cmd = new DeviceCommand();
    /**
     * True from a bindService that went through until unbinding, so a screen left before the
     * service is connected unbinds too; doUnbind checks it so it never unbinds twice.
     */
    private boolean isBinded = false;
    /**
     * Time of the last onStart; onBackPressed compares against it to ignore a back press that
     * comes right after returning from playback.
     */
    long gl_timeset = 0;
    /**
     * Set by onActivityResult after the playback screen returns; it enables the 500 ms back-press
     * guard.
     */
    boolean isFromPreview = false;
    /**
     * Time the first index request was sent; addItem retries an "sd card reading" reply only while
     * less than 15000 ms have passed since then.
     */
    long gl_retryTimeStart = 0;

    /**
     * Number of recordings kept from the last index file, which is also the size of gl_thumbnail.
     */
    int gl_record_file_count = 0;
    /**
     * Slot in gl_thumbnail that getThumbnail fills; reset to 0 whenever a new index arrives.
     */
    int gl_download_thumbnail_index = 0;
    /**
     * Written by BROADCAST_DOWNLOAD_FILE from its status and read by
     * BROADCAST_DOWNLOAD_FILE_FINISH to choose the next step, so the first broadcast must arrive
     * before the second.
     */
    boolean gl_isDownloadFinish = false;
    boolean gl_isDownLoadCmdFail = false;
    /**
     * Name of the recording last chosen for download from the select dialog.
     */
    String gl_currentDownloadFile = "";
    /**
     * Set when playback is launched and cleared again in onRestart.
     */
    boolean gl_isopenRtsp = false;

    /**
     * Last values from onScroll; addThumbnailItem reads them as row indexes, not recording
     * indexes.
     */
    int gl_listFirstVisibleItem = 0;
    int gl_listVisibleItemCount = 0;
    int gl_listTotalItemCount = 0;
    /**
     * When true, addThumbnailItem queues the first three rows instead of the visible ones; set in
     * onStart and after a successful delete, cleared when consumed.
     */
    boolean gl_isAdditemByRenewList = false;
    /**
     * Both are created in onCreate on the main thread, so runnables posted to them run on the UI
     * thread.
     */
    Handler gl_uiHandler,checkDownloadHandler;
    /**
     * Stops a second tap on the playback button from starting a second playback screen; reset each
     * time the select dialog opens.
     */
    boolean isRTSPclick = false;
    /**
     * Full-screen wait overlay; its touch listener swallows every touch so the list cannot be used
     * while it shows.
     */
    RelativeLayout rl_progress_wait;
    /**
     * Value from the latest BROADCAST_SEED; if it differs from the stored preference, cached
     * protect thumbnails are deleted when the next index arrives.
     */
    int gl_global_seed = 0;
    /**
     * One bitmap per recording; every row holds the same array, so a change to one slot shows in
     * whichever row covers it.
     */
    Bitmap[] gl_thumbnail;
    ProgressDialog gl_loading_view;//loading

    static final int RTSPCLIENT_ACTIVITY_RESULT_CODE = 0;

    /**
     * Created in onServiceConnected and otherwise null, which is why callers check it before use.
     */
    DownloadFileUtil downloadFileUtil;

    /**
     * Any return from the playback screen, whatever the result, arms the back-press guard in
     * onBackPressed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RTSPCLIENT_ACTIVITY_RESULT_CODE) {
            isFromPreview = true;
        }
    }

    /**
     * Used to wake up the screen
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Acquire lock
     */
    private void acquireWakeLock() {
        // A lock is only created when none is held, so repeated onStart calls do not stack locks;
        // its tag is the class's canonical name.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                    , this
                    .getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Given the lock
     */
    private void releaseWakeLock() {
        // Checking isHeld avoids releasing a lock that was already released; nulling it lets
        // acquireWakeLock build a fresh one next time.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Records the start time for the back-press guard and forces the next thumbnail pass to reload
     * the first rows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        gl_timeset = System.currentTimeMillis();
        gl_isAdditemByRenewList = true;
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    SharedPreferences prefs;

    /**
     * Handlers are made before initListView because the scroll listener posts to gl_uiHandler, and
     * doBind only starts an asynchronous connection, so downloadFileUtil is still null when
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        gl_uiHandler=new Handler();
        checkDownloadHandler=new Handler();
        isFromPreview = false;
        initTitleBar();
        initListView();
        doBind();
        // Thumbnails are decoded at half width and half height, so a 640x480 image becomes 320x240
        // and uses a quarter of the memory.
        options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 2;
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes all eleven registrations.
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_DOWNLOAD"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_DELETE_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("broadcast_download_percent"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_SD_CARD_IS_READING"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_RENEW_LIST"), DownloadFileUtil.BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, new IntentFilter("BROADCAST_SEED"), DownloadFileUtil.BROADCAST_PERMISSION, null);
    }

    /**
     * Drops a pending download watchdog, releases the download helper's receivers, unbinds the
     * service and then drops this screen's receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        checkDownloadHandler.removeCallbacksAndMessages(null);
        if (this.downloadFileUtil != null)
            this.downloadFileUtil.unRegisterReceiver();
        doUnbind();
        this.unregisterReceiver(this.receiver);
    }

    /**
     * Sets the title and wires the title bar's back area; leaving must wait for the thumbnail
     * download to stop, so the wait runs on a worker thread instead of blocking the UI.
     */
    private void initTitleBar() {
        TextView titleText = (TextView) this.findViewById(R.id.title_text);
        titleText.setText(R.string.device_protect_file);
        LinearLayout ll_back = (LinearLayout) this.findViewById(R.id.ll_title);
        ll_back.setVisibility(View.VISIBLE);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With no helper there is nothing to stop, so the screen closes at once.
                if(downloadFileUtil==null) {
                    finish();
                }else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadFileUtil != null) {
                                // Asks the helper to stop before waiting for its state to settle.
                                downloadFileUtil.setForceStopFlag(true);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pWaitThumDialog = new ProgressDialog(FileProtectActivity.this);
                                    pWaitThumDialog.setMessage(getString(R.string.please_wait));
                                    pWaitThumDialog.setCancelable(false);
                                    pWaitThumDialog.show();
                                }
                            });

                            int count = 0;
                            // Polls every 100 ms until getDownloadState returns 3 or 0; at the
                            // hundredth pass, about 10 seconds in, finish is requested and the
                            // polling stops.
                            while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
                                if(count==100)
                                {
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
                                @Override
                                public void run() {

                                    // The wait dialog is dismissed on the UI thread before the
                                    // final finish call.
                                    pWaitThumDialog.dismiss();
                                }
                            });


                            Log.d("Allen", "close thumbnail ok finish");
                            finish();
                        }
                    }).start();
                }
            }
        });
    }
    /**
     * Handles the hardware back key the same way as the title bar's back area, except that this
     * wait dialog can be cancelled; returning true consumes the key-down event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                // The key never reaches onBackPressed, so its 500 ms guard is kept here too.
                if (isFromPreview && System.currentTimeMillis() - gl_timeset < 500) {
                    return true;
                }
                if(downloadFileUtil==null) {
                    finish();
                    return false;
                }else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadFileUtil != null) {
                                downloadFileUtil.setForceStopFlag(true);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pWaitThumDialog = new ProgressDialog(FileProtectActivity.this);
                                    pWaitThumDialog.setMessage(getString(R.string.please_wait));
                                    pWaitThumDialog.show();
                                }
                            });

                            int count = 0;
                            // Same 100 ms polling as the title bar path: it ends when the state is
                            // 3 or 0, or after about 10 seconds, when finish is requested.
                            while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
                                if(count==100)
                                {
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
                                @Override
                                public void run() {

                                    pWaitThumDialog.dismiss();
                                }
                            });

                            finish();
                        }
                    }).start();
                }

            return true;
        }
        return false;
    }

    /**
     * Ignores a back press arriving within 500 ms of onStart after playback returned: onStart at
     * 1000 ms and back at 1300 ms gives 300, below 500, so nothing happens.
     */
    @Override
    public void onBackPressed() {
        if (isFromPreview && System.currentTimeMillis() - gl_timeset < 500) {
            return;
        }
        // Stops the helper's download state and raises its stop flag before the screen goes away.
        if(downloadFileUtil!=null){
            downloadFileUtil.setDownloadState(false);
            downloadFileUtil.setForceStopFlag(true);
        }
        // The overlay is shown, then the UI thread sleeps 200 ms before finishing, so the helper
        // gets that time to react to the stop flag.
        rl_progress_wait.setVisibility(View.VISIBLE);
        try{
            Thread.sleep(200);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        super.onBackPressed();
        // Drops the recording name table before finishing.
        className=null;
        System.gc();
        finish();
    }
    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries;
     * a missing path is ignored.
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
        // listFiles returns null when the directory cannot be read, so that subtree is left in
        // place.
        if (files == null) { //listing failed
            return;
        }
        for (int i = 0; i < files.length; i ++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison, so a name like
     * "../x.jpg" resolves outside the base and fails the test.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator keeps a sibling such as "/data/thumb2/a.jpg" from matching the
            // base "/data/thumb"; any IOException counts as outside, so nothing gets deleted.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets up the wait overlay, the list and its scroll handling, and the adapter built on
     * mListViewData.
     */
    private void initListView() {
        rl_progress_wait = (RelativeLayout)this.findViewById(R.id.rl_progress_wait);
        rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;// disable button click
            }
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state matters: the pending pass is cancelled and a new one posted
                // after 500 ms, so a scroll that resumes within that time is debounced.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        gl_uiHandler.removeCallbacks(addThumbnailItem);
                        // An empty list has no rows to load thumbnails for.
                        if(gl_listTotalItemCount==0){
                            break;
                        }
                        if(downloadFileUtil!=null) {
                            // Marks the helper as receiving new thumbnail names before
                            // addThumbnailItem queues them.
                            downloadFileUtil.setPutThumbnailFlag(true);
                            gl_uiHandler.postDelayed(addThumbnailItem, 500);
                        }
                        break;
                    case ListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Kept for addThumbnailItem, which runs later on another thread and needs the last
                // known rows.
                gl_listFirstVisibleItem = firstVisibleItem;
                gl_listVisibleItemCount = visibleItemCount;
                gl_listTotalItemCount = totalItemCount;
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The adapter keeps the same list object, so addItem and the index handler change what it
        // shows.
        listViewAdapter = new ListViewAdapter(this, (List<ListViewData>) mListViewData,dm.widthPixels,dm.heightPixels,5);
        mListView.setAdapter(listViewAdapter);
        mImageNoData = (ImageView) this.findViewById(R.id.image_no_data);
    }

    /**
     * Posted on the UI thread but does its queueing on a new thread; it always ends by hiding the
     * wait overlay on the UI thread.
     */
    Runnable addThumbnailItem = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Without a helper there is no queue, so the overlay is just hidden.
                    if(downloadFileUtil==null){
                        runOnUiThread(new  Runnable(){
                            @Override
                            public void run() {
                                if(rl_progress_wait!=null){
                                    rl_progress_wait.setVisibility(View.GONE);
                                }
                            }
                        });
                        return;
                    }else if (gl_isAdditemByRenewList)//first pages after the list was reloaded
                    {
                        // The flag is cleared first so the next pass falls back to the visible
                        // rows.
                        gl_isAdditemByRenewList = false;
                        if(downloadFileUtil!=null) {
                            downloadFileUtil.setPutThumbnailFlag(true);
                            downloadFileUtil.setDownloadState(false);
                        }
                        // Queues rows 2, 1 and 0, which are recordings 26 down to 0, then lowers
                        // the put flag, switches downloading on and starts the helper with 15.
                        for (int pageIndex = 2; pageIndex >= 0; pageIndex--) {
                            addItemInList(pageIndex, 9);
                        }
                        downloadFileUtil.setPutThumbnailFlag(false);
                        downloadFileUtil.setDownloadState(true);
                        downloadFileUtil.StartDownload(15);
                        openProgressLayout(false);
                        runOnUiThread(new  Runnable(){
                            @Override
                            public void run() {
                                if(rl_progress_wait!=null){
                                    rl_progress_wait.setVisibility(View.GONE);
                                }
                            }
                        });

                        return;
                    }

                    // Queues the visible rows from last to first: first row 4 with three visible
                    // gives rows 6, 5, 4, which are recordings 62 down to 36.
                    int firstVisibleItem= gl_listFirstVisibleItem;
                    for (int pageIndex = firstVisibleItem + gl_listVisibleItemCount - 1; pageIndex>=firstVisibleItem ; pageIndex--) {
                        if (downloadFileUtil != null) {
                            addItemInList(pageIndex, 9);
                        }
                    }
                    // The put flag is lowered before starting so the helper treats the queue as
                    // complete, and downloading is switched on again.
                    downloadFileUtil.setPutThumbnailFlag(false);
                    downloadFileUtil.setDownloadState(true);
                    downloadFileUtil.StartDownload(16);

                    runOnUiThread(new  Runnable(){
                        @Override
                        public void run() {
                            if(rl_progress_wait!=null){
                                rl_progress_wait.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }).start();
        }
    };
    /**
     * Covers one row, slots pageIndex*9+count-1 down to pageIndex*9; with pageIndex 2 and count 9
     * that is slots 26 to 18.
     */
    private void addItemInList(int pageIndex,int count){
        String strName = null;
        if(downloadFileUtil!=null) {
            for (int i = count-1; i >= 0; i--) {
                try{
                    // replace changes every "avi" or "mp4" in the name to "jpg", so "REC01.avi"
                    // becomes "REC01.jpg"; names with neither are skipped.
                    if(className[pageIndex * 9 +i].contains("avi")){
                        strName = className[pageIndex * 9 +i].replace("avi", "jpg");
                    }else if(className[pageIndex * 9 +i].contains("mp4")){
                        strName = className[pageIndex * 9 +i].replace("mp4", "jpg");
                    }else{
                        strName=null;
                    }
                    if(strName!=null) {
                        DownloadObject downObj = new DownloadObject(strName, 5);
                        downloadFileUtil.putNodeFile(downObj, 5);
                    }
                }catch (Exception e){
                    Log.d("fileprotectActivity","addItemInList exception ="+e.toString());
                }
            }
        }
    }

    /**
     * 開啟Progress
     * @param state boolean true=>開啟 false=>關閉
     */
    private void openProgressLayout(final boolean state){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rl_progress_wait==null)return;
                if(state){
                    rl_progress_wait.setVisibility(View.VISIBLE);
                }else{
                    rl_progress_wait.setVisibility(View.GONE);
                }

            }
        });
    }

    Runnable checkDownloadRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    Runnable UpdateUILoadingOffRunnable = new Runnable() {
        @Override
        public void run() {
            gl_loading_view.dismiss();
        }
    };

    /**
     * Registered with the main thread, so every branch runs on the UI thread and long waits are
     * moved to worker threads.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress updates only move the bar and set isDownloadReceiveData, which keeps the
            // 20-second watchdog from reporting a failure.
            if (action.equals("broadcast_download_percent")) {
                int percent = intent.getIntExtra("percent", 0);
                isDownloadReceiveData = true;
                if (pDialog != null)
                    pDialog.setProgress(percent);
            } else {
                // Every other action first closes the current progress dialog.
                closeProgressDialog();
                if (action.equals("BROADCAST_GET_INDEX_FILE")) {
                    // A failed status, or a missing one that defaults to 0x01, is decided by
                    // MessageToast.isCommandSuccess; on failure the old list stays as it was.
                    if (!MessageToast.isCommandSuccess(intent.getIntExtra("status", 0x01))) {
                        return;
                    }
                    // A full card only shows a warning; the list is still rebuilt.
                    int sdisfull = intent.getIntExtra("sdisfull", 0);
                    if(sdisfull==1){
                        Toast.makeText(FileProtectActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
                    }
                    // A fresh array clears names from an earlier index; more than 2000 recordings
                    // end parsing in addItem through its exception handler.
                    mListViewData.clear();
                    className = new String[2000];
                    // The acknowledgement goes over the service, so it runs off the UI thread.
                    new Thread() {
                        public void run() {
                            ((MessageService) service).send(cmd.DownloadFileFinish("filelist.txt", 7).toString());
                        }
                    }.start();
                    // Both values default to 0, so the cache folder is only cleared once a seed
                    // broadcast has set a value different from the stored one.
                    int genSeed = prefs.getInt("SHARED_PREFERENCE_PROTECT_SEED", 0);
                    if (gl_global_seed != genSeed)
                        deleteAll(new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP));
                    // Stores the current seed so the next index is compared against it.
                    prefs.edit().putInt("SHARED_PREFERENCE_PROTECT_SEED", gl_global_seed).commit();
                    // Parses the index file and rebuilds the rows; the thumbnail slot counter is
                    // reset after it.
                    addItem(Const.protect_file_index_path);
                    gl_download_thumbnail_index = 0;
                } else if (action.equals("BROADCAST_DOWNLOAD")) {
                    final String filename = intent.getStringExtra("filename");
                    if(downloadFileUtil!=null) {
                        downloadFileUtil.setForceStopFlag(true);
                    }
                    rl_progress_wait.setVisibility(View.VISIBLE);
                    gl_uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                          new Thread(new Runnable(){
                                @Override
                                public void run() {

                                  if(downloadFileUtil!=null){
                                      while(downloadFileUtil.getDownloadState()!=3 &&
                                              downloadFileUtil.getDownloadState()!=0){
                                          try{
                                              Thread.sleep(100);
                                          }catch(InterruptedException e){
                                              e.printStackTrace();
                                          }
                                      }

                                  }
                                  runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          rl_progress_wait.setVisibility(View.GONE);
                                          openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename);
                                      }
                                  });

                                }
                            }).start();
                        }
                    }, 700);
                } else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
                    final String filename = intent.getStringExtra("filename");
                    int status = intent.getIntExtra("status", 0x01);
                    int tag = intent.getIntExtra("tag", 0);
                    // Tag 1 is ignored completely: no state change and no acknowledgement.
                    if (tag == 1) {
                        return;
                    }

                    // Status 69376 marks the transfer as finished; 17760513, 1110033 and any other
                    // status mark it as unfinished.
                    if (status == 69376) {
                        gl_isDownloadFinish = true;
                    } else if (status == 17760513) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FileProtectActivity.this, getString(R.string.device_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        // On status 17760513 the thumbnail of an "avi" name is removed, but only
                        // if the canonical path stays inside the thumbnail folder, since the name
                        // comes from the broadcast.
                        if (filename.contains("avi")) {
                            String path = MessageService.RECORD_FILE_THUMBNAIL + "/" + filename.replace("avi", "jpg");
                            File file = new File(path);
                            if (file.exists() && isInsideFolder(new File(MessageService.RECORD_FILE_THUMBNAIL), file)) {
                                file.delete();
                            }
                        }
                        gl_isDownloadFinish = false;
                    } else if (status == 1110033)
                    {
                        // A position of 0 is treated as absent and keeps the earlier resume point.
                        int pos = intent.getIntExtra("pos", 0);
                        if (pos != 0) {
                            gl_download_pos = pos;
                        }
                        gl_isDownloadFinish = false;
                    } else
                        gl_isDownloadFinish = false;

                    final int fTag = tag;
                    Thread sendCmd = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((MessageService) service).send(cmd.DownloadFileFinish(filename, 2, fTag).toString());
                        }
                    });

                    // Tags 0, 2 and 3 are acknowledged with the same tag so the device can go on
                    // to the finish broadcast.
                    if (tag == 0 || tag == 2 || tag == 3) {
                        sendCmd.start();
                    }
                }else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
                        // The status is read and discarded; the outcome comes from
                        // gl_isDownloadFinish set earlier.
                        intent.getIntExtra("status", 0x01);
                    final   String filename = intent.getStringExtra("filename");
                        int tag = intent.getIntExtra("tag", 0);

                        // The thumbnail-stage requests from the select dialog end with argument 2,
                        // and the recording requests from downloadFile and the continue dialog end
                        // with 3; here tag 2 starts the recording download after a finished
                        // transfer, otherwise thumbnails resume.
                        if (tag == 2) {

                            if (gl_isDownloadFinish) {
                                // The recording is the one chosen in the select dialog, .avi or
                                // .mp4, whose thumbnail has just arrived.
                                String orgiginName = gl_currentDownloadFile;
                                downloadFile(orgiginName);
                            } else {
                                MessageToast.show2(FileProtectActivity.this, 1110033);
                                startDownloadThumbnail();
                            }
                        } else if (tag == 3) {
                            // Tag 3 resumes thumbnails after success; otherwise it offers to
                            // continue from gl_download_pos.
                            if (gl_isDownloadFinish) {
                                MessageToast.show2(FileProtectActivity.this, 69376);
                                startDownloadThumbnail();
                            } else {
                                openDownloadContinueDialog(getString(R.string.download_fail), getString(R.string.continue_downloading), filename, gl_download_pos);
                                MessageToast.show2(FileProtectActivity.this, 1110033);
                            }
                        }
                    } else if (action.equals("BROADCAST_DELETE_FILE")) {
                        // The status toast is always shown and the helper's stop flag cleared
                        // before the outcome is checked.
                        final int status = intent.getIntExtra("status", 0x01);
                        MessageToast.show2(FileProtectActivity.this, status);
                        downloadFileUtil.setForceStopFlag(false);
                    // Status 69888 reloads the whole index, marking the next thumbnail pass to
                    // start again from the first rows.
                    if (status == 69888)
                    {
                        gl_isAdditemByRenewList = true;
                        new Thread(){
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                                    }
                                });
                                ((MessageService) service).getList();
                                ((MessageService) service).setIndexfileTag(100);
                                // Same request sequence as on service connection: getList, tag
                                // 100, then GetIndexFile(0); the overlay only appears once the
                                // send worked.
                                boolean isSend = ((MessageService) service).send(cmd.GetIndexFile(0).toString());
                                if(!isSend){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeProgressDialog();
                                            Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else{
                                    openProgressLayout(true);
                                }

                            }
                        }.start();
                    }
                    else {
                        // Any other delete status just restarts thumbnail loading.
                        if(downloadFileUtil!=null) {
                            downloadFileUtil.setForceStopFlag(false);
                            downloadFileUtil.StartDownload(17);
                        }
                    }
                } else if (action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
                    int status = intent.getIntExtra("status", 0x01);
                    MessageToast.show2(FileProtectActivity.this, status);
                } else if (action.equals("BROADCAST_RENEW_LIST")) {
                    // The adapter only redraws; the row data itself is unchanged.
                    listViewAdapter.notifyDataSetChanged();
                } else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
                    closeProgressDialog();
                } else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
                    closeProgressDialog();
                } else if (action.equals("BROADCAST_SEED")) {
                    // Only stored here; the comparison happens when the next index arrives.
                    int genSeed = intent.getIntExtra("seed", 0);
                    gl_global_seed = genSeed;
                }
            }

        }
    };

    /**
     * Clears the stop flag on the calling thread before the helper is started on a new one, so the
     * start always sees the flag cleared.
     */
    private void startDownloadThumbnail() {
        downloadFileUtil.setForceStopFlag(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(downloadFileUtil!=null) {
                    downloadFileUtil.StartDownload(18);
                }
            }
        }).start();
    }

    /**
     * Offers to resume a failed recording download from position; OK repeats the request with
     * setDownloadFile(..., true), and Cancel asks the service to delete the recording file.
     */
    private void openDownloadContinueDialog(String titie, String message, final String filename, final int position) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(titie);
        LayoutInflater inflaterDl = getLayoutInflater();
        View dialogLayout = inflaterDl.inflate(R.layout.layout_dialog, null);
        TextView text_message = (TextView) dialogLayout.findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress bar is opened on the UI thread while the request is sent from this
                // worker thread.
                Thread sendThread = new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                openDownloadProgressDialog(filename);
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, true);
                        ((MessageService) service).setDownloadFileType(1);
                        boolean isSend = ((MessageService) service).send(cmd.DownloadFile(filename, position, 1, 3).toString());
                        if (!isSend) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                sendThread.start();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MessageService) service).deleteRecordFile();
            }
        });
        // Touching outside does not close it, so the user must pick a button.
        CamAlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Starts a recording download from position 0 and then resets gl_download_pos, so a later
     * continue dialog uses only a position from a new broadcast.
     */
    private void downloadFile(final String filename) {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        openDownloadProgressDialog(filename);

                    }
                });
                ((MessageService) service).setDownloadFile(filename, false);
                ((MessageService) service).setDownloadFileType(1);
                gl_isDownLoadCmdFail = false;
                // setDownloadFile and setDownloadFileType are called before send so the service
                // has them ready when the reply arrives.
                boolean isSend = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 1, 3).toString());
                gl_download_pos = 0;
                if (!isSend) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Returning to this screen ends the playback state started by the select dialog.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (gl_isopenRtsp) {
            gl_isopenRtsp = false;
        }
    }
    /**
     * Sends an already built command through the bound service on a new thread.
     */
    private void sendCmdToDevice(final JSONObject obj) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ((MessageService) service).send(obj.toString());
            }
        }).start();
    }

    /**
     * False while the select dialog is open; buttons that hand control elsewhere set it, and
     * onDismiss restarts thumbnail loading only while it is still false.
     */
    boolean gl_isCancelByOption = false;

    /**
     * Offers download, playback or delete for one recording while thumbnail loading is stopped.
     */
    private void openSelectDialog(String titie, String message, final String filename) {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(titie);
        gl_isCancelByOption = false;
        LayoutInflater inflaterDl = getLayoutInflater();
        View dialogLayout = inflaterDl.inflate(R.layout.layout_dialog, null);
        TextView text_message = (TextView) dialogLayout.findViewById(R.id.text_message);
        text_message.setText(message);
        isRTSPclick = false;
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Free space is in MiB, so below 200 the request is refused; the flag stays false
                // and dismissing the dialog restarts thumbnails.
                if (getSDCardFreeSize() < 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FileProtectActivity.this, getString(R.string.less_than_available_space), Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    gl_isCancelByOption = true;
                    // After 200 ms the recording's thumbnail is requested with type 6; its finish
                    // broadcast with tag 2 then starts the recording itself.
                    gl_uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // "avi" and "mp4" both become "jpg"; the recording's name is kept
                            // for the second step.
                            final String tmpName = filename.replace("avi", "jpg").replace("mp4", "jpg");
                            gl_currentDownloadFile = filename;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    ((MessageService) service).setDownloadFile(tmpName, false);
                                    ((MessageService) service).setDownloadFileType(6);
                                    ((MessageService) service).send(cmd.DownloadFile(tmpName, 0, 5, 2).toString());
                                }
                            }).start();

                        }
                    }, 200);

                }
            }
        });
        builder.setNegativeButton(getString(R.string.rtsp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first tap sets the guard and later taps return at once.
                if (isRTSPclick == false) {
                    isRTSPclick = true;
                } else {
                    return;
                }
                gl_isCancelByOption = true;
                gl_isopenRtsp = true;
                // The playback screen gets the file name and playback flags; its return is caught
                // by onActivityResult through the request code.
                Intent intent = new Intent(FileProtectActivity.this, RTSPClient2.class);
                intent.putExtra("isPlayback", true);
                intent.putExtra("playbackFile", filename);
                intent.putExtra("type", 1);
                startActivityForResult(intent, RTSPCLIENT_ACTIVITY_RESULT_CODE);
            }
        });
        builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result arrives as BROADCAST_DELETE_FILE; only a failed send is reported
                // here.
                new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });

                        ((MessageService) service).setDownloadFile(filename, false);

                        boolean isSend = ((MessageService) service).send(cmd.DeleteFile(filename, 1).toString());
                        if (!isSend) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FileProtectActivity.this, getString(R.string.send_command_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
                gl_isCancelByOption = true;
            }
        });
        final CamAlertDialog dialogUI = builder.show();
        // A dismissal by outside touch or back keeps the flag false, so the helper's stop flag is
        // cleared and it restarts with 19.
        dialogUI.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!gl_isCancelByOption) {
                    downloadFileUtil.setForceStopFlag(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(downloadFileUtil!=null) {
                                downloadFileUtil.StartDownload(19);
                            }
                        }
                    }).start();
                }
            }
        });
        dialogUI.setCanceledOnTouchOutside(true);
    }

    /**
     * Converts available blocks to MiB: 4096-byte blocks times 51200 free blocks is 209715200
     * bytes, which gives 200; an unmounted card returns 0, below any positive threshold.
     */
    public long getSDCardFreeSize() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            long freeCount = sf.getFreeBlocks();
            long sizeAll = blockSize * blockCount / 1024 / 1024;
            long sizeAvail = availCount * blockSize / 1024 / 1024;
            return sizeAvail;
        }
        return 0;
    }

    /*****
     * bind service
     *****/
    private Service service;
    /**
     * The connection callback runs on the main thread; it creates the download helper for
     * thumbnail type 5 and then requests the index file from a worker thread.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder arg1) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) arg1).getService();

            downloadFileUtil = new DownloadFileUtil((MessageService)service,FileProtectActivity.this);
            downloadFileUtil.setDownloadThumbnailType(5);
            new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                        }
                    });
                    ((MessageService) service).getList();
                    ((MessageService) service).setIndexfileTag(100);
                    // The send time starts the 15-second window for "sd card reading" retries in
                    // addItem.
                    boolean isSend = ((MessageService) service).send(cmd.GetIndexFile(0).toString());
                    gl_retryTimeStart = System.currentTimeMillis();
                    if (!isSend) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }

        // Only the flag is cleared; service and downloadFileUtil keep their last values.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;

        }
    };

    // Bind Service
    private void doBind() {
        // BIND_AUTO_CREATE starts MessageService if it is not already running; the result arrives
        // in conn.
        Intent i = new Intent();
        i.setClass(FileProtectActivity.this, com.service.MessageService.class);
        isBinded = bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    // Unbind Service
    private void doUnbind() {
        // unbindService throws on a connection that is not bound, so the flag guards it.
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }

    }

    private boolean isDownloadReceiveData = false;

    /**
     * Opens a 0-100 bar with no number text and starts a 20-second watchdog; if no percent
     * broadcast has arrived by then, the dialog is closed and a failure toast shown.
     */
    private void openDownloadProgressDialog(final String title) {
        isDownloadReceiveData = false;
        pDialog = new ProgressDialog(FileProtectActivity.this);
        pDialog.setTitle(title + " " + getString(R.string.downloading));
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        pDialog.setCancelable(false);
        pDialog.setProgressNumberFormat(null);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // Only the newest dialog's watchdog is kept.
        checkDownloadHandler.removeCallbacksAndMessages(null);
        checkDownloadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDownloadReceiveData) {
                    closeProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FileProtectActivity.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, 20000);// Check if download started within 20 seconds
    }

    /**
     * Replaces pDialog, so an earlier dialog can only be closed through its own reference; an
     * earlier download's watchdog is dropped with it.
     */
    private void openProgressDialog(String title, String message) {
        checkDownloadHandler.removeCallbacksAndMessages(null);
        pDialog = new ProgressDialog(FileProtectActivity.this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog was opened or the current one is already hidden.
     */
    private void closeProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Recording names from the last index, sorted in their first record count slots, with null
     * after them; rows read it nine slots at a time.
     */
    String[] className = new String[2000];

    /**
     * Reads the index file line by line and keeps the first comma field of each line: "txt" names
     * are skipped, error lines are handled, and only ".avi" or ".mp4" names are stored.
     */
    private void addItem(String fileName) {

        BufferedReader bufferedReader;
        FileInputStream fileInputStream;
        File file = new File(fileName);

        // A missing or unopenable file hides the overlay and leaves the list empty without showing
        // the no-data image.
        if (!file.exists()) {
            openProgressLayout(false);
            return;
        }

        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            openProgressLayout(false);
            return;
        }
        bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        // Read file
        int record_file_count = 0;
        String data = "";
        while (data != null) {
            try {
                data = bufferedReader.readLine();
                if (data == null) {
                    break;
                }
                String[] splitFileName = data.split(",");
                // Index lines for text files are skipped.
                if (splitFileName[0].contains("txt")) {
                    continue;
                }
                if (splitFileName[0].contains("error")) {
                    // An "exist" error only shows a toast, and reading goes on.
                    if (splitFileName[0].contains("exist"))  //can't find sd card
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FileProtectActivity.this, getString(R.string.please_input_sdcard),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (splitFileName[0].contains("reading"))  //sd card is reading
                    {

                        // A "reading" error asks for the list again after 1 second while under
                        // 15000 ms from gl_retryTimeStart; after that the fail dialog appears, and
                        // either way parsing stops.
                        if ((System.currentTimeMillis() - gl_retryTimeStart) < 15000) {
                            gl_uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MessageService) service).send(cmd.GetIndexFile(0).toString());
                                        }
                                    }).start();
                                }
                            }, 1000);
                        } else {
                            showGetSDCardFailDialog();
                        }
                        openProgressLayout(false);
                        bufferedReader.close();
                        return;
                    }
                    // Other error lines are skipped.
                    continue;
                }
                if (splitFileName[0].contains(".avi") || splitFileName[0].contains(".mp4")) {
                    className[record_file_count] = splitFileName[0];
                    record_file_count++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Sorting only the filled range keeps the null slots out of the String comparison.
            Arrays.sort(className , 0 , record_file_count);
        } catch (Exception e2) {
            Log.d("FileProtectActivity", "Sort exception =" + e2.toString());
        }

        gl_record_file_count = record_file_count;
        gl_thumbnail = new Bitmap[gl_record_file_count];
        Bitmap default_thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img);
        int j=0;
        // One row per nine recordings: with 20 recordings the rows are titled "1-9 / 20", "10-18 /
        // 20" and "19-20 / 20"; the last row's slots 20 to 26 hold null names and are not shown.
        for (int i = 0; i < gl_record_file_count; i+=9) {
            ListViewData listViewData = new ListViewData();
            listViewData.setTitle((i+1) + "-" + Math.min(i+9, gl_record_file_count) + " / " + gl_record_file_count);
            listViewData.setGridViewCount(Math.min(9, gl_record_file_count - i));

            int[] images = new int[9];
            String[] times = new String[9];
            String[] names = new String[9];
            for (int k = 0; k < 9 ; k++) {
                times[k] = className[(i)+k];
                images[k] = R.drawable.def_photo_img;
                names[k] = className[(i)+k];
            }

            // Every slot is set to the default image, and all rows get this same array.
            for(j=0; j<gl_record_file_count; j++)
                gl_thumbnail[j] = default_thumbnail;


            listViewData.setGridViewName(names);
            listViewData.setGridViewTime(times);
            listViewData.setGridViewImage(images);
            listViewData.setGridViewBitmap(gl_thumbnail);
            mListViewData.add(listViewData);
        }

        // The no-data image is hidden first and shown again below only when nothing was found.
        if (mImageNoData != null)
            mImageNoData.setVisibility(View.GONE);

        listViewAdapter.notifyDataSetChanged();
        if (gl_record_file_count == 0) {
            mListViewData.clear();
            mImageNoData.setVisibility(View.VISIBLE);
            listViewAdapter.notifyDataSetChanged();
            runOnUiThread(new  Runnable(){
                @Override
                public void run() {
                    if(rl_progress_wait!=null){
                        rl_progress_wait.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            // Removing the pending pass before posting keeps just one pass queued; 10 ms lets this
            // handler return before it runs.
            gl_uiHandler.removeCallbacks(addThumbnailItem);
            gl_uiHandler.postDelayed(addThumbnailItem, 10);
        }

    }

    /**
     * Shown when the card keeps reporting it is being read after the 15-second window; OK closes
     * this screen.
     */
    private void showGetSDCardFailDialog() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(FileProtectActivity.this);
        builder.setTitle(getString(R.string.sdcard_is_reading));
        builder.setMessage(getString(R.string.please_try_later));
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FileProtectActivity.this.finish();
            }
        });
        builder.setIsError(true);
        CamAlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Decode settings from onCreate; getThumbnail uses them.
     */
    BitmapFactory.Options options;

    /**
     * Uses a cached thumbnail from download_path/tmp if one exists, otherwise asks the device for
     * it with type 4; only ".avi" is turned into ".jpg".
     */
    private void getThumbnail(String fileName) {

        if (fileName == null)
            return;

        final String imageName = fileName.replace(".avi", ".jpg");

        if (new File(Const.download_path + "/tmp/" + imageName).exists()) {
            new Thread() {
                public void run() {

                    Bitmap tmpThumbnail = null;

                    String path = Const.download_path + "/tmp/" + imageName;
                    if (new File(path).exists()) {
                        try {

                            // A file that cannot be decoded falls back to the default image, which
                            // is stored at the current slot.
                            tmpThumbnail = BitmapFactory.decodeFile(path, options);
                            if (tmpThumbnail == null)
                                tmpThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.def_photo_img);
                            gl_thumbnail[gl_download_thumbnail_index] = tmpThumbnail;

                        } catch (Exception e) {
                            Log.d("ming", "" + e.toString());
                        }
                    }

                    // The row is the slot divided by nine, so slot 20 updates row 2; the adapter
                    // is refreshed on the UI thread.
                    mListViewData.get(gl_download_thumbnail_index / 9).setGridViewBitmap(gl_thumbnail);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }.start();

        } else {
            new Thread() {
                public void run() {
                    ((MessageService) service).setDownloadFile(imageName, false);
                    ((MessageService) service).setDownloadFileType(4);
                    boolean isSend = ((MessageService) service).send(cmd.DownloadFile(imageName, 0, 5).toString());
                    if (!isSend) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FileProtectActivity.this, getString(R.string.get_data_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    private void stopLoadThumbnail() {
    }


}
