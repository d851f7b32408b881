/*
 * Static helpers move content between content-resolver URIs, in-memory byte arrays and files in a
 * "temp" folder under the app's internal files directory. Reads pull a whole stream into memory in
 * 4096-byte chunks, and writes replace a file's contents. Reading image orientation parses EXIF
 * data straight from the stream on API 24 and later. On older versions it first copies the bytes
 * into a timestamp-named temp file, parses that by path, then deletes it. getTmpDir creates the
 * folder on demand, and deleteTmpDirFiles removes the folder itself, which the next getTmpDir call
 * recreates.
 */
package jp.co.velralio.tinyboard.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for file access.
 */
public class FileUtility {
    /**
     * Temporal directory name.
     */
    private static final String TEMP_DIR_NAME = "temp";

    /**
     * FileProvider id.
     */
    private static final String FILE_PROVIDER = "jp.co.velralio.iwb.iwbclient.fileprovider";

    /**
     * Construct a string with date yyyyMMdd_HHmmss.
     * This string is for temp file name.
     */
    public static String createDateStringForTmpFile() {
        // Locale.US keeps the digits ASCII on any device locale. The pattern has one-second
        // resolution, so two calls within the same second return the same string.
        @SuppressLint("SimpleDateFormat") DateFormat df =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Delete given directory and whole contents.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // Children are removed first because File.delete fails on a non-empty directory. The
            // first failure stops the walk and returns false, leaving the remaining entries in
            // place.
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            // A null argument or a path that does not exist returns false.
            return false;
        }
    }

    /**
     * Delete all files in temp directory.
     */
    public static void deleteTmpDirFiles(Context context) {
        File tempDir = getTmpDir(context);
        if (tempDir.exists()) {
            // This removes the temp folder itself along with its contents, not just the files in
            // it.
            deleteDir(tempDir);
        }
    }

    /**
     * Get ExifInterface for given uri.
     */
    private static ExifInterface getExifInterface(Context context, Uri uri)
            throws IOException {
        // The ExifInterface(InputStream) constructor exists only from API 24 (N), and older
        // framework versions accept only a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentResolver contentResolver = context.getContentResolver();
            try (InputStream in = contentResolver.openInputStream(uri)) {
                return new ExifInterface(in);
            }
        } else {
            File file = writeToTmpDir(context, read(context, uri),
                    "tmpImage_" + createDateStringForTmpFile()
                            + ".dat");
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The temp copy is removed right after parsing, because the returned ExifInterface
            // already holds the parsed attributes.
            file.delete();
            return exif;
        }
    }

    /**
     * Get file size.
     */
    public static long getFileSize(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            // The size comes from the OpenableColumns.SIZE column of the query's first row.
            int index = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            return cursor.getLong(index);
        }
    }

    /**
     * Get file type.
     */
    public static String getFileType(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.getType(uri);
    }

    /**
     * Get orientation of image file.
     */
    public static int getOrientation(Context context, Uri uri) throws IOException {
        ExifInterface exifInterface = getExifInterface(context, uri);
        // Returns ORIENTATION_UNDEFINED (0) when the image carries no orientation tag.
        return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * Get (and create if not exist) a temporal directory.
     */
    public static File getTmpDir(Context context) {
        // The folder is one level under getFilesDir. The result of mkdir is not checked.
        File cacheDir = new File(context.getFilesDir(), TEMP_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Return Uri for given file.
     */
    public static Uri getUriFromFile(Context context, File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for this authority.
        return  FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    /**
     * Read and return data of given uri.
     */
    public static byte[] read(Context context, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        try (InputStream in = contentResolver.openInputStream(uri)) {
            // The stream is closed by try-with-resources only after it has been read to the end.
            return read(in);
        }
    }

    /**
     * Read and return data of given inputStream.
     */
    public static byte[] read(InputStream in) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int wasRead = 0;
            do {
                // A 10000-byte stream is copied as 4096, 4096 and 1808 bytes, and the next read
                // returns -1.
                wasRead = in.read(buffer, 0, buffer.length);
                if (wasRead == -1) {
                    break;
                }
                bos.write(buffer, 0, wasRead);
            } while (true);
            return bos.toByteArray();
        }
    }

    /**
     * Write given bytes array to a new temp file and return the file.
     */
    public static File writeToTmpDir(Context context, byte[] data, String fileName) throws IOException {
        // A file with the same name is overwritten, since FileOutputStream truncates an existing
        // file.
        File file = new File(getTmpDir(context), fileName);
        write(context, data, file);
        return file;
    }

    /**
     * Write given bytes array to given file.
     */
    public static void write(Context context, byte[] data, File file) throws IOException {
        // Any existing content is replaced, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.flush();
        }
    }
}
