package nz.co.meldavia.android.util;

import java.io.File;

/**
 * Helpers for files.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSAFileUtil {

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @param file the file or directory to delete
     * @return true when the file or directory and everything in it was deleted
     */
    public static boolean deleteFileOrDirectory(File file) {
        boolean success = true;

        // listFiles returns null for a plain file
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                success &= deleteFileOrDirectory(child);
            }
        }

        return file.delete() && success;
    }
}
