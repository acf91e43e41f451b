/*
 * Mutable holder for one frame's bytes, an int timestamp and a key-frame flag. The constructor and
 * setData keep the caller's array itself, so later writes to it show through getData.
 */
package com.android.VideoCodec;

public class FrameObj {
	byte[] framedata;
	int mTtimeStamp;
	boolean isKeyFrame = false; 
	public FrameObj(byte[]data, int timestamp,boolean iframe){
		mTtimeStamp = timestamp;
		framedata = data;
		isKeyFrame = iframe;
	}
	
	public void setTimeStamp(int timestamp){
		mTtimeStamp = timestamp;
	}
	
	public int getTimeStamp(){
		return mTtimeStamp;
	}
	
	public void setIFramTag(boolean iframe){
		isKeyFrame = iframe;
	}
	
	public boolean getIframeTag(){
		return isKeyFrame;
	}
	
	public void setData(byte[]data){
		framedata = data;
	}
	
	public byte[] getData(){
		return framedata;
	}
}
