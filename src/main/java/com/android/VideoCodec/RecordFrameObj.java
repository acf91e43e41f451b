/*
 * Mutable frame holder with the same byte array, timestamp and key-frame fields as FrameObj, plus
 * an int non-reference value that starts at 0 and changes only through setNonReference. The array
 * is kept by reference.
 */
package com.android.VideoCodec;

public class RecordFrameObj {
	byte[] framedata;
	int mTtimeStamp;
	boolean isKeyFrame = false; 
	int mNonReference = 0;
	public RecordFrameObj(byte[]data, int timestamp,boolean iframe){
		mTtimeStamp = timestamp;
		framedata = data;
		isKeyFrame = iframe;
		mNonReference =0;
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
	
	public void setNonReference(int n){
		mNonReference = n;
	}
	
	public int getNonReference(){
		return mNonReference;
	}
}
