/*
 * Static, stateless helpers for the upload flow. They map an EXIF orientation to the app's own
 * orientation codes, pair URIs with orientations, and turn a quality level into a JPEG compression
 * percent. They also check that picked files are PNG, JPEG or PDF. MIME and EXIF lookups go
 * through FileUtility, using either a given Context or the Cocos2d-x activity context.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.velralio.tinyboard.ClientLogger;
import jp.co.velralio.tinyboard.util.FileUtility;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FCUploaderUtility {
    /**
     * App orientation codes 0 to 8, separate from the EXIF tag values they are mapped from.
     */
    private static final int IMAGE_ORIENTATION_UP = 0;
    private static final int IMAGE_ORIENTATION_DOWN = 1;
    private static final int IMAGE_ORIENTATION_LEFT = 2;
    private static final int IMAGE_ORIENTATION_RIGHT = 3;
    private static final int IMAGE_ORIENTATION_UP_MIRRORED = 4;
    private static final int IMAGE_ORIENTATION_DOWN_MIRRORED = 5;
    private static final int IMAGE_ORIENTATION_LEFT_MIRRORED = 6;
    private static final int IMAGE_ORIENTATION_RIGHT_MIRRORED = 7;
    private static final int IMAGE_ORIENTATION_NONE = 8;

    /**
     * Quality levels accepted by getCompressQuality; any other value a caller passes counts as
     * high.
     */
    static final int LOW_QUALITY = 1;
    static final int HIGH_QUALITY = 0;


    /**
     * Falls back to IMAGE_ORIENTATION_UP (0) when reading the EXIF data throws IOException, so an
     * unreadable tag yields upright rather than an error.
     */
    public static int getCommonOrientation(Context context, Uri sourceUri) {
        try {
            final int exifInterfaceValue = FileUtility.getOrientation(context, sourceUri);
            return convertToCommonOrientation(exifInterfaceValue);
        } catch (IOException e) {
            ClientLogger.write(ClientLogger.Level.INFO, "Failed to get orientation info. Set IMAGE_ORIENTATION_UP.");
            ClientLogger.write(ClientLogger.Level.INFO, e.getMessage());
        }
        return IMAGE_ORIENTATION_UP;
    }

    /**
     * Translates an EXIF orientation tag into the app code; e.g. ORIENTATION_ROTATE_90 becomes 3
     * (RIGHT). NORMAL, UNDEFINED and any unknown tag fall to the default and give 0.
     */
    public static int convertToCommonOrientation(int orientation) {
        int angle = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_RIGHT");
                angle = IMAGE_ORIENTATION_RIGHT;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_DOWN");
                angle = IMAGE_ORIENTATION_DOWN;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_LEFT");
                angle = IMAGE_ORIENTATION_LEFT;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_UP_MIRRORED");
                angle = IMAGE_ORIENTATION_UP_MIRRORED;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_DOWN_MIRRORED");
                angle = IMAGE_ORIENTATION_DOWN_MIRRORED;
                break;
            // TRANSVERSE maps to LEFT_MIRRORED and TRANSPOSE to RIGHT_MIRRORED.
            case ExifInterface.ORIENTATION_TRANSVERSE:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_LEFT_MIRRORED");
                angle = IMAGE_ORIENTATION_LEFT_MIRRORED;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_RIGHT_MIRRORED");
                angle = IMAGE_ORIENTATION_RIGHT_MIRRORED;
                break;
            default:
                ClientLogger.write(ClientLogger.Level.DEBUG, "[FilePicker] EXIF IMAGE_ORIENTATION_UP");
                angle = IMAGE_ORIENTATION_UP;
        }
        return angle;
    }

    /**
     * Pairs entries by index. orientations must be at least as long as filePaths, or the loop
     * throws ArrayIndexOutOfBoundsException. Empty input gives an empty list.
     */
    public static List<FCFileInfo> createFileInfoList(String[] filePaths, int[] orientations) {

        List<FCFileInfo> fileInfoList = new ArrayList<>();
        for (int i = 0; i < filePaths.length; i++) {
            Uri uri = Uri.parse(filePaths[i]);
            int orientation = orientations[i];
            FCFileInfo fileInfo = new FCFileInfo(uri, orientation);
            fileInfoList.add(fileInfo);
        }

        return fileInfoList;
    }

    /**
     * The local constants shadow the class fields of the same names: the case labels use the class
     * levels (1, 0), while the results are percents. E.g. 1 gives 30, 0 gives 70, and any other
     * value such as 5 also gives 70.
     */
    public static int getCompressQuality(int quality) {

        final int HIGH_QUALITY = 70;
        final int LOW_QUALITY = 30;

        int compressQuality;
        switch (quality) {
            case FCUploaderUtility.LOW_QUALITY:
                compressQuality = LOW_QUALITY;
                break;
            case FCUploaderUtility.HIGH_QUALITY:
            default:
                compressQuality = HIGH_QUALITY;
                break;
        }

        return compressQuality;
    }

    // 有効なファイルタイプか確認する
    public static boolean isValidFileType(String[] filePaths) {
        // Returns false at the first null or unsupported type, and an empty array returns true.
        // Each file is checked on its own, so a mix of PDFs and images passes.
        for (String filePath : filePaths) {
            Uri uri = Uri.parse(filePath);
            Context context = Cocos2dxActivity.getContext();
            String fileType = FileUtility.getFileType(context, uri);
            // 無効判定
            // nullであれば無効なファイル
            if (Objects.isNull(fileType)) {
                return false;
            }

            boolean isValid = fileType.equals("image/png");
            isValid = isValid || fileType.equals("image/jpeg");
            isValid = isValid || fileType.equals("application/pdf");
            if (!isValid) {
                return false;
            }

        }

        return true;
    }
}
