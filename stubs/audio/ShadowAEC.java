/*
 * Stand-in for the echo-cancelling audio engine of the "AECRTSP" native library, which cannot be
 * had: a Robolectric shadow of AEC. Its recorder reads the phone's microphone (AudioRecord) and
 * hands each window of sound to AEC.onAECData, which calls the registered AECCallback; its player
 * plays what GetSPK is given (AudioTrack). The echo is not cancelled: the sound passes unchanged.
 * Mono 16-bit PCM at 11025 Hz, the rate of the app's other audio.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.android.AudioProc.AEC;

@Implements(AEC.class)
public class ShadowAEC {
    private static final int RATE = 11025;
    private static int window = 10; // ms of sound in each callback
    private static AudioRecord recorder;
    private static AudioTrack player;
    private static Thread recording;

    @Implementation
    protected static void createEngine() {
    }

    @Implementation
    protected static boolean createAudioRecorder() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        return recorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    @Implementation
    protected static void createAudioPlayer() {
        player = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        player.play();
    }

    @Implementation
    protected static void Init(int nMicDelay, boolean bUseWebrtc, int window_ms) {
        window = window_ms;
    }

    @Implementation
    protected static void startRecording() {
        recorder.startRecording();
        recording = new Thread(() -> {
            short[] sound = new short[RATE * window / 1000];
            while (!Thread.currentThread().isInterrupted()
                    && recorder.read(sound, 0, sound.length) > 0) {
                AEC.onAECData(sound.clone());
                try {
                    Thread.sleep(window); // Robolectric's microphone does not wait for sound
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "AEC recorder");
        recording.start();
    }

    @Implementation
    protected static void stopRecording() {
        recording.interrupt();
        try {
            recording.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
    }

    @Implementation
    protected static void GetSPK(short[] shortAudioDataSPK, int iSizeSPK) {
        player.write(shortAudioDataSPK, 0, iSizeSPK);
    }

    @Implementation
    protected static void shutdown() {
        recorder.release();
        if (player != null) {
            player.release();
        }
    }
}
