/*
 * Tests RecordUtil with real H.264 frames: twelve 640x360 frames from H264Source, with key frames
 * at 0 and 8, built once per class. encode() cuts the bytes before the first key frame's IDR unit
 * as the header each recorder is given. Each test starts with a reset sdcard, mounted storage,
 * plenty of free space and a clock moved well past the epoch so that date names are realistic.
 * Tests queue frames with 90 kHz times through putDataInQueue, wait until the queue empties, stop
 * and join the recording thread. They then read the files back with Clip and check the broadcast
 * intents. Type 1 writes .avi and type 2 writes .mp4.
 */
package com.android.VideoCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import com.dash.Const;
import com.talrinex.smarp.R;
import com.ui.FileManagerActivity;
import com.ui.FileTypeManagerActivity;

import media.Clip;
import media.Frame;
import media.H264Source;
import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
    /**
     * This list is shared by all tests and filled only once, in encode().
     */
    private static final List<Frame> frames = new ArrayList<>(); // 640x360, key frames at 0 and 8
    private static byte[] spspps;
    private File sdcard;
    private Application app;

    @BeforeClass
    public static void encode() {
        H264Source source = new H264Source(640, 360, 8);
        for (int i = 0; i < 12; i++) {
            frames.add(source.next());
        }
        byte[] key = frames.get(0).data;
        int idr = 4;
        // Scans from offset 4, past the first start code, for a unit whose header byte has type 5
        // (IDR) and whose preceding byte is 1. idr ends at that unit's 4-byte start code, so
        // copyOf keeps the SPS and PPS units together with their start codes.
        while ((key[idr + 4] & 0x1f) != 5 || key[idr + 3] != 1) {
            idr++;
        }
        spspps = Arrays.copyOf(key, idr);
    }

    @Before
    public void setUp() {
        sdcard = Sdcard.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262144 free blocks × 4 KB = 1 GB.
        ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 18, 1 << 18); // 1 GB free
        ShadowSystemClock.advanceBy(Duration.ofDays(20000)); // from 1970 to October 2024
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordsQueuedFramesIntoAviAndMp4ThatThePhoneRecordsScreenLists() throws Exception {
        // Both recordings run under the same clock, so they can get the same date name. The .avi
        // and .mp4 extensions keep them apart, and sorting puts the .avi first.
        for (int type = 1; type <= 2; type++) {
            RecordUtil recorder = recorder(type, 4);
            recorder.StartRecord();
            for (int i = 0; i < 12; i++) {
                // Frames 0.25 s apart match the recorder's 4 fps.
                queue(recorder, frames.get(i), i * 0.25);
            }
            stop(recorder);
        }
        // Only regular files are listed, so any subfolder in the record folder is left out.
        File[] files = new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile);
        Arrays.sort(files);
        assertEquals(2, files.length);
        for (File file : files) {
            Clip clip = Clip.read(file);
            // The recorder writes each frame once the next has come, so the last one stays out.
            assertEquals(11, clip.frames.size());
            assertEquals(640, clip.width);
            assertEquals(360, clip.height);
            assertEquals(4, clip.fps);
            assertTrue(clip.frames.get(0).key);
            // The first frame starts with a 4-byte start code followed by an SPS header byte
            // (0x67). This shows the header was written in front of the first frame.
            assertEquals(0x67, clip.frames.get(0).data[4]);
            System.out.println("Recorded " + file + ": " + clip.width + "x" + clip.height + ", "
                    + clip.fps + " fps, " + clip.frames.size() + " frames");
        }
        assertTrue(files[0].getName().endsWith(".avi"));
        assertTrue(files[1].getName().endsWith(".mp4"));
        // The first broadcast belongs to the first recording, which is the .avi.
        Intent thumbnail = broadcasts().get(0);
        assertEquals(RecordUtil.RECORD_THUMBNAIL, thumbnail.getAction());
        assertEquals(Const.PHONE_RECORD_THUMBNAIL_PATH + "/" + files[0].getName(),
                thumbnail.getStringExtra("ThumbnailPath"));

        Activity menu = Robolectric.setupActivity(FileTypeManagerActivity.class);
        menu.findViewById(R.id.btn_phone_record).performClick();
        Activity screen = Robolectric.buildActivity(FileManagerActivity.class,
                Shadows.shadowOf(menu).getNextStartedActivity()).setup().get();
        GridView grid = screen.findViewById(R.id.gridView);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "text" entry is the shown name. Both files must
            // appear, in sorted order.
            shown.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("text"));
        }
        assertEquals(Arrays.asList(files[0].getName(), files[1].getName()), shown);
    }

    @Test
    public void startsANewFileAtTheFirstIFrameAfterTheLengthLimitFillingGapsWithSkipFrames()
            throws Exception {
        RecordUtil recorder = recorder(1, 2); // one minute at 2 fps: 120 frames
        recorder.StartRecord();
        // At 2 fps the limit of 120 frames is met by frame 0 plus 119 skip frames.
        queue(recorder, frames.get(0), 0);
        queue(recorder, frames.get(8), 60); // a minute later: 119 skip frames fill the gap
        drain(recorder);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the next file's name is a second on
        // A key frame after the limit opens the second file. Six frames are queued from here, and
        // the last is held back, so 5 are written.
        queue(recorder, frames.get(0), 60.5);
        for (int i = 1; i <= 5; i++) {
            queue(recorder, frames.get(i), 60.5 + i * 0.5);
        }
        stop(recorder);

        File[] files = new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile);
        Arrays.sort(files);
        assertEquals(2, files.length);
        Clip first = Clip.read(files[0]);
        assertEquals(120, first.frames.size());
        assertTrue(first.frames.get(0).key);
        byte[] skip = first.frames.get(1).data;
        assertFalse(first.frames.get(1).key);
        // Only the first six bytes and the length of the skip frame are compared with FHD_Skip.
        assertArrayEquals(Arrays.copyOf(RecordUtil.FHD_Skip, 6), Arrays.copyOf(skip, 6));
        assertEquals(RecordUtil.FHD_Skip.length, skip.length);
        Clip second = Clip.read(files[1]);
        assertEquals(5, second.frames.size());
        assertTrue(second.frames.get(0).key);
    }

    @Test
    public void deletesAFileShorterThanTwoSeconds() throws Exception {
        RecordUtil recorder = recorder(2, 4); // at least 8 frames
        recorder.StartRecord();
        for (int i = 0; i < 8; i++) {
            // 8 frames at 4 fps make 2 s. The last frame is held back, so the file covers 1.75 s
            // and falls under the limit.
            queue(recorder, frames.get(i), i * 0.25); // 7 are written
        }
        drain(recorder);
        // The thumbnail path comes from the start broadcast with .mp4 changed to .jpg. The file is
        // created here so the test can see stopRecord delete it with the short video.
        File thumbnail = new File(broadcasts().get(0).getStringExtra("ThumbnailPath")
                .replace(".mp4", ".jpg"));
        thumbnail.createNewFile();
        stop(recorder);

        assertEquals(0, new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile).length);
        assertFalse(thumbnail.exists());
        assertEquals(RecordUtil.RECORD_FILE_FAIL, last(broadcasts()).getAction());
    }

    @Test
    public void refusesToRecordWithoutMoreThan200MbFree() throws Exception {
        // 51200 blocks × 4 KB is exactly 200 MB. That is not more than 200 MB, so recording is
        // refused.
        ShadowStatFs.registerStats(sdcard, 1 << 20, 51200, 51200); // 200 MB of 4 KB blocks
        RecordUtil recorder = recorder(1, 4);
        recorder.StartRecord();
        // Waits up to 5 s for the recording thread to give up before the checks run.
        recorder.mRecordThread.join(5000);

        assertEquals(0, new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile).length);
        assertEquals(RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT, last(broadcasts()).getAction());
    }

    @Test
    public void namesFilesByDateOrByTheGivenNameAndKeepsAnExistingFile() throws Exception {
        RecordUtil recorder = recorder(1, 4);
        // GregorianCalendar months start at 0, so 4 is May, which shows as "05" in the name.
        GregorianCalendar date = new GregorianCalendar(2024, 4, 6, 7, 8, 9);
        assertEquals(Const.PHONE_RECORD_PATH + "/2024-05-06-07-08-09.avi",
                recorder.getRecordName(date.getTime()));
        recorder = recorder(2, 4);
        assertEquals(Const.PHONE_RECORD_PATH + "/2024-05-06-07-08-09.mp4",
                recorder.getRecordName(date.getTime()));

        // The given name replaces the date name, and the recorder's type still supplies the
        // extension.
        recorder.setRecordName("clip", "");
        File clip = new File(Const.PHONE_RECORD_PATH, "clip.mp4");
        assertEquals(clip.getPath(), recorder.getRecordName(date.getTime()));
        // An existing file of that name must not be overwritten. The file stays empty, the
        // recorder reports it is not recording, and the broadcast is RECORD_FILE_IS_EXIST.
        clip.createNewFile();
        recorder.StartRecord();
        recorder.mRecordThread.join(5000);
        assertEquals(RecordUtil.RECORD_FILE_IS_EXIST, last(broadcasts()).getAction());
        assertEquals(0, clip.length());
        assertFalse(recorder.getRecordStatus());

        // Without the file it records again; past the length limit the next file adds the date.
        clip.delete();
        recorder.StartRecord();
        queue(recorder, frames.get(0), 0);
        queue(recorder, frames.get(8), 60);
        for (int i = 0; i <= 9; i++) {
            // Ten frames are queued into the second file and the last is held back, so 9 are
            // written.
            queue(recorder, frames.get(i), 60.5 + i * 0.25);
        }
        stop(recorder);
        File[] files = new File(Const.PHONE_RECORD_PATH).listFiles(File::isFile);
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("clip.mp4", files[0].getName());
        // The file after the limit is named with the given name plus an underscore and a date.
        assertTrue(files[1].getName(), files[1].getName().matches("clip_\\d{4}(-\\d\\d){5}\\.mp4"));
        assertEquals(9, Clip.read(files[1]).frames.size());
    }

    private RecordUtil recorder(int type, int fps) {
        RecordUtil recorder = new RecordUtil(app);
        // The recorder is set to 640x360 with the encode() header, the given fps, and type 1 for
        // .avi or type 2 for .mp4.
        recorder.setRecordParameter(640, 360, fps, spspps, type);
        return recorder;
    }

    /** Queues a frame with its time in 90 kHz units, from 1 s on. */
    private static void queue(RecordUtil recorder, Frame frame, double seconds) {
        // For example, 0.25 s becomes 90000 × 1.25 = 112500. Every time is offset by one second,
        // so the first frame is never at 0.
        recorder.putDataInQueue(new RecordFrameObj(frame.data, (int) (90000 * (1 + seconds)),
                frame.key));
    }

    /** Waits until the recorder has taken every queued frame. */
    private static void drain(RecordUtil recorder) throws InterruptedException {
        // Polls for at most 1000 × 5 ms = 5 s and returns even if the queue is still not empty.
        for (int i = 0; i < 1000 && !recorder.mVideoRecord_Queue.isEmpty(); i++) {
            Thread.sleep(5);
        }
    }

    private static void stop(RecordUtil recorder) throws InterruptedException {
        drain(recorder);
        // The thread is taken before stopRecord, so the join below waits on the thread that was
        // recording.
        Thread thread = recorder.mRecordThread;
        recorder.stopRecord();
        thread.join(5000);
    }

    private List<Intent> broadcasts() {
        // Robolectric keeps the broadcasts in the order they were sent. last() takes the newest.
        return Shadows.shadowOf(app).getBroadcastIntents();
    }

    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }
}
