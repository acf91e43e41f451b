/*
 * Loads the AacDecode native library when the class initializes and binds its static init, decode
 * and de-allocation functions.
 */
package com.android.VideoCodec;

public class AacDecode {
	static{  
        try {

            System.loadLibrary("AacDecode");
        } catch (UnsatisfiedLinkError UnsatisfiedLinkerr) { 
            System.out.println("loadLibrary(Recorder)," + UnsatisfiedLinkerr.getMessage()); 
        } 

    }
	
	public static native int audioDecodeInit();

	public static native int audioDecode(byte[]  in ,int ptsTime, byte[] out);

	public static native void audioDecodeDeAlloc();
	
}
