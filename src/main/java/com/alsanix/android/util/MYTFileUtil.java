package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for the files of installed tours.
 */
public class MYTFileUtil {

    private static final long BYTES_PER_MB = 1024 * 1024;
    private static final String TOURS_FOLDER = "tours";

    /**
     * @param bytes a size in bytes
     * @return the size in whole megabytes, rounded down
     */
    public static long getFileSizeInMB(long bytes) {
        return bytes / BYTES_PER_MB;
    }

    /**
     * @param versionGroupId the version group id of a tour
     * @return the folder the tour is installed in, tours/&lt;id&gt; in the app's files folder
     */
    public static File getTourStorageFolder(int versionGroupId) {
        return new File(new File(MYTApplication.getContext().getFilesDir(), TOURS_FOLDER), String.valueOf(versionGroupId));
    }

    /**
     * Extracts every file and folder of the zip file into the destination folder, creating the
     * folders needed.
     *
     * @param zipPath the path of the zip file
     * @param destDir the folder to extract into
     * @throws IOException if the zip file cannot be read or a file cannot be written
     */
    public static void unzip(String zipPath, File destDir) throws IOException {
        byte[] buffer = new byte[8192];
        ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(zipStream, out, buffer);
                    } finally {
                        out.close();
                    }
                }
                zipStream.closeEntry();
            }
        } finally {
            zipStream.close();
        }
    }

    // Copies the rest of the input to the output
    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Accepts the tour's settings file, tour.xml.
     */
    public static class TourFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.equals("tour.xml");
        }
    }

    /**
     * Accepts the tour's map lines, polyline*.xml.
     */
    public static class PolylineFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("polyline") && filename.endsWith(".xml");
        }
    }

    /**
     * Accepts the tour's stops, point*.xml.
     */
    public static class PointFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("point") && filename.endsWith(".xml");
        }
    }

    /**
     * Accepts the stops' attachments, attachment*.xml.
     */
    public static class AttachmentFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith("attachment") && filename.endsWith(".xml");
        }
    }
}
