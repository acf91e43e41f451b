/*
 * Stand-in for the "Recorder" native library, which cannot be had: a Robolectric shadow of the
 * recorder natives that H264Decoder declares. It writes the H.264 frames RecordUtil hands it into
 * a real .avi or .mp4 file (chosen by the path's name) through the media kit, and puts the SPS/PPS
 * it was given before each key frame that does not carry them. Each call returns when its work is
 * done, as a native call does; the work itself runs on a thread of the stand-in's own, so that
 * RecordUtil's interrupt or Thread.stop, which cannot break into native code, leaves no
 * half-written file either.
 */
package recorder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.android.VideoCodec.H264Decoder;

import media.Frame;
import media.VideoWriter;

@Implements(H264Decoder.class)
public class ShadowH264Decoder {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Recorder");
        thread.setDaemon(true);
        return thread;
    });
    private static byte[] header = new byte[0];
    private static VideoWriter writer;

    /** spspps: SPS and PPS with start codes; the third argument (AVI or MP4) is the path's too. */
    @Implementation
    protected static int setH264Header(byte[] spspps, int length, int type) {
        header = Arrays.copyOf(spspps, length);
        return 0;
    }

    /** RecordUtil hands the file's path, then width, height and frame rate. */
    @Implementation
    protected static boolean initRecoder(String path, int width, int height, int fps) {
        work(() -> writer = VideoWriter.create(new File(path), width, height, fps));
        return true;
    }

    /** RecordUtil hands 1 for a key frame (else 0), then the frame's index in the file. */
    @Implementation
    protected static void recordVideo(byte[] data, int size, int key, int index) {
        byte[] frame = Arrays.copyOf(data, size);
        work(() -> {
            boolean bare = key == 1 && (frame[4] & 0x1f) != 7;
            writer.add(new Frame(bare ? join(header, frame) : frame, key == 1));
        });
    }

    @Implementation
    protected static boolean closeRecoder() {
        work(() -> writer.close());
        return true;
    }

    @Implementation
    protected static boolean closeVideoRecorder() {
        writer = null;
        return true;
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void work(Work work) {
        Future<?> done = WORKER.submit(() -> {
            try {
                work.run();
            } catch (IOException | RuntimeException e) {
                System.out.println("Recorder: " + e);
            }
        });
        boolean interrupted = false;
        while (!done.isDone()) {
            try {
                done.get();
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (ExecutionException e) {
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
