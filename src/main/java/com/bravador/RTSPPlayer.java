/*
 * Plays a live stream on Android by feeding raw byte arrays from producer threads into hardware
 * MediaCodec decoders. Callers push video frames through setVideoData and audio frames through
 * setAudioData into two bounded blocking queues, and each decoder runs on its own background
 * thread that drains its queue one item per input buffer. Decoded video is rendered straight to
 * the Surface given at construction, and decoded audio PCM is written into an AudioTrack. The
 * volatile isRunning flag, set false by stopRunning, ends both loops, after which each thread
 * stops and releases its codec; the integer state picks the preset resolution, the timestamps and
 * the audio channel count.
 */
package com.bravador;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RTSPPlayer {
	private MediaCodec video_decoder;
	private MediaCodec audio_decoder;
	private Surface surface;
	/**
	 * Read by both decoder threads on each pass; nothing here sets it back to true, so a stopped
	 * player cannot be restarted.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Play mode fixed at construction: 3 and 4 pick the 640x360 and 1280x720 presets and any other
	 * value picks 1920x1080; 0 also changes the video timestamp, and 1 makes audio mono.
	 */
	private int state = 0;	
	/**
	 * Set by isSeekNeedFlush and cleared by the video loop right before it flushes the decoder, so
	 * each request causes one flush.
	 */
	private volatile boolean gl_isSeek;
	
	long TIMEOUT_US = 1000000;

	/**
	 *  网络数据队列
	 */
	BlockingQueue<byte[]> video_data_Queue = new ArrayBlockingQueue<byte[]>(10000);
	/**
	 * Like the video queue above, capacity is 10000, so setVideoData and setAudioData block once a
	 * queue is full until its decoder thread takes an item.
	 */
	BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);

	/**
	 *  FPS
	 */
	public int fps = 0;
	/**
	 * fps is recomputed by the video thread about once a second; mFameRate becomes the decoder's
	 * frame-rate key except in the 1920x1080 preset, which uses 30.
	 */
	public int mFameRate = 0;

	/**
	 * Starts the video thread at once with the preset matching playState; the audio thread starts
	 * only when IsFMP4 is true. Until frames arrive through setVideoData, the loop queues empty
	 * input buffers.
	 */
	public RTSPPlayer(Surface surface, int playState, boolean IsFMP4, int frameRate) {
		this.surface = surface;
		state = playState;
		mFameRate = frameRate;
		runVideoThread();
		if(IsFMP4){
			runAudioThread();
		}
	}

	/**
	 * Only raises a flag; the flush happens on the video thread after its next output poll. Queued
	 * frames are not discarded here, which is what clearVideoQueue does.
	 */
	public void isSeekNeedFlush(){
		gl_isSeek  = true;
	}
	
	/**
	 * Returns false only if clearing a queue throws. A thread blocked in dequeueInputBuffer(-1)
	 * notices the flag only after that call returns.
	 */
	public boolean stopRunning() {
		try{
			isRunning = false;
			video_data_Queue.clear();
			audio_data_Queue.clear();
		} catch (Exception e){
			return false;
		}
		return true;
	}
	
	public void clearVideoQueue(){
		video_data_Queue.clear();
	}

	/**
	 * Blocks the caller while the queue holds 10000 items; if interrupted, the frame is dropped
	 * and only the stack trace is printed.
	 */
	public void setVideoData(byte[] data) {
		try {		
			video_data_Queue.put(data);		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setAudioData(byte[] data) {
		try {
			audio_data_Queue.put(data);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the shown rate to 0; the video thread overwrites it on its next one-second update.
	 */
	public void setFPS(){
		fps = 0;
	}

	/**
	 * Same decode loop as the no-argument overload, but the size and the csd-0 and csd-1 arrays
	 * come from the caller, and max-input-size is width*height, e.g. 1280*720 = 921600 bytes.
	 */
	public void runVideoThread(final int width, final int height, final byte[] header_sps, final byte[] header_pps) {
		new Thread() {
			public void run() {
				try {
					video_decoder = MediaCodec.createDecoderByType("video/avc");
					MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
					mediaFormat.setByteBuffer("csd-0",ByteBuffer.wrap(header_sps));
					mediaFormat.setByteBuffer("csd-1",ByteBuffer.wrap(header_pps));
					mediaFormat.setInteger("max-input-size", width * height);
					mediaFormat.setInteger("durationUs", 63446722);
					mediaFormat.setInteger("frame-rate", mFameRate);
					if(video_decoder == null){
						return;
					}
					
					video_decoder.configure(mediaFormat, surface, null, 0);	
					video_decoder.start();
					video_decoder.flush();
					ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
					ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
					BufferInfo bufferInfo = new BufferInfo();
					// startMs and storeFPS together form the one-second window behind the fps
					// figure.
					long startMs = System.currentTimeMillis();
					int storeFPS = 0;
					while (isRunning) {
						long startTime = System.currentTimeMillis();
						int inIndex = 0;
						
						try	{
							// A timeout of -1 waits with no limit, so isRunning is only checked
							// again once an input buffer frees up. If this call throws, the loop
							// ends and the decoder is released.
							inIndex = video_decoder.dequeueInputBuffer(-1);
						}catch(Exception e2){
							break;
						}
						
						if (inIndex >= 0) {
							ByteBuffer buffer = inputBuffers[inIndex];
							buffer.clear();
							// An empty queue still gets an input buffer queued with size 0, so the
							// loop keeps cycling and polls output each pass instead of waiting for
							// data. take cannot block after the isEmpty check as long as this
							// thread is the only one taking.
							if (!video_data_Queue.isEmpty()) {
								try {
									byte[] data = video_data_Queue.take();
									buffer.put(data);
									// The timestamp argument is a constant chosen only by state,
									// 66 for state 0 and 33 otherwise, not a per-frame time.
									if(state == 0)
										video_decoder.queueInputBuffer(inIndex, 0, data.length, 66, 0);
									else									
										video_decoder.queueInputBuffer(inIndex, 0, data.length, 33, 0);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								if(state == 0)
									video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
								else
									video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
							}
						} else {
							video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						}

						// Timeout 0 polls once, so at most one decoded frame is drained per input
						// buffer queued.
						int outIndex = video_decoder.dequeueOutputBuffer(bufferInfo, 0);
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = video_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						default:
							ByteBuffer outbuffer = outputBuffers[outIndex];	
							// true renders the frame to the Surface given at construction.
							video_decoder.releaseOutputBuffer(outIndex, true);
							++storeFPS;
							long nowMs = System.currentTimeMillis();
							long diffMS = nowMs - startMs;
							// Worked example: 45 frames released over diffMS = 1500 gives
							// 45/1500*1000 = 30 fps, and the count restarts after each update.
							if(diffMS > 1000)
							{
								fps = (int)( (float)storeFPS/((float)diffMS)*1000.0f );
								storeFPS = 0;
								startMs = System.currentTimeMillis();
							}
							break;
						}

						
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;
						}else{
							// A flush drops all pending input and output inside the codec; the
							// next pass feeds whatever is still in video_data_Queue.
							if(gl_isSeek){
								gl_isSeek = false;
								video_decoder.flush();
							}
						}
					}				

					// Reached when isRunning goes false, the input dequeue throws, or an
					// end-of-stream flag is seen.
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
		}.start();
	}
	
	public void runVideoThread() {
		new Thread() {
			public void run() {
				try {
					video_decoder = MediaCodec.createDecoderByType("video/avc");
					MediaFormat mediaFormat;
					// Three fixed presets chosen by state; each builds its own csd-0 and csd-1
					// arrays and sizes max-input-size as width*height.
					if(state == 3)
					{
						mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 360);
						// H.264 SPS with Annex-B start code
						byte[] header_sps = new byte[15];
						header_sps[3] = 1;
						header_sps[4] = 103;
						header_sps[5] = 100;
						header_sps[6] = 64;
						header_sps[7] = 41;
						header_sps[8] = -84;
						header_sps[9] = 44;
						header_sps[10] = -88;
						header_sps[11] = 10;
						header_sps[12] = 2;
						header_sps[13] = -1;
						header_sps[14] = -107;
						// H.264 PPS with Annex-B start code
						byte[] header_pps = new byte[8];
						header_pps[3] = 1;
						header_pps[4] = 104;
						header_pps[5] = -18;
						header_pps[6] = 56;
						header_pps[7] = -128;

						mediaFormat.setByteBuffer("csd-0",
								ByteBuffer.wrap(header_sps));
						mediaFormat.setByteBuffer("csd-1",
								ByteBuffer.wrap(header_pps));
						mediaFormat.setInteger("max-input-size", 640 * 360);
						mediaFormat.setInteger("durationUs", 63446722);
						mediaFormat.setInteger("frame-rate", mFameRate);
						
					}else if(state == 4)
					{
						mediaFormat = MediaFormat.createVideoFormat("video/avc", 1280, 720);
						// H.264 SPS with Annex-B start code
						byte[] header_sps = new byte[15];
						header_sps[3] = 1;
						header_sps[4] = 103;
						header_sps[5] = 100;
						header_sps[6] = 64;
						header_sps[7] = 41;
						header_sps[8] = -84;
						header_sps[9] = 44;
						header_sps[10] = -88;
						header_sps[11] = 5;
						header_sps[13] = 91;
						header_sps[14] = -112;	
						// H.264 PPS with Annex-B start code
						byte[] header_pps = new byte[8];
						header_pps[3] = 1;
						header_pps[4] = 104;
						header_pps[5] = -18;
						header_pps[6] = 56;
						header_pps[7] = -128;
						
						mediaFormat.setByteBuffer("csd-0",ByteBuffer.wrap(header_sps));
						mediaFormat.setByteBuffer("csd-1",ByteBuffer.wrap(header_pps));
						mediaFormat.setInteger("max-input-size", 1280 * 720);
						mediaFormat.setInteger("durationUs", 63446722);
						mediaFormat.setInteger("frame-rate", mFameRate);
						
					}else{
						// Any state other than 3 or 4, including 0 and 1, lands here, and this
						// preset sets frame-rate to 30 instead of mFameRate.
						mediaFormat = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
						// H.264 SPS with Annex-B start code
						byte[] header_sps = new byte[16];
						header_sps[3] = 1;
						header_sps[4] = 103;
						header_sps[5] = 100;
						header_sps[6] = 64;
						header_sps[7] = 41;
						header_sps[8] = -84;
						header_sps[9] = 44;
						header_sps[10] = -88;
						header_sps[11] = 7;
						header_sps[12] = -128;
						header_sps[13] = 34;
						header_sps[14] = 126;
						header_sps[15] = 84;
						// H.264 PPS with Annex-B start code
						byte[] header_pps = new byte[8];
						header_pps[3] = 1;
						header_pps[4] = 104;
						header_pps[5] = -18;
						header_pps[6] = 56;
						header_pps[7] = -128;

						mediaFormat.setByteBuffer("csd-0",
								ByteBuffer.wrap(header_sps));
						mediaFormat.setByteBuffer("csd-1",
								ByteBuffer.wrap(header_pps));
						mediaFormat.setInteger("max-input-size", 1920 * 1080);
						mediaFormat.setInteger("durationUs", 63446722);
						mediaFormat.setInteger("frame-rate", 30);
					}
					if(video_decoder == null){
						return;
					}
					
					// From here on the loop matches the one in the overload above line for line.
					video_decoder.configure(mediaFormat, surface, null, 0);	
					video_decoder.start();
					video_decoder.flush();
					ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
					ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
					BufferInfo bufferInfo = new BufferInfo();
					long startMs = System.currentTimeMillis();
					int storeFPS = 0;
					while (isRunning) {
						long startTime = System.currentTimeMillis();
						int inIndex = 0;
						
						try	{
							inIndex = video_decoder.dequeueInputBuffer(-1);
						}catch(Exception e2){
							break;
						}
						
						if (inIndex >= 0) {
							ByteBuffer buffer = inputBuffers[inIndex];
							buffer.clear();
							if (!video_data_Queue.isEmpty()) {
								try {
									byte[] data = video_data_Queue.take();
									buffer.put(data);
									if(state == 0)
										video_decoder.queueInputBuffer(inIndex, 0, data.length, 66, 0);
									else
										video_decoder.queueInputBuffer(inIndex, 0, data.length, 33, 0);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								if(state == 0)
									video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
								else									
									video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
							}
						} else {
							video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						}

						int outIndex = video_decoder.dequeueOutputBuffer(bufferInfo, 0);
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = video_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						default:
							ByteBuffer outbuffer = outputBuffers[outIndex];							
							video_decoder.releaseOutputBuffer(outIndex, true);
							
							++storeFPS;
							long nowMs = System.currentTimeMillis();
							long diffMS = nowMs - startMs;
							if(diffMS > 1000)
							{
								fps = (int)( (float)storeFPS/((float)diffMS)*1000.0f );
								storeFPS = 0;
								startMs = System.currentTimeMillis();
							}
							break;
						}

						
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;
						}else{
							if(gl_isSeek){
								gl_isSeek = false;
								video_decoder.flush();
							}
						}
					}				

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
		}.start();
	}

	private void runAudioThread() {
		new Thread() {
			public void run() {
				// The decoder's channels are the track's: mono in state 1, stereo otherwise.
				MediaFormat csd0 = makeAACCodecSpecificData(2, 11025, state == 1 ? 1 : 2);
				// makeAACCodecSpecificData returns null only for a rate missing from its table;
				// 11025 is in it, so the thread goes on.
				if (csd0 == null) {
					return;
				}
				try {
					audio_decoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
				} catch (Exception e) {
					Log.e("RTSP Player","AAC create decoder Exception : " + e.toString());
				}				
				// If creation threw, audio_decoder is still null and the thread ends without
				// playing.
				if (audio_decoder == null) {
					Log.e("RTSP Player", "Can't find audio info!");
					return;
				}
				audio_decoder.configure(csd0, null, null, 0);	

				audio_decoder.start();

				ByteBuffer[] inputBuffers = audio_decoder.getInputBuffers();
				ByteBuffer[] outputBuffers = audio_decoder.getOutputBuffers();
				BufferInfo info = new BufferInfo();
				AudioTrack audio;
				// Matches the 11025 passed to makeAACCodecSpecificData; the track's rate is
				// changed later if the decoder reports a different output rate.
				int SAMPLE_RATE = 11025;
				if (state == 1) {
					int bufsize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					audio = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize,	AudioTrack.MODE_STREAM);
				} else {
					int bufsize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
					audio = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
				}				
				audio.play();
				
				while (isRunning) {
					try {
						int inIndex = audio_decoder.dequeueInputBuffer(-1);
						if (inIndex >= 0) {
							ByteBuffer buffer = inputBuffers[inIndex];
							buffer.clear();
							// As in the video loop, an empty buffer is queued when nothing is
							// waiting, and every filled buffer gets the same timestamp 20.
							if (!audio_data_Queue.isEmpty()) {
								try {
									byte[] data = audio_data_Queue.take();
									buffer.put(data);
									audio_decoder.queueInputBuffer(inIndex, 0, data.length, 20, 0);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								audio_decoder.queueInputBuffer(inIndex, 0, 0, 20, 0);
							}

						} else {
							audio_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						}

						int outIndex = audio_decoder.dequeueOutputBuffer(info, 0);
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = audio_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							MediaFormat format = audio_decoder.getOutputFormat();
							Log.d("RTSP Player", "New format " + format);
							// Keeps playback speed right when the decoder's output rate differs
							// from the 11025 the track was built with.
							audio.setPlaybackRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;
						default:
							ByteBuffer buffer = outputBuffers[outIndex];						
							// Copies info.size bytes of PCM out of the codec buffer; write in
							// stream mode blocks until the track accepts the data, which paces
							// this loop.
							final byte[] chunk = new byte[info.size];
							buffer.get(chunk);
							buffer.clear();
							audio.write(chunk, 0, info.size);
							audio_decoder.releaseOutputBuffer(outIndex, false);
							break;
						}						

						// All decoded frames have been rendered, we can stop
						// playing now
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;
						}
					} catch (Exception e) {
						// Errors within one pass are logged and the loop goes on, so it ends only
						// when isRunning is false or end-of-stream is seen.
						Log.e("RTSP Player", "runAudioThread Exception: " + e.toString());
					}
				}		

				// The codec is stopped and released before the track is stopped.
				audio_decoder.stop();
				audio_decoder.release();				
				audio_decoder = null;			
				audio.stop();
				audio.release();				
			}
		}.start();
	}

	/**
	 * Builds the AAC decoder format whose csd-0 is the two-byte AudioSpecificConfig: 5 bits object
	 * type, 4 bits sampling-frequency index, 4 bits channel configuration and 3 zero bits.
	 * KEY_AAC_PROFILE is always 2 whatever audioProfile is, which only feeds csd-0.
	 */
	private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate,
			int channelConfig) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);//MediaCodecInfo.CodecProfileLevel.AACObjectLC
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

		int samplingFreq[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

		// Index into samplingFreq; it stays -1 when the rate is absent, so the method returns
		// null. The values are distinct, so at most one index matches.
		int i = -1;
		for (int j=0; j < samplingFreq.length; j++){ 
			if(samplingFreq[j] == sampleRate){
				Log.d("TAG", "kSamplingFreq " + samplingFreq[j] + " i : " + j);
				i = j;
			}		
		}

		if (i == -1) {
			return null;
		}

		ByteBuffer csd = ByteBuffer.allocate(2);
		// Worked example for profile 2 at 11025 Hz, index 10: the first byte is (2<<3)|(10>>1) =
		// 16|5 = 21.
		csd.put((byte) ((audioProfile << 3) | (i >> 1)));

		csd.position(1);
		// The lowest bit of the index goes into the top bit: (10<<7)&0x80 is 0 for index 10, so
		// the byte is channelConfig<<3, 8 for mono and 16 for stereo.
		csd.put((byte) ((byte) ((i << 7) & 0x80) | (channelConfig << 3)));
		// flip sets limit to 2 and position to 0 so the codec reads both bytes.
		csd.flip();
		format.setByteBuffer("csd-0", csd); // add csd-0
		return format;
	}
}
