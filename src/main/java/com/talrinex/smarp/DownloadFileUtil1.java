/*
 * Queues thumbnail downloads in three per-type lists and fetches them one at a time through
 * MessageService. putNodeFile queues a node unless the file is already in the temp folder and,
 * when idle, starts StartDownload on a new thread; StartDownload takes the newest node and sends
 * the download command. The receiver handles the device's two replies in order: on
 * BROADCAST_DOWNLOAD_FILE it sends the finish command, and on BROADCAST_DOWNLOAD_FILE_FINISH it
 * checks the file, retries, starts the next download and broadcasts BROADCAST_RENEW_LIST. The
 * flags isDownload, isDownloading and gl_state are shared between the receiver and worker threads.
 */
package com.talrinex.smarp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.device.DeviceCommand;
import com.service.MessageService;
import com.util.MessageToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil1 {

	Context mContext;
	/**
	 * True from a sent download command until the finish broadcast or a failed send; while it is
	 * set, StartDownload returns DOWNLOADING.
	 */
	private boolean isDownloading = false;

	/**
	 * Values of gl_state through one download: 1 after the command is sent, 2 on the device's
	 * reply, 3 while the finish command goes out, 4 on its reply, and 0 when idle.
	 */
	public final static int STAE_OF_DONWLOAD_CMD = 1;
	public final static int STAE_OF_DONWLOAD_CMD_RECIVER = 2;
	public final static int STAE_OF_DONWLOAD_FINISH_CMD = 3;
	public final static int STAE_OF_DONWLOAD_FINISH_CMD_RECIVER = 4;
	public final static int STAE_OF_NONE = 0;

	/**
	 * Return codes of StartDownload.
	 */
	public final static int LIST_IS_EMPTY = 1;
	public final static int SERVICE_IS_NULL = 0;
	public final static int DOWNLOAD_CMD_FAIL = 2;
	public final static int DOWNLOAD_CMD_SUCCESS = 3;
	public final static int DOWNLOAD_STOP = 4;
	public final static int DOWNLOAD_FORCE_STOP = 5;
	public final static int DOWNLOAD_INPUT_STOP = 6;
	public final static int DOWNLOADING = 7;
	public final static int DOWNLOAD__PUT_THUMBNAIL = 8;

	/**
	 * File types that pick both the list in putNodeFile and StartDownload and the temp folder in
	 * isFileExist.
	 */
	public final static int PIC_THUMBNAIL = 2;
	public final static int PROTECT_THUMBNAIL = 5;
	public final static int RECORD_THUMBNAIL = 4;

	public final static int TAG_PUT_NODE_DEFAULT = -1;
	private boolean gl_ForceStop = false;
	private boolean gl_isputThumbnail = false;

	/**
	 * Static, so every instance shares one lock over its three lists.
	 */
	static Lock gl_listLock = new ReentrantLock();
	private int gl_state = STAE_OF_NONE;
	DeviceCommand cmd = new DeviceCommand();
	MessageService mService;
	private DownloadObject mDownloadObject = null;
	private int gl_currentType = PIC_THUMBNAIL;
	private boolean gl_isWait = false;
	private List<Map<String, Object>> mPicFilesList;

	private List<Map<String, Object>> mProtectFilesList;
	private List<Map<String, Object>> mRecordFilesList;
	/**
	 * Set while a download run is active; putNodeFile only starts a worker thread when it is
	 * false, and StartDownload clears it when the list empties, when it stops, or when a send
	 * fails.
	 */
	boolean isDownload;
	public final static String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";

	/**
	 * Changes which list StartDownload takes from and which folder isFileExist checks, so a change
	 * mid-run applies from the next node on.
	 */
	public void setDownloadThumbnailType(int thumbnail_type) {
		gl_currentType = thumbnail_type;
	}

	public void setPutThumbnailFlag(boolean flag) {
		gl_isputThumbnail = flag;
	}

	public boolean getPutThumbnailFlag() {
		return gl_isputThumbnail;
	}

	public void setForceStopFlag(boolean flag) {
		gl_ForceStop = flag;
	}

	public int getDownloadState() {
		return gl_state;
	}

	public void unRegisterReceiver() {
		mContext.unregisterReceiver(receiver);
	}

	/**
	 * 根据匹配的action显示不同的信息到UI
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Reply to the finish command; only tag 1 is handled.
			if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				int tag = intent.getIntExtra("tag", 0);

				if (tag != 1) {
				} else {
					gl_state = STAE_OF_DONWLOAD_FINISH_CMD_RECIVER;
					// 当前download栈顶的元素为正在处理
					DownloadObject downloadobj = getCurrentDownloadObject();
					final String fileN = downloadobj.getFileName();

					// The BROADCAST_DOWNLOAD_FILE branch clears this tag on error 69378, so a file
					// the device lacks is never retried.
					if (downloadobj.getExistInDeviceTag()) {// 如果文件确实在不存在的情况下去下载
						boolean isExist = isFileExist(fileN);
						if (!isExist) {// 下载却取不到文件则重新下载三遍
							int download_count = downloadobj
									.getDownloadCount();
							// The count starts at 0, so the first three missing results re-queue
							// the node with counts 1, 2 and 3, and a fourth shows the failure
							// toast and drops it.
							if (download_count >= 3) {
								String string = downloadobj.getFileName()
										+ " "
										+ mContext
												.getString(R.string.download_fail);
								MessageToast.toast(mContext,
										600, string);
							} else {
								downloadobj.setDownloadCount(download_count + 1);
								// isDownload is still true here, so this only queues the node, on
								// the list for its own file type.
								putNodeFile(downloadobj,
										downloadobj.getFileType());
							}
						}
					}
					// 开始检测是否还有新的图片要下载下来。
					Thread thread = new Thread(downloadRunnable);
					// downloadRunnable clears isDownloading so StartDownload can take the next
					// node, or goes idle when the run has ended.
					thread.start();

					// Lets list screens refresh the row at this position.
					Intent j_intent = new Intent(BROADCAST_RENEW_LIST);
					j_intent.putExtra("position",
							downloadobj.getIndex());
					j_intent.putExtra("filename",
							downloadobj.getFileName());
					mContext.sendBroadcast(j_intent);
				}

			} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				int tag = intent.getIntExtra("tag", 0);
				if (tag != 1) {
				} else {
					Log.d("DevLog", "DownloadFileUtil1 xxxx");
					int error = intent.getIntExtra("error",
							0);
					// Marks the current object as absent on the device, so the finish branch skips
					// its missing-file retry.
					if (error == 69378) {
						DownloadObject downloadobj = getCurrentDownloadObject();
						downloadobj.setExistInDeviceTag(false);
					}
					gl_state = STAE_OF_DONWLOAD_CMD_RECIVER;
					Thread thread = new Thread(downloadFinishRunnable);
					thread.start();
					// Set right after the thread starts, so state 2 is only briefly visible.
					gl_state = STAE_OF_DONWLOAD_FINISH_CMD;
				}
			}
		}

	};

	public DownloadFileUtil1(MessageService service, Context context) {

		isDownloading = false;
		gl_currentType = PIC_THUMBNAIL;
		gl_ForceStop = false;
		mService = service;
		isDownload = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;

		mPicFilesList = new ArrayList<Map<String, Object>>();
		mProtectFilesList = new ArrayList<Map<String, Object>>();
		mRecordFilesList = new ArrayList<Map<String, Object>>();
		// The lists are static-locked because every instance shares gl_listLock.
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();
		// Both actions go to the same receiver and require DownloadFileUtil's permission, so only
		// senders holding it reach it.
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"), DownloadFileUtil.BROADCAST_PERMISSION, null);
		gl_isputThumbnail = false;
	}

	Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			if (isDownload()) {
				try {
					// Waits 100 ms before asking for the next node.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isDownloading = false;
				StartDownload();
			} else {
				isDownloading = false;
				gl_state = STAE_OF_NONE;
			}
		}
	};
	Runnable downloadFinishRunnable = new Runnable() {
		@Override
		public void run() {
			downloadFileFinish(mDownloadObject);
		}
	};

	public void downloadFileFinish(final DownloadObject downloadobj) {

		// Called with mDownloadObject, which stays null until StartDownload has sent a command.
		if (downloadobj == null) {
			return;
		}
		// The command is sent on its own thread, off the receiver's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(),
						downloadobj.getFileType(), 1).toString());
			}
		}).start();
	}

	public void setDownloadState(boolean isDownload) {
		this.isDownload = isDownload;

	}

	public boolean isDownload() {
		return this.isDownload;
	}

	// 下载栈内填充下载对象
	// Synchronized with StartDownload, so a node is never put between its empty check and its
	// clearing of isDownload, where nothing would start it.
	public synchronized void putNodeFile(DownloadObject downloadobj, int calltype) {
		// Checks the folder of gl_currentType, not of calltype.
		if (isFileExist(downloadobj.getFileName())) {
			return;
		}
		Map<String, Object> fileobj = new HashMap<String, Object>();
		fileobj.put("fileobject", downloadobj);
		gl_listLock.lock();
		// Any type other than 5 or 4 goes to the picture list.
		if (calltype == PROTECT_THUMBNAIL) {
			mProtectFilesList.add(fileobj);
		} else if (calltype == RECORD_THUMBNAIL) {
			mRecordFilesList.add(fileobj);
		} else {
			mPicFilesList.add(fileobj);
		}
		gl_listLock.unlock();
		if (!isDownload) {
			setDownloadState(true);// 设置当前下载状态为正在下载
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A forced stop leaves isDownload true, so later putNodeFile calls start no
					// thread until the flag is cleared and a send fails or the list empties.
					if (gl_ForceStop) {
						return;
					}
					StartDownload();
				}
			}).start();
		}
	}

	/**
	 * Takes the newest entry (last in, first out) from the list for gl_currentType, skips files
	 * already on disk, and sends its download command. Synchronized, so two callers never both
	 * pass the busy check.
	 */
	public synchronized int StartDownload() {
		// One command is in flight at a time; the flag is cleared after the finish broadcast, or
		// when the send fails.
		if (isDownloading) {
			return DOWNLOADING;
		}
		if (!isDownload)// 当前已经停止下载了
		{
			isDownload = false; // 回退状态
			return DOWNLOAD_STOP;
		}
		if (mService == null) {
			isDownload = false;
			return SERVICE_IS_NULL;
		}
		// A quick check without the lock; the loop below checks again under it.
		if (gl_currentType == RECORD_THUMBNAIL) {
			if (mRecordFilesList.isEmpty()) {
				isDownload = false; // 回退状态
				return LIST_IS_EMPTY;
			}
		} else if (gl_currentType == PROTECT_THUMBNAIL) {
			if (mProtectFilesList.isEmpty()) {
				isDownload = false; // 回退状态
				return LIST_IS_EMPTY;
			}
		} else {
			if (mPicFilesList.isEmpty()) {
				isDownload = false; // 回退状态
				return LIST_IS_EMPTY;
			}
		}
		if (gl_isputThumbnail) {// 如果正在写入缩略图，退出
			return DOWNLOAD__PUT_THUMBNAIL;
		}
		if (gl_ForceStop)// 手动判断用于强制停止下载
		{
			return DOWNLOAD_FORCE_STOP;
		}
		DownloadObject currentDownloadObject = null;
		gl_listLock.lock();
		// Pops nodes from the end until one is not yet on disk; nodes whose files already exist
		// are dropped.
		while (true) {
			if (gl_currentType == RECORD_THUMBNAIL) {
				if (mRecordFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false; // 回退状态
					return LIST_IS_EMPTY;
				}
				Map<String, Object> fileobject = mRecordFilesList
						.get(mRecordFilesList.size() - 1);
				currentDownloadObject = (DownloadObject) fileobject
						.get("fileobject");
				mRecordFilesList.remove(mRecordFilesList.size() - 1);
			} else if (gl_currentType == PROTECT_THUMBNAIL) {
				if (mProtectFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false; // 回退状态
					return LIST_IS_EMPTY;
				}
				Map<String, Object> fileobject = mProtectFilesList
						.get(mProtectFilesList.size() - 1);
				currentDownloadObject = (DownloadObject) fileobject
						.get("fileobject");
				mProtectFilesList.remove(mProtectFilesList.size() - 1);
			} else {
				if (mPicFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false; // 回退状态
					return LIST_IS_EMPTY;
				}
				Map<String, Object> fileobject = mPicFilesList
						.get(mPicFilesList.size() - 1);
				currentDownloadObject = (DownloadObject) fileobject
						.get("fileobject");
				mPicFilesList.remove(mPicFilesList.size() - 1);
			}
			if (!isFileExist(currentDownloadObject.getFileName())) {
				break;
			} else {
				// A thumbnail being written ends the search with the lock released; the popped
				// node is dropped.
				if (gl_isputThumbnail) {
					gl_listLock.unlock();
					return DOWNLOAD__PUT_THUMBNAIL;
				}
				continue;
			}
		}
		// Set before the lock is released, so no other caller starts a second command.
		isDownloading = true;
		gl_listLock.unlock();
		mService.setDownloadFile(currentDownloadObject.getFileName(), false);
		// Maps the node's file type to the service's download type: 2 to 3, 5 to 7, 4 to 4; other
		// types leave it as it was.
		if (currentDownloadObject.getFileType() == 2) {
			mService.setDownloadFileType(3);
		} else if (currentDownloadObject.getFileType() == 5) {
			mService.setDownloadFileType(7);
		} else if (currentDownloadObject.getFileType() == 4) {
			mService.setDownloadFileType(4);
		}

		mDownloadObject = currentDownloadObject;
		gl_state = 1;
		if (mService.send(cmd.DownloadFile(mDownloadObject.getFileName(), 0,
				mDownloadObject.getFileType(), 1).toString())) {
			isDownload = true;
			return DOWNLOAD_CMD_SUCCESS;
		} else {
			// A failed send puts the node back (isDownload still true, so putNodeFile starts
			// nothing) and goes back to idle, so the screens' waits for state 4 or 0 end and the
			// next putNodeFile starts downloading again.
			putNodeFile(currentDownloadObject, currentDownloadObject.getFileType());
			isDownload = false;
			isDownloading = false;
			gl_state = STAE_OF_NONE;
			return DOWNLOAD_CMD_FAIL;
		}

	}

	/**
	 * Used by the receiver to learn which node the device's reply concerns.
	 */
	public DownloadObject getCurrentDownloadObject() {
		return mDownloadObject;
	}

	private boolean isFileExist(String fileName) {

		String filepath = "";
		// Any other type leaves the path as the bare file name.
		switch (gl_currentType) {
		case PIC_THUMBNAIL:
			filepath = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/";
			break;
		case PROTECT_THUMBNAIL:
			filepath = MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/";
			break;
		case RECORD_THUMBNAIL:
			filepath = MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/";
			break;
		}
		// 如果该文件不存在
		if (!new File(filepath + fileName).exists()) {
			return false;
		} else {
			return true;
		}
	}
}
