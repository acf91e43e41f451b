/*
 * Browses the files of one folder under external storage and lets the user open, rename and delete
 * them. onCreate calls init, which reads the "type" extra into gl_type and sets up the title bar.
 * It then takes the folder from the "filePath" extra and calls getFileDirectory, which rebuilds
 * filesList, names and paths in step and attaches fresh adapters to a grid and a list. Click
 * handlers read a tapped position from those lists to open a subfolder, a video player or a photo
 * viewer; in picture mode they can instead mark files for deletion in listSelect and deletePaths.
 * A full wake lock is held from onStart to onStop.
 */
package com.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.player.PlayerActivity;
import com.talrinex.smarp.R;
import com.squareup.picasso.Picasso;
import com.util.CamAlertDialog;
import com.util.EmojiFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity {

    GridView gridView;
    /**
     * names, paths and filesList share one index per row, so a position from either view addresses
     * all three; getFileDirectory fills them together and deleteRecordFile removes from all three
     * at once.
     */
    private List<String> names;// 存放文件名字
    /**
     * Created as an ArrayList in onCreate, which lets the grid click handler cast it and pass the
     * whole list to PhotoShowActivity.
     */
    private List<String> paths;

    /**
     * List-view adapter; getFileDirectory replaces both adapters on every listing, and both read
     * the same filesList object.
     */
    private SimpleAdapter simpleAdapter;
    private SimpleAdapter simpleAdapter_grid;
    private ListView listView;
    // 定义存放数据的列表对象
    private List<Map<String, Object>> filesList;
    /**
     * Set from the "type" extra and defaulting to "record"; it picks the title text, the row icon,
     * the thumbnail path rule and whether choose mode is offered.
     */
    private String gl_type;

    private WakeLock mWakeLock;
    private ImageView mIvCheck;
    /**
     * Paths marked in choose mode; delete removes those files and then empties this list.
     */
    private List<String> deletePaths = new ArrayList<>();
    /**
     * Selected flag per grid position, read by the grid adapter's getView to show or hide the
     * check mark.
     */
    private List<Boolean> listSelect = new ArrayList<>();
    private ImageView mImageNoData;

    /**
     * Creates and acquires the lock only when none is held, so repeated onStart calls never stack
     * acquisitions; FULL_WAKE_LOCK keeps the screen on at full brightness while the activity is
     * visible.
     */
    private void acquireWakeLock() {
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm
                    .newWakeLock(
                            PowerManager.FULL_WAKE_LOCK,
                            this.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Clearing the field after release lets the next onStart create a new lock.
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        // Clearing the flag ends LoadImage's worker loop at its next iteration.
        gl_isLoadImage = false;
    }

    /**
     * Shared between the UI thread and the worker started by LoadImage; onStop sets it to false to
     * stop that loop.
     */
    boolean gl_isLoadImage = false;

    /**
     * On a worker thread, walks filesList while gl_isLoadImage stays true and derives a thumbnail
     * entry for each row according to gl_type, then posts notifyDataSetChanged for the grid back
     * to the UI thread, where adapter changes must be reported.
     */
    private void LoadImage() {
        if (filesList == null)
            return;

        gl_isLoadImage = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is tested on each pass, so onStop can halt the loop between rows.
                for (int i = 0; i < filesList.size() && gl_isLoadImage; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    if (gl_type.equals("picture")) {
                        Bitmap bmp = BitmapFactory.decodeResource(
                                getResources(), R.drawable.def_photo_img);
                        map.put("bitmap", bmp);
                        map.put("thumbnailPath", filesList.get(i).get("path"));
                    } else if (gl_type.equals("record")) {
                        // Rebuilds the parent folder from the path parts. For "/s/a/v1.avi" the
                        // parts are "", "s", "a", "v1.avi"; joining all but the last with "/"
                        // gives "/s/a/", so the result is "/s/a/thumbnail/".
                        String[] tmpSplitPath_2 = filesList.get(i).get("path").toString().split("/");
                        if (tmpSplitPath_2[tmpSplitPath_2.length - 1].contains(".avi")) {
                            tmpSplitPath_2[tmpSplitPath_2.length - 1].replace("avi", "jpg");
                        } else if (tmpSplitPath_2[tmpSplitPath_2.length - 1].contains(".mp4")) {
                            tmpSplitPath_2[tmpSplitPath_2.length - 1].replace("mp4", "jpg");
                        }
                        String string = "";
                        for (int k = 0; k < tmpSplitPath_2.length - 1; k++) {
                            string = string + tmpSplitPath_2[k] + "/";
                        }
                        String mFinal = string + "thumbnail/";
                        Log.d("Allen", "final path =" + mFinal);
                        map.put("thumbnailPath", mFinal);
                    } else if (gl_type.equals("protect")) {
                        // Same folder rule as above, plus the file name with every "avi" replaced
                        // by "jpg": "/s/a/v1.avi" gives "/s/a/thumbnail/v1.jpg", and "avi_1.avi"
                        // would become "jpg_1.jpg".
                        String[] tmpSplitPath_2 = filesList.get(i).get("path").toString().split("/");
                        String tmpStr = tmpSplitPath_2[tmpSplitPath_2.length - 1].replace("avi", "jpg");
                        String string = "";
                        for (int k = 0; k < tmpSplitPath_2.length - 1; k++) {
                            string = string + tmpSplitPath_2[k] + "/";
                        }
                        String mFinal = string + "thumbnail" + "/" + tmpStr;
                        Log.d("Allen", "final path =" + mFinal);
                        map.put("thumbnailPath", mFinal);
                    }
                }

                // notifyDataSetChanged must run on the UI thread, so it is posted rather than
                // called from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        simpleAdapter_grid.notifyDataSetChanged();
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window has already fixed
        // its features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_manager);
        // Prefills 1000 unselected flags, so the grid adapter can call listSelect.get(position)
        // for any position below 1000; getFileDirectory grows the list for a longer folder.
        for (int i = 0; i < 1000; i++) {
            listSelect.add(false);
        }
        // init must run before getFileDirectory, because it sets gl_type and creates filesList and
        // the views the listing uses.
        deletePaths.clear();
        init();

        // names and paths must exist before getFileDirectory, which clears and fills them.
        names = new ArrayList<String>();
        paths = new ArrayList<String>();
        rootPath = Environment.getExternalStorageDirectory() + "/Endovision";
        try {
            // getStringExtra returns null when the extra is absent and that null replaces the
            // default; getFileDirectory then returns right after clearing the lists and leaves the
            // no-data image visible.
            rootPath = getIntent().getStringExtra("filePath");
        } catch (Exception ex) {

        }
        Log.d("WZZ", "rootPath12 =" + rootPath);
        getFileDirectory(rootPath);

        // Grid taps open a folder (".." included, since its path is the parent), toggle a
        // selection in choose mode, or open a video or image; unreadable entries are ignored.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // 打开文件
                File file = new File(paths.get(pos));
                if (file.canRead()) {
                    if (file.isDirectory()) {
                        Log.d("WZZ", "getFileDirectory1 =" + paths.get(pos));

                        getFileDirectory(paths.get(pos));
                    } else {
                        // In choose mode a tap only flips the row's flag and adds or removes its
                        // path in deletePaths; the return keeps the file from also being opened.
                        if (choose) {
                            if (listSelect.get(pos)) {
                                listSelect.set(pos, false);
                                simpleAdapter_grid.notifyDataSetChanged();
                                deletePaths.remove(paths.get(pos));
                            } else {
                                listSelect.set(pos, true);
                                simpleAdapter_grid.notifyDataSetChanged();
                                deletePaths.add(paths.get(pos));
                            }
                            return;
                        }


                        // The type is chosen by substring anywhere in the path, checked in order:
                        // ".avi" or ".mp4" goes to the player, then ".jpg" goes to the photo
                        // viewer; anything else does nothing.
                        if (paths.get(pos).contains(".avi")
                                || paths.get(pos).contains(".mp4")) {
                            Intent intent = new Intent(FileManagerActivity.this,
                                    PlayerActivity.class);
                            intent.putExtra("playFile", paths.get(pos));
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else if (paths.get(pos).contains(".jpg")) {
                            Intent intent = new Intent(FileManagerActivity.this, PhotoShowActivity.class);
                            Log.d("Huz", "Huz Image position00 " + pos);
                            // The viewer gets the tapped index together with the full paths list,
                            // so index and list stay aligned, including the ".." row when there is
                            // one.
                            intent.putExtra("currentPosition", pos);
                            intent.putStringArrayListExtra("ImagePaths", (ArrayList<String>) paths);
                            intent.putExtra("filename", paths.get(pos));

                            startActivity(intent);
                        }
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
                                           long arg3) {
                // Returning true consumes the long press, so no click is also fired for the same
                // gesture.
                openOptionDialog(pos);
                return true;
            }
        });

        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
                                           long arg3) {
                // The list view skips the option dialog and goes straight to renaming.
                openRenameDialog(getString(R.string.rename), "", pos);
                return true;
            }

        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // 打开文件
                File file = new File(paths.get(pos));
                if (file.canRead()) {
                    if (file.isDirectory()) {

                        getFileDirectory(paths.get(pos));
                    } else {
                        // The list view opens only ".avi" in the player and passes just the file
                        // name to the photo viewer, with no position or path list.
                        if (paths.get(pos).contains(".avi")) {
                            Intent intent = new Intent(FileManagerActivity.this, PlayerActivity.class);
                            intent.putExtra("playFile", paths.get(pos));
                            startActivity(intent);

                        } else if (paths.get(pos).contains(".jpg")) {
                            Intent intent = new Intent(FileManagerActivity.this, PhotoShowActivity.class);
                            intent.putExtra("filename", paths.get(pos));
                            startActivity(intent);

                        }
                    }
                }
            }
        });
    }

    /**
     * Offers rename, delete or cancel for one row; position is captured final so the button
     * handlers act on the row that was long-pressed.
     */
    private void openOptionDialog(final int position) {
        Dialog dialog;
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(R.string.select_mode_title);
        LayoutInflater inflater = getLayoutInflater();
        View con_view = inflater.inflate(R.layout.layout_dialog, null);
        TextView tv = (TextView) con_view.findViewById(R.id.text_message);
        tv.setText(R.string.select_mode_message);
        builder.setView(con_view);
        builder.setPositiveButton(R.string.rename,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openRenameDialog(getString(R.string.rename), "", position);
                    }
                });

        builder.setNeutralButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the "path" key of the row's map, which file rows carry and the
                        // ".." row does not.
                        deleteRecordFile(filesList.get(position).get("path").toString(), position);
                    }
                });
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog = builder.show();
        // The dialog then closes only through a button or the back key.
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Pre-fills the base name without the extension. On OK it rejects, in this order, an unchanged
     * name, a name already present in the type folder and a blank name, each with the same toast;
     * otherwise it calls renameFile with the old extension kept and relists rootPath on success.
     */
    private void openRenameDialog(String title, String message, final int position) {
        Log.d("allen", "openRenameDialog position =" + position);
        // The path is read once, when the dialog opens, so the rename still targets that file if
        // the rows change while the dialog is shown.
        final String filePath = paths.get(position);
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        View renameDialog = inflater.inflate(R.layout.rename_dialog, null);
        final EditText edt_rename = (EditText) renameDialog.findViewById(R.id.edt_rename);
        edt_rename.setFilters(new InputFilter[]{new EmojiFilter(FileManagerActivity.this)});

        String[] tmpSplitPath_2 = filePath.split("/");
        // Splits the file name at its last dot. Index 0 is the base name and index 1, when there
        // is a dot, the extension. For "a.b.avi" this gives "a.b" and "avi".
        String[] tmpSplitName = tmpSplitPath_2[tmpSplitPath_2.length - 1].split("\\.(?=[^.]*$)");

        edt_rename.setText(tmpSplitName[0]);

        builder.setView(renameDialog);


        builder.setPositiveButton(R.string.Ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Compares the raw text with the old base name, so "clip " differs from
                        // "clip" here; only the blank check below trims.
                        if (tmpSplitName[0].equals(edt_rename.getText().toString())) {

                            Toast.makeText(FileManagerActivity.this,
                                    getString(R.string.please_input_another_name),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Checks the typed name without an extension in the type folder: typing
                        // "clip2" tests ".../record/clip2", not "clip2.avi"; renameFile itself
                        // checks the target with its extension.
                        String string = Environment.getExternalStorageDirectory() + "/Endovision/" + gl_type + "/" + edt_rename.getText().toString();
                        File tmpFile = new File(string);
                        if (tmpFile.exists()) {

                            Toast.makeText(FileManagerActivity.this,
                                    getString(R.string.please_input_another_name),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (edt_rename.getText().toString().trim().equals("")) {
                            Toast.makeText(FileManagerActivity.this,
                                    getString(R.string.please_input_another_name),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // The suffix passed on is "." plus the old extension, or "" when the
                            // name had no dot, so "v1.avi" renamed to "v2" becomes "v2.avi".
                            if (renameFile(gl_type, tmpSplitName[0], edt_rename.getText().toString(),
                                    tmpSplitName.length > 1 ? "." + tmpSplitName[1] : "", filePath)) {

                                Toast.makeText(FileManagerActivity.this,
                                        getString(R.string.rename_success),
                                        Toast.LENGTH_SHORT).show();
                                // Relists rootPath rather than the current subfolder, so the view
                                // goes back to the top folder after a rename.
                                getFileDirectory(rootPath);

                            } else {

                                Toast.makeText(FileManagerActivity.this,
                                        getString(R.string.rename_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Renames oldFileName+suffixName to fileNmae+suffixName inside the folder that holds filePath,
     * then the matching ".jpg" in the thumbnail folder of the name type. It returns false when the
     * folder is missing, the target already exists, the old file is missing or renameTo fails; the
     * thumbnail rename never changes the result.
     */
    public static boolean renameFile(String name, String oldFileName, String fileNmae,
                                     String suffixName, String filePath) {
        boolean bR = false;
        Log.d("Allen", "path 1=" + Environment.getExternalStorageDirectory() + "/Endovision/" + name);

        String[] tmpSplitPath = filePath.split("/");
        // Rebuilds the parent folder from the path parts. "/s/a/v1.avi" yields "///s/a", which
        // java.io.File collapses to "/s/a" because repeated separators are normalised.
        String tmpFinalPath = "/";
        for (int i = 0; i < tmpSplitPath.length - 1; i++) {
            tmpFinalPath = tmpFinalPath + "/" + tmpSplitPath[i];
        }
        Log.d("Allen", "path 2=" + tmpFinalPath);
        File path = new File(tmpFinalPath);
        // The thumbnail folder comes from the type name under the external storage root, not from
        // filePath's own folder.
        File path_thumbnail = new File(Environment.getExternalStorageDirectory() + "/Endovision/" + name + "/thumbnail/");

        File old_file, old_file_thumbnail, new_file, new_file_thumbnail;
        if (path.exists()) {
            old_file = new File(path, oldFileName + suffixName);
            old_file_thumbnail = new File(path_thumbnail, oldFileName + ".jpg");

            new_file = new File(path, fileNmae + suffixName);
            new_file_thumbnail = new File(path_thumbnail, fileNmae + ".jpg");
            // Refuses to overwrite: an existing target ends the call with false before anything is
            // renamed.
            if (new_file.exists()) {
                return false;
            }

            if (old_file.exists()) {
                bR = old_file.renameTo(new_file);
                // The thumbnail is renamed only after the main file moved and only when the
                // thumbnail folder exists.
                if (path_thumbnail.exists() && bR) {
                    old_file_thumbnail.renameTo(new_file_thumbnail);
                }
            }
        }

        return bR;
    }

    /**
     * Top of the browsable tree; getFileDirectory adds no ".." row when listing this folder, so
     * the views cannot go above it.
     */
    private String rootPath = "";
    /**
     * Row icons by index: 0 for the ".." row, 2 for files in picture mode, 1 for files in every
     * other mode.
     */
    private int[] fileImg = {R.drawable.directory, R.drawable.def_video_img, R.drawable.def_photo_img};
    private String download_path = Environment.getExternalStorageDirectory()
            + "/Endovision";
    private String filename = "";
    FileOutputStream output = null;

    private TextView mTvTitleChoose;
    /**
     * True while the picture grid is in choose mode, where taps select files instead of opening
     * them.
     */
    private Boolean choose = false;
    private Boolean select = false;

    private void init() {
        gridView = (GridView) findViewById(R.id.gridView);

        TextView txt = (TextView) findViewById(R.id.title_text);
        mTvTitleChoose = (TextView) findViewById(R.id.title_choose);

        try {
            // getString with a default yields "record" when the extras exist but carry no "type".
            gl_type = getIntent().getExtras().getString("type", "record");
        } catch (Exception ex) {

        }
        // Only picture mode shows the choose control. Its first tap enters choose mode and swaps
        // the label; the next tap deletes every marked file, resets all flags and restores the
        // first label.
        if (gl_type.equals("picture")) {
            mTvTitleChoose.setVisibility(View.VISIBLE);
            mTvTitleChoose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mTvTitleChoose.getText().equals("选择")) {
                        choose = true;
                        mTvTitleChoose.setText("删除");
                    } else {
                        choose = false;
                        delete(deletePaths);
                        listSelect.clear();
                        // Refills to 1000 entries, or one for each file, so that listSelect.get
                        // stays in range after the clear.
                        for (int i = 0; i < Math.max(1000, filesList.size()); i++) {
                            listSelect.add(false);
                        }
                        mTvTitleChoose.setText("选择");
                        simpleAdapter.notifyDataSetChanged();
                    }

                }
            });
        } else {
            mTvTitleChoose.setVisibility(View.INVISIBLE);
        }
        // Any type not matched here gets the protect title.
        if (gl_type.equals("record")) {
            txt.setText(getString(R.string.phone_record_file));
        } else if (gl_type.equals("picture")) {
            txt.setText(getString(R.string.phone_photo_file));
        } else if (gl_type.equals("phone_record")) {
            txt.setText(getString(R.string.image));
        } else {
            txt.setText(getString(R.string.phone_protect_file));
        }

        LinearLayout ll_title = (LinearLayout) findViewById(R.id.ll_title);
        ll_title.setVisibility(View.VISIBLE);
        // Tapping the title bar closes the activity.
        ll_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FileManagerActivity.this.finish();
            }
        });

        filesList = new ArrayList<Map<String, Object>>();
        listView = (ListView) findViewById(R.id.listView);

        mImageNoData = (ImageView) findViewById(R.id.image_no_data);

    }

    /**
     * Deletes each path and lists the folder again, then empties deletePaths so the next selection
     * starts from nothing.
     */
    private void delete(List<String> paths) {
        for (int i = 0; i < paths.size(); i++) {
            new File(paths.get(i)).delete();
        }
        getFileDirectory(rootPath);
        deletePaths.clear();
    }

    /**
     * Clears and rebuilds the row lists for one folder, then creates new grid and list adapters
     * and attaches them. Only regular files become rows, sorted by path, after a ".." row when the
     * folder is not rootPath. Each row map holds the icon, the name, the path and the thumbnail
     * path that the grid adapter reads.
     */
    private void getFileDirectory(String filePath) {

        Log.d("WZZ", "getFileDirectory START");
        // 获得指定目录下的所有文件
        filesList.clear();
        // The no-data image is shown first and hidden as soon as any row is added.
        if (mImageNoData != null) {
            mImageNoData.setVisibility(View.VISIBLE);
        }

        names.clear();
        paths.clear();
        Log.d("WZZ", "getFileDirectory START 1");
        // A null or missing folder leaves the lists empty and returns before any adapter is
        // created or attached.
        if (filePath == null)
            return;
        Log.d("WZZ", "getFileDirectory START 2" + filePath);
        File file = new File(filePath);
        if (!file.exists())
            return;

        File[] files = file.listFiles();
        try {
            // File sorts by its path name. When listFiles returns null, the sort throws and is
            // caught, and the null check below skips the loop.
            Arrays.sort(files);
            Log.d("Allen", "sort00000000");
        } catch (Exception ex) {

        }

        // 添加返回父目录
        if (!filePath.equals(rootPath)) {
            Map<String, Object> map = new HashMap<String, Object>();
            names.add("..");
            paths.add(new File(filePath).getParent());
            map.put("image", fileImg[0]);
            map.put("text", "..");
            filesList.add(map);
            if (mImageNoData != null) {
                mImageNoData.setVisibility(View.GONE);
            }
        }
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                getFolderSize(files[i]);

                // Only regular files are added; subfolders get no row.
                if (files[i].isFile()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    names.add(files[i].getName());
                    paths.add(files[i].getPath());

                    if (files[i].isDirectory()) {
                        map.put("image", fileImg[0]);
                    } else if (files[i].isFile()) {
                        if (gl_type.equals("picture"))
                            map.put("image", fileImg[2]);
                        else
                            map.put("image", fileImg[1]);
                    }
                    map.put("text", files[i].getName());
                    map.put("path", files[i].getPath());
                    String path = files[i].getParent();
                    // Video types look for a thumbnail named after the file with "avi" or "mp4"
                    // replaced by "jpg" under "<parent>/thumbnail/": "v1.avi" gives
                    // "<parent>/thumbnail/v1.jpg". A name with neither keeps the bare parent
                    // folder. Other types use the file itself as its thumbnail.
                    if (gl_type.equals("record") || gl_type.equals("protect") ||
                            gl_type.equals("phone_record")) {
                        if (files[i].getName().contains("avi")) {
                            path += "/thumbnail/" + files[i].getName().replace("avi", "jpg");
                        } else if (files[i].getName().contains("mp4")) {
                            path += "/thumbnail/" + files[i].getName().replace("mp4", "jpg");
                        }
                    } else {
                        path += "/" + files[i].getName();
                    }
                    map.put("thumbnailpath", path);
                    filesList.add(map);
                    if (mImageNoData != null) {
                        mImageNoData.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Grows the flag list to cover every row so that listSelect.get(position) stays in range;
        // it never shrinks here.
        while (listSelect.size() < filesList.size()) {
            listSelect.add(false);
        }

        DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
        int mScreenWidth = displaysMetrics.widthPixels;

        // Grid adapter: binds the icon and name, shows the check mark from listSelect, and loads
        // the thumbnail file through Picasso resized to 320x180 when it exists, otherwise the
        // default photo or video drawable for the mode.
        simpleAdapter_grid = new SimpleAdapter(this, filesList,
                R.layout.item_grid_view_phone_file, new String[]{"image",
                "text"}, new int[]{R.id.img_phone_file,
                R.id.txt_file_name}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView mTvFileName = (TextView) view.findViewById(R.id.txt_file_name);
                ImageView img = (ImageView) view.findViewById(R.id.img_phone_file);
                mIvCheck = (ImageView) view.findViewById(R.id.iv_check);
                if (listSelect.get(position)) {
                    mIvCheck.setVisibility(View.VISIBLE);
                } else {
                    mIvCheck.setVisibility(View.INVISIBLE);
                }
                mTvFileName.setText((String) filesList.get(position).get("text"));

                File tmpFile = new File((String) filesList.get(position).get("thumbnailpath"));
                // A missing thumbnail falls back to the drawable, so rows still get an image
                // before one is generated.
                if (tmpFile.exists()) {
                    Picasso.with(FileManagerActivity.this).
                            load(tmpFile).
                            resize(320, 180).
                            into(img);

                } else {
                    int loadId;
                    if(gl_type.equals("picture")) {
                        loadId = R.drawable.def_photo_img;
                    } else {
                        loadId = R.drawable.def_video_img;
                    }

                    Picasso.with(FileManagerActivity.this)
                            .load(loadId)
                            .into(img);
                }

                return view;
            }

        };

        // List adapter: shows a delete button for rows whose name contains ".avi" or ".jpg"; the
        // button deletes the row at the position captured for that view.
        simpleAdapter = new SimpleAdapter(this, filesList,
                R.layout.file_list_adapter, new String[]{"image", "text"},
                new int[]{R.id.image, R.id.text}) {

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ImageView ib = (ImageView) view.findViewById(R.id.del_btn);
                TextView text_list = (TextView) view.findViewById(R.id.text);
                if (text_list.getText().toString().contains(".avi") || text_list
                        .getText().toString().contains(".jpg")) {
                    ib.setVisibility(View.VISIBLE);
                }
                ib.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        deleteRecordFile(filesList.get(position).get("path").toString(), position);
                    }
                });
                return view;
            }

        };

        // Fresh adapters are attached on every listing, so both views redraw from the rebuilt
        // filesList.
        listView.setAdapter(simpleAdapter);
        gridView.setAdapter(simpleAdapter_grid);

        Log.d("WZZ", "getFileDirectory END");
    }

    /**
     * Returns a file's length, or the recursive sum for a folder: a folder holding files of 10 and
     * 20 bytes and a subfolder with one 5-byte file gives 35.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File sonFile : fileList) {
                size = size + getFolderSize(sonFile);
            }
        } else {
            size = file.length();
        }

        return size;
    }

    /**
     * Returns a copy scaled to half on each side, 640x360 becoming 320x180, with filtering on; a
     * null input gives null.
     */
    private static Bitmap small(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f); // 长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Returns p2 as a whole-number percentage of p1, rounded by NumberFormat with no fraction
     * digits: percent(1, 3) is 33 and percent(2, 3) is 67.
     */
    private int percent(int p2, int p1) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        return Integer.valueOf(nf.format((float) p2 / p1 * 100.0f));
    }

    /**
     * Deletes one row's file and, outside picture mode, its thumbnail, then removes the same
     * position from filesList, paths and names so they stay aligned, and refreshes the grid; a
     * missing file leaves everything unchanged.
     */
    private void deleteRecordFile(String videoPath, int position) {
        File tmpFile = new File(videoPath);
        if (!tmpFile.exists())
            return;
        if (!gl_type.equals("picture")) {
            // The thumbnail path is read from the row map before that row is removed below.
            String thumbnailPath = (String) filesList.get(position).get("thumbnailpath");
            File thumbFile = new File(thumbnailPath);
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
        }

        tmpFile.delete();

        filesList.remove(position);
        paths.remove(position);
        names.remove(position);

        simpleAdapter_grid.notifyDataSetChanged();

    }
}
