/*
 * Part of the stand-ins' media kit (stubs/media): an AVI file (RIFF) with one H.264 video
 * stream: the header, a 'movi' list of '00dc' chunks and an 'idx1' index that marks key frames.
 */
package media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class AviWriter implements VideoWriter {
    private static final int HEADER = 224; // bytes before the first chunk of 'movi'
    private final RandomAccessFile file;
    private final int width, height, fps;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int frames, biggest;

    AviWriter(File path, int width, int height, int fps) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.write(new byte[HEADER]);
    }

    @Override
    public void add(Frame frame) throws IOException {
        int offset = (int) file.getFilePointer() - (HEADER - 4); // from the 'movi' fourcc
        file.write(fourcc("00dc"));
        file.write(le(frame.data.length));
        file.write(frame.data);
        if (frame.data.length % 2 == 1) {
            file.write(0);
        }
        index.write(fourcc("00dc"));
        index.write(le(frame.key ? 0x10 : 0));
        index.write(le(offset));
        index.write(le(frame.data.length));
        frames++;
        biggest = Math.max(biggest, frame.data.length);
    }

    @Override
    public void close() throws IOException {
        int moviEnd = (int) file.getFilePointer();
        file.write(fourcc("idx1"));
        file.write(le(index.size()));
        file.write(index.toByteArray());
        int end = (int) file.getFilePointer();
        file.seek(0);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(fourcc("RIFF")); h.write(le(end - 8)); h.write(fourcc("AVI "));
        h.write(fourcc("LIST")); h.write(le(192)); h.write(fourcc("hdrl"));
        h.write(fourcc("avih")); h.write(le(56));
        int[] avih = {1000000 / fps, 0, 0, 0x10, frames, 0, 1, biggest, width, height, 0, 0, 0, 0};
        for (int v : avih) h.write(le(v));
        h.write(fourcc("LIST")); h.write(le(116)); h.write(fourcc("strl"));
        h.write(fourcc("strh")); h.write(le(56));
        h.write(fourcc("vids")); h.write(fourcc("H264"));
        int[] strh = {0, 0, 0, 1, fps, 0, frames, biggest, -1, 0};
        for (int v : strh) h.write(le(v));
        h.write(le(0)); h.write(le(width | height << 16)); // rcFrame: 0, 0, width, height
        h.write(fourcc("strf")); h.write(le(40));
        int[] strf = {40, width, height, 1 | 24 << 16};
        for (int v : strf) h.write(le(v));
        h.write(fourcc("H264"));
        int[] rest = {width * height * 3, 0, 0, 0, 0};
        for (int v : rest) h.write(le(v));
        h.write(fourcc("LIST")); h.write(le(moviEnd - (HEADER - 4))); h.write(fourcc("movi"));
        file.write(h.toByteArray());
        file.close();
    }

    static byte[] fourcc(String code) {
        return code.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
