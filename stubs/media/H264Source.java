/*
 * Part of the stand-ins' media kit (stubs/media): real H.264 frames, coded by jcodec's encoder
 * from a moving test picture, for the sample files of the device stand-in and the tests.
 */
package media;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public final class H264Source {
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final Picture picture;
    private int count;

    /** gop: frames from one key frame to the next. */
    public H264Source(int width, int height, int gop) {
        encoder.setKeyInterval(gop);
        picture = Picture.create(width, height, ColorSpace.YUV420J);
    }

    public Frame next() {
        paint(count++);
        ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
        ByteBuffer data = encoded.getData();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return new Frame(bytes, encoded.isKeyFrame());
    }

    /** A checkerboard that moves one square every eight frames, on a tinted ground. */
    private void paint(int index) {
        int width = picture.getWidth();
        byte[] luma = picture.getPlaneData(0);
        for (int i = 0; i < luma.length; i++) {
            int x = i % width / 40 + index / 8;
            int y = i / width / 40;
            luma[i] = (byte) ((x + y) % 2 == 0 ? 60 : -60);
        }
        java.util.Arrays.fill(picture.getPlaneData(1), (byte) 20);
        java.util.Arrays.fill(picture.getPlaneData(2), (byte) -20);
    }
}
