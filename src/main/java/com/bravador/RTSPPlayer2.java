/*
 * Decodes H.264 video and AAC audio frames supplied by the caller, using Android MediaCodec
 * decoders that run on their own background threads. Callers push encoded video frames with
 * setVideoData and AAC frames with setAudioData into bounded queues. Each constructor at once
 * starts a video thread, and an audio thread when asked, that drains its queue into a codec,
 * renders video to the given Surface and writes decoded PCM to an AudioTrack. The caller and the
 * threads share the isRunning, state and isSeek fields: state picks frame size, pacing and channel
 * layout, isSeek asks for a video flush, and stopRunning ends both loops, after which each thread
 * releases its own codec.
 */
package com.bravador;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Holds no decoder until its worker threads create one, so the decoder fields stay null for a
 * short time after construction and again after a loop ends.
 */
public class RTSPPlayer2 {
    private Surface surface;
    private MediaCodec audio_decoder;
    private MediaCodec video_decoder;
    /**
     * Both decode loops check this on every iteration, and no method sets it back to true, so once
     * stopRunning clears it this instance cannot decode again.
     */
    private volatile boolean isRunning = true;
    /**
     * The shown code uses 0 to pick timestamps for empty input, 1 for mono audio, 3 for 640x360
     * with loop pacing and 4 for 1280x720; any other value gives 1920x1080 video and stereo audio.
     */
    private int state = 0;
    /**
     * Set by the caller and cleared by the video thread only after it has flushed the decoder, so
     * one request gives exactly one flush.
     */
    private volatile boolean isSeek = false;

    /**
     * Bounded at 10000 entries: put blocks the producer when a queue is full, while the decoder
     * threads call take only after isEmpty shows data, so they do not wait on an empty queue.
     */
    BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<>(10000);
    BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<>(10000);

    /**
     * Never assigned in this class, so the KEY_FRAME_RATE set on each video format is 0 unless
     * code in the package changes this field before a video thread builds its format.
     */
    int mCurrentFrameRate = 0;
    /**
     * Written only by the video thread, once per window of more than one second, so a reader sees
     * the rate from the last full window.
     */
    public int fps = 0;

    /**
     * Starts the video thread right away with built-in parameter sets chosen by state, so state
     * must be right at construction; audio decoding starts only when audio is true.
     */
    public RTSPPlayer2(Surface surface, int state, boolean audio) {

        this.surface = surface;
        this.state = state;
        this.isSeek = false;

        runVideoThread();

        if (audio) {
            runAudioThread();
        }
    }

    /**
     * Like the other constructor, but the video decoder is configured from the caller's frame size
     * and SPS/PPS bytes instead of the built-in ones.
     */
    public RTSPPlayer2(Surface surface, int state, boolean audio, int width, int height, byte[] ps, byte[] pp) {

        this.surface = surface;
        this.state = state;
        this.isSeek = false;

        runVideoThread(width, height, ps, pp);

        if (audio) {
            runAudioThread();
        }
    }

    /**
     * Takes effect at the end of the video thread's current loop iteration, where the decoder is
     * flushed and the flag is cleared.
     */
    public void setseek() {
        this.isSeek = true;
    }

    /**
     * Does nothing while the worker thread has not yet created the decoder, or after it has
     * released it.
     */
    public void playerVideoStart() {
        if (video_decoder != null) {
            video_decoder.start();
        }
    }

    /**
     * Stops the codec from the caller's thread while the video loop may still be using it; the
     * loop then hits an exception at its next codec call.
     */
    public void playerVideoStop() {
        if (video_decoder != null) {
            video_decoder.stop();
        }
    }

    /**
     * Clears isRunning before emptying the queues, so each loop exits after its current iteration
     * and releases its codec. The returned value is false only if clearing throws.
     */
    public boolean stopRunning() {
        boolean isSuccess = true;

        try{
            isRunning = false;
            video_data_Queue.clear();
            audio_data_Queue.clear();
        }catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    public void clearVideoQueue() {
        if (video_data_Queue != null) {
            video_data_Queue.clear();
        }
    }

    public void clearAudioQueue() {
        if (audio_data_Queue != null) {
            audio_data_Queue.clear();
        }
    }

    /**
     * Blocks while the queue holds 10000 frames; if interrupted, the frame is dropped and the
     * trace is printed.
     */
    public void setVideoData(FrameObject fo) {

        try {
            video_data_Queue.put(fo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the same way as setVideoData; each array is handed to the AAC decoder as one input
     * buffer, so it must fit in the codec's input buffer.
     */
    public void setAudioData(byte[] raw) {

        try {
            audio_data_Queue.put(raw);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only resets the shared fps value to 0; the video thread overwrites it at the end of its next
     * measuring window.
     */
    public void setFPS() {

        fps = 0;
    }

    /**
     * Flushes from the caller's thread, so pending input and output are discarded while the video
     * loop keeps running.
     */
    public void videoFlush() {

        if (video_decoder != null)
            video_decoder.flush();
    }

    /**
     * Builds the video thread for caller-supplied stream parameters; its decode loop matches the
     * one in the no-argument variant.
     */
    private void runVideoThread(final int width, final int height, final byte[] spsInfo, final byte[] ppsInfo) {
        Thread videoThread = new Thread() {

            public void run() {
                try {
                    long timeStart = 0;

                    ByteBuffer[] inputBuffers = null;
                    ByteBuffer[] outputBuffers = null;

                    // createDecoderByType is static, so calling it through the still-null field
                    // works and its result becomes the shared decoder.
                    video_decoder = video_decoder.createDecoderByType("video/avc");

                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsInfo));
                    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsInfo));
                    // Uses one byte per pixel as the largest input frame size, for example 1280 x
                    // 720 gives 921600 bytes.
                    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
                    mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);


                    if (video_decoder == null) {
                        return;
                    }

                    // The output goes to the caller's Surface and no crypto is used; configure
                    // must come before start.
                    video_decoder.configure(mediaFormat, surface, null, 0);
                    video_decoder.start();
                    video_decoder.flush();

                    inputBuffers = video_decoder.getInputBuffers();
                    outputBuffers = video_decoder.getOutputBuffers();

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                    int frames = 0;
                    long time = System.currentTimeMillis();

                    // Each pass feeds at most one input buffer and drains at most one output
                    // buffer, so input and output move forward in step.
                    while (isRunning) {

                        timeStart = System.currentTimeMillis();

                        int inIndex;
                        try {
                            // A timeout of -1 waits with no limit for a free input slot; if this
                            // throws, the loop ends and the decoder is released.
                            inIndex = video_decoder.dequeueInputBuffer(-1); // input idx
                        } catch (Exception e) {
                            break;
                        }

                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();

                            // The check before take keeps the thread from blocking on an empty
                            // queue, so the codec still gets an input buffer back on every pass.
                            if (!video_data_Queue.isEmpty()) {

                                try {
                                    FrameObject fo = video_data_Queue.take();

                                    byte[] buf = fo.getData();   // input nal unit

                                    buffer.put(buf);

                                    if (state == 0) {
                                        // Both state branches queue the same call, passing the
                                        // frame's own timestamp as presentation time and no flags.
                                        video_decoder.queueInputBuffer(inIndex, 0, buf.length, fo.getTimeStamp(), 0);
                                    } else {
                                        video_decoder.queueInputBuffer(inIndex, 0, buf.length, fo.getTimeStamp(), 0);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {

                                if (state == 0) {
                                    // An empty queue still returns the slot as a zero-length
                                    // buffer; state 0 passes 66 as its timestamp and other states
                                    // pass 33.
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                                } else {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
                                }
                            }
                        }

                        // A timeout of 0 makes this non-blocking, so the loop goes on to the flag
                        // checks even when no frame is ready.
                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                // Refreshes the cached array so later indices point at the codec's
                                // new output buffers.
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat format = video_decoder.getOutputFormat();
                                Log.d("RTSP Player", "New format " + format);
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer buffer = outputBuffers[outIndex];

                                // Passing true renders the frame to the Surface; the buffer read
                                // on the line above is never used.
                                video_decoder.releaseOutputBuffer(outIndex, true);

                                frames++;
                                long now = System.currentTimeMillis();
                                if (now - time > 1000) {
                                    // Converts the window's frame count to frames per second, for
                                    // example 45 frames over 1500 ms gives 45 / 1500 * 1000 = 30.
                                    fps = (int)((float)frames / (float)(now-time) * 1000.0f);
                                    time = now;
                                    frames = 0;
                                }

                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }

                        if (isSeek) {

                            // Discards every pending input and output buffer, so frames already
                            // queued before the seek are never shown.
                            video_decoder.flush();

                            isSeek = false;
                        }

                        if (state == 3) {
                            // Pads each pass in state 3 to 66 ms: with 10 ms of work, offset is 56
                            // and the thread sleeps 56 ms; if a pass takes 66 ms or more, it does
                            // not sleep.
                            long offset = 66 - (System.currentTimeMillis() - timeStart);

                            if (offset < 66 && offset > 0){
                                try {
                                    sleep(offset);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Release the decoder once playback stops or the stream ends
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    // Clearing the field makes the public start, stop and flush methods no-ops
                    // from now on.
                    video_decoder = null;

                } catch (Exception e) {
                    Log.d("HW Decorder Exception", "Exception =" + e.toString());
                    // release is allowed in any state, also after a failed call
                    if (video_decoder != null) {
                        video_decoder.release();
                        video_decoder = null;
                    }
                }
            }
        };

        videoThread.start();
    }

    /**
     * Builds the video thread with frame size and parameter sets fixed by state; the decode loop
     * is the same as in the variant that takes stream parameters.
     */
    private void runVideoThread() {
        Thread videoThread = new Thread() {

            public void run() {
                try {
                    long timeStart = 0;

                    ByteBuffer[] inputBuffers = null;
                    ByteBuffer[] outputBuffers = null;

                    video_decoder = video_decoder.createDecoderByType("video/avc");

                    MediaFormat mediaFormat = null;

                    // Each state has the parameter bytes of its own size.
                    if (state == 3) {
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
                        byte[] header_sps = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x40, 0x29, (byte)0xAC, 0x2C, (byte)0xA8, 0x0A, 0x02, (byte)0xFF, (byte)0x95 };
                        byte[] header_pps = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xEE, 0x38, (byte)0x80 };
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);
                    }
                    else if ( state == 4) {
                        // Unlike the other branches, this one sets no KEY_MAX_INPUT_SIZE and sets
                        // KEY_BIT_RATE to 0.
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                        byte[] header_sps = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x40, 0x29, (byte)0xAC, 0x2C, (byte)0xA8, 0x05, 0x00, 0x5b, (byte)0x90 };
                        byte[] header_pps = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xEE, 0x38, (byte)0x80 };
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 0);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);
                    }
                    else {
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
                        byte[] header_sps = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x40, 0x29, (byte)0xAC, 0x2C, (byte)0xA8, 0x07, (byte)0x80, 0x22, 0x7E, 0x54 };
                        byte[] header_pps = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte)0xEE, 0x38, (byte)0x80 };
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        // One byte per pixel again: 1920 x 1080 gives 2073600 bytes as the largest
                        // input.
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
                        mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mCurrentFrameRate);
                    }

                    if (video_decoder == null) {
                        return;
                    }

                    video_decoder.configure(mediaFormat, surface, null, 0);
                    video_decoder.start();
                    video_decoder.flush();

                    inputBuffers = video_decoder.getInputBuffers();
                    outputBuffers = video_decoder.getOutputBuffers();

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                    int frames = 0;
                    long time = System.currentTimeMillis();

                    // Same loop as in the other video thread: blocking input dequeue, non-blocking
                    // output dequeue, seek flush, then state 3 pacing.
                    while (isRunning) {

                        timeStart = System.currentTimeMillis();

                        int inIndex;
                        try {
                            inIndex = video_decoder.dequeueInputBuffer(-1); // input idx
                        } catch (Exception e) {
                            break;
                        }

                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();

                            // Takes only after seeing data, so an empty queue leads to a
                            // zero-length buffer instead of a blocked thread.
                            if (!video_data_Queue.isEmpty()) {

                                try {
                                    FrameObject fo = video_data_Queue.take();

                                    byte[] buf = fo.getData();   // input nal unit

                                    buffer.put(buf);

                                    if (state == 0) {
                                        video_decoder.queueInputBuffer(inIndex, 0, buf.length, fo.getTimeStamp(), 0);
                                    } else {
                                        video_decoder.queueInputBuffer(inIndex, 0, buf.length, fo.getTimeStamp(), 0);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {

                                if (state == 0) {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                                } else {
                                    video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
                                }
                            }
                        }

                        int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = video_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat format = video_decoder.getOutputFormat();
                                Log.d("RTSP Player", "New format " + format);
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer bufout = outputBuffers[outIndex];

                                // Renders to the Surface and counts the frame toward the fps
                                // window; bufout is not read.
                                video_decoder.releaseOutputBuffer(outIndex, true);

                                frames++;
                                long now = System.currentTimeMillis();
                                if (now - time > 1000) {
                                    fps = (int)((float)frames / (float)(now-time) * 1000.0f);
                                    time = now;
                                    frames = 0;
                                }

                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }

                        if (isSeek) {

                            video_decoder.flush();

                            isSeek = false;
                        }

                        // Same 66 ms padding as the other loop, for example 20 ms of work leads to
                        // a 46 ms sleep.
                        if (state == 3) {
                            long offset = 66 - (System.currentTimeMillis() - timeStart);

                            if (offset < 66 && offset > 0){
                                try {
                                    sleep(offset);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Release the decoder once playback stops or the stream ends
                    video_decoder.flush();
                    video_decoder.stop();
                    video_decoder.release();
                    video_decoder = null;
                } catch (Exception e) {
                    Log.d("HW Decorder Exception", "Exception =" + e.toString());
                    // release is allowed in any state, also after a failed call
                    if (video_decoder != null) {
                        video_decoder.release();
                        video_decoder = null;
                    }
                }
            }
        };

        videoThread.start();
    }

    /**
     * Decodes AAC frames from audio_data_Queue and plays the PCM through a streaming AudioTrack
     * until isRunning goes false or end of stream is seen.
     */
    private void runAudioThread() {
        Thread audioThread = new Thread() {
            public void run() {

                ByteBuffer[] inputBuffers = null;
                ByteBuffer[] outputBuffers = null;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                byte[] dst = null;

                AudioTrack audioTrack = null;

                int sample_rate;
                int audioBufferSize;

                // Asks for AAC LC at 11025 Hz with the track's channels, one in state 1 and two
                // otherwise; a null result means the rate is not in the table, and the thread then
                // ends.
                MediaFormat mediaFormat = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 11025, state == 1 ? 1 : 2);

                if (mediaFormat == null) {
                    return;
                }

                try {
                    audio_decoder = android.media.MediaCodec.createDecoderByType("audio/mp4a-latm");
                } catch (Exception e) {
                    Log.e("RTSP Player", "AAC create decoder Exception : " + e.toString());
                }

                if (audio_decoder == null) {
                    Log.e("RTSP Player", "Can't find audio info!");
                    return;
                }

                // Configured with no Surface, since decoded audio is copied out by hand and
                // written to the AudioTrack.
                audio_decoder.configure(mediaFormat, null, null, 0);

                audio_decoder.start();

                inputBuffers = audio_decoder.getInputBuffers();
                outputBuffers = audio_decoder.getOutputBuffers();

                // Both branches use 11025 Hz and 16-bit PCM; state 1 gets a mono track and every
                // other state gets stereo, sized to the smallest buffer the platform allows.
                if (state == 1) {
                    sample_rate = 11025;
                    audioBufferSize = AudioTrack.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
                } else {
                    sample_rate = 11025;
                    audioBufferSize = AudioTrack.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
                }

                // Playing starts before any data arrives, and streaming mode lets later write
                // calls feed the track as frames are decoded.
                audioTrack.play();

                while (isRunning) {
                    try {
                        // Waits with no limit for an input slot, so this thread only moves on once
                        // the codec frees one.
                        int inIndex = audio_decoder.dequeueInputBuffer(-1);

                        if (inIndex >= 0) {
                            // fill inputBuffers[inputBufferIndex] with valid data

                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();

                            if (!audio_data_Queue.isEmpty()) {
                                try {
                                    byte[] temp = audio_data_Queue.take();

                                    buffer.put(temp);

                                    // Every frame passes 20 as its presentation time instead of a
                                    // timestamp taken from the stream.
                                    audio_decoder.queueInputBuffer(inIndex, 0, temp.length, 20, 0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {

                                // An empty queue returns the slot as a zero-length buffer so the
                                // loop can still drain output.
                                audio_decoder.queueInputBuffer(inIndex, 0, 0, 20, 0);
                            }
                        }
                        else {
                            audio_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }

                        // Non-blocking, so when nothing is decoded yet the loop goes straight back
                        // to waiting for input.
                        int outIndex = audio_decoder.dequeueOutputBuffer(info, 0);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                outputBuffers = audio_decoder.getOutputBuffers();
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                MediaFormat format = audio_decoder.getOutputFormat();
                                Log.d("RTSP Player", "New format " + format);
                                // Sets the track's playback rate to the sample rate the decoder
                                // reports, which can differ from the 11025 Hz the track was built
                                // with.
                                audioTrack.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                ByteBuffer buffer = outputBuffers[outIndex];

                                // outputBuffer is ready to be processed or rendered.

                                dst = new byte[info.size];
                                // Copies info.size bytes of PCM out of the codec buffer before it
                                // is handed back.
                                buffer.get(dst);

                                buffer.clear();

                                audioTrack.write(dst, 0, info.size);

                                // False because audio output is never rendered to a Surface; the
                                // bytes have already been copied to dst.
                                audio_decoder.releaseOutputBuffer(outIndex, false);
                                break;
                        }

                        // All decoded frames have been rendered, we can stop playing now
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                            break;
                        }

                    } catch (Exception e) {
                        // A failed iteration is logged and the loop keeps going, so one bad frame
                        // does not stop playback.
                        Log.e("RTSP Player", "runAudioThread Exception: " + e.toString());
                    }
                } // while

                // Release resource
                audio_decoder.stop();
                audio_decoder.release();
                audio_decoder = null;

                audioTrack.stop();
                audioTrack.release();
            }
        };

        audioThread.start();
    }

    /**
     * Builds an AAC decoder format whose csd-0 is a two-byte MPEG-4 AudioSpecificConfig; it
     * returns null when sampleRate is not in the standard sampling-frequency table.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
        // The profile key is always set to AAC LC, while the csd bytes are built from the
        // audioProfile argument.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        int samplingFreq[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 };

        // Search the Sampling Frequencies
        int sampleIndex = -1;

        // Finds the table position of sampleRate, for example 11025 is at index 10; the loop does
        // not stop early, but the table values are unique, so at most one matches.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // The high five bits hold the object type and the low three bits hold the top of the
        // frequency index: for LC (2) and index 10, (2 << 3) | (10 >> 1) = 16 | 5 = 0x15.
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        // The top bit holds the last bit of the index and the next four bits hold the channel
        // count: (10 << 7) & 0x80 = 0, and 1 << 3 = 8, which gives 0x08.
        csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        // Flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0

        return format;
    }
}
