/*
 * Loads the Recorder native library at class initialization and exposes static native calls that
 * decode H.264 frames into a caller buffer and that open, feed and close a recorder for video and
 * audio data.
 */
package com.android.VideoCodec;

public class H264Decoder {


    static{  
         try { 
        	 
             System.loadLibrary("Recorder");
             
         } catch (UnsatisfiedLinkError UnsatisfiedLinkerr) { 
             System.out.println("loadLibrary(Recorder)," + UnsatisfiedLinkerr.getMessage()); 
         } 

     }
	
	public static native void codecInit2();
	
	public static native int frameDecodeFast(byte [] originData,int len,byte [] yuvbuf);
	
	public static native int setH264Header(byte [] originData,int len,int index);
	
	/**
	 * 录制视频时，调用本方法
	 */
	public static native boolean initRecoder(String fileType,int recordType,int width,int hight);


	public static native boolean closeRecoder();
	
	public static native void recordVideo(byte [] inputData,int size,int fps,int ptsTime);
	
	public static native void recordAudio(byte [] inputData,int size);
	
	public static native boolean closeVideoRecorder();
	
	/**
	 * Plain int constants; nothing shown here checks or uses them.
	 */
	public class RecordType{
		public static final int MP4= 2; 
		public static final int AVI= 1; 
		
	}
	
}
