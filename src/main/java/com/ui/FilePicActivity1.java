/*
 * Shows the picture files stored on a connected device as a thumbnail grid, driven by broadcasts
 * that mostly come from a bound MessageService. When the service connects, the activity creates a
 * DownloadFileUtil1 and sends an index request. The BROADCAST_GET_INDEX_FILE reply makes addItem
 * read the local index, fill and sort filesList, and post addThumbnailItem, which queues thumbnail
 * downloads for the visible cells. Tapping a cell opens a dialog offering download, preview or
 * delete; each is sent to the service on a worker thread behind a progress dialog. Before each
 * such action the thumbnail queue is paused with setForceStopFlag(true). It is resumed with
 * setForceStopFlag(false) and StartDownload when the matching reply arrives or the dialog closes.
 * filesList is shared by the adapter, the receiver and the preview arrows, while the thumbnail
 * thread reads its own copy.
 */
package com.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.talrinex.smarp.DownloadFileUtil1;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
import com.service.MessageService;
import com.squareup.picasso.Clear;
import com.squareup.picasso.Picasso;
import com.util.CamAlertDialog;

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

public class FilePicActivity1 extends Activity {
    private int ACTIVITY_REMAIN_TIME =1000;
    GridView mGridView=null;
    ImageView mImageNoData=null;
    /**
     * Index into filesList of the picture last chosen or previewed; the preview arrows move it by
     * one, and checkImgSwitchButton compares it with total_count to hide the arrow at either end.
     */
    int gl_tmpImgPosition=0;
    TextView tv_filename,title_text;
    ProgressDialog pDialog;
    DeviceCommand cmd = new DeviceCommand();
    /**
     * Set and cleared only by the connection callbacks, so doUnbind calls unbindService only after
     * a successful connect.
     */
    private boolean isBinded = false;
    /**
     * Null until onServiceConnected runs; every command is sent by casting it to MessageService.
     */
    private Service service;
    /**
     * Copy of total_count taken at the end of each addItem pass.
     */
    int gl_record_file_count=0;
    Handler gl_uiHandler;
    int gl_download_thumbnail_index =0;
    /**
     * Time of the index request sent on connect; addItem keeps retrying a "reading" reply only
     * while less than 15000 ms have passed since this moment.
     */
    long gl_retryTimeStart=0;
    /**
     * Backing list of the grid adapter, holding one map per .jpg entry with keys "image", "text"
     * (the file name) and "thumbnailFinish". It is changed on the UI thread and followed by
     * notifyDataSetChanged. It is cleared in place rather than replaced, because the adapter holds
     * this exact instance.
     */
    private List<Map<String, Object>> filesList;
    /** The thumbnail thread's copy of filesList, taken on the UI thread before it starts. */
    private List<Map<String, Object>> thumbnailFiles;
    /**
     * Last values reported by onScroll. addThumbnailItem uses the first and visible counts to
     * choose indices. onStart seeds the visible count with 3, so a pass that runs before any
     * scroll event queues indices 0 to 2.
     */
    int gl_listFirstVisibleItem=0;
    int gl_listVisibleItemCount=0;
    int gl_listTotalItemCount=0;
    private boolean gL_getThumbnail = false;
    /**
     * Full-screen wait overlay; its touch listener consumes every touch, so the grid cannot be
     * used while it is visible.
     */
    RelativeLayout rl_progress_wait;
    /**
     * Wait overlay inside the preview dialog, shown while a picture is fetched and hidden once
     * BROADCAST_OPEN_LOCAL_FILE has set the bitmap.
     */
    RelativeLayout ll_dialog_progress;
    /**
     * True once the select dialog is closed through one of its three buttons; its dismiss listener
     * restarts thumbnail downloads only while this is false.
     */
    boolean gl_isCancelbyOption=false;
    /**
     * One-shot flag that addThumbnailItem reads and clears; onStart and a successful delete set
     * it.
     */
    boolean gl_isAdditemByRenewList =false;
    /**
     * Screen-on lock held from onStart to onStop.
     */
    private PowerManager.WakeLock mWakeLock;
    private long gl_remainTime =0;
    /**
     * Seed last received through BROADCAST_SEED; stays 0 if none arrived. It is compared with the
     * stored preference to decide whether cached thumbnails must be wiped.
     */
    int gl_global_seed=0;
    /**
     * Thumbnail downloader, null until the service connects and set back to null when the activity
     * exits through the back key or the title bar, so most uses check it first.
     */
    DownloadFileUtil1 downloadFileUtil;
    private LayoutInflater mInflater;
    SimpleAdapter gridViewAdapter;
    /**
     * Grid index of the file whose delete command was sent; the BROADCAST_DELETE_FILE handler
     * removes that row.
     */
    private int mDeletePosition=0;
    ImageView img_left,img_right;
    /**
     * Shown while an exit path waits for the thumbnail downloader to stop.
     */
    ProgressDialog pWaitThumDialog;
    /**
     * Created on the main thread in onCreate, so the delayed runnables posted to it touch views
     * safely.
     */
    Handler gl_Handler;
    SharedPreferences prefs;
    /**
     * Preview dialog; openDialog reuses it while it is still showing, so arrow navigation swaps
     * images instead of stacking dialogs.
     */
    Dialog dialogPic;
    /**
     * Image view inside the preview dialog that BROADCAST_OPEN_LOCAL_FILE fills.
     */
    ImageView pic;
    /**
     * Creates and acquires a lock only when none is held, so repeated onStart calls never stack
     * locks. releaseWakeLock nulls the field, so the next onStart gets a fresh one.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        gl_remainTime = System.currentTimeMillis();
    }
    /**
     * Releases only a lock that is still held, then drops it.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()){
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    @Override
    protected void onStart() {
        // Each start resets the scroll snapshot and marks the next thumbnail pass as a fresh list.
        gl_listFirstVisibleItem=0;
        gl_listVisibleItemCount=3;
        gl_listTotalItemCount=0;
        super.onStart();
        gL_getThumbnail=true;
        gl_isAdditemByRenewList = true;
        acquireWakeLock();
    }
    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file);
        // Holds the stored thumbnail seed compared in the BROADCAST_GET_INDEX_FILE handler.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        downloadFileUtil=null;
        // Both handlers bind to the main looper here, so everything posted to them runs on the UI
        // thread.
        gl_uiHandler= new Handler();
        gl_Handler = new Handler();

        mInflater = LayoutInflater.from(FilePicActivity1.this);
        initTitleBar();

        // The grid and filesList must exist before doBind, because the connection sends the index
        // request whose reply fills them.
        initListView();
        doBind();
        // One receiver handles all twelve actions, and onDestroy unregisters it with a single
        // call.
        registerReceiver(receiver,new IntentFilter("BROADCAST_GET_INDEX_FILE"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_DELETE_FILE"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_DOWNLOAD_SHOW_PICTURE"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_OPEN_LOCAL_FILE"));

        registerReceiver(receiver,new IntentFilter("BROADCAST_SD_CARD_IS_READING"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_RENEW_LIST"));
        registerReceiver(receiver,new IntentFilter("BROADCAST_SEED"));
    }

    /**
     * Runs on the main thread. Every action first closes the progress dialog, so any reply ends
     * the wait state. Work that talks to the service is moved onto new threads.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            closeProgressDialog();
            if(action.equals("BROADCAST_GET_INDEX_FILE"))
            {
                intent.getIntExtra("status", 1);
                // A full card only produces a toast; the list is still reloaded below.
                int sdisfull = intent.getIntExtra("sdisfull", 0);
                if(sdisfull==1)
                {
                    Toast.makeText(FilePicActivity1.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();

                }
                // Cleared before addItem refills it, so a repeated index reply does not duplicate
                // rows.
                filesList.clear();

                // Acknowledges filelist.txt to the device through DownloadFileFinish, off the main
                // thread because send talks to the device.
                Thread t = new Thread(){
                    @Override
                    public void run()
                    {
                        ((MessageService)service).send(cmd.DownloadFileFinish("filelist.txt",7,0).toString());
                    }
                };
                t.start();
                // Example: stored seed 5 and broadcast seed 6 wipe the thumbnail folder and store
                // 6. Equal seeds keep the cache. The seed is stored and Picasso's cache cleared on
                // every index reply either way.
                final int seed = prefs.getInt("SHARED_PREFERENCE_PIC_SEED",0);
                if(gl_global_seed!=seed)
                {
                    deleteAll(new File(MessageService.PIC_THUMBNAILPICTURE_TEMP));
                }
                    prefs.edit().putInt("SHARED_PREFERENCE_PIC_SEED",gl_global_seed).commit();
                    Clear.ClearCache(Picasso.with(FilePicActivity1.this));
                    // read the local index file and fill the grid
                    addItem(Const.pic_file_index_path);

            }else if(action.equals("BROADCAST_DOWNLOAD_FILE_FINISH"))
            {

                // Tag 2 matches the last argument of the download started from the select dialog,
                // so its finish resumes the paused thumbnail queue.
                if (intent.getIntExtra("tag", 0) == 2) {
                    if(downloadFileUtil!=null) {
                        downloadFileUtil.setForceStopFlag(false);
                        downloadFileUtil.StartDownload();
                    }
                }
            }else if(action.equals("BROADCAST_DOWNLOAD"))
            {
                // Grid tap: pauses thumbnails, shows the overlay, and after 1000 ms a worker polls
                // every 100 ms until getDownloadState returns 4 or 0. Only then is the select
                // dialog opened on the UI thread.
                final String filename = intent.getStringExtra("filename");
                final int pos = intent.getIntExtra("position", 0);
                if(downloadFileUtil!=null)
                    downloadFileUtil.setForceStopFlag(true);
                rl_progress_wait.setVisibility(View.VISIBLE);
                gl_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread thred = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(downloadFileUtil!=null) {
                                    // wait until the thumbnail download is stopped or idle
                                    while (downloadFileUtil.getDownloadState() != 4&&downloadFileUtil.getDownloadState() !=0) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rl_progress_wait.setVisibility(View.GONE);
                                        openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, pos);
                                        // Stored so preview arrows start from the tapped item.
                                        gl_tmpImgPosition=pos;
                                        checkImgSwitchButton(pos);
                                    }
                                });
                            }
                        });
                        thred.start();
                    }
                }, 1000);

            }else if(action.equals("BROADCAST_DOWNLOAD_FILE"))
            {
                // Result of a device file download. Tag 3 forwards the file to the preview only if
                // the preview dialog is still open; tags 0 and 2 show the status text.
                final String filename = intent.getStringExtra("filename");
                int  statusData = intent.getIntExtra("status", 1);
                final int tag =  intent.getIntExtra("tag", 0);
                if(tag==3)// tag 3 for preview
                 {
                     if(dialogPic!=null && dialogPic.isShowing()) {
                         final Intent intent_show = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                         intent_show.putExtra("filename", filename);
                         sendBroadcast(intent_show);
                     }
                }else if (tag==0) {
                    com.util.MessageToast.show2(FilePicActivity1.this,statusData);
                }else if(tag==2)
                {
                    com.util.MessageToast.show2(FilePicActivity1.this,statusData);
                }
                // The acknowledgement thread is built for every tag but started only for tags 0, 2
                // and 3.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ((MessageService)service).send(cmd.DownloadFileFinish(filename,2,tag).toString());

                    }
                });

                if( tag==2||tag==0||tag==3) {
                    t.start();
                }
            }
            else if(action.equals("BROADCAST_DELETE_FILE"))
            {
                // Only status 69888 removes the row; any other status just shows its message and
                // resumes thumbnails.
                int status = intent.getIntExtra("status", 1);
                com.util.MessageToast.show2(FilePicActivity1.this,status);
                downloadFileUtil.setForceStopFlag(false);
                if(status==69888) {
                    gl_isAdditemByRenewList =true;
                    // The worker only posts back to the UI thread, so the removal and adapter
                    // refresh run where the adapter expects them.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Bounds check keeps a stale index from throwing. Decrementing
                                    // total_count keeps the arrow logic's last index in step with
                                    // the shortened list.
                                    if (mDeletePosition!=-1 &&  mDeletePosition < filesList.size()) {
                                        filesList.remove(mDeletePosition);
                                        total_count--;
                                        gridViewAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    };
                    t.start();
                }
                // Resumes the thumbnail queue paused when the select dialog was opened.
                if(downloadFileUtil!=null) {
                    downloadFileUtil.setForceStopFlag(false);
                    downloadFileUtil.StartDownload();
                }
            }
            else if(action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL"))
            {
                int status = intent.getIntExtra("status", 1);
                com.util.MessageToast.show2(FilePicActivity1.this,status);
            }
            else if(action.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE"))
            {
                // Preview request: pauses thumbnails, shows overlays, and builds but does not yet
                // start a thread that asks the device for the file with type 3, which matches the
                // preview tag above.
                if(ll_dialog_progress!=null)
                    ll_dialog_progress.setVisibility(View.VISIBLE);
                final String filename = intent.getStringExtra("filename");
                gl_tmpImgPosition = intent.getIntExtra("position", 0);
                if(downloadFileUtil!=null)
                    downloadFileUtil.setForceStopFlag(true);
                rl_progress_wait.setVisibility(View.VISIBLE);
                final Thread t = new Thread() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, false);
                        ((MessageService) service).setDownloadFileType(3);
                        boolean send = ((MessageService) service).send(cmd.DownloadFile(filename, 0, 2, 3).toString());
                        if (!send) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };

                // After 600 ms the preview dialog is opened. A copy already in download_path/tmp
                // of at least 1024 bytes is shown directly; otherwise the request thread is
                // started.
                gl_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rl_progress_wait.setVisibility(View.GONE);
                        openDialog();
                        checkImgSwitchButton(gl_tmpImgPosition);
                        // The containment check refuses names that resolve outside tmp, such as
                        // "../x.jpg".
                        if (isInFolder(Const.download_path + "/tmp", new File(Const.download_path + "/tmp/" + filename))
                                && isFileExist(Const.download_path + "/tmp/" + filename)) {
                            Intent i = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                            i.putExtra("filename", filename);
                            sendBroadcast(i);
                        } else
                            t.start();
                    }
                }, 600);
            }
            else if(action.equals("BROADCAST_OPEN_LOCAL_FILE")) {
                // Ignored unless the preview is showing. The picture is read from the service's
                // thumbnail-picture folder after the same containment check. A null bitmap keeps
                // the previous image, and any exception is swallowed.
                final String filename = intent.getStringExtra("filename");

                if(dialogPic!=null && dialogPic.isShowing()) {
                    try {
                        Bitmap bitmap = null;
                        String localPath = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/" + filename;
                        if (isInFolder(MessageService.PIC_THUMBNAILPICTURE_TEMP, new File(localPath)))
                            bitmap = getBitmapFromFile(localPath);
                        if (bitmap != null) {
                            if(pic!=null)
                             pic.setImageBitmap(bitmap);
                        }
                        ll_dialog_progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    title_text.setText(filename);
                }
            }
            else if(action.equals("BROADCAST_RENEW_LIST")) {
                // The extras are read and discarded; the refresh alone makes getView re-check each
                // thumbnail file on disk.
                intent.getStringExtra("filename");
                intent.getIntExtra("position", 0);
                gridViewAdapter.notifyDataSetChanged();
            }
            else if(action.equals("BROADCAST_SD_CARD_IS_READING")) {
                // Nothing beyond the dialog close already done at the top of onReceive.
                closeProgressDialog();
            }
            else if(action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
                closeProgressDialog();
            }
            else if(action.equals("BROADCAST_SEED")) {
                // Kept for the next BROADCAST_GET_INDEX_FILE, which compares it with the stored
                // seed.
                int seed = intent.getIntExtra("seed", 0);
                gl_global_seed = seed;
                Log.d("Robin", "Seed ="+gl_global_seed);
            }

        }
    };






    /**
     * Depth-first delete: children go first, since File.delete fails on a non-empty directory. A
     * missing path returns at once. A null listing stops without deleting the directory.
     */
    public void deleteAll(File path) {
        if ( !path.exists() )
            return;
        if ( path.isFile() ) {
            path.delete();
            return;
        }
        File[] files = path.listFiles();
        if (files==null) return;
        for ( int i=0; i<files.length; i++ ) {
            deleteAll(files[i]);
        }
        path.delete();
    }





    @Override
    protected void onDestroy() {
        // Unbinds and unregisters the activity's receiver; the downloader's own receiver is
        // unregistered only by the exit paths.
        super.onDestroy();
        doUnbind();
        unregisterReceiver(receiver);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: exits at once without a downloader. Otherwise a worker sets the stop flag,
        // shows a wait dialog and polls until the state is 4 or 0. Returning true consumes the
        // key, so finishing happens only from that worker.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {

            if(downloadFileUtil==null) {
                finish();
                return false;
            }
            Thread thred = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count=0;

                    if(downloadFileUtil!= null) {
                        downloadFileUtil.setForceStopFlag(true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pWaitThumDialog =new ProgressDialog(FilePicActivity1.this);
                            pWaitThumDialog.setMessage(getString(R.string.please_wait));
                            pWaitThumDialog.show();
                        }
                    });
                    // Example: if the state reaches 0 after 2.3 s, the loop ends with count 23. If
                    // it never does, count reaches 100 after about 10 s, and the downloader is
                    // released and the activity finished.
                    while(downloadFileUtil.getDownloadState()!= 4&&downloadFileUtil.getDownloadState() !=0){
                        if(count==100)//10sec
                        {
                            Log.d("Robin", "thumbnail block 10 sec exit");
                            if(downloadFileUtil!=null) {
                                downloadFileUtil.unRegisterReceiver();
                                downloadFileUtil = null;
                            }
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
                    Log.d("Robin", "close thumbnail ok finish");
                    // Releases the downloader's receiver and clears the field, so later callbacks
                    // see null and stop queueing.
                    if(downloadFileUtil!=null) {
                        downloadFileUtil.unRegisterReceiver();
                        downloadFileUtil = null;
                    }
                    finish();
                }
            });
            thred.start();
            return true;
        }
        return false;
    }
    /**
     * Wires the wait overlay and the title bar, whose click runs the same exit sequence as the
     * back key, with a wait dialog that cannot be cancelled.
     */
    private void initTitleBar() {
        rl_progress_wait=(RelativeLayout)findViewById(R.id.rl_progress_wait);
        // Consuming every touch makes the overlay block the grid underneath.
        rl_progress_wait.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        title_text =(TextView)findViewById(R.id.title_text);
        title_text.setText(R.string.device_photo_file);
        LinearLayout ll_title =(LinearLayout)findViewById(R.id.ll_title);
        ll_title.setVisibility(View.VISIBLE);
        ll_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloadFileUtil==null) {
                    finish();
                    return;
                }
                Thread thred = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count=0;
                        if(downloadFileUtil!= null) {
                            downloadFileUtil.setForceStopFlag(true);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pWaitThumDialog =new ProgressDialog(FilePicActivity1.this);
                                pWaitThumDialog.setMessage(getString(R.string.please_wait));
                                pWaitThumDialog.setCancelable(false);
                                pWaitThumDialog.show();
                            }
                        });
                        // Same 100-poll wait as the back-key path, about 10 s at 100 ms per poll.
                        while(downloadFileUtil.getDownloadState()!= 4&&downloadFileUtil.getDownloadState() !=0){
                            if(count==100)//10sec
                            {
                                Log.d("Robin", "thumbnail block 10 sec exit");
                                if(downloadFileUtil!=null) {
                                    downloadFileUtil.unRegisterReceiver();
                                    downloadFileUtil = null;
                                }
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
                        Log.d("Robin", "close thumbnail ok finish");
                        if(downloadFileUtil!=null) {
                            downloadFileUtil.unRegisterReceiver();
                            downloadFileUtil = null;
                        }
                        finish();
                    }
                });
                thred.start();


            }
        });
    }


    @Override
    public void onBackPressed()
    {
        // Pauses thumbnails and shows the overlay before the default handling finishes the
        // activity.
        System.gc();
        if(downloadFileUtil!=null)
            downloadFileUtil.setForceStopFlag(true);
        rl_progress_wait.setVisibility(View.VISIBLE);

        super.onBackPressed();
    }
    private void initListView() {

        // Sets up scrolling, taps and the adapter that renders filesList.
        mGridView = (GridView)findViewById(R.id.gridView);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Each idle event cancels a pending pass and posts a new one 500 ms later,
                        // so a quick scroll-stop-scroll triggers only one thumbnail pass.
                        gl_Handler.removeCallbacks(addThumbnailItem);
                        // An empty grid has nothing to queue.
                        if(gl_listTotalItemCount ==0)
                            break;
                        if(downloadFileUtil!=null) {
                            downloadFileUtil.setPutThumbnailFlag(true);
                            gl_Handler.postDelayed(addThumbnailItem, 500);
                        }
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only records the visible range; no work is started while scrolling.
                gl_listFirstVisibleItem = firstVisibleItem;
                gl_listVisibleItemCount = visibleItemCount;
                gl_listTotalItemCount = totalItemCount;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The tap is routed through the activity's own receiver as BROADCAST_DOWNLOAD.
                final Intent intent = new Intent("BROADCAST_DOWNLOAD");
                intent.putExtra("filename", (String)filesList.get(position).get("text"));
                intent.putExtra("position", position);
                sendBroadcast(intent);
            }
        });

        mImageNoData =(ImageView)findViewById(R.id.image_no_data);

        filesList = new ArrayList<Map<String, Object>>();
        // The keys and view ids passed to SimpleAdapter are bypassed by the overridden getView,
        // which binds rows itself.
        gridViewAdapter = new SimpleAdapter( FilePicActivity1.this, filesList,
                R.layout.gridview_item, new String[] { "image", "text" },
                new int[] { R.id.image, R.id.text } ){
            // Reuses recycled rows through ViewHolder. A row marked thumbnailFinish loads its file
            // directly. An unmarked row whose file exists in tmp/pic shows the default image, then
            // loads the file and marks the row if the file is complete. Any other row shows the
            // default image.
            public View getView( final int position, View convertView, ViewGroup parent ){
                ViewHolder holder;
                if( convertView == null ){
                    convertView = mInflater.inflate(R.layout.gridview_item, null);
                    holder = new ViewHolder();
                    holder.image = (ImageView)convertView.findViewById( R.id.image );
                    holder.text = (TextView)convertView.findViewById( R.id.text );
                    convertView.setTag( holder );
                }
                else{
                    holder = (ViewHolder)convertView.getTag();
                }
            holder.text.setText("" + filesList.get(position).get("text"));
                // Thumbnail location is derived only from the file name in the row.
                File path = new File(Const.download_path + "/tmp/pic/" + filesList.get(position).get("text"));
            if( (Boolean) filesList.get(position).get("thumbnailFinish")) {
                Picasso.with(FilePicActivity1.this).load(path).resize(240, 135).noPlaceholder().into(holder.image);
            }else{
                if(path.exists() && isInFolder(Const.download_path + "/tmp/pic", path))
                {
                    Picasso.with(FilePicActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
                    // The whole file is read just to test its last two bytes. A zero-length file
                    // makes the index -2 throw, which the catch absorbs, so the row keeps the
                    // default image.
                    byte[] buffer = new byte[(int)path.length()];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(path));
                        buf.read(buffer,0,buffer.length);
                        buf.close();
                        // the thumbnail is complete once it ends with the JPEG end marker (FF D9)
                        if(buffer[buffer.length-2]==-1 && buffer[buffer.length-1]==-39)
                        {
                            Picasso.with(FilePicActivity1.this).load(path).resize(240, 135).noPlaceholder().into(holder.image);
                            // Marking the row lets later getView calls skip the file read.
                            filesList.get(position).put("thumbnailFinish",true);
                        }
                    } catch (Exception e) {
                    }
                }else {

                    Picasso.with(FilePicActivity1.this).load(R.drawable.def_photo_img).resize(240, 135).noPlaceholder().into(holder.image);
                }
            }

            return convertView;
        }
    };
        mGridView.setAdapter(gridViewAdapter);
    }
    /**
     * Returns null when the file is missing or cannot be decoded; the stream is closed by
     * try-with-resources.
     */
    private Bitmap getBitmapFromFile(String filePath) {
        File file =new File(filePath);
        Bitmap bitmap = null;
        if(file.exists())
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                bitmap = BitmapFactory.decodeStream(in, null, opt);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }else
            return  null;
    }

    /**
     * Pairs an ImageView with a grid position and file path, plus a resource id and an update flag
     * that start as 0 and false.
     */
    class ImageObject {
        private ImageView iv;
        private int mResId=0;
        private int mPosition=0;
        private boolean mIsupdate;
        private String mPath="";
        private ImageObject( ImageView iv,int position,String path )
        {
            this.iv = iv;
            this.mIsupdate=false;
            this.mResId=0;
            this.mPosition=position;
            this.mPath=path;
        }
        public ImageView getImageView( )
        {
            return iv;
        }
        public boolean isUpdate( ) { return this.mIsupdate; }
        public void setUpdateTag( boolean tag ) { this.mIsupdate=tag; }
        public void setResId( int resId ){this.mResId=resId;}
        public int getResId(  ){ return this.mResId; }
        public void setPath( String path ) { this.mPath=path; }
        public String getPath( ) { return this.mPath; }

        /**
         * Drops the view reference while keeping the position and path.
         */
        public void clearImageView (){
           iv= null;
        }
    }

    /**
     * Runs on the main thread through gl_Handler. The queueing is done on a worker so the
     * poll-free download calls stay off the UI thread.
     */
    Runnable addThumbnailItem = new Runnable() {
        @Override
        public void run() {
            // Taken here on the UI thread so that clear or remove on filesList cannot shift
            // indices under the worker.
            thumbnailFiles = new ArrayList<Map<String, Object>>(filesList);
            final Thread thept = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The activity is exiting or the service never connected, so only the overlay
                    // is hidden.
                    if(downloadFileUtil==null)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rl_progress_wait != null)
                                    rl_progress_wait.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    if(gl_isAdditemByRenewList)
                    {
                        gl_isAdditemByRenewList =false;
                        final int startIndex = gl_listFirstVisibleItem;
                        // Example: first 4 and count 6 give end 9, queueing 9, 8 down to 4. A
                        // count of 0 gives end 3 and queues nothing.
                        final int endIndex = gl_listFirstVisibleItem + (gl_listVisibleItemCount - 1);
                            if(downloadFileUtil!=null) {
                                // Queueing is bracketed by setPutThumbnailFlag(true) and
                                // setPutThumbnailFlag(false) before StartDownload, in both
                                // branches.
                                downloadFileUtil.setPutThumbnailFlag(true);
                                downloadFileUtil.setDownloadState(false);
                            }
                            for (int i = endIndex; i >= startIndex; i--) {
                                addItemInList(i);
                            }
                        if(downloadFileUtil!=null) {
                                downloadFileUtil.setPutThumbnailFlag(false);
                            downloadFileUtil.StartDownload();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rl_progress_wait != null)
                                    rl_progress_wait.setVisibility(View.GONE);
                            }
                        });
                    }
                    else {
                        if(downloadFileUtil!=null) {
                            downloadFileUtil.setPutThumbnailFlag(true);
                            downloadFileUtil.setDownloadState(false);
                        }
                        final int startIndex = gl_listFirstVisibleItem;
                        final int endIndex = gl_listFirstVisibleItem + (gl_listVisibleItemCount - 1);
                        for (int i = endIndex; i >= startIndex; i--) {
                            if(downloadFileUtil!=null)
                                addItemInList(i);
                        }
                        // A local copy keeps the null check and both calls on one object even if
                        // an exit path clears the field meanwhile.
                        DownloadFileUtil1 util = downloadFileUtil;
                        if(util!=null) {
                            util.setPutThumbnailFlag(false);
                            util.StartDownload();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rl_progress_wait != null)
                                    rl_progress_wait.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
            thept.start();
        }
    };

    private void addItemInList(int index,int a)
    {
        if(downloadFileUtil!=null) {
        }
    }

    /**
     * Wraps the snapshot entry's file name in a DownloadObject of type 2 carrying its index. An
     * index past the snapshot, for example 6 in a list of 5 after a delete, throws and is silently
     * skipped.
     */
    private void addItemInList(int index)
    {
        if(downloadFileUtil!=null){
            try {
                String value = (String) thumbnailFiles.get(index).get("text");

                if (value != null) {
                    DownloadObject downloadObject = new DownloadObject(value, 2, index);
                    downloadFileUtil.putNodeFile(downloadObject,2);
                }
            }catch (Exception e)
            {
            }
        }
    }
    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops
     * "/d/tmp" from matching "/d/tmp2/x". Failure to resolve counts as outside.
     */
    private boolean isInFolder(String folder, File file)
    {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * A file under 1024 bytes counts as absent, for example 1000 bytes returns false, so the
     * preview fetches it again.
     */
    private boolean isFileExist(String file)
    {
        File path =new File(file);
        if(path.exists()) {
            return (path.length()>=1024)?true:false;
        }
        return false;
    }



    /**
     * Builds the download/preview/delete dialog for one file. The flag is reset first, and each
     * button sets it so the dismiss listener leaves thumbnails paused for that action.
     */
    private void openSelectDialog(final String title,final String message,final String filename,final int position) {
        gl_isCancelbyOption=false;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_dialog, null);

        TextView text_message = (TextView)layout.findViewById(R.id.text_message);
        text_message.setText(message);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.download), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                Thread t = new Thread(){
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
                            }
                        });
                        ((MessageService)service).setDownloadFile(filename,false);
                        ((MessageService)service).setDownloadFileType(2);
                        boolean send = ((MessageService)service).send(cmd.DownloadFile(filename, 0, 2,2).toString());
                        if(!send)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                };
                t.start();
                // Set on the UI thread before the dialog is dismissed, so the dismiss listener
                // already sees true.
                gl_isCancelbyOption=true;
            }
        });
        builder.setNeutralButton(getString(R.string.preview), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){

                gl_isCancelbyOption=true;
                // Preview reuses the BROADCAST_DOWNLOAD_SHOW_PICTURE path, which also serves the
                // arrows.
                final Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename",filename);
                intent.putExtra("position",position);
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.delete), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                Thread t = new Thread(){
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.get_data),getString(R.string.please_wait));
                            }
                        });

                        ((MessageService)service).setDownloadFile(filename,false);
                        boolean send = ((MessageService)service).send(cmd.DeleteFile(filename, 2).toString());
                        if(!send)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity1.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else
                        {
                            // Recorded only after a successful send, so a failed send leaves the
                            // previous index for the handler.
                            mDeletePosition = position;
                        }

                    }
                };
                t.start();
                gl_isCancelbyOption=true;
            }
        });
        CamAlertDialog dialog = builder.show();
        // Closing without a button, by outside touch or back, resumes the thumbnail queue on a new
        // thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!gl_isCancelbyOption){
                    downloadFileUtil.setForceStopFlag(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(downloadFileUtil!=null)
                                downloadFileUtil.StartDownload();

                        }
                    }).start();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
    }


    private class ViewHolder
    {
        ImageView image;
        TextView text;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the result arrives through conn.
     */
    private void doBind() {
        Intent i = new Intent();
        i.setClass(this, MessageService.class);
        bindService(i, conn, Context.BIND_AUTO_CREATE);
    }
    private void doUnbind() {
        if (isBinded) {
            this.unbindService(conn);
            isBinded = false;
        }
    }
    /**
     * On connect, creates the downloader for thumbnail type 2, then on a worker shows the wait
     * dialog, prepares the service and sends the index request; a failed send closes the dialog
     * with a message.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            isBinded = true;
            MessageService.ServiceBinder binder = (MessageService.ServiceBinder) rawBinder;
            service = binder.getService();
            downloadFileUtil = new DownloadFileUtil1((MessageService)service,FilePicActivity1.this);
            downloadFileUtil.setDownloadThumbnailType(2);
            Thread t = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                        }
                    });
                    ((MessageService)service).getList();
                    ((MessageService)service).setIndexfileTag(101);
                    boolean send = ((MessageService)service).send(cmd.GetIndexFile(1).toString());
                    // The retry window in addItem is measured from here, after the first send.
                    gl_retryTimeStart = System.currentTimeMillis();
                    if(!send)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(FilePicActivity1.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            t.start();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            isBinded = false;
        }
    };

    /**
     * A new dialog replaces the field each time, and closeProgressDialog acts on that latest
     * instance.
     */
    private void openProgressDialog(String title, String message) {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }
    private void closeProgressDialog() {
        if(pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }


    /**
     * Opens the preview dialog unless it is already showing, wires both arrows and sizes it
     * relative to the screen.
     */
    private void openDialog() {
        if(dialogPic!=null && dialogPic.isShowing()){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(FilePicActivity1.this);
        LayoutInflater inflater = LayoutInflater.from(FilePicActivity1.this);
        View view = inflater.inflate(R.layout.dialog_motion_img, null);
        tv_filename=(TextView)view.findViewById(R.id.tv_filename);
        pic =(ImageView)view.findViewById(R.id.motion_img);
        img_right=(ImageView)view.findViewById(R.id.img_right);
        ll_dialog_progress =(RelativeLayout)view.findViewById(R.id.ll_progress);
        ll_dialog_progress.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
            img_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_dialog_progress.setVisibility(View.VISIBLE);
                    // Increments first, then requests that file. checkImgSwitchButton hides this
                    // arrow at the last index so the increment stays within filesList.
                    gl_tmpImgPosition++;
                    Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                    intent.putExtra("filename", (String) filesList.get(gl_tmpImgPosition).get("text"));
                    intent.putExtra("position", gl_tmpImgPosition);
                    sendBroadcast(intent);

                }
            });
        img_left=(ImageView)view.findViewById(R.id.img_left);
            img_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_dialog_progress.setVisibility(View.VISIBLE);
                    // The check runs after the decrement, so at index 0 the field becomes -1 and
                    // nothing is sent.
                    gl_tmpImgPosition--;
                    if(gl_tmpImgPosition<0)
                        return;
                    Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                    intent.putExtra("filename",(String)filesList.get(gl_tmpImgPosition).get("text"));
                    intent.putExtra("position",gl_tmpImgPosition);
                    sendBroadcast(intent);

                }
            });
        // The overlay stays up until BROADCAST_OPEN_LOCAL_FILE hides it.
        ll_dialog_progress.setVisibility(View.VISIBLE);
        pic.setVisibility(View.VISIBLE);
        builder.setView(view);
        dialogPic = builder.show();

        WindowManager.LayoutParams layoutParams = dialogPic.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1920-pixel-wide screen gives width 1600 and height 900.
        layoutParams.width = dm.widthPixels-320;
        // keep a 16:9 aspect ratio
        layoutParams.height = (int)(layoutParams.width *9/16.0);
        dialogPic.getWindow().setAttributes(layoutParams);
        dialogPic.setCanceledOnTouchOutside(true);
        // Restores the list title and resumes the thumbnail queue paused by the preview.
        dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                title_text.setText(R.string.device_photo_file);
                if(!dialogPic.isShowing()) {
                    System.gc();
                    if (downloadFileUtil != null) {
                        downloadFileUtil.setForceStopFlag(false);
                        downloadFileUtil.StartDownload();
                    }
                }

            }
        });
    }

    /**
     * Posts to the UI thread because callers include worker threads. The second pair of checks
     * decides both arrows again and overrides the first block. Example: total_count 1 at position
     * 0 hides both; total_count 5 at position 4 shows left and hides right.
     */
    private void checkImgSwitchButton(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position == 0) {
                    if (img_left != null)
                        img_left.setVisibility(View.GONE);
                    if (img_right != null) {
                        if (total_count == 1)
                            img_right.setVisibility(View.GONE);
                        else
                            img_right.setVisibility(View.VISIBLE);
                    }
                } else if (position == total_count - 1) {
                    if (img_right != null)
                        img_right.setVisibility(View.GONE);
                    if (img_left != null)
                        img_left.setVisibility(View.VISIBLE);
                } else {
                    if (img_left != null)
                        img_left.setVisibility(View.VISIBLE);
                    if (img_right != null)
                        img_right.setVisibility(View.VISIBLE);
                }

                if (img_left != null) {
                    if (position == 0) {
                        img_left.setVisibility(View.GONE);
                    } else {
                        img_left.setVisibility(View.VISIBLE);
                    }
                }
                if (img_right != null) {
                    if (position == total_count - 1) {
                        img_right.setVisibility(View.GONE);
                    } else {
                        img_right.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    /**
     * Number of .jpg rows loaded by addItem, decremented when a delete succeeds; the arrows treat
     * total_count - 1 as the last index.
     */
    int total_count=0;
    /**
     * Reads the index file line by line, looking at the text before the first comma. Lines
     * containing "txt" are skipped, "error" lines are reported, and ".jpg" lines become rows. The
     * rows are then sorted, the grid refreshed, and either the empty image shown or a thumbnail
     * pass posted.
     */
    private void addItem(String filename) {//add item in gridview
        File file = new File(filename);
        // A missing index leaves the list empty and the empty image hidden.
        if (!file.exists()) {
            if (rl_progress_wait.getVisibility() == View.VISIBLE)
                rl_progress_wait.setVisibility(View.GONE);
            return;
        } else {
            FileInputStream fis1 = null;
            try {
                fis1 = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (rl_progress_wait.getVisibility() == View.VISIBLE)
                    rl_progress_wait.setVisibility(View.GONE);
                return;
            }
            BufferedReader br1 = new BufferedReader(new InputStreamReader(fis1));
            String value = "";
            total_count = 0;
            // Any exception sets value to null, which ends the loop after the rows read so far.
            while (value != null) {
                try {
                    value = br1.readLine();
                    if (value == null)
                        break;
                    // Example: the line "b.jpg,123" adds a row with text "b.jpg".
                    String temp[] = value.split(",");
                    // Checked before "error" and ".jpg", so any first field containing "txt" is
                    // ignored.
                    if (temp[0].contains("txt")) {
                    } else if (temp[0].contains("error")) {
                        if (temp[0].contains("exist")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FilePicActivity1.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }else if(temp[0].contains("reading")){
                            long total = System.currentTimeMillis();
                            long period = total -gl_retryTimeStart;
                            // Example: a "reading" reply 4 s after the first request retries it
                            // after 1000 ms; one at 16 s shows the failure dialog instead.
                            if(period<15000L){
                                gl_uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((MessageService)service).send(cmd.GetIndexFile(1).toString());
                                                }
                                            });
                                        thread.start();
                                    }
                                },1000);// request the index file again after a delay
                            }else{
                                showGetSDCardFailDialog();
                            }

                            if(rl_progress_wait.getVisibility()==View.VISIBLE)
                            {rl_progress_wait.setVisibility(View.GONE);}
                            // Returning here skips the sort and refresh; the retried request's
                            // reply clears the list and runs addItem again.
                            br1.close();
                            return;

                        }


                    } else if (temp[0].contains(".jpg")) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("image", R.drawable.def_photo_img);
                        map.put("text", temp[0]);
                        map.put("thumbnailFinish", false);
                        filesList.add(map);
                        total_count++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    value = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    value = null;
                }
            }
            try {
                br1.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Plain string order, so "10.jpg" sorts before "9.jpg".
        Collections.sort(filesList , new Comparator() {
            public int compare(Object o1, Object o2) {
                String v1 = ((Map) o1).get("text").toString();
                String v2 = ((Map) o2).get("text").toString();
                return v1.compareTo(v2);
            }
        });
        gl_record_file_count = total_count;
        if(mImageNoData!=null)
            mImageNoData.setVisibility(View.GONE);
        gridViewAdapter.notifyDataSetChanged();
        // The empty image is revealed only when no .jpg rows were found.
        if(total_count==0)//empty
        {

            mImageNoData.setVisibility(View.VISIBLE);
            gridViewAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rl_progress_wait != null)
                        rl_progress_wait.setVisibility(View.GONE);
                }
            });
        }else
        {
            // Posted through the same runnable that scroll-idle uses, so thumbnails start for the
            // current visible range.
            gl_Handler.postDelayed(addThumbnailItem, 10);
        }
    }

    /**
     * The SD card stayed busy past the retry window; OK closes the activity, and outside touches
     * are ignored.
     */
    private void showGetSDCardFailDialog(){
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(FilePicActivity1.this);
        builder.setTitle(getString(R.string.sdcard_is_reading));
        builder.setMessage(getString(R.string.please_try_later));
        builder.setPositiveButton(getString(R.string.Ok), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                finish();
            }
        });
        builder.setIsError(true);
        CamAlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }


}
