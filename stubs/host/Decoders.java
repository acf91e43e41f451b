/*
 * The host's part: on a phone, Android brings the H.264 and AAC decoders behind MediaCodec.
 * Robolectric's MediaCodec hands each input back as output, in 512-byte buffers unless a codec
 * with bigger ones is registered; this registers ones that hold whole frames. The start and the
 * tests call register() before a player opens.
 */
package host;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

public final class Decoders {

    public static void register() {
        ShadowMediaCodec.addDecoder("video/avc",
                new CodecConfig(2_000_000, 2_000_000, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm",
                new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }
}
