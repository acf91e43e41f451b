/*
 * Stand-in for the noise reduction of the "AECRTSP" native library, which cannot be had: a
 * Robolectric shadow of NR that passes the audio through unchanged, so its callers run.
 */
package audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.android.AudioProc.NR;

@Implements(NR.class)
public class ShadowNR {

    @Implementation
    protected static boolean Init(int sampleRate, double minSNR, double minspeechProbability,
            double minnoiseProbability) {
        return true;
    }

    @Implementation
    protected static boolean process(short[] audio_buffer, short channels, short[] audio_buffer_result,
            short f) {
        System.arraycopy(audio_buffer, 0, audio_buffer_result, 0,
                Math.min(audio_buffer.length, audio_buffer_result.length));
        return true;
    }
}
