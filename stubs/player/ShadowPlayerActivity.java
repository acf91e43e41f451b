/*
 * Stand-in for the native library "Player" that PlayerActivity loads: the library cannot be had,
 * so this Robolectric shadow of PlayerActivity does its work in Java. It reads the .avi or .mp4
 * file with the media kit (media.Clip), reports its size, frame rate, length and position, and
 * hands each H.264 frame to PlayerActivity.onReceiveVideoData, one per stepFrame4, as the library
 * calls back. Registered in src/test/resources/robolectric.properties.
 */
package player;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.android.player.PlayerActivity;

import media.Clip;

@Implements(PlayerActivity.class)
public class ShadowPlayerActivity extends ShadowActivity {
    private static Clip clip;
    private static int next; // index of the frame the next step delivers

    /** Opens the file; fileType (1 AVI, 2 MP4) is not needed, the reader goes by the name. -1 if unreadable. */
    @Implementation
    protected static synchronized int decodeinit4(String filePath, int fileType) {
        try {
            clip = Clip.read(new File(filePath));
            next = 0;
            return 0;
        } catch (IOException e) {
            clip = null;
            return -1;
        }
    }

    @Implementation
    protected static synchronized double duration4() {
        return clip == null ? 0 : clip.seconds();
    }

    @Implementation
    protected static synchronized int getWidth4() {
        return clip == null ? 0 : clip.width;
    }

    @Implementation
    protected static synchronized int getHeigth4() {
        return clip == null ? 0 : clip.height;
    }

    @Implementation
    protected static synchronized int getFrameRate() {
        return clip == null ? 0 : clip.fps;
    }

    /** Delivers the next frame; 0 at the end of the file. */
    @Implementation
    protected static int stepFrame4() {
        byte[] frame;
        synchronized (ShadowPlayerActivity.class) {
            if (clip == null || next >= clip.frames.size()) {
                return 0;
            }
            frame = clip.frames.get(next++).data;
        }
        PlayerActivity.onReceiveVideoData(frame);
        return 1;
    }

    /** The second that the frames delivered so far reach. */
    @Implementation
    protected static synchronized int currentTime4() {
        return clip == null ? 0 : next / clip.fps;
    }

    /** The next step delivers the key frame at or before the given second. */
    @Implementation
    protected static synchronized void seekTime4(int seekTime) {
        if (clip == null) {
            return;
        }
        next = Math.max(0, Math.min(seekTime * clip.fps, clip.frames.size() - 1));
        while (next > 0 && !clip.frames.get(next).key) {
            next--;
        }
    }

    /** A step never blocks here, so there is nothing to interrupt. */
    @Implementation
    protected static void stopStepFrame4() {
    }

    @Implementation
    protected static synchronized void decodeClose4() {
        clip = null;
    }
}
