package com.dash;

import android.os.Environment;

/**
 * Folders and files shared by the screens. Each kind of file has its own folder under
 * Endovision, with a thumbnail folder beside the files (see FileManagerActivity.renameFile).
 */
public class Const {

	public static String download_path = Environment.getExternalStorageDirectory() + "/Endovision";

	public static String PHONE_SNAPSHOT_PATH = download_path + "/picture";
	public static String PHONE_RECORD_PATH = download_path + "/phone_record";
	public static String PHONE_RECORD_THUMBNAIL_PATH = PHONE_RECORD_PATH + "/thumbnail";

	// The device's lists; they stay outside tmp/, whose folders are wiped when the seed changes.
	public static String file_list_path = download_path + "/index/filelist.txt";
	public static String pic_file_index_path = download_path + "/index/pic_index.txt";
	public static String protect_file_index_path = download_path + "/index/protect_index.txt";

	// The device's protocol version, set once the device has told it.
	public static int Current_version;
}
