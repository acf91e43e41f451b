/*
 * Lists the photo files on a device reached through a bound MessageService, shows them in a grid
 * with thumbnails, and lets the user download, preview or delete one file, or delete a batch.
 * Binding creates a DownloadFileUtil and sends an index request. The replies come back as
 * broadcasts, and one receiver dispatches them by action: it parses the index into filesList,
 * which the grid adapter renders from a local thumbnail cache. Scroll stops queue the visible
 * positions for thumbnail download. Before a device command, the helper's force-stop flag is set
 * and its download state polled; afterwards thumbnail downloads are started again.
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
import com.talrinex.smarp.DownloadFileUtil;
import com.talrinex.smarp.DownloadObject;
import com.talrinex.smarp.R;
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

public class FilePicActivity extends Activity {
    /**
     * Full-screen wait layer that swallows touches (see initTitleBar); it is shown while the
     * helper is being stopped and hidden once the list or thumbnail work is done.
     */
    RelativeLayout rl_progress_wait;
    /**
     * Checkmark flag per grid position. getView and the item click handler index it by position,
     * so it must stay at least as long as filesList.
     */
    private List<Boolean> listSelect = new ArrayList<Boolean>();
    /**
     * True while the title is in its selection label's mode; item taps then toggle checkmarks
     * instead of opening the download dialog.
     */
    private Boolean choose = false;
    private TextView mTvTitleChoose;
    /**
     * Names picked for a batch delete, in tap order; positionFiles holds their positions, and both
     * lists are cleared together.
     */
    private List<String> deleteFiles = new ArrayList<String>();
    private List<Integer> positionFiles = new ArrayList<Integer>();
    private LayoutInflater mInflater;

    TextView tv_filename;
    private int deletePosition = 0;
    /**
     * Index of the item to drop from filesList when a delete reply reports success; -1 means there
     * is nothing to drop.
     */
    private int mDeletePosition = 0;

    /**
     * Wait dialog shown while back or the title waits for the helper to stop before finishing.
     */
    ProgressDialog pWaitThumDialog;
    TextView title_text;

    /**
     * Default shared preferences; they hold the picture seed the thumbnail cache was built under.
     */
    SharedPreferences prefs;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Creates and acquires a lock only while the field is null, so repeated onStart calls never
     * stack locks; releaseWakeLock in onStop nulls the field again so the next start can acquire a
     * fresh one.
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
     * Releases only a lock that is held, then drops the reference so acquireWakeLock builds a new
     * one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStart() {
        // Scroll window defaults used until the grid reports a scroll: first visible 0, 3 visible,
        // total 0, so an early addThumbnailItem run queues positions 2, 1 and 0.
        gl_listFirstVisibleItem = 0;
        gl_listVisibleItemCount = 3;
        gl_listTotalItemCount = 0;
        super.onStart();
        gL_getThumbnail = true;
        // Makes the next addThumbnailItem run take its first branch, which resets the helper's
        // flags and starts downloading unconditionally.
        gl_isAdditemByRenewList = true;
        // FULL_WAKE_LOCK keeps the screen on while the activity is visible; onStop releases it.
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        // The finish command is sent on a background thread because send() is a blocking call on
        // the service; before the service is bound there is nothing to finish.
        new Thread(new Runnable() {
            public void run() {
                if (service != null)
                    ((MessageService) service).send(cmd.downloadFileFinish(1, 0).toString());
            }
        }).start();

        super.onStop();
        // The lock is released after the finish command's thread is started, so its release
        // doesn't wait for the send.
        releaseWakeLock();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file);

        // Selection flags are preallocated for 1000 positions and grow with a longer list (addItem);
        // the adapter and click handler index this list by grid position.
        for (int i = 0; i < 1000; i++) {
            listSelect.add(false);
        }

        deleteFiles.clear();
        positionFiles.clear();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays null until the service connects; back and the title bar finish at once while it is
        // null.
        downloadFileUtil = null;
        // Both handlers are created on the main thread, so their runnables run there: gl_uiHandler
        // posts SD-card retries, gl_Handler posts thumbnail runs and delayed dialogs.
        gl_uiHandler = new Handler();
        gl_Handler = new Handler();

        mInflater = LayoutInflater.from(this);

        initTitleBar();
        initListView();
        // The views and filesList are set up first, because the connection callback's replies fill
        // filesList and notify the adapter.
        doBind();

        // Each call adds one more action filter to the same receiver; the single
        // unregisterReceiver in onDestroy removes all of them.
        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_FINISH"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DELETE_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_GET_INDEX_FILE_FILE_FAIL"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_SHOW_PICTURE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_OPEN_LOCAL_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_IS_READING"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SD_CARD_DOES_NOT_EXIST"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_RENEW_LIST"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SEED"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_DOWNLOAD_FILE_START"));
    }


    /**
     * Deletes depth-first: a file is removed directly, a directory is emptied and then removed. A
     * null listFiles result stops that branch. delete() results are ignored, so a failure leaves
     * the rest in place.
     */
    public void deleteAll(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
            return;
        }

        File files[] = file.listFiles();
        if (null == files) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens only if the connection was made, and the receiver registered in
        // onCreate is removed here.
        doUnbind();
        unregisterReceiver(receiver);
    }

    //   比如在Activity中返回时，需要重写onKeyDown方法，
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of back is handled. Without a helper the activity finishes and false
        // is returned. Otherwise a worker thread stops the helper and true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (downloadFileUtil == null) {
                finish();
                return false;
            }
            // On a worker thread: set force-stop, show the wait dialog, and poll every 100 ms
            // until the state is 3 or 0. Then dismiss, unregister the helper, drop it and finish.
            // If the state reaches 3 after 2.5 s, cnt is 25 when the loop ends.
            new Thread(new Runnable() {
                public void run() {
                    if (downloadFileUtil != null)
                        downloadFileUtil.setForceStopFlag(true);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pWaitThumDialog = new ProgressDialog(FilePicActivity.this);
                            pWaitThumDialog.setMessage(getString(R.string.please_wait));
                            pWaitThumDialog.show();
                        }
                    });
                    int cnt = 0;
                    try {
                        // Any exception raised while waiting ends in the catch below, which still
                        // finishes the activity.
                        while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
                            // 100 polls of 100 ms is about 10 seconds; after that the helper is
                            // dropped, finish() is called and the loop ends, so the dialog is
                            // dismissed below.
                            if (cnt == 100) {
                                Log.d("Bob", "thumbnail block 10 sec exit");
                                if (downloadFileUtil != null) {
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
                            cnt++;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The dialog was created on the UI thread, so it is dismissed
                                // there too.
                                pWaitThumDialog.dismiss();
                            }
                        });
                        Log.d("Bob", "close thumbnail ok finish");
                        // Dropping the helper here makes later callbacks (scroll idle, dialogs,
                        // addThumbnailItem) see null and skip their download work.
                        if (downloadFileUtil != null) {
                            downloadFileUtil.unRegisterReceiver();
                            downloadFileUtil = null;
                        }
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Sets up the title bar: the touch-eating wait layer, the select/delete toggle and the title
     * area that acts like back.
     */
    private void initTitleBar() {
        rl_progress_wait = (RelativeLayout) findViewById(R.id.rl_progress_wait);
        // Returning true consumes every touch, so the grid underneath can't be tapped while the
        // layer is visible.
        rl_progress_wait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTvTitleChoose = (TextView) findViewById(R.id.title_choose);
        mTvTitleChoose.setVisibility(View.VISIBLE);
        mTvTitleChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text itself stores the mode. A tap on the first label enters selection
                // mode. A tap on the second label leaves it and deletes whatever was picked; with
                // nothing picked, only the reset and relabel run.
                if (mTvTitleChoose.getText().equals("选择")) {
                    choose = true;
                    mTvTitleChoose.setText("删除");
                } else {
                    choose = false;
                    new Thread(new Runnable() {
                        public void run() {
                            // Each file is deleted on the device first and removed from filesList
                            // only if the send succeeded. Positions were recorded before any
                            // removal, and earlier removals shift them, so the item is found by its
                            // name; -1 tells the delete reply that the item is gone already. The
                            // grid's lists change on the UI thread, between its layouts.
                            final List<String> deleted = new ArrayList<String>();
                            // Before each delete command setDownloadFile is called with false, as
                            // in the single-delete path. A file is counted as deleted only when
                            // send returns true.
                            for (int i = 0; i < deleteFiles.size(); i++) {
                                ((MessageService) service).setDownloadFile(deleteFiles.get(i), false);
                                if (((MessageService) service).send(cmd.DeleteFile(deleteFiles.get(i), 2).toString())) {
                                    mDeletePosition = -1;
                                    deleted.add(deleteFiles.get(i));
                                }
                            }

                            // Both selection lists are emptied on this worker thread before the UI
                            // pass, so the next selection starts clean.
                            deleteFiles.clear();
                            positionFiles.clear();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Walks backwards so that a removal doesn't shift entries not
                                    // yet checked. For [a, b, c] with a and c deleted: j=2 removes
                                    // c, j=1 keeps b, j=0 removes a, leaving [b], and total_count
                                    // goes from 3 to 1.
                                    for (int j = filesList.size() - 1; j >= 0; j--) {
                                        if (deleted.contains(filesList.get(j).get("text"))) {
                                            filesList.remove(j);
                                            total_count--;
                                        }
                                    }
                                    // All selection flags are reset so no checkmark stays on the
                                    // shifted items.
                                    listSelect.clear();
                                    // Rebuilt to at least 1000 flags and more for a longer list:
                                    // 1200 files give 1200 flags.
                                    for (int i = 0; i < Math.max(1000, filesList.size()); i++) {
                                        listSelect.add(false);
                                    }
                                    gridViewAdapter.notifyDataSetChanged();
                                    mTvTitleChoose.setText("选择");
                                }
                            });

                        }
                    }).start();
                }
            }
        });


        // title left text
        title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(R.string.device_photo_file);

        // title layout

        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title);
        // The title area behaves like back but its wait dialog can't be cancelled, and this path
        // has no exception guard around the wait.
        ll_title.setVisibility(View.VISIBLE);
        ll_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadFileUtil == null) {
                    finish();
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        if (downloadFileUtil != null)
                            downloadFileUtil.setForceStopFlag(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pWaitThumDialog = new ProgressDialog(FilePicActivity.this);
                                pWaitThumDialog.setMessage(getString(R.string.please_wait));
                                pWaitThumDialog.setCancelable(false);
                                pWaitThumDialog.show();
                            }
                        });
                        int cnt = 0;
                        // Same 10-second wait as the back-key path: the timeout breaks out of the
                        // loop, so the dialog is dismissed and finish() runs a second time.
                        while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
                            if (cnt == 100) {
                                Log.d("Bob", "thumbnail block 10 sec exit");
                                if (downloadFileUtil != null) {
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
                            cnt++;
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pWaitThumDialog.dismiss();
                            }
                        });
                        Log.d("Bob", "close thumbnail ok finish");
                        if (downloadFileUtil != null) {
                            downloadFileUtil.unRegisterReceiver();
                            downloadFileUtil = null;
                        }
                        finish();
                    }
                }).start();

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    GridView mGridView = null;
    ImageView mImageNoData = null;

    /**
     * Builds the grid. The scroll listener tracks the visible window and schedules thumbnails when
     * scrolling stops. A tap toggles selection or starts the download flow. The adapter binds each
     * cell from filesList and the thumbnail cache.
     */
    private void initListView() {
        mGridView = (GridView) findViewById(R.id.gridView);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // When scrolling stops, any pending thumbnail run is dropped and a new one
                    // posted 500 ms later, so several quick stops lead to one run for the last
                    // window. Nothing is scheduled while the grid reports no items or no helper
                    // exists.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        gl_Handler.removeCallbacks(addThumbnailItem);
                        if (gl_listTotalItemCount == 0)
                            return;
                        if (downloadFileUtil != null) {
                            downloadFileUtil.setPutThumbnailFlag(true);
                            gl_Handler.postDelayed(addThumbnailItem, 500);
                        }
                        break;
                    default:
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Only records the window, because onScroll fires many times per gesture; the work
                // happens on idle.
                gl_listFirstVisibleItem = firstVisibleItem;
                gl_listVisibleItemCount = visibleItemCount;
                gl_listTotalItemCount = totalItemCount;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (choose) {
                    // A tap flips the flag and adds or removes the name and position.
                    // Integer.valueOf makes remove() drop the matching value rather than the
                    // element at that index.
                    if (listSelect.get(position)) {
                        listSelect.set(position, false);
                        gridViewAdapter.notifyDataSetChanged();
                        deleteFiles.remove((String) filesList.get(position).get("text"));
                        positionFiles.remove(Integer.valueOf(position));
                    } else {
                        listSelect.set(position, true);
                        gridViewAdapter.notifyDataSetChanged();
                        deleteFiles.add((String) filesList.get(position).get("text"));
                        positionFiles.add(position);
                    }
                } else {
                    // Outside selection mode the tap is sent as a broadcast to this activity's own
                    // receiver, which stops the helper, waits for it, then opens the
                    // download/preview/delete dialog.
                    Intent intent = new Intent("BROADCAST_DOWNLOAD");
                    intent.putExtra("filename", (String) filesList.get(position).get("text"));
                    intent.putExtra("position", position);
                    sendBroadcast(intent);
                }
            }

        });
        mImageNoData = (ImageView) findViewById(R.id.image_no_data);
        // The adapter keeps this same list object, so every change goes through this field
        // followed by notifyDataSetChanged; assigning a new list would leave the grid showing the
        // old one.
        filesList = new ArrayList<Map<String, Object>>();

        gridViewAdapter = new SimpleAdapter(this, filesList, R.layout.gridview_item, new String[]{"image", "text"}, new int[]{R.id.image, R.id.text}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Recycled cells keep their child views in a ViewHolder tag, so inflating and
                // lookups happen once per cell view.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.gridview_item, null);
                    holder = new ViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.mIvCheck = (ImageView) convertView.findViewById(R.id.iv_check);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Recycled cells must have their checkmark set both ways, or a reused cell would
                // keep a mark from another position.
                if (listSelect.get(position)) {
                    holder.mIvCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvCheck.setVisibility(View.INVISIBLE);
                }
                holder.text.setText("" + filesList.get(position).get("text"));

                // Cache path is Const.download_path + "/tmp/pic/" + name, e.g. "A.jpg" becomes
                // ".../tmp/pic/A.jpg".
                File imagefile = new File(Const.download_path + "/tmp/pic/" + filesList.get(position).get("text"));
                // The flag records that the cached file was already found complete, so later binds
                // skip re-reading it. The cast relies on addItem setting the key for every entry.
                if ((Boolean) filesList.get(position).get("thumbnailFinish") == true) {
                    Picasso.with(FilePicActivity.this).load(imagefile).resize(GRID_VIEW_WIDTH, GRID_VIEW_HEIGHT).noPlaceholder().into(holder.image);
                } else if (imagefile.exists()) {
                    // The whole cached file is read to check its last two bytes. Until they show
                    // it complete (a file shorter than 2 bytes ends in the silent catch), the
                    // cell shows the default photo, not a recycled cell's thumbnail.
                    Picasso.with(FilePicActivity.this).load(R.drawable.def_photo_img).resize(GRID_VIEW_WIDTH, GRID_VIEW_HEIGHT).noPlaceholder().into(holder.image);
                    byte[] buffer = new byte[(int) imagefile.length()];
                    BufferedInputStream in;
                    try {
                        in = new BufferedInputStream(new FileInputStream(imagefile));
                        in.read(buffer, 0, buffer.length);
                        in.close();
                        // only show the thumbnail once its JPEG end-of-image marker has arrived
                        if (buffer[buffer.length - 2] == (byte) 0xFF && buffer[buffer.length - 1] == (byte) 0xD9) {
                            Picasso.with(FilePicActivity.this).load(imagefile).resize(GRID_VIEW_WIDTH, GRID_VIEW_HEIGHT).noPlaceholder().into(holder.image);
                            ((HashMap) filesList.get(position)).put("thumbnailFinish", true);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // No cached thumbnail yet: the default photo is shown until a later redraw
                    // finds the file.
                    Picasso.with(FilePicActivity.this).load(R.drawable.def_photo_img).resize(GRID_VIEW_WIDTH, GRID_VIEW_HEIGHT).noPlaceholder().into(holder.image);
                }

                return convertView;
            }
        };

        mGridView.setAdapter(gridViewAdapter);
    }

    private class ViewHolder {
        ImageView image;
        TextView text;
        ImageView mIvCheck;
    }

    /**
     * Decodes the whole file at path. It returns null when the file is missing, and also when
     * decoding or reading fails. try-with-resources closes the stream in every case.
     */
    private Bitmap getBitmapFromFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPurgeable lets the decoder release pixel memory under pressure on older platforms.
            options.inPurgeable = true;
            Bitmap bitmap = null;
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Pairs a grid ImageView with its position, path, resource id and an update flag;
     * clearImageView drops the view reference.
     */
    class ImageObject {
        private int mResId = 0;
        private ImageView iv;
        private boolean mIsupdate;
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

        public void setUpdateTag(boolean f) {
            this.mIsupdate = f;
        }

        public void setResId(int id) {
            this.mResId = id;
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
            iv = null;
        }
    }

    private void addItemInList(int index, int type) {
        if (downloadFileUtil == null)
            return;
    }

    /**
     * Queues the file at index for a thumbnail download as DownloadObject(name, 2, index) through
     * putNodeFile. An index past the list end throws inside the try, so it is skipped: with 10
     * files and window 8..11, only 9 and 8 are queued.
     */
    private void addItemInList(int index) {
        if (downloadFileUtil == null)
            return;
        try {
            String tmfilename = (String) filesList.get(index).get("text");
            if (tmfilename != null) {
                DownloadObject dObj = new DownloadObject(tmfilename, 2, index);
                downloadFileUtil.putNodeFile(dObj, 2);
            }
            tmfilename = null;
        } catch (Exception e) {
        }
    }

    /**
     * A file counts as present only when it exists and holds at least 1024 bytes; an 800-byte
     * leftover is treated as absent, so it is downloaded again.
     */
    private boolean isFileExist(String filename) {
        boolean result = false;
        File file = new File(filename);
        if (file.exists() && file.length() >= 1024)
            result = true;
        return result;
    }


    /**
     * Offers download, preview and delete for one file. gl_isCancelbyOption starts false and each
     * button sets it true. The dismiss listener can then tell a button press from a cancel, and
     * only a cancel restarts thumbnail downloads.
     */
    private void openSelectDialog(String title, String message, final String filename, final int position) {
        gl_isCancelbyOption = false;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(FilePicActivity.this);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        View myView = inflater.inflate(R.layout.layout_dialog, null);
        TextView tv = (TextView) myView.findViewById(R.id.text_message);
        tv.setText(message);
        builder.setView(myView);

        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Progress dialog on the UI thread, send on this worker thread. On success the
                // dialog stays up until the receiver's next broadcast closes it.
                new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, false);
                        ((MessageService) service).setDownloadFileType(2);

                        if (!((MessageService) service).send(cmd.downloadFile(filename, 0, 2, 1, 2).toString())) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
                // A button's listener runs before the dialog is dismissed, so the flag is already
                // true when onDismiss checks it.
                gl_isCancelbyOption = true;
            }
        });
        builder.setNeutralButton(getString(R.string.preview), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Preview goes through the receiver's BROADCAST_DOWNLOAD_SHOW_PICTURE handler,
                // which sets force-stop again and opens the preview dialog.
                gl_isCancelbyOption = true;
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", filename);
                intent.putExtra("position", position);
                sendBroadcast(intent);
            }
        });

        builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                            }
                        });
                        ((MessageService) service).setDownloadFile(filename, false);
                        Log.d("Kim", "Kim filename " + filename);
                        boolean reply = ((MessageService) service).send(cmd.DeleteFile(filename, 2).toString());
                        Log.d("Kim", "Kim Reply11 " + reply);
                        if (!reply) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The position is stored only after a successful send; the
                            // BROADCAST_DELETE_FILE reply removes that entry from the grid.
                            mDeletePosition = position;
                        }
                    }
                }.start();
                gl_isCancelbyOption = true;
            }
        });

        CamAlertDialog dialog = builder.show();
        // Cancelling (back or an outside touch) clears force-stop and restarts thumbnail downloads
        // with 13 on a worker thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                if (!gl_isCancelbyOption) {
                    downloadFileUtil.setForceStopFlag(false);
                    new Thread(new Runnable() {
                        public void run() {
                            if (downloadFileUtil != null)
                                downloadFileUtil.StartDownload(13);
                        }
                    }).start();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the setup then continues in conn's
     * onServiceConnected.
     */
    private void doBind() {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void doUnbind() {
        if (isBinded) {
            unbindService(conn);
            isBinded = false;
        }
    }

    /**
     * On connect: keep the service, build the helper for thumbnail type 2, and on a worker thread
     * show the progress dialog and request the list. Then set index tag 101 and send
     * GetIndexFile(2). The index reply arrives as BROADCAST_GET_INDEX_FILE.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            isBinded = true;
            service = ((MessageService.ServiceBinder) ibinder).getService();
            downloadFileUtil = new DownloadFileUtil((MessageService) service, FilePicActivity.this);
            downloadFileUtil.setDownloadThumbnailType(2);
            new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            openProgressDialog(getString(R.string.get_data), getString(R.string.please_wait));
                        }
                    });
                    ((MessageService) service).getList();
                    ((MessageService) service).setIndexfileTag(101);
                    boolean reply = ((MessageService) service).send(cmd.GetIndexFile(2).toString());
                    // Timestamped after the first request; addItem keeps retrying an SD card that
                    // is still being read only within 15 s of this time.
                    gl_retryTimeStart = System.currentTimeMillis();
                    if (!reply) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(FilePicActivity.this, getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }

        // Only the bound flag is cleared; service and downloadFileUtil keep their references.
        public void onServiceDisconnected(ComponentName arg0) {
            isBinded = false;

        }
    };

    /**
     * Each call builds a new dialog and overwrites pDialog, so closeProgressDialog reaches only
     * the newest one.
     */
    private void openProgressDialog(String title, String content) {
        pDialog = new ProgressDialog(FilePicActivity.this);
        pDialog.setTitle(title);
        pDialog.setMessage(content);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    ProgressDialog pDialog;

    private void closeProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    Dialog dialogPic;
    ProgressDialog gl_loading_view;

    /**
     * Opens the preview dialog once; while it is showing, later calls return, so arrow steps reuse
     * the same views. Each arrow shows the loading layer, moves gl_tmpImgPosition and broadcasts a
     * preview of that entry.
     */
    private void openDialog() {
        if (dialogPic != null && dialogPic.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_motion_img, null);
        tv_filename = (TextView) layout.findViewById(R.id.tv_filename);
        pic = (ImageView) layout.findViewById(R.id.motion_img);

        img_right = (ImageView) layout.findViewById(R.id.img_right);
        ll_dialog_progress = (RelativeLayout) layout.findViewById(R.id.ll_progress);
        // The loading layer eats touches so the picture area can't be tapped while it is shown.
        ll_dialog_progress.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        img_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_dialog_progress.setVisibility(View.VISIBLE);
                // Incremented before the lookup; checkImgSwitchButton hides this arrow at
                // total_count - 1, so the index stays inside filesList while the arrows are in
                // step.
                gl_tmpImgPosition++;

                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", (String) filesList.get(gl_tmpImgPosition).get("text"));
                intent.putExtra("position", gl_tmpImgPosition);
                sendBroadcast(intent);
            }
        });

        img_left = (ImageView) layout.findViewById(R.id.img_left);
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_dialog_progress.setVisibility(View.VISIBLE);
                // Decremented before the check; from 0 it becomes -1 and no broadcast is sent, and
                // the arrow is hidden at position 0.
                gl_tmpImgPosition--;

                if (gl_tmpImgPosition < 0)
                    return;
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", (String) filesList.get(gl_tmpImgPosition).get("text"));
                intent.putExtra("position", gl_tmpImgPosition);
                sendBroadcast(intent);
            }
        });

        ll_dialog_progress.setVisibility(View.VISIBLE);
        pic.setVisibility(View.VISIBLE);

        builder.setView(layout);
        dialogPic = builder.show();
        WindowManager.LayoutParams dialogParms = dialogPic.getWindow().getAttributes();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Width is the screen width minus 320 px and height is 9/16 of it: a 1920 px screen gives
        // 1600 by 900.
        dialogParms.width = metric.widthPixels - 320;
        dialogParms.height = (int) (dialogParms.width * 9 / 16.0);
        Log.d("abc---->", "width=" + dialogParms.width + "------,height=" + dialogParms.height);
        dialogPic.getWindow().setAttributes(dialogParms);
        dialogPic.setCanceledOnTouchOutside(true);
        // On close, the title text goes back and thumbnail downloads restart with 14, after
        // clearing force-stop.
        dialogPic.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                title_text.setText(R.string.device_photo_file);
                if (!dialogPic.isShowing()) {
                    System.gc();
                    if (downloadFileUtil != null) {
                        downloadFileUtil.setForceStopFlag(false);
                        downloadFileUtil.StartDownload(14);
                    }
                }
            }
        });
    }

    /**
     * Index of the picture in the preview; the arrows, the download flow and the preview broadcast
     * all set it.
     */
    int gl_tmpImgPosition = 0;
    Handler gl_uiHandler;
    long gl_retryTimeStart = 0;

    /**
     * Sets arrow visibility on the UI thread. The last two checks decide the final state: left is
     * hidden only at 0, right only at total_count - 1. With 5 files: position 0 hides left, 4
     * hides right, and a single file hides both. Arrows are null until openDialog runs.
     */
    private void checkImgSwitchButton(final int position) {
        runOnUiThread(new Runnable() {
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
                    if (position == 0)
                        img_left.setVisibility(View.GONE);
                    else
                        img_left.setVisibility(View.VISIBLE);
                }
                if (img_right != null) {
                    if (position == total_count - 1)
                        img_right.setVisibility(View.GONE);
                    else
                        img_right.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    DownloadFileUtil downloadFileUtil;
    private List<Map<String, Object>> filesList;
    ImageView img_left, img_right, pic;
    RelativeLayout ll_dialog_progress;

    /**
     * Parses the index file one line at a time by its first comma field. Names with "txt" are
     * skipped, "error" lines are handled, and ".jpg" entries are appended. The entries are then
     * sorted and the flags grown, and either the no-data image shows or thumbnails are scheduled.
     */
    private void addItem(String filename) {
        File f = new File(filename);
        // A missing index file just hides the wait layer; the grid keeps what filesList holds.
        if (!f.exists()) {
            if (rl_progress_wait.getVisibility() == View.VISIBLE)
                rl_progress_wait.setVisibility(View.GONE);
            return;
        }
        FileInputStream fr = null;
        try {
            fr = new FileInputStream(f);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            if (rl_progress_wait.getVisibility() == View.VISIBLE)
                rl_progress_wait.setVisibility(View.GONE);
            return;
        }
        BufferedReader breader = new BufferedReader(new InputStreamReader(fr));
        String tmString = "";
        // Only the count restarts here; the receiver clears filesList before calling, and this
        // method appends.
        total_count = 0;
        while (tmString != null) {
            try {
                tmString = breader.readLine();
                if (tmString == null)
                    break;
                // Only the first field is used: a line "A.jpg,123" gives "A.jpg".
                String result[] = tmString.split(",");

                // The checks run in order, so a name containing "txt" is skipped even if it also
                // contains ".jpg".
                if (result[0].contains("txt")) {
                    continue;
                } else if (result[0].contains("error")) {
                    // A missing-card error only toasts and parsing continues with the next line.
                    if (result[0].contains("exist")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(FilePicActivity.this, getString(R.string.please_input_sdcard), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (result[0].contains("reading")) {
                        // the card is still being read: retry for up to 15 seconds, then give up
                        if (System.currentTimeMillis() - gl_retryTimeStart < 15 * 1000) {
                            // The retry runs on the UI handler after 1 s and sends on a new
                            // thread; its reply arrives as a new index broadcast that parses
                            // again. If the first request was at t=0, a reading error at 14 s
                            // retries, while one at 16 s shows the failure dialog.
                            gl_uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            ((MessageService) service).send(cmd.GetIndexFile(2).toString());
                                        }
                                    }).start();
                                }
                            }, 1000);

                        } else {
                            showGetSDCardFailDialog();
                        }

                        if (rl_progress_wait.getVisibility() == View.VISIBLE)
                            rl_progress_wait.setVisibility(View.GONE);
                        // Leaves before sorting or notifying, closing the reader itself because
                        // the close after the loop is skipped.
                        breader.close();
                        return;
                    }
                    continue;

                } else if (result[0].contains(".jpg")) {
                    // Each entry carries the default image, the name under "text" and
                    // thumbnailFinish false; getView and addItemInList read these keys.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("image", R.drawable.def_photo_img);
                    map.put("text", result[0]);
                    map.put("thumbnailFinish", false);
                    filesList.add(map);
                    total_count++;
                }
            } catch (IOException e) {
                // Setting tmString to null ends the loop, so a read error keeps the entries read
                // so far.
                e.printStackTrace();
                tmString = null;
            } catch (Exception e) {
                e.printStackTrace();
                tmString = null;
            }
        }
        try {
            breader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ascending String.compareTo order, which is case-sensitive: "B.jpg" sorts before "a.jpg".
        // Grid positions follow this order.
        Collections.sort(filesList, new Comparator<Object>() {
            public int compare(Object arg0, Object arg1) {
                String m1 = (String) ((Map) arg0).get("text");
                String m2 = (String) ((Map) arg1).get("text");
                return m1.compareTo(m2);
            }
        });

        gl_record_file_count = total_count;
        // Adds flags beyond the preallocated 1000 when the list is longer.
        while (listSelect.size() < filesList.size()) {
            listSelect.add(false);
        }

        if (mImageNoData != null) {
            mImageNoData.setVisibility(View.GONE);
        }

        gridViewAdapter.notifyDataSetChanged();

        // With no pictures the no-data image shows; otherwise thumbnails start 10 ms later on
        // gl_Handler, and that run hides the wait layer.
        if (total_count == 0) {
            mImageNoData.setVisibility(View.VISIBLE);
            gridViewAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (rl_progress_wait != null) {
                        rl_progress_wait.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            gl_Handler.postDelayed(addThumbnailItem, 10);
        }
    }

    /**
     * Error dialog that can't be dismissed by an outside touch; its OK button finishes the
     * activity.
     */
    private void showGetSDCardFailDialog() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(FilePicActivity.this);
        builder.setTitle(getString(R.string.sdcard_is_reading));
        builder.setMessage(getString(R.string.please_try_later));
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setIsError(true);
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Set by conn; worker threads cast service to MessageService for every command.
     */
    private boolean isBinded = false;
    private Service service;
    SimpleAdapter gridViewAdapter;
    /**
     * Pixel size every grid thumbnail is resized to, a 16:9 ratio.
     */
    private static final int GRID_VIEW_WIDTH = 240;
    private static final int GRID_VIEW_HEIGHT = 135;
    private int ACTIVITY_REMAIN_TIME = 1 * 1000;
    /**
     * Builds command objects whose toString() form is what send() transmits.
     */
    DeviceCommand cmd = new DeviceCommand();

    /**
     * Copy of total_count taken after each parse.
     */
    int gl_record_file_count = 0;
    int gl_download_thumbnail_index = 0;
    /**
     * Visible-window fields written by onScroll and read by addThumbnailItem on its worker thread.
     */
    int gl_listFirstVisibleItem = 0;
    int gl_listVisibleItemCount = 0;
    int gl_listTotalItemCount = 0;
    boolean gl_isCancelbyOption = false;
    boolean gl_isAdditemByRenewList = false;
    private long gl_remainTime = 0;
    /**
     * Runs on the main thread and dispatches on the action string. Several branches start worker
     * threads for blocking sends or waits.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Closing first means any progress dialog opened before a command ends when the next
            // broadcast of any action arrives.
            closeProgressDialog();
            if (action.equals("BROADCAST_GET_INDEX_FILE")) {
                // Status defaults to 1 when absent; a non-success status hides the wait layer,
                // shows the status message (2000 passed to show2) and skips parsing.
                int res = intent.getIntExtra("status", 1);
                if (!MessageToast.isCommandSuccess(res)) {
                    if (rl_progress_wait != null) {
                        rl_progress_wait.setVisibility(View.GONE);
                        Log.d("Bob", "setrl_progress_wait.setVisibility(View.GONE) 1111");
                    }
                    MessageToast.show2(FilePicActivity.this, res, 2000);
                    return;

                }
                int sdfull = intent.getIntExtra("sdisfull", 0);
                if (sdfull == 1) {
                    Toast.makeText(FilePicActivity.this, getString(R.string.sd_full), Toast.LENGTH_SHORT).show();
                }

                // Cleared before parsing because addItem appends to the list.
                filesList.clear();
                // thumbnails cached under a different seed are stale
                int exseed = prefs.getInt("SHARED_PREFERENCE_PIC_SEED", 0);
                // Both seeds default to 0. When they differ, the thumbnail folder is wiped; the
                // new seed is saved either way. The Picasso cache is cleared too, so stale
                // thumbnails aren't served from memory.
                if (gl_global_seed != exseed) {
                    deleteAll(new File(MessageService.PIC_THUMBNAILPICTURE_TEMP));
                }
                prefs.edit().putInt("SHARED_PREFERENCE_PIC_SEED", gl_global_seed).commit();
                Clear.ClearCache(Picasso.with(FilePicActivity.this));
                addItem(Const.pic_file_index_path);
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {

            } else if (action.equals("BROADCAST_DOWNLOAD")) {
                // From a grid tap: set force-stop and show the wait layer. After 1 s a thread
                // polls every 100 ms, with no timeout, until the state is 3 or 0, and then the UI
                // opens the select dialog and sets the preview position.
                final String filename = intent.getStringExtra("filename");
                final int pos = intent.getIntExtra("position", 0);
                if (downloadFileUtil != null)
                    downloadFileUtil.setForceStopFlag(true);
                rl_progress_wait.setVisibility(View.VISIBLE);
                gl_Handler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                if (downloadFileUtil != null) {
                                    while (downloadFileUtil.getDownloadState() != 3 && downloadFileUtil.getDownloadState() != 0) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        rl_progress_wait.setVisibility(View.GONE);
                                        openSelectDialog(getString(R.string.select_mode_title), getString(R.string.select_mode_message), filename, pos);
                                        gl_tmpImgPosition = pos;
                                        checkImgSwitchButton(gl_tmpImgPosition);
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1000);
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {

                // Tag 3 is the type the preview path passes to setDownloadFileType and
                // downloadFile. If the preview is still open it is forwarded to
                // BROADCAST_OPEN_LOCAL_FILE. Tags 2 and 0 show the status message, and tag 2 also
                // restarts thumbnail downloads with 8.
                String filename = intent.getStringExtra("filename");
                int res = intent.getIntExtra("status", 1);
                int type = intent.getIntExtra("tag", 0);

                if (type == 3) {

                    if (dialogPic != null && dialogPic.isShowing()) {
                        Intent intent2 = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                        intent2.putExtra("filename", filename);
                        sendBroadcast(intent2);
                    }
                } else if (type == 2
                        || type == 0) {
                    MessageToast.show2(FilePicActivity.this, res);
                }
                if (type == 2) {
                    if (downloadFileUtil != null) {
                        downloadFileUtil.setForceStopFlag(false);
                        downloadFileUtil.StartDownload(8);
                    }
                }

            } else if (action.equals("BROADCAST_DELETE_FILE")) {
                // Delete reply: show the status and clear force-stop. On success, set the renew
                // flag so the next thumbnail run takes its reset branch, and remove the
                // single-delete entry. Thumbnail downloads restart with 10 either way.
                Log.d("Kim", "Kim delete ");
                int res = intent.getIntExtra("status", 1);
                MessageToast.show2(FilePicActivity.this, res);
                downloadFileUtil.setForceStopFlag(false);
                if (MessageToast.isCommandSuccess(res)) {

                    gl_isAdditemByRenewList = true;
                    // The thread only posts back to the UI thread, so the removal happens on a
                    // later turn of the main loop.
                    new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // A single delete removes its item here (a multi-delete has
                                    // removed its items already and left -1).
                                    if (mDeletePosition != -1) {
                                        int index = mDeletePosition;
                                        int fileSize = filesList.size();
                                        // An index past the current list end is skipped, and
                                        // mDeletePosition then keeps its value.
                                        if (index < fileSize) {
                                            filesList.remove(index);
                                            total_count--;
                                            mDeletePosition = -1;
                                            gridViewAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    }.start();

                }
                if (downloadFileUtil != null) {
                    downloadFileUtil.setForceStopFlag(false);
                    downloadFileUtil.StartDownload(10);
                }
            } else if (action.equals("BROADCAST_GET_INDEX_FILE_FILE_FAIL")) {
                int res = intent.getIntExtra("status", 1);
                MessageToast.show2(FilePicActivity.this, res);
            } else if (action.equals("BROADCAST_DOWNLOAD_SHOW_PICTURE")) {
                // Preview request: show the loading layers, store the position and set force-stop.
                // The download thread t is built now but started after 600 ms only if no usable
                // local copy exists.
                if (ll_dialog_progress != null)
                    ll_dialog_progress.setVisibility(View.VISIBLE);
                final String filename = intent.getStringExtra("filename");
                gl_tmpImgPosition = intent.getIntExtra("position", 0);
                if (downloadFileUtil != null)
                    downloadFileUtil.setForceStopFlag(true);
                rl_progress_wait.setVisibility(View.VISIBLE);

                final Thread t = new Thread() {
                    public void run() {
                        ((MessageService) service).setDownloadFile(filename, false);
                        ((MessageService) service).setDownloadFileType(3);

                        if (!((MessageService) service).send(cmd.downloadFile(filename, 0, 2, 1, 3).toString())) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(FilePicActivity.this, getString(R.string.send_command_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };

                gl_Handler.postDelayed(new Runnable() {
                    public void run() {
                        rl_progress_wait.setVisibility(View.GONE);
                        openDialog();
                        checkImgSwitchButton(gl_tmpImgPosition);
                        // A local copy counts when Const.download_path + "/tmp/" + filename exists
                        // with at least 1024 bytes; then the stored file is opened instead of
                        // downloading.
                        if (isFileExist(Const.download_path + "/tmp/" + filename)) {
                            Intent intent2 = new Intent("BROADCAST_OPEN_LOCAL_FILE");
                            intent2.putExtra("filename", filename);
                            sendBroadcast(intent2);
                        } else {
                            t.start();
                        }
                    }
                }, 600);
            } else if (action.equals("BROADCAST_OPEN_LOCAL_FILE")) {
                final String filename = intent.getStringExtra("filename");
                // Acts only while the preview is open. The picture is decoded from
                // MessageService.PIC_THUMBNAILPICTURE_TEMP plus the name, the loading layer is
                // hidden and the title shows the file name. Decoding errors are swallowed.
                if (dialogPic != null && dialogPic.isShowing()) {

                    try {
                        Bitmap bmp = getBitmapFromFile(MessageService.PIC_THUMBNAILPICTURE_TEMP + "/" + filename);
                        if (bmp != null && pic != null) {
                            Log.d("Bob", "show ............");
                            pic.setImageBitmap(bmp);
                        }
                        ll_dialog_progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    title_text.setText(filename);
                }
            } else if (action.equals("BROADCAST_RENEW_LIST")) {
                String filename = intent.getStringExtra("filename");
                int position = intent.getIntExtra("position", 0);
                // Only redraws the grid, so getView checks each visible cell's cache file again.
                gridViewAdapter.notifyDataSetChanged();
            } else if (action.equals("BROADCAST_SD_CARD_IS_READING")) {
                // Both SD-card notices only close the progress dialog, which the receiver has
                // already done at entry.
                closeProgressDialog();
            } else if (action.equals("BROADCAST_SD_CARD_DOES_NOT_EXIST")) {
                closeProgressDialog();
            } else if (action.equals("BROADCAST_SEED")) {
                int seed = intent.getIntExtra("seed", 0);
                // Kept for the next index reply, which compares it with the stored seed; a missing
                // extra gives 0.
                gl_global_seed = seed;
                Log.d("Bob", "Seed =" + seed);
            } else if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
                int res = intent.getIntExtra("status", 1);
                int method = intent.getIntExtra("download_method", 2);
                int type = intent.getIntExtra("tag", 0);
                if (type != 2)
                    return;
            }
        }
    };
    /**
     * Seed from the latest BROADCAST_SEED; 0 until one arrives.
     */
    int gl_global_seed = 0;

    private boolean gL_getThumbnail = false;

    Handler gl_Handler;
    /**
     * Number of .jpg entries; the arrow logic reads it, and every removal from filesList
     * decrements it.
     */
    int total_count = 0;
    /**
     * Posted on gl_Handler and run on a new worker thread. It queues the visible window's
     * thumbnails from last to first and starts the helper. Then it hides the wait layer on the UI
     * thread.
     */
    Runnable addThumbnailItem = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                    // The service hasn't connected yet, or back has cleared the helper: only the
                    // wait layer is hidden.
                    if (downloadFileUtil == null) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (rl_progress_wait != null) {
                                    rl_progress_wait.setVisibility(View.GONE);
                                }
                            }
                        });
                        return;
                    }
                    // First run after onStart or a successful delete. The flag is cleared first so
                    // the run happens once. The window is queued with put flag on and state false,
                    // then the flags flip and StartDownload(11) runs even if a download is active.
                    if (gl_isAdditemByRenewList) {
                        gl_isAdditemByRenewList = false;
                        if (downloadFileUtil != null) {
                            downloadFileUtil.setPutThumbnailFlag(true);
                            downloadFileUtil.setDownloadState(false);
                        }
                        // Window example: first visible 6 and 4 visible give end 9, queued as 9,
                        // 8, 7, 6.
                        int start = gl_listFirstVisibleItem;
                        int end = start + gl_listVisibleItemCount - 1;
                        for (int i = end; i >= start; i--) {
                            addItemInList(i);
                        }
                        if (downloadFileUtil != null) {
                            downloadFileUtil.setPutThumbnailFlag(false);
                            downloadFileUtil.setDownloadState(true);
                            Log.d("Bob", "StartDownload 000fff");
                            downloadFileUtil.StartDownload(11);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (rl_progress_wait != null) {
                                    rl_progress_wait.setVisibility(View.GONE);
                                }
                            }
                        });
                        return;
                    }

                    // Later runs queue the same window but start the helper (with 12) only when
                    // isDownload() reports it idle.
                    if (downloadFileUtil != null) {
                        downloadFileUtil.setPutThumbnailFlag(true);
                    }
                    int start = gl_listFirstVisibleItem;
                    int end = start + gl_listVisibleItemCount - 1;
                    for (int i = end; i >= start; i--) {
                        // The null check is repeated because back or the title can drop the helper
                        // while this loop runs.
                        if (downloadFileUtil != null) {
                            addItemInList(i);
                        }
                    }

                    // Back or the title may have cleared downloadFileUtil meanwhile; then nothing is
                    // started.
                    DownloadFileUtil util = downloadFileUtil;
                    if (util != null) {
                        util.setPutThumbnailFlag(false);
                        if (!util.isDownload()) {
                            util.setDownloadState(true);
                            util.StartDownload(12);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (rl_progress_wait != null) {
                                rl_progress_wait.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            }).start();


        }
    };

}
