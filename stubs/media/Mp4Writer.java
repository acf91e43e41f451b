/*
 * Part of the stand-ins' media kit (stubs/media): an MP4 file written by jcodec's muxer, which
 * keeps the key frames' SPS and PPS in the track's avcC box.
 */
package media;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Writes H.264 frames as one MP4 video track through jcodec's muxer; frame n is stamped n with
 * timescale fps, and close finishes the muxer before the channel.
 */
final class Mp4Writer implements VideoWriter {
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack track;
    private final int fps;
    private int count;

    Mp4Writer(File file, int width, int height, int fps) throws IOException {
        this.fps = fps;
        channel = NIOUtils.writableChannel(file);
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
    }

    @Override
    public void add(Frame frame) throws IOException {
        track.addFrame(Packet.createPacket(ByteBuffer.wrap(frame.data.clone()), count, fps, 1, count,
                frame.key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        count++;
    }

    @Override
    public void close() throws IOException {
        muxer.finish();
        channel.close();
    }
}
