/*
 * Part of the stand-ins' media kit (stubs/media): one H.264 access unit in Annex-B form (4-byte
 * start codes); a key frame carries SPS and PPS before its IDR slice, as the app's players expect.
 */
package media;

public final class Frame {
    public final byte[] data;
    public final boolean key;

    public Frame(byte[] data, boolean key) {
        this.data = data;
        this.key = key;
    }
}
