/*
 * Part of the stand-ins' media kit (stubs/media): reads an .avi or .mp4 file's H.264 video
 * back: its size, frame rate and frames in order, each key frame with SPS and PPS before it.
 */
package media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

public final class Clip {
    public int width, height, fps;
    public final List<Frame> frames = new ArrayList<>();

    public double seconds() {
        return fps == 0 ? 0 : (double) frames.size() / fps;
    }

    /** Throws IOException when the file is neither a readable AVI nor a readable MP4. */
    public static Clip read(File file) throws IOException {
        Clip clip = new Clip();
        if (file.getName().endsWith(".mp4")) {
            clip.readMp4(file);
        } else {
            clip.readAvi(file);
        }
        if (clip.frames.isEmpty() || clip.fps <= 0) {
            throw new IOException("no H.264 video in " + file);
        }
        return clip;
    }

    private void readAvi(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] all = new byte[(int) in.length()];
            in.readFully(all);
            ByteBuffer b = ByteBuffer.wrap(all).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (all.length < 12 || !"RIFF".equals(fourcc(b, 0)) || !"AVI ".equals(fourcc(b, 8))) {
                throw new IOException("not an AVI file: " + file);
            }
            walk(b, 12, all.length);
        } catch (RuntimeException e) {
            throw new IOException("broken AVI file: " + file, e);
        }
    }

    /** Reads the chunks between from and to, going into LIST chunks. */
    private void walk(ByteBuffer b, int from, int to) {
        int at = from;
        while (at + 8 <= to) {
            String id = fourcc(b, at);
            int size = b.getInt(at + 4);
            int body = at + 8;
            if (id.equals("LIST")) {
                walk(b, body + 4, Math.min(to, body + size));
            } else if (id.equals("strh") && fourcc(b, body).equals("vids")) {
                int scale = b.getInt(body + 20);
                fps = Math.round((float) b.getInt(body + 24) / Math.max(1, scale));
            } else if (id.equals("strf") && width == 0) {
                width = b.getInt(body + 4);
                height = Math.abs(b.getInt(body + 8));
            } else if (id.endsWith("dc") && size > 4) {
                byte[] data = new byte[size];
                b.position(body);
                b.get(data);
                int nal = data[4] & 0x1f;
                frames.add(new Frame(data, nal == 7 || nal == 5));
            }
            at = body + size + (size & 1);
        }
    }

    private void readMp4(File file) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            DemuxerTrack track = demuxer.getVideoTrack();
            if (track == null) {
                throw new IOException("no video track in " + file);
            }
            width = track.getMeta().getVideoCodecMeta().getSize().getWidth();
            height = track.getMeta().getVideoCodecMeta().getSize().getHeight();
            int total = track.getMeta().getTotalFrames();
            double duration = track.getMeta().getTotalDuration();
            fps = duration > 0 ? (int) Math.round(total / duration) : 0;
            Packet packet;
            // jcodec's track hands back Annex-B frames, with SPS and PPS before each key frame.
            while ((packet = track.nextFrame()) != null) {
                frames.add(new Frame(NIOUtils.toArray(packet.getData()),
                        packet.getFrameType() == Packet.FrameType.KEY));
            }
        } catch (RuntimeException e) {
            throw new IOException("broken MP4 file: " + file, e);
        }
    }

    private static String fourcc(ByteBuffer b, int at) {
        return new String(new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)},
                java.nio.charset.StandardCharsets.US_ASCII);
    }
}
