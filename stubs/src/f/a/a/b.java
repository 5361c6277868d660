// Stand-in for the author's private helper library (not served): file helpers.
package f.a.a;

import java.io.File;

public class b {

    /** Deletes the file or folder with everything in it; returns whether it is gone. */
    public static boolean a(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                a(child);
            }
        }
        return file.delete();
    }
}
