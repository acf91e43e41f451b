/*
 * Keeps per-type queues of thumbnail files to fetch from the device and downloads them one at a
 * time through MessageService. Callers fill the queues with putNodeFile, enable the chain with
 * setDownloadState(true), and call StartDownload. StartDownload pops one node and sends its
 * command. The device's replies come back as broadcasts with tag 1, and the receiver starts
 * downloadRunnable, which calls StartDownload again for the next node. The three lists are guarded
 * by a static lock. Flags such as isDownload, isDownloading and gl_state are shared between caller
 * threads, the receiver and the worker threads.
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

public class DownloadFileUtil {

	/**
	 * StartDownload's return codes. DOWNLOAD_CMD_SUCCESS and STAE_OF_DONWLOAD_FINISH are both 3
	 * but belong to different channels: one is a return value, the other a gl_state value.
	 */
	public final static int SERVICE_IS_NULL = 0;
	public final static int LIST_IS_EMPTY = 1;
	public final static int DOWNLOAD_CMD_FAIL = 2;
	public final static int DOWNLOAD_CMD_SUCCESS = 3;
	public final static int STAE_OF_DONWLOAD_FINISH = 3;
	/**
	 * Values of gl_state: STAE_OF_NONE while idle, STAE_OF_DONWLOAD_CMD once a file command is
	 * sent, STAE_OF_DONWLOAD_FINISH once its reply has been handled.
	 */
	public final static int STAE_OF_DONWLOAD_CMD = 1;
	public final static int STAE_OF_NONE = 0;
	public final static int DOWNLOAD_STOP = 4;
	public final static int DOWNLOAD_FORCE_STOP = 5;
	public final static int DOWNLOAD_INPUT_STOP = 6;
	public final static int DOWNLOADING = 7;
	public final static int DOWNLOAD__PUT_THUMBNAIL = 8;
	public final static int DOWNLOAD_DEVCIE_SOCKET_NOT_OPEN = 9;

	/**
	 * Action sent after a successful file reply, with the node's position, filename and filetype
	 * as extras.
	 */
	public final static String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";
	// The app's own signature permission: the screens' and utils' receivers take broadcasts only
	// from senders that hold it, that is from this app (MessageService, the utils, the screens).
	public final static String BROADCAST_PERMISSION = "com.talrinex.smarp.permission.BROADCAST";
	Context mContext;
	/**
	 * Picks which list StartDownload pops from and which cache directory isFileExist and
	 * deleteThumbnail look in.
	 */
	private int gl_currentType = PIC_THUMBNAIL;
	/**
	 * Static, so every instance locks the same object around the three lists.
	 */
	static Lock gl_listLock = new ReentrantLock();// 创建可重入锁
	/**
	 * Each entry is a map holding one DownloadObject under the key "fileobject". The lists work as
	 * stacks, because nodes are appended at the end and popped from the end.
	 */
	private List<Map<String, Object>> mPicFilesList;
	private List<Map<String, Object>> mProtectFilesList;
	private List<Map<String, Object>> mRecordFilesList;
	/**
	 * When set, StartDownload returns DOWNLOAD_FORCE_STOP and leaves isDownload as it is.
	 */
	private boolean gl_ForceStop = false;
	private boolean gl_isputThumbnail = false;
	private int gl_state = STAE_OF_NONE;
	DeviceCommand cmd = new DeviceCommand();
	MessageService mService;
	/**
	 * The node whose command was sent last. The receiver reads it to handle the device's reply.
	 */
	private DownloadObject mDownloadObject = null;
	private boolean gl_isWait = false;
	/**
	 * Enables the chain: StartDownload and downloadRunnable only continue while it is true.
	 */
	boolean isDownload;
	/**
	 * True from a sent command until downloadRunnable handles its reply. While it is set,
	 * StartDownload returns DOWNLOADING.
	 */
	private boolean isDownloading = false;
	/**
	 * Type codes, also compared with DownloadObject.getFileType(). putNodeFile puts any other
	 * value in the picture list.
	 */
	final public static int PROTECT_THUMBNAIL = 5;
	final public static int PIC_THUMBNAIL = 2;
	final public static int RECORD_THUMBNAIL = 4;
	final public static int TAG_PUT_NODE_DEFAULT = -1;

	/**
	 * Registers the receiver for three actions, each needing BROADCAST_PERMISSION. It stays
	 * registered until unRegisterReceiver is called.
	 */
	public DownloadFileUtil(MessageService sv, Context context) {
		mService = sv;
		isDownload = false;
		gl_ForceStop = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;
		isDownloading = false;
		gl_currentType = PIC_THUMBNAIL;
		
		mPicFilesList = new ArrayList<Map<String, Object>>();
		mProtectFilesList = new ArrayList<Map<String, Object>>();
		mRecordFilesList = new ArrayList<Map<String, Object>>();
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();

		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"), BROADCAST_PERMISSION, null);
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"), BROADCAST_PERMISSION, null);	
		mContext.registerReceiver(receiver, new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_START"), BROADCAST_PERMISSION, null);

		gl_isputThumbnail = false;		
	}
	
	/**
	 * Should be one of the three type constants. Any other value pops the picture list, and
	 * isFileExist then looks up the bare file name because its root stays empty.
	 */
	public void setDownloadThumbnailType(int index){
		gl_currentType = index;
	}
	
	public void setPutThumbnailFlag(boolean flag){
		gl_isputThumbnail = flag;
	}
	
	public boolean  getPutThumbnailFlag(){
		return gl_isputThumbnail ;
	}

	public void setForceStopFlag(boolean flag){
		gl_ForceStop = flag;
	}

	public int getDownloadState(){
		return gl_state;
	}

	/**
	 * Context.unregisterReceiver drops all three registrations of this receiver at once.
	 */
	public void unRegisterReceiver(){
		mContext.unregisterReceiver(receiver);
	}
	
	/**
	 * Sends on a new thread, so a caller such as onReceive on the main thread does not wait on the
	 * socket. Does nothing while mService is null.
	 */
	public void sendDonwloadFileStart(){
		if (mService != null) {
			Thread mTh = new Thread(new Runnable() {
				public void run() {
					mService.send(cmd.downloadFileStart(1, 1).toString());
				}

			});
			mTh.start();
		}
	}
	
	/**
	 * Sends synchronously on the caller's thread. A null object is ignored.
	 */
	public void downloadFileFinish(DownloadObject obj){
		if (obj == null) {
			return;
		}
		mService.send(cmd.DownloadFileFinish(obj.getFileName(),
				obj.getFileType(), 1).toString());
	}

	/**
	 * Must be set true before StartDownload, or it returns DOWNLOAD_STOP.
	 */
	public void setDownloadState(boolean tag) {
		isDownload = tag;
	}
	
	public boolean isDownload() {
		return isDownload;
	}
	
	/**
	 * Skips a node whose thumbnail is already cached. The cache directory comes from
	 * gl_currentType, not from type. The node is appended at the end, so it is the next one
	 * popped. Only the cached file is checked, so the same node can sit in a list twice.
	 */
	public void putNodeFile(DownloadObject obj, int type){
		if (isFileExist(obj.getFileName())) {
			return;
		}
		
		Map<String, Object> mapNode = new HashMap<String, Object>();
		mapNode.put("fileobject", obj);
		gl_listLock.lock();
		if (type == PROTECT_THUMBNAIL) {
			mProtectFilesList.add(mapNode);
		} else if (type == RECORD_THUMBNAIL) {
			mRecordFilesList.add(mapNode);
		} else {
			mPicFilesList.add(mapNode);
		}
		gl_listLock.unlock();
	}
	
	/**
	 * Pops one node per call and sends its download command. Status codes are checked in order:
	 * busy, not enabled, no service, empty list, thumbnail upload in progress, force stop. Only
	 * the early exits after the busy and force-stop checks clear isDownload. Synchronized, so two
	 * callers never both pass the busy check.
	 */
	public synchronized int StartDownload(int i) {
		Log.d("Allen", "StartDownload i="+i);
		if (isDownloading) {
			return DOWNLOADING;
		}
		
		if (!isDownload) {
			isDownload = false;
			return DOWNLOAD_STOP;
		}
		
		if (mService == null) {
			isDownload = false;
			return SERVICE_IS_NULL;
		}
				
		DownloadObject obj = null;
		// This emptiness check runs without the lock. The loop below checks again once the lock is
		// held.
		if(gl_currentType == RECORD_THUMBNAIL){
			if (mRecordFilesList.isEmpty()) {
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		} else if (gl_currentType == PROTECT_THUMBNAIL) {
			if (mProtectFilesList.isEmpty()) {
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}else{
			if (mPicFilesList.isEmpty()) {
				isDownload = false;
				return LIST_IS_EMPTY;
			}
		}

		if (gl_isputThumbnail) {
			isDownload = false;
			return DOWNLOAD__PUT_THUMBNAIL;
		}

		if(gl_ForceStop){
			return DOWNLOAD_FORCE_STOP;
		}

		gl_listLock.lock();
		
		// take nodes from the end of the list until one has no cached thumbnail
		while (true) {
			// Example: for the list [A, B, C] where C's thumbnail is cached and B's is not, C is
			// removed and discarded, B is chosen, and the list is left as [A].
			if (gl_currentType == RECORD_THUMBNAIL) {
				if (mRecordFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				obj = (DownloadObject) mRecordFilesList.get(
						mRecordFilesList.size() - 1).get("fileobject");
				mRecordFilesList.remove(
						mRecordFilesList.size() - 1);
			} else if (gl_currentType == PROTECT_THUMBNAIL) {
				if (mProtectFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				obj = (DownloadObject) mProtectFilesList.get(
						mProtectFilesList.size() - 1).get("fileobject");
				mProtectFilesList.remove(
						mProtectFilesList.size() - 1);
			}else{
				if (mPicFilesList.isEmpty()) {
					gl_listLock.unlock();
					isDownload = false;
					return LIST_IS_EMPTY;
				}
				obj = (DownloadObject) mPicFilesList.get(
						mPicFilesList.size() - 1).get("fileobject");
				mPicFilesList.remove(mPicFilesList.size() - 1);
			}
			if (!isFileExist(obj.getFileName())) {
				break;
			} else {
				if (gl_isputThumbnail) {
					gl_listLock.unlock();
					return DOWNLOAD__PUT_THUMBNAIL;
				}
			}
		}
		
		// Set while the lock is still held so a concurrent caller gets DOWNLOADING. downloadRunnable
		// clears it once the reply is in, and a failed send below.
		isDownloading = true;
		gl_listLock.unlock();
		// Tells the service which file and type code the coming reply belongs to. Picture maps to
		// 3, protect to 7 and record to 4. Other file types make no setDownloadFileType call.
		mService.setDownloadFile(obj.getFileName(), false);
		if (obj.getFileType() == PIC_THUMBNAIL) {
			mService.setDownloadFileType(3);
		} 
		else if (obj.getFileType() == PROTECT_THUMBNAIL) {
			mService.setDownloadFileType(7);
		}
		else if (obj.getFileType() == RECORD_THUMBNAIL) {
			mService.setDownloadFileType(4);
		}
		
		mDownloadObject = obj;
		gl_state = STAE_OF_DONWLOAD_CMD;
		// A failed send puts the node back and goes back to idle, so the screens' waits for state
		// 3 or 0 end and their next pass starts downloading again.
		if (mService.send(cmd.downloadFile(mDownloadObject.getFileName(), 0L,
				mDownloadObject.getFileType(), 1, 1).toString())) {
			isDownload = true;
			return DOWNLOAD_CMD_SUCCESS;
		} else {
			// Puts the node back at the end, so the next StartDownload tries the same file first.
			putNodeFile(obj, obj.getFileType());
			isDownload = false;
			isDownloading = false;
			gl_state = STAE_OF_NONE;
			return DOWNLOAD_CMD_FAIL;
		}
	}

	public DownloadObject getCurrentDownloadObject() {
		return mDownloadObject;
	}
	
	private boolean isFileExist(String fileName) {
		String thumbnailRoot = "";// 缩略图缓存根目录
		if(gl_currentType == RECORD_THUMBNAIL){
			thumbnailRoot = MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/";
		}else if (gl_currentType == PROTECT_THUMBNAIL) {
			thumbnailRoot = MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/";
		} else if (gl_currentType == PIC_THUMBNAIL) {
			thumbnailRoot = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/";
		}

		File file = new File(thumbnailRoot + fileName);
		return file.exists();
	}

	/**
	 * One receiver handles all three actions and tells them apart by the action string. It ignores
	 * any intent whose tag extra is not 1, including one without a tag.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action
					.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				int status = intent.getIntExtra("status", STAE_OF_DONWLOAD_CMD);
				int tag = intent.getIntExtra("tag", 0);
				if (tag != 1) {
					return;
				}		
				Log.d("Allen","socket send DownloadFileUtil 0000");
				// After a finish reply, whatever its status, the download session is opened again
				// with a start command.
				sendDonwloadFileStart();
				Log.d("Allen","socket send DownloadFileUtil 111");
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE")) {
				int tag = intent.getIntExtra("tag", 0);
				if (tag != 1) {
					return;
				}
				int status = intent.getIntExtra("status", 1110033);
				// The reply is taken to belong to the node StartDownload sent last.
				DownloadObject obj = getCurrentDownloadObject();

				Log.d("Allen","obj.getExistInDeviceTag() ="+obj.getExistInDeviceTag());
				boolean requeued = false;
				// The device has the file but no thumbnail is cached yet, so the node is requeued
				// and its count goes up. Counts 0, 1 and 2 lead to requeues. At count 3 the node
				// is dropped and a failure toast is shown instead.
				if(obj.getExistInDeviceTag() == true){
					if(!isFileExist(obj.getFileName())){
						int count = obj.getDownloadCount();
						if (count >= 3) {
							String text = obj.getFileName() + " "
									+ mContext.getString(R.string.download_fail);
							MessageToast.toast(mContext, 600, text);
						} else {
							count += 1;
							obj.setDownloadCount(count);
							int fileType = obj.getFileType();
							putNodeFile(obj, fileType);
							requeued = true;
						}
					}
				}
				

				// On success, the next node is fetched on a worker thread, and the list screens
				// are told which entry now has its thumbnail.
				if (MessageToast.isCommandSuccess(status)) {
					
					Thread mTh = new Thread(downloadRunnable);
					Log.d("Allen", "downloadRunnable 1");
					mTh.start();
					
					Intent renewIntent = new Intent(
							BROADCAST_RENEW_LIST);// 通知刷新列表
					renewIntent.putExtra("position", obj.getIndex());
					renewIntent.putExtra("filename", obj.getFileName());
					renewIntent.putExtra("filetype", obj.getFileType());
					mContext.sendBroadcast(renewIntent);
				} else {
					// 先删除缓存再更新图片
					if (isFileExist(obj.getFileName())) {
						deleteThumbnail(obj.getFileName());
					}
					// Status 130, or a node that has used its three retries, moves on to the next
					// file. Any other failure sends the finish command and requeues the same node,
					// unless the thumbnail check above has requeued it already.
					if (MessageToast.getCommandStatus(status) == 130) {
						Thread mTh = new Thread(downloadRunnable);
						Log.d("Allen", "downloadRunnable 2");
						mTh.start();
					}
					else if (obj.getDownloadCount() >= 3) {
						Thread mTh = new Thread(downloadRunnable);
						Log.d("Allen", "downloadRunnable 3");
						mTh.start();
					}
					else{
						final DownloadObject finalobj = obj;
						final boolean finalRequeued = requeued;
						Thread mTh = new Thread(new Runnable() {
							public void run() {
								mService.send(cmd.downloadFileFinish(1, 1).toString());
								if (!finalRequeued)
									putNodeFile(finalobj, finalobj.getFileType());
							}

						});
						mTh.start();
					}
				}
				// Set on the main thread right after the worker threads start, before they finish.
				gl_state = STAE_OF_DONWLOAD_FINISH;
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
				int status = intent.getIntExtra("status", STAE_OF_DONWLOAD_CMD);
				int tag = intent.getIntExtra("tag", 0);
				if (tag != 1) {
					return;
				}	
				// A successful start reply resumes the queue. A failed one sends start again after
				// one second, with no limit on the number of tries.
				if (MessageToast.isCommandSuccess(status)) {
					Thread mTh = new Thread(downloadRunnable);
					Log.d("Allen", "downloadRunnable 4");
					mTh.start();
				} else {
					Thread mTh = new Thread(new Runnable() {
						public void run() {							
							try {
							Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
							sendDonwloadFileStart();
						}

					});
					mTh.start();				
				}		
			}
		}

	};

	/**
	 * Runs on its own thread. It waits 100 ms, clears isDownloading so StartDownload's busy check
	 * passes, then pops the next node. StartDownload is synchronized, so overlapping runs take
	 * turns.
	 */
	Runnable downloadRunnable = new Runnable() {

		public void run() {
			if (isDownload()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				isDownloading = false;
				StartDownload(1);
				
			
			} else {
				// Downloading was turned off, so the state returns to idle and no further file is
				// requested until StartDownload is called again.
				isDownloading = false;
				gl_state = STAE_OF_NONE;
			}
		}
	};

	/**
	 * Sends the finish command for the node sent last.
	 */
	Runnable downloadFinishRunnable = new Runnable() {

		public void run() {
			downloadFileFinish(mDownloadObject);
		}
	};
	
	/**
	 * Uses the same root directory choice as isFileExist, so it deletes exactly the file that
	 * isFileExist reported.
	 */
	private void deleteThumbnail(String fileName) {
		String thumbnailRoot = "";// 缩略图缓存根目录
		if(gl_currentType == RECORD_THUMBNAIL){
			thumbnailRoot = MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/";
		}else if (gl_currentType == PROTECT_THUMBNAIL) {
			thumbnailRoot = MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/";
		} else if (gl_currentType == PIC_THUMBNAIL) {
			thumbnailRoot = MessageService.PIC_THUMBNAILPICTURE_TEMP + "/";
		}

		File file = new File(thumbnailRoot + fileName);
		if (file.exists()) {
			file.delete();
		}
	}

}
