/*
 * Static helpers for file paths and storage: checking the file: scheme, resolving a path against
 * the directory of another file, testing whether a file exists, adding a trailing separator,
 * querying external storage state, and reading a file (whole or up to a limit) into a byte-backed
 * input stream.
 */
package com.mivorio.dev540689.app529331;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    /**
     * Needs at least five characters and compares the first five without regard to case, so
     * "FILE:/x" matches and "file" does not.
     */
    public static boolean isFileUri(String path) {
        return (path == null || path.length() <= 4 || !"file:".equalsIgnoreCase(path.substring(0, 5))) ? false : true;
    }

    /**
     * Returns "" for null, and returns file URIs unchanged. Otherwise the path is joined to
     * basePath's directory: "/a/b/c.txt" with "d.png" gives "/a/b/d.png". A basePath with no
     * separator, or only a leading one such as "/c.txt", yields "".
     */
    public static String resolvePath(String path, String basePath) {
        String directory;
        if (path == null) {
            return "";
        }
        if (isFileUri(path)) {
            return path;
        }
        if (basePath != null) {
            int lastIndexOf = basePath.lastIndexOf(File.separator);
            if (lastIndexOf > 0) {
                directory = basePath.substring(0, lastIndexOf);
                if (directory != null && directory.length() > 0) {
                    return directory + File.separator + path;
                }
            }
        }
        return "";
    }

    public static boolean fileExists(String path) {
        if (path == null || path.length() <= 0) {
            return false;
        }
        return new File(path.replaceFirst("file://", "/")).exists();
    }

    public static String withTrailingSeparator(String path) {
        if (path == null) {
            return File.separator;
        }
        // An empty path also matches here, because -1 equals 0 - 1, so it comes back unchanged.
        if (path.lastIndexOf(File.separatorChar) == path.length() - 1) {
            return path;
        }
        return path + File.separator;
    }

    public static boolean isExternalStorageAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only mounts count as available; isExternalStorageMounted accepts only the writable
        // state.
        return "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
    }

    public static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // reads until end of stream, or until at least maxBytes were read when maxBytes > 0
    private static byte[] readStream(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
                // The limit is checked only after a whole chunk has been read, so the result can
                // be longer than maxBytes: with a limit of 100, a first read of 8192 bytes returns
                // all 8192.
                if (maxBytes > 0 && byteArrayOutputStream.size() >= maxBytes) {
                    break;
                }
            } else {
                break;
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Loads the data fully into memory before returning, and closes the file in finally even when
     * reading throws. A null path returns null; a missing file throws from the FileInputStream
     * constructor.
     */
    static ByteArrayInputStream openFileStream(String path, int maxBytes) throws IOException {
        if (path != null) {
            InputStream fileInputStream = new FileInputStream(path);
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readStream(fileInputStream, maxBytes));
                return byteArrayInputStream;
            } finally {
                fileInputStream.close();
            }
        }
        return null;
    }
}
