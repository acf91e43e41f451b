/*
 * Declares static native entry points for an audio recorder, player and processing engine, plus
 * one static callback through which processed audio comes back as short arrays.
 */
package com.android.AudioProc;

public  class AEC {
	static AECCallback callback;
    public AEC(){
    	
    }
    
    // Native functions
	public static native void createEngine();
	public static native boolean createAudioRecorder();
	public static native void createAudioPlayer();
    public static native void startRecording();
    public static native void stopRecording();
    public static native void shutdown ();
    public static native void GetSPK(short [] shortAudioDataSPK,int iSizeSPK);
	public static native void Init(int nMicDelay,boolean bUseWebrtc, int window_ms);
	 
    /**
     * This is an instance method, but it writes the static field, so the last callback set is
     * shared by every AEC object.
     */
    public void setAECCallback(AECCallback callback){
        AEC.callback = callback;
    }

    public interface AECCallback{

        void onDateReceive(short[] data);
        void callback(int countByte);
    }
    

    /**
     * Forwards to the registered callback and throws NullPointerException if setAECCallback was
     * never called.
     */
    public static void onAECData(short[] data){
        callback.onDateReceive(data);
    }

}
