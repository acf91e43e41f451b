package testing;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's shared storage in tests: one folder for the whole run, because Const fixes its
 * paths when it loads. Each test calls reset() first, which empties it.
 */
public final class Sdcard {

    public static File reset() {
        File dir = new File("target/sdcard").getAbsoluteFile();
        delete(dir);
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
