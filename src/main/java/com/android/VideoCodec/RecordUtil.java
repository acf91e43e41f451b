/*
 * Records a stream of encoded video frames into a series of files on a background thread. Callers
 * set size, frame rate, header bytes and type with setRecordParameter, then call StartRecord.
 * Frames given to putDataInQueue pass through a bounded queue to the record thread. That thread
 * opens a file, writes each frame through H264Decoder one frame late, and pads timestamp gaps with
 * copies of a fixed skip frame. At a key frame it moves to a new file once the length limit is
 * reached. stopRecord clears the flag and waits for the thread, which closes the last file, and
 * problems are reported as broadcasts on the given Context.
 */
package com.android.VideoCodec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dash.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordUtil {

	public static final int DEFAULT_RECORD_FRAME_RATE = 30;
	public static final int DEFAULT_RECORD_LENGTH = 1;
	public static final byte[] HD_skip = { 0, 0, 0, 1, 1, -102, 4, 11, -81, // header
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 0, 3,
													0, 1, 3};
	/**
	 * writeSkipFrame writes copies of this array to pad gaps, with bytes 6 and 7 of each copy
	 * replaced by mPic and mPoc.
	 */
	public static final byte[] FHD_Skip = {0, 0, 0, 1, 1, -102, 6, 11, -81, // header
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, 0, 3,
			0, -115, -128};

	public static final String TAG = "RecordUtil";
	public static final int LOG_DEBUG = 0;
	public static final int LOG_WARING = 1;
	public static final int LOG_ERROR = 2;

	/**
	 * Intent actions broadcast on mContext when createFile or SaveThumbnail gives up on a file;
	 * receivers match on these strings.
	 */
	public static final String RECORD_FILE_IS_EXIST = "RECORD_FILE_IS_EXIST";
	public static final String LOCAL_SPACE_IS_NOT_ENOUGHT = "LOCAL_SPACE_IS_NOT_ENOUGHT";
	public static final String RECORD_FILE_FAIL = "RECORD_FILE_FAIL";
	public static final String RECORD_PATH_IS_EMPTY = "RECORD_PATH_IS_EMPTY";

	/**
	 * Broadcast each time a new file is opened, carrying the thumbnail path in the extra
	 * "ThumbnailPath".
	 */
	public static final String RECORD_THUMBNAIL = "RECORD_THUMBNAIL";

	public static final int YES = 1;
	public static final int NO = 0;

	// Remaining Space
	private int mRemainingSpace = 200;// MB
	// Thread of Record video
	Thread mRecordThread;
	// Thread Running Flag
	private volatile boolean isRecording = false;
	// Record file length Minute
	private int mRecordFileLengthMinute = DEFAULT_RECORD_LENGTH;

	private Activity mActivity;

	// Record FrameRate
	private int mFrameRate = DEFAULT_RECORD_FRAME_RATE;
	/**
	 * Width, height and frame rate are passed to the recorder in createFile, so setRecordParameter
	 * must run before StartRecord.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Timestamp of the held frame; 0 means the current file has not yet seen its first I-frame.
	 */
	private int mPrev = 0;
	/**
	 * mPic and mPoc are read back from bytes 6 and 7 of each written frame, and mPoc then goes up
	 * by 2 per written frame.
	 */
	private int mPoc = 0;
	private int mPic = 0;
	/**
	 * Frames written to the current file (real and skip), also passed to recordVideo as the frame
	 * index; reset by createFile.
	 */
	private int mCount = 0;
	private int mFileLengthCount = 0;
	private double mRecordLength = 0;
	/**
	 * Seconds elapsed since the file's first I-frame, summed from timestamp gaps.
	 */
	private double mSum = 0;
	// Record file path, name, thumbnail path and thumbnail name
	public String mRecordPath;
	public String mRecordName;
	public String mRecordThumbnailName;
	public String mRecordThumbnailPath;

	private String mFilename = "";
	private String mThumbnailPath = "";

	private int mResolution = 0;

	/**
	 * A file closed with fewer written frames than this is deleted by SaveThumbnail.
	 */
	private int mRecordMinimumCount = 0;
	// Set once a recording goes on into a further file
	private boolean mRotated = false;

	// Record type: 1 = avi, 2 = mp4
	public int mRecordType = 0;

	private byte[] mSPSPPS;
	private static byte[] decodeBuf_hd = new byte[1280 * 720 * 2];
	private static byte[] decodeBuf_vga = new byte[640 * 360 * 2];

	private Context mContext;

	RecordFrameObj gl_TampFrameObj;
	int mNonReference;
	/**
	 * The frame held back until the next one arrives, because the next timestamp decides the
	 * padding.
	 */
	private RecordFrameObj mPreFrame;
	
	/**
	 * Creates the queue with room for 1000 frames and makes the default record and thumbnail
	 * directories if they do not exist.
	 */
	public RecordUtil(Context Context) {
		isRecording = false;
		mVideoRecord_Queue = new ArrayBlockingQueue<RecordFrameObj>(1000);
		mVideoRecord_Queue.clear();
		mContext = Context;
		
		mThumbnailPath = "";
		
		File videoPath = new File(Const.PHONE_RECORD_PATH);
		if (!videoPath.exists())
			videoPath.mkdirs();
		
		File thumbnailPath = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
		if (!thumbnailPath.exists())
			thumbnailPath.mkdirs();
	
	}

	/**
	 * Set Remaining Space
	 * 
	 * @param remainingSpace
	 */
	public void setRemainingSpace(int remainingSpace) {
		mRemainingSpace = remainingSpace;
	}

	public void setRecordPath(String path, String thumbnailpath) {
		mRecordPath = path;
		mRecordThumbnailPath = thumbnailpath;
	}

	public void setRecordName(String name, String thumbnailname) {
		mRecordName = name;
		mRecordThumbnailName = thumbnailname;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	public boolean getRecordStatus() {
		return isRecording;
	}

	/**
	 * Resets the minimum file length to two seconds of frames (30 fps gives 60), which replaces
	 * any earlier recordMinimumFrameCount. It also reads SPSPPS.length, so the header bytes must
	 * not be null.
	 */
	public void setRecordParameter(int width, int height, int frameRate, byte[] SPSPPS, int RecordTYPE) {
		mFrameRate = frameRate;
		mWidth = width;
		mHeight = height;
		mRecordMinimumCount = mFrameRate * 2;
		mSPSPPS = SPSPPS;
		mRecordType = RecordTYPE;

		H264Decoder.setH264Header(mSPSPPS, mSPSPPS.length, mRecordType);

	}

	/**
	 * Set record length, default=1min
	 * 
	 * @param fileLengthMinute
	 *            in minute
	 */
	public void setRecordLength(int fileLengthMinute) {
		mRecordFileLengthMinute = fileLengthMinute;
	}

	BlockingQueue<RecordFrameObj> mVideoRecord_Queue;

	/**
	 * put blocks the caller while the queue is full; if interrupted, the frame is dropped after
	 * the stack trace is printed.
	 */
	public void putDataInQueue(RecordFrameObj mTampFrameObj) {
		try {
			mVideoRecord_Queue.put(mTampFrameObj);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The queue is cleared before the running check, so a call made while recording still discards
	 * pending frames. The flag is set before start, so the new loop sees it as true.
	 */
	public void StartRecord() {
		if (mVideoRecord_Queue != null)
			mVideoRecord_Queue.clear();

		if (isRecording)
			return;

		isRecording = true;
		mRecordThread = new Thread(mRecordRunnable);
		mRecordThread.start();
	}

	/**
	 * Only has effect when called after setRecordParameter, which overwrites this value.
	 */
	public void recordMinimumFrameCount(int FrameCount) {
		mRecordMinimumCount = FrameCount;
	}

	/**
	 * Clearing the flag ends the loop in mRecordRunnable, which then closes the open file; frames
	 * still queued are dropped by the clear above.
	 */
	public void stopRecord() {

		if (mVideoRecord_Queue != null)
			mVideoRecord_Queue.clear();

		if (!isRecording)
			return;

		isRecording = false;
		WaitForThreadStop(mRecordThread);
		mRecordThread = null;
		printLiog("thread stop ok");

	}

	/**
	 * Any type other than 1 gives .mp4, whereas getRecordName uses .mp4 only for type 2.
	 */
	private String getRecordType() {

		String RecordType = "";
		if (mRecordType == 1)
			RecordType = ".avi";
		else
			RecordType = ".mp4";

		return RecordType;
	}

	/**
	 * Uses mRecordPath, or Const.PHONE_RECORD_PATH when that is null or empty. The timestamp has
	 * one-second resolution, so two files opened in the same second can get the same path, which
	 * createFile's exists check then refuses.
	 */
	public String getRecordName(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String defaultName = "";

		if (mRecordType == 1)
			defaultName = format.format(date) + ".avi";
		else if (mRecordType == 2)
				defaultName = format.format(date) + ".mp4";
		
		
				String Inner = 					
				(mRecordPath != null && !mRecordPath.equals("")) ? mRecordPath : Const.PHONE_RECORD_PATH;
		
		// A set record name wins over the timestamp name; the files after a rotation add the
		// timestamp to it, so that each gets a name of its own. A type other than 1 or 2 with no
		// name gives a path ending in "/".
		if (mRecordName != null && !mRecordName.equals(""))
			defaultName = Inner + "/" + mRecordName + (mRotated ? "_" + format.format(date) : "") + getRecordType();
		else
			defaultName = Inner + "/" + defaultName;

		return defaultName;
	}
	
	/**
	 * Follows the same rules as getRecordName with the thumbnail directory and name, and the
	 * result keeps the video extension.
	 */
	public String getRecordThumbnailName(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String defaultName = "";

		if (mRecordType == 1)
			defaultName = format.format(date) + ".avi";
		else if (mRecordType == 2)
				defaultName = format.format(date) + ".mp4";
		
			String Inner = 	(mRecordThumbnailPath != null && !mRecordThumbnailPath.equals("")) ? mRecordThumbnailPath : Const.PHONE_RECORD_THUMBNAIL_PATH;
		
		if (mRecordThumbnailName != null && !mRecordThumbnailName.equals(""))
			defaultName = Inner + "/" + mRecordThumbnailName + (mRotated ? "_" + format.format(date) : "") + getRecordType();
		else
			defaultName = Inner + "/" + defaultName;

		return defaultName;
	}

	/**
	 * Create Record file, return true if successful
	 * 
	 * @return
	 */
	private boolean createFile() {
		// Resets the per-file counters, so padding and frame indices start from zero in every
		// file.
		String filename = "";

		gl_TampFrameObj = null;
		mFileLengthCount = 0;
		mCount = 0;
		mPrev = 0;
		mSum = 0;

		// A single date feeds both names, so the video and its thumbnail share one timestamp.
		Date date = new Date(System.currentTimeMillis());

		filename = mFilename = getRecordName(date);
		mThumbnailPath = getRecordThumbnailName(date);

		// Path is empty then return
		if (filename == null || filename.equals("")) {
			Intent intent = new Intent(RECORD_PATH_IS_EMPTY);
			mContext.sendBroadcast(intent);
			return false;
		}
		// create file name with the date string
		File file = new File(filename);
		// There is the same file then return
		if (file.exists()) {
			Intent intent = new Intent(RECORD_FILE_IS_EXIST);
			mContext.sendBroadcast(intent);
			return false;
		}

		// Remaining Space is lower then return
		long space = getSDCardFreeSize();
		Log.d("Morgan","print mRemainingSpace="+mRemainingSpace);
		// Both values are in MB. getSDCardFreeSize returns 0 when storage is not mounted, so
		// recording is refused then. With the default 200, exactly 200 MB free is also refused.
		if (space <= mRemainingSpace) {
			Intent intent = new Intent(LOCAL_SPACE_IS_NOT_ENOUGHT);
			mContext.sendBroadcast(intent);
			return false;
		}

		// The recorder is opened only after every check passes; each closeRecoder in the run loop
		// pairs with this call.
		H264Decoder.initRecoder(filename, mWidth, mHeight, mFrameRate );
		
		Intent i = new Intent(RECORD_THUMBNAIL);
		i.putExtra("ThumbnailPath", mThumbnailPath);
		mContext.sendBroadcast(i);
		
		return true;
	}

	/**
	 * Acts only when the file just closed holds fewer frames than mRecordMinimumCount. In that
	 * case it deletes the video at mFilename and the matching jpg in the default thumbnail
	 * directory, then broadcasts RECORD_FILE_FAIL; longer files are left alone.
	 */
	private void SaveThumbnail(String path) {
		if (mFileLengthCount < mRecordMinimumCount) {
			File filepath = new File(mFilename);
			if (filepath.exists()) {
				filepath.delete();
			}

			// Takes the last path segment and swaps the extension text, e.g. "a/b/x.mp4" gives
			// "x.jpg"; replace changes every occurrence of that text in the name.
			String[] temp = path.split("/");
			String ThumbnailName = "";
			if (mRecordType == 1)
				ThumbnailName = temp[temp.length-1].replace("avi", "jpg");
			else if (mRecordType == 2)
				ThumbnailName = temp[temp.length-1].replace("mp4", "jpg");
			
			File f = new File(Const.PHONE_RECORD_THUMBNAIL_PATH, ThumbnailName);
			if (f.exists()) {
				f.delete();
			}

			Intent intent = new Intent(RECORD_FILE_FAIL);
			mContext.sendBroadcast(intent);
			return;
		}
		
	}

	/**
	 * Get SD Card Free space
	 * 
	 * @return Free space in MB
	 */
	public long getSDCardFreeSize() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Get sdcard directory
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			long freeCount = sf.getFreeBlocks();

			long allSize = (blockCount * blockSize) / 1024 / 1024;// Total MByte
			// Counts only blocks available to the app and converts to MB with two integer
			// divisions, e.g. 51200 blocks of 4096 bytes give 200.
			long freeSize = (availCount * blockSize) / 1024 / 1024;// Free MByte

			return freeSize;
		} else
			return 0;
	}

	/**
	 * Runs on mRecordThread and polls the queue until isRecording is cleared. It checks isEmpty
	 * before take, so take does not block and the loop keeps seeing the flag.
	 */
	Runnable mRecordRunnable = new Runnable() {

		@Override
		public void run() {
			mPrev = 0;
			mPoc = 0;
			mPic = 0;
			mRotated = false;
			boolean mkfile = false;
			mCount = 0;
			mFileLengthCount = 0;
			mRecordLength = 0;
			mSum = 0;

			mkfile = createFile();
			if (!mkfile) {
				// No file, no recording: the flag is cleared so that StartRecord can start again.
				isRecording = false;
				return;
			}

			RecordFrameObj mTampFrameObj = null;
			while (isRecording) {
				mTampFrameObj = null;
				if (!mVideoRecord_Queue.isEmpty())
				{
					try {
						mTampFrameObj = mVideoRecord_Queue.take();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (mTampFrameObj != null) {
					if (mTampFrameObj.getIframeTag() == true) {
						// Start a new file at an I-frame once the current file is long enough
						if (mFileLengthCount >= (mRecordFileLengthMinute * 60) * mFrameRate) {
							// Example: a length of 1 minute at 30 fps rotates at the first I-frame
							// after 1800 written frames, with skip frames counted too.
							H264Decoder.closeRecoder();
							SaveThumbnail(mThumbnailPath);
							H264Decoder.closeVideoRecorder();
							// Makes every later file name carry its own timestamp.
							mRotated = true;
							mkfile = createFile();
							if (!mkfile) {
								isRecording = false;
								return;
							}
						}
					}


					// createFile reset mPrev to 0, so this I-frame becomes the first held frame of
					// the new file.
					recordFrame(mTampFrameObj);
				}
				try {
					// The 1 ms sleep keeps an empty queue from spinning at full speed.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached once the flag is cleared; this is the same close sequence used at rotation.
			H264Decoder.closeRecoder();
			SaveThumbnail(mThumbnailPath);
			H264Decoder.closeVideoRecorder();
		}
	};

	/**
	 * Writes the held frame, not this one, and then holds this one. Frames before a file's first
	 * I-frame are dropped because mPrev stays 0.
	 */
	private void recordFrame(RecordFrameObj frame) {

		if (mPrev == 0 && frame.getIframeTag() == true) {
			mFileLengthCount = 0;
			mPrev = frame.getTimeStamp();
			mRecordLength = System.currentTimeMillis();
			mNonReference = 0;
			mPreFrame = frame;

		} else if (mPrev != 0) {
			// elapsed time in seconds (90 kHz timestamps)
			mSum += (double) (frame.getTimeStamp() - mPrev) / 90000;
			// Padding happens only when the new frame has isKeyFrame set, a field separate from
			// getIframeTag; between such frames the held frame is written with no padding.
			if (frame.isKeyFrame == true) {
				if (mPreFrame.getNonReference() == 1) {
					// Pads until the written count reaches frame rate times elapsed seconds, e.g.
					// 30 fps, 2.0 s and 55 written gives 5 skip frames. The flag check lets
					// stopRecord cut a long run short.
					while ((mFrameRate * mSum) > mCount) {
						if (isRecording == false)
							break;

						writeSkipFrame();
					}

					writePreFrame(mPreFrame, true);
				} else {
					writePreFrame(mPreFrame, false);

					while ((mFrameRate * mSum) > mCount) {
						if (isRecording == false)
							break;
						writeSkipFrame();
					}
				}
			} else {
				writePreFrame(mPreFrame, false);
			}
			mPrev = frame.getTimeStamp();
			mPreFrame = frame;
		}
	}

	/**
	 * If flag is set and the frame is non-reference 0, bytes 6 and 7 are overwritten with the
	 * counters the skip frames advanced. The counters are then read back from the frame, so later
	 * skip frames continue from it. flags 1 marks an I-frame for recordVideo.
	 */
	private void writePreFrame(RecordFrameObj frame, boolean flag) {
		if (frame.getNonReference() == 0 && flag) {
			frame.getData()[6] = (byte) mPic;
			frame.getData()[7] = (byte) mPoc;
		}
		int flags = 0;
		if( frame.getIframeTag()==true )
			flags = 1;
		H264Decoder.recordVideo(frame.getData(), frame.getData().length, flags, mCount);
		mPic = frame.getData()[6];
		mPoc = frame.getData()[7];

		// The byte cast wraps, e.g. an mPoc of 128 is written as -128 and read back as -128.
		mPoc += 2;
		mCount++;
		mFileLengthCount++;
	}

	/**
	 * Writes a copy, so the shared FHD_Skip array stays unchanged. A skip frame advances mCount
	 * and mFileLengthCount like a real frame, so padding counts toward the rotation length.
	 */
	private void writeSkipFrame() {

		byte[] skip = FHD_Skip;
		byte[] obj = skip.clone();
		obj[6] = (byte) mPic;
		obj[7] = (byte) mPoc;

		H264Decoder.recordVideo(obj, FHD_Skip.length, 0, mCount);
		mPoc += 2;
		mCount++;
		mFileLengthCount++;

	}

	/**
	 * True when byte 4 of the frame data equals 1.
	 */
	private boolean isSmallP(RecordFrameObj obj) {
		if (obj.getData()[4] == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Kill thread in 40ms, or wait for its end where it cannot be killed; if successful return
	 * true.
	 * 
	 * @param thread
	 * @return
	 */
	private boolean WaitForThreadStop(Thread thread) {
		if (thread == null)
			return true;

		// The interrupt lands in the loop's sleep or take, both of which catch it; the loop then
		// rechecks isRecording, which is already false.
		thread.interrupt();
		for (int i = 0; i < 2; i++) {
			if (!thread.isAlive())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		if (thread.isAlive()) {
			try {
				thread.stop();
				return true;
			} catch (Exception e) {
				// Thread.stop is not supported (Android, newer JDKs): wait for the loop, which
				// ends once it sees the cleared flag, so that no new thread runs beside it.
				try {
					thread.join();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				return !thread.isAlive();
			}
		}
		return false;
	}

	private void printLiog(String msg) {
		printLog(LOG_DEBUG, msg);
	}

	/**
	 * Empty, so messages passed to printLiog go nowhere.
	 */
	private void printLog(int lev, String msg) {}

}
