/*
 * Points a camera capture intent at a new gallery image and stores that image's URI in the
 * FilePicker's cameraImageUri. setCameraImageUri picks the route by API level. From API 29 it
 * inserts a MediaStore row under DCIM/Camera. Below 29 it builds a file in the public DCIM/Camera
 * directory, exposes it through FileProvider and remembers it in picFile. addGallery must run
 * after a pre-29 setCameraImageUri to register that remembered file with MediaStore, and then
 * resets the marker so the file is not inserted twice.
 */
package jp.co.velralio.tinyboard.apiversion;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.velralio.tinyboard.FilePicker;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CameraFileAccessor {
    /**
     * Holds the pre-29 capture file between setCameraImageUri and addGallery; an empty path means
     * no file is waiting.
     */
    File picFile = new File("");

    private void api29(FilePicker filePicker, Activity activity, final String name, Intent intent) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");

        // MediaStore creates the entry and returns its content URI, so the camera writes straight
        // into the gallery and addGallery has nothing to do on this route.
        filePicker.cameraImageUri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, filePicker.cameraImageUri);
    }

    // API level below 29
    private void api24(FilePicker filePicker, Activity activity, final String name, Intent intent) throws IllegalAccessException {
        // Targets the shared public DCIM/Camera folder, creating it if absent; a failed mkdirs
        // raises IllegalAccessException with only the folder name.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IllegalAccessException("Failed to mkdirs " + dir.getName());
            }
        }

        picFile = new File(dir.getPath() + File.separator + name);
        filePicker.cameraImageUri =
                FileProvider.getUriForFile(activity.getApplicationContext(),
                        "jp.co.velralio.iwb.iwbclient.fileprovider", picFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, filePicker.cameraImageUri);
        // The camera app writes through the FileProvider URI, so it needs both read and write
        // grants on it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public void setCameraImageUri(FilePicker filePicker, Activity activity, final String name, Intent intent) throws IllegalAccessException {
        // Q is API level 29, so api29 runs on 29 and later and api24 on anything older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            api29(filePicker, activity, name, intent);
        } else {
            api24(filePicker, activity, name, intent);
        }
    }

    public void addGallery() {
        // Does nothing when no pre-29 file is pending, and nothing on 29 or later, where api29
        // already inserted the row.
        if (!picFile.getPath().equals("") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // DATA carries the absolute path so MediaStore indexes the file the camera already
            // wrote.
            values.put(MediaStore.Images.Media.DATA, picFile.getAbsolutePath());
            Cocos2dxActivity.getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            picFile = new File("");
        }
    }
}
