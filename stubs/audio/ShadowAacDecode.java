/*
 * Stand-in for the "AacDecode" native library, which cannot be had: a Robolectric shadow of
 * AacDecode that decodes AAC frames to 16-bit PCM with the AAC decoder that ships in jcodec. The
 * stream is the one the app's players set up: AAC LC, 11025 Hz, mono.
 */
package audio;

import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.android.VideoCodec.AacDecode;

@Implements(AacDecode.class)
public class ShadowAacDecode {
    // AudioSpecificConfig: object type 2 (LC), frequency index 10 (11025 Hz), one channel.
    private static final byte[] CONFIG = {0x15, 0x08};
    private static Decoder decoder;
    private static final SampleBuffer pcm = new SampleBuffer();

    /** Returns 0, or -1 when the decoder cannot be made. */
    @Implementation
    protected static int audioDecodeInit() {
        try {
            decoder = new Decoder(CONFIG);
            pcm.setBigEndian(false);
            return 0;
        } catch (AACException e) {
            return -1;
        }
    }

    /** Decodes one frame into out; returns the bytes of PCM written, or -1 for a broken frame. */
    @Implementation
    protected static int audioDecode(byte[] in, int ptsTime, byte[] out) {
        try {
            decoder.decodeFrame(in, pcm);
        } catch (AACException e) {
            return -1;
        }
        int size = Math.min(pcm.getData().length, out.length);
        System.arraycopy(pcm.getData(), 0, out, 0, size);
        return size;
    }

    @Implementation
    protected static void audioDecodeDeAlloc() {
        decoder = null;
    }
}
