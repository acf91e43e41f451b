/*
 * Part of the stand-ins' media kit (stubs/media): sample files for the device stand-in and the
 * tests: a video of the given length, and a JPEG picture of one colour.
 */
package media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Samples {

    /** A 640x360 H.264 video, .avi or .mp4 by the file's name, one key frame a second. */
    public static void writeVideo(File file, int seconds, int fps) throws IOException {
        H264Source source = new H264Source(640, 360, fps);
        VideoWriter writer = VideoWriter.create(file, 640, 360, fps);
        for (int i = 0; i < seconds * fps; i++) {
            writer.add(source.next());
        }
        writer.close();
    }

    /** A JPEG of one solid colour. */
    public static void writeJpeg(File file, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
    }
}
