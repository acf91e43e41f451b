/*
 * Drives one or two Android H.264 MediaCodec decoders that render onto surfaces, fed from a
 * bounded frame queue. A caller configures the decoders with either videoConfiguration overload,
 * which sets isRunning at its end. It then calls VideoStart to start the codecs and videoRun to
 * launch a thread running mediaRunnableTest, while producers push FrameObjects through
 * putVideoQueue. Each loop iteration takes at most one frame and gives it to the first decoder
 * and, in dual view, the same frame to the second. It then renders any ready output and sleeps out
 * the rest of one frame interval. Intents are broadcast when the queue runs dry and when frame
 * timestamps pass a window past mTimeBase; videoStop, videoDecoderFlush and videoRelease end,
 * flush and free the decoders.
 */
package com.bravador;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerUtil {
    /**
     * Joined with "avc" it gives the "video/avc" MIME type used to create every decoder here.
     */
    private final static String VIDEO = "video/" ;
    /**
     * Loop condition of the decode thread, volatile so a videoStop from another thread is seen.
     * The constructor and videoStop set it false; only the end of a videoConfiguration overload
     * sets it true.
     */
    volatile boolean isRunning = false ;
    Context mContext;
    /**
     * Frames released to the surface by the first decoder since the last getFps call; the decode
     * thread increments it and getFps resets it.
     */
    int gl_FPS;
    public static final String BROADCAST_VIDEO_QUEUE_EMPTY = "BROADCAST_VIDEO_QUEUE_EMPTY";
    public static final String BROADCAST_RENEW_SEEKBAR = "BROADCAST_RENEW_SEEKBAR";
    MediaCodec video_decoder,video_decoder2 ;
    /**
     * Frames per second from the last configuration. It is a divisor in checkMoveSeek, in the
     * empty-buffer timestamps and in the loop pacing, so it must be positive before the decode
     * thread runs.
     */
    int mCurrentFrameRate = 0 ;
    MediaFormat gl_VideoOutputFormat;
    /**
     * Wait limit in microseconds for every dequeueInputBuffer and dequeueOutputBuffer call, so
     * each dequeue blocks at most 10 ms.
     */
    long	TIMEOUT_US	= 10000;
    private String TAG = "PlayerUtil";
    /**
     * Capacity 10000: putVideoQueue blocks once this many frames are pending, and the decode loop
     * is the consumer.
     */
    BlockingQueue<FrameObject>   video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    BlockingQueue<FrameObject>   audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    /**
     * Reference timestamp for checkMoveSeek, set by setTimeBase and advanced by one window each
     * time a seekbar broadcast fires.
     */
    long	mTimeBase =0 ;
    /**
     * Edge trigger so BROADCAST_VIDEO_QUEUE_EMPTY is sent once per stretch of empty queue, not
     * once per loop iteration.
     */
    private boolean isSendQueueEmpty = false;
    /**
     * Flush request set by videoDecoderFlush on the caller's thread and consumed by the decode
     * loop, hence volatile.
     */
    private volatile boolean mFlushFlag = false ;
    private  boolean mFlushFlag2 = false;
    private boolean mIsDualView = false;

    public static int def = 990000 ;

    /**
     * The context is kept because the decode thread sends its broadcasts through it.
     */
    public PlayerUtil(Context c){
            video_data_Queue.clear();
            audio_data_Queue.clear();
            video_decoder=null ;
            isRunning = false ;
            mContext = c ;
            // mIsDualView is set to true only by a configuration call given a second surface.
            // videoRelease sets it back to false.
            mIsDualView = false;
    }

	/**
	 * Returns how many frames are still waiting for the decoder, or 0 if the queue is null.
	 */
	public int getVideoQueueSize (){
        if( video_data_Queue != null) {
            return video_data_Queue.size();
        }
        return 0 ;
    }

    /**
     * Sets the base against which checkMoveSeek measures frame timestamps; call it when playback
     * position is reset so the next broadcast is measured from there.
     */
    public void setTimeBase(long t ){
        mTimeBase = t ;
    }


    /**
     * Broadcasts BROADCAST_RENEW_SEEKBAR when a frame timestamp reaches mTimeBase plus one window.
     * The window is (1000/fps)*fps*1000 in integer arithmetic: at 30 fps it is 33*30*1000 =
     * 990000, at 15 fps 66*15*1000 = 990000, at 25 fps 40*25*1000 = 1000000.
     */
    private void checkMoveSeek(long TimeStamp ){
        if (TimeStamp >=  (mTimeBase + (1000/mCurrentFrameRate) * mCurrentFrameRate * 1000)) {
            Intent intent = new Intent(BROADCAST_RENEW_SEEKBAR);
            // The base moves by one fixed window rather than to the timestamp. If a timestamp
            // jumps several windows ahead, each following frame fires another broadcast until the
            // base catches up.
            mTimeBase += (1000/mCurrentFrameRate) * mCurrentFrameRate * 1000;
            mContext.sendBroadcast(intent);
        }
    }

   /**
    * Returns the rendered-frame count gathered since the previous call and restarts it at zero, so
    * polling at a fixed interval yields a rate.
    */
   public int getFps(){
        int iFps = gl_FPS ;
        gl_FPS  = 0 ;
        return iFps ;
    }

   /**
    * Builds the decoder format from caller-supplied parameter sets as csd-0 and csd-1. The same
    * format is used for a second decoder when dual_s is non-null, and both decoders are left
    * configured but not started.
    */
   public void videoConfiguration(int width, int height, int FPS, Surface s, byte[] spsBuffer, byte[] ppsBuffer, Surface dual_s ) {

        mCurrentFrameRate = FPS ;
        if (dual_s != null) {
            mIsDualView = true;
            try {
                video_decoder2 = MediaCodec.createDecoderByType(VIDEO + "avc");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            video_decoder = MediaCodec.createDecoderByType(VIDEO + "avc");
        } catch (IOException e) {
            e.printStackTrace();
        }

		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsBuffer));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsBuffer));
        // The largest accepted input access unit is one byte per pixel, for example 1920*1080 =
        // 2073600 bytes.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);
        mediaFormat.setInteger("durationUs", 63446722);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // If decoder creation failed, configuration stops here: isRunning stays false and
        // gl_VideoOutputFormat keeps its previous value.
        if (video_decoder == null)
            return;

        // Passing a surface makes the decoder render output there; a null crypto and flags 0
        // configure it as a decoder.
        video_decoder.configure(mediaFormat, /*surface*/s, null, 0);

        if (mIsDualView){
             video_decoder2.configure(mediaFormat, /*surface*/dual_s, null, 0);
         }

       // The output format is read right after configure, and any exception is swallowed, leaving
       // the previous value in place.
       try {
           gl_VideoOutputFormat = video_decoder.getOutputFormat();
       }catch (Exception e){
       }
        // Set last so the decode loop is only enabled once configure has succeeded.
        isRunning = true;

    }

    /**
     * Chooses fixed dimensions and built-in parameter sets from type: 3 gives 640x360, 4 gives
     * 1280x720, and any other value, including 0, gives 1920x1080. As with the other overload, a
     * non-null surface2 enables dual view with a second decoder sharing the format.
     */
    public void videoConfiguration(int FPS,int type , Surface surface,Surface surface2) {

        mCurrentFrameRate = FPS ;
        if (surface2 != null) {
            mIsDualView = true;
            try {
                video_decoder2 = MediaCodec.createDecoderByType(VIDEO + "avc");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            video_decoder = MediaCodec.createDecoderByType(VIDEO + "avc");
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat mediaFormat ;
        //type : 3 --> 640X360 ,  4 --> 720  , otherwise --> 1080
        if (type == 3) {
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 360);
            // Elements not assigned keep Java's default zero, and the whole array, zeros included,
            // becomes csd-0.
            byte[] sps360 = new byte[15];
            sps360[3] = 1;
            sps360[4] = 0x67;
            sps360[5] = 0x64;
            sps360[6] = 0x40;
            sps360[7] = 0x29;
            sps360[8] = (byte)0xAC;
            sps360[9] = 0x2C;
            sps360[10] = (byte)0xA8;
            sps360[11] = 0xA;
            sps360[12] = 2;
            sps360[13] = (byte)0xFF;
            sps360[14] = (byte)0x95;

            byte[] pps360 = new byte[8];
            pps360[3] = 1;
            pps360[4] = 0x68;
            pps360[5] = (byte)0xEE;
            pps360[6] = 0x38;
            pps360[7] = (byte)0x80;

            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps360));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps360));

            // Like the other overload, the input size limit is one byte per pixel of the chosen
            // resolution.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 230400); //640*360
            mediaFormat.setInteger("durationUs", 63446722);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        }else if (type == 4) {
            // Unlike the 360 branch, this branch and the 1080 branch set no durationUs key.
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);

            byte[] sps720 = new byte[16];
            sps720[3] = 1;
            sps720[4] = 0x67;
            sps720[5] = 0x64;
            sps720[7] = 0x29;
            sps720[8] = (byte)0xad;
            sps720[10] = 0x2c;
            sps720[11] = (byte)0xa8;
            sps720[12] = 5;
            sps720[14] = 0x5b;
            sps720[15] = (byte)0x90;

            byte[] pps720 = new byte[8];
            pps720[3] = 1;
            pps720[4] = 0x68;
            pps720[5] = (byte)0xEE;
            pps720[6] = 0x38;
            pps720[7] = (byte)0x80;

            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps720));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps720));

            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 921600); //1280*720
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        }else{
            Log.d("Tobin","FHD setting ");
            mediaFormat = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            byte[] sps1080 = new byte[16];
            sps1080[3] = 1;
            sps1080[4] = 0x67;
            sps1080[5] = 0x64;
            sps1080[6] = 0x40;
            sps1080[7] = 0x29;
            sps1080[8] = (byte)0xAC;
            sps1080[9] = 0x2C;
            sps1080[10] = (byte)0xA8;
            sps1080[11] = 7;
            sps1080[12] = (byte)0x80;
            sps1080[13] = 0x22;
            sps1080[14] = (byte)0x7e;
            sps1080[15] = 0x54;

            byte[] pps1080 = new byte[8];
            pps1080[3] = 1;
            pps1080[4] = 0x68;
            pps1080[5] = (byte)0xEE;
            pps1080[6] = 0x38;
            pps1080[7] = (byte)0x80;

            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps1080));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps1080));
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2073600); //1920*1080
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        }

        // Creation failure is handled as in the other overload: nothing is configured and
        // isRunning stays false.
        if (video_decoder == null)
            return;

        video_decoder.configure(mediaFormat, surface, null, 0);
        // The second decoder gets the identical format, so both render the same stream at the same
        // resolution.
        if (mIsDualView){
            video_decoder2.configure(mediaFormat, surface2, null, 0);
        }

        try {
            gl_VideoOutputFormat = video_decoder.getOutputFormat();
        }catch (Exception e){
        }
        isRunning = true;

    }
    public void audioConfiguration(){
    }

    /**
     * Drops every pending frame; the decode loop then sees an empty queue and feeds empty buffers
     * until new frames arrive.
     */
    public void clearVideoQueue(){
		Log.d("Tobin","========clearVideoQueue====");
        if( video_data_Queue != null) {
            video_data_Queue.clear();
        }
    }
    /**
     * Blocks while the queue holds 10000 frames until the decode loop takes one, and throws
     * InterruptedException if interrupted while waiting.
     */
    public void putVideoQueue( FrameObject data) throws InterruptedException {

        if(video_data_Queue != null) {
            video_data_Queue.put(data);
        }
    }

    /**
     * Only records the request; the decode loop performs the flush at the top of its next
     * iteration, so codec calls stay on that thread.
     */
    public void videoDecoderFlush(){
        mFlushFlag = true ;
        mFlushFlag2 = true ;
    }

    public void audioClose(){
    }
    /**
     * Each call starts a new thread running mediaRunnableTest. Call it after configuration and
     * VideoStart, because the runnable fetches the codec buffer arrays as soon as it begins.
     */
    public void videoRun(){
        int apiVersion = Build.VERSION.SDK_INT;
        Thread decodeThread = new Thread(mediaRunnableTest);
        decodeThread.start();
    }
    public void audioRun(){
    }

    /**
     * The loop notices the cleared flag after its current iteration and then stops the decoders
     * itself.
     */
    public void videoStop(){
		isRunning = false ;
    }

    public void audioPlay(){
    }

    /**
     * Starts the first decoder and, in dual view, the second; with mflush true each is flushed
     * right after start. Nothing happens when no decoder exists, and the rendered-frame count
     * restarts at zero.
     */
    public void VideoStart(boolean mflush){

        if (video_decoder != null){
            video_decoder.start();
            if (mflush)
                video_decoder.flush();
            if (mIsDualView) {
                video_decoder2.start();
                if (mflush)
                    video_decoder2.flush();
            }
            gl_FPS = 0 ;
        }
        }
    /**
     * Each decoder is flushed, stopped and released, with flush and stop guarded because they
     * throw in states such as not started. Nulling the field makes a repeat call skip it, and
     * clearing mIsDualView keeps the loop and VideoStart from touching video_decoder2 afterwards.
     */
    public void videoRelease() {

        if (video_decoder != null) {
            try {
                video_decoder.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                video_decoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            video_decoder.release();
            video_decoder = null;
        }
        if (mIsDualView) {
            if (video_decoder2 != null) {
                try {
                    video_decoder2.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    video_decoder2.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                video_decoder2.release();
                video_decoder2 = null;
            }
            mIsDualView = false;
        }
    }

    /**
     * Decode loop started by videoRun, run until isRunning is false, then stopping but not
     * releasing the decoders.
     */
    Runnable mediaRunnableTest = new Runnable() {
        @Override
        public void run() {
            ByteBuffer[] decoderInputBuffers = null;
            ByteBuffer[] decoderOutputBuffers = null;
            // The input arrays are fetched once and never refreshed; the output arrays are
            // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
            decoderInputBuffers = video_decoder.getInputBuffers();
            decoderOutputBuffers = video_decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            ByteBuffer[] decoderInputBuffers2 = null;
            ByteBuffer[] decoderOutputBuffers2 = null;
            if (mIsDualView) {
                decoderInputBuffers2 = video_decoder2.getInputBuffers();
                decoderOutputBuffers2 = video_decoder2.getOutputBuffers();
            }
            // Allocated even in single view, where it is never passed to a codec.
            MediaCodec.BufferInfo info2 = new MediaCodec.BufferInfo();
            int inputBufIndex = 0;
            while (isRunning) {
                long startMs = System.currentTimeMillis();
                try {
                // A flush drops all queued input and pending output in the decoders; continue
                // restarts the loop at once without pacing.
                if (mFlushFlag) {
                    Log.d("Tobin","flush");
                    mFlushFlag =false;
                    video_decoder.flush();
                    if (mIsDualView) {
                        video_decoder2.flush();
                    }
                    continue ;
                }
                int inputBufIndex2 = 0;
                try {
                    // A failing dequeue ends the thread with return, which skips the stop calls
                    // after the loop.
                    inputBufIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (mIsDualView) {
                            inputBufIndex2 = video_decoder2.dequeueInputBuffer(TIMEOUT_US);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // f stays null when the first decoder had no free input slot or the queue was
                // empty. The dual-view branch uses that null to queue an empty buffer instead of a
                // frame.
                FrameObject f = null ;
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = decoderInputBuffers[inputBufIndex];
                    buffer.clear();
                    // Checking first keeps take from blocking the loop, so output keeps draining
                    // while the queue is empty.
                    if (video_data_Queue.isEmpty()){
                        if(isSendQueueEmpty ==false) {
                            isSendQueueEmpty = true ;
                            Intent intent = new Intent(BROADCAST_VIDEO_QUEUE_EMPTY);
                            mContext.sendBroadcast(intent);
                        }
                        try {
                            // A 2 ms pause, then an empty buffer goes in so the slot is returned.
                            // For frame rates other than 15 or 30 the timestamp is 1000/fps, for
                            // example 40 at 25 fps.
                            Thread.sleep(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // no frame available: queue an empty buffer with one frame interval as timestamp
                        if(mCurrentFrameRate == 15 )
                            video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 66, 0);
                        else if (mCurrentFrameRate ==30)
                            video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 33, 0);
                        else
                            video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 1000/mCurrentFrameRate, 0);

                    }
                    else{
                        // Re-arms the empty-queue broadcast for the next time the queue runs dry.
                        isSendQueueEmpty = false;
                        try {
                            f = video_data_Queue.take();
                            byte[] data = f.getData();

                            // Seekbar broadcasts track the timestamps of frames as they enter the
                            // decoder.
                            checkMoveSeek(f.getTimeStamp());
                            // Data larger than the buffer throws BufferOverflowException, which
                            // the outer catch logs; the dequeued slot is then not queued and the
                            // loop carries on.
                            buffer.put(data);

                            // All three frame-rate branches queue the frame identically, with its
                            // own timestamp and no flags.
                            if(mCurrentFrameRate == 15 )
                                video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);
                            else if (mCurrentFrameRate ==30)
                                video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);
                            else
                                video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // Output is polled every iteration, even when no input was queued, so decoded
                    // frames keep draining.
                    int outputBufIndex = video_decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outputBufIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                            decoderOutputBuffers = video_decoder.getOutputBuffers();
                            break;
                        default:

                            ByteBuffer buffer = decoderOutputBuffers[outputBufIndex];
                            // Passing true renders the buffer to the configured surface as it is
                            // returned to the codec.
                            video_decoder.releaseOutputBuffer(outputBufIndex, true);
                            // Only frames of the first decoder count toward getFps.
                            gl_FPS ++;
                            break;
                    }

                    if (mIsDualView) {
                        // the second decoder is fed with the same frame as the first one
                        if (inputBufIndex2 >= 0) {
                            ByteBuffer buffer = decoderInputBuffers2[inputBufIndex2];
                            buffer.clear();
                            // Same frame rule as the first decoder: no frame taken means an empty
                            // buffer with one frame interval as timestamp.
                            if (f== null){
                                try {
                                    Thread.sleep(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(mCurrentFrameRate == 15 )
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, 0, 66, 0);
                                else if (mCurrentFrameRate ==30)
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, 0, 33, 0);
                                else
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, 0, 1000/mCurrentFrameRate, 0);
                            } else {
                                byte[] data = f.getData();
                                buffer.put(data);
                                if (mCurrentFrameRate == 15)
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, data.length, f.getTimeStamp(), 0);
                                else if (mCurrentFrameRate == 30)
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, data.length, f.getTimeStamp(), 0);
                                else
                                    video_decoder2.queueInputBuffer(inputBufIndex2, 0, data.length, f.getTimeStamp(), 0);
                            }
                        }

                        // The second decoder's output is polled and rendered the same way, but it
                        // is not counted in gl_FPS.
                        int outputBufIndex2 = video_decoder2.dequeueOutputBuffer(info2, TIMEOUT_US);
                        switch (outputBufIndex2) {
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d("RTSP Player", "New format " + video_decoder2.getOutputFormat());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                decoderOutputBuffers2 = video_decoder2.getOutputBuffers();
                                break;
                            default:

                                ByteBuffer buffer2 = decoderOutputBuffers2[outputBufIndex2];
                                video_decoder2.releaseOutputBuffer(outputBufIndex2, true);
                                break;
                        }
                    }
                    // Pacing: at 30 fps the interval is 1000/30 = 33 ms, so an iteration taking 10
                    // ms sleeps 23 ms; an iteration at or over the interval does not sleep.
                    long endMs = System.currentTimeMillis();
                    if ( ((endMs - startMs)) < (1000/ mCurrentFrameRate)){
                        long diff = (int)((1000/mCurrentFrameRate) - (endMs - startMs));
                        try {
                            Thread.sleep(diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e){

                    e.printStackTrace();
                }
            }
            // Reached only when isRunning is cleared; the decoders are stopped here, and
            // videoRelease still has to release them.
            if(video_decoder != null) {
                try {
                    video_decoder.stop();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            if (mIsDualView) {
                if (video_decoder2 != null) {
                    try {
                        video_decoder2.stop();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }

        }
    };
    /**
     * Single-decoder loop variant. A flush request queues an end-of-stream buffer and then
     * flushes, the loop ends when output carries the end-of-stream flag, the empty-queue pause is
     * 5 ms, and an exception skips pacing.
     */
    Runnable mediaRunnable4 = new Runnable() {
        @Override
        public void run() {
            ByteBuffer[] decoderInputBuffers = null;
            ByteBuffer[] decoderOutputBuffers = null;
            decoderInputBuffers = video_decoder.getInputBuffers();
            decoderOutputBuffers = video_decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int inputBufIndex = 0;
            while (isRunning) {
                long startMs = System.currentTimeMillis();

                try {
                    // The input slot is dequeued before the flush check, so a flush request reuses
                    // that slot for the end-of-stream marker.
                    inputBufIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    if (mFlushFlag) {
                        mFlushFlag = false;
                        // The zero-length buffer flagged end of stream is queued first, then flush
                        // discards it along with everything else pending.
                        video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        video_decoder.flush();
                        continue;
                    }
                    if (inputBufIndex >= 0) {
                        ByteBuffer buffer = decoderInputBuffers[inputBufIndex];
                        buffer.clear();
                        if (!video_data_Queue.isEmpty()) {
                            isSendQueueEmpty = false;
                            try {
                                FrameObject f = video_data_Queue.take();
                                byte[] data = f.getData();
                                checkMoveSeek(f.getTimeStamp());
                                buffer.put(data);

                                if (mCurrentFrameRate == 15)
                                    video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);
                                else if (mCurrentFrameRate == 30)
                                    video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);
                                else
                                    video_decoder.queueInputBuffer(inputBufIndex, 0, data.length, f.getTimeStamp(), 0);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (isSendQueueEmpty == false) {
                                isSendQueueEmpty = true;
                                Intent intent = new Intent(BROADCAST_VIDEO_QUEUE_EMPTY);
                                mContext.sendBroadcast(intent);
                            }
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                            if (mCurrentFrameRate == 15)
                                video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 66, 0);
                            else if (mCurrentFrameRate == 30)
                                video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 33, 0);
                            else
                                video_decoder.queueInputBuffer(inputBufIndex, 0, 0, 1000 / mCurrentFrameRate, 0);
                        }
                    }

                    int outputBufIndex = video_decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outputBufIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                            decoderOutputBuffers = video_decoder.getOutputBuffers();
                            break;
                        default:

                            ByteBuffer buffer = decoderOutputBuffers[outputBufIndex];
                            video_decoder.releaseOutputBuffer(outputBufIndex, true);
                            gl_FPS ++;
                            break;
                    }

                    // Once a returned output buffer carries the end-of-stream flag, the loop exits
                    // and the decoder is stopped below.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After an exception the loop retries immediately, skipping the frame-interval
                    // sleep.
                    continue;
                }
                long endMs = System.currentTimeMillis();
                if (((endMs - startMs)) < (1000 / mCurrentFrameRate)) {
                    long diff = (int) ((1000 / mCurrentFrameRate) - (endMs - startMs));
                    try {
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stops only the first decoder, since this variant never touches video_decoder2; a
            // failing stop is logged under TAG.
            try {
                if(video_decoder != null) {
                    video_decoder.stop();
                }

            }catch(Exception ee){
                Log.d(TAG,"decoder stop exception ="+ee.toString());
            }
        }
    };
}
