/*
 * Loads the AECRTSP native library once, when the class initializes, and exposes its static Init
 * and process functions.
 */
package com.android.AudioProc;

public class NR {
    static {  
        try { 
        	
            System.loadLibrary("AECRTSP");
            
        } catch (UnsatisfiedLinkError UnsatisfiedLinkerr) { 
            System.out.println("loadLibrary(AECRTSP)," + UnsatisfiedLinkerr.getMessage()); 
        } 
    }
    
    public static native boolean Init(int sampleRate,double minSNR,double minspeechProbability,double minnoiseProbability);	
    public static native boolean process(short[] audio_buffer, short channels,short[] audio_buffer_result, short f);

}
