/*
 * Holds one queued download: file name, type, retry count, whether the device has the file, and
 * its list position for the refresh broadcast.
 */
package com.talrinex.smarp;

public class DownloadObject {
	String mFileName;
	int mFileType;
	int mDownloadCount;
	boolean mIsExist;
	int mIndex;
	int mTag;

	/**
	 * Both constructors start with zero retries and the file marked as present; mTag stays 0, and
	 * this one leaves the index at 0.
	 */
	public DownloadObject(String filename, int filetype) {
		mFileName = "";
		mFileType = 0;
		mDownloadCount = 0;
		mIsExist = false;
		mIndex = 0;
		mTag = 0;
		mFileName = filename;
		mFileType = filetype;
		mDownloadCount = 0;
		mIsExist = true;
	}

	public DownloadObject(String filename, int filetype, int index) {
		mFileName = "";
		mFileType = 0;
		mDownloadCount = 0;
		mIsExist = false;
		mIndex = 0;
		mTag = 0;
		mFileName = filename;
		mFileType = filetype;
		mDownloadCount = 0;
		mIsExist = true;
		mIndex = index;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setExistInDeviceTag(boolean tag) {
		mIsExist = tag;
	}

	public boolean getExistInDeviceTag() {
		return mIsExist;
	}

	public int getFileType() {
		return mFileType;
	}

	public int getTag() {
		return mTag;
	}

	public int getIndex() {
		return mIndex;
	}

	public int getDownloadCount() {
		return mDownloadCount;
	}

	public void setDownloadCount(int count) {
		mDownloadCount = count;
	}
}
