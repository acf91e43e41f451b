/*
 * Part of the stand-ins' media kit (stubs/media): writes H.264 frames into an .avi or .mp4 file,
 * chosen by the file's name.
 */
package media;

import java.io.File;
import java.io.IOException;

public interface VideoWriter {

    void add(Frame frame) throws IOException;

    void close() throws IOException;

    static VideoWriter create(File file, int width, int height, int fps) throws IOException {
        return file.getName().endsWith(".mp4") ? new Mp4Writer(file, width, height, fps)
                : new AviWriter(file, width, height, fps);
    }
}
