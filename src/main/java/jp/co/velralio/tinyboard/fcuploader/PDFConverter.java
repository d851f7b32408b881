/*
 * Turns a list of PNG or JPEG images into one PDF file. createPdf decodes each image to a Bitmap,
 * re-encodes it as JPEG at the given quality, and pairs each result with its FCFileInfo rotation
 * value by list position. It then hands both arrays to a native method that writes temp.pdf in the
 * app's temp directory. Any failure while preparing the JPEG data is reported as
 * FileReadException, and FCUploader deletes the returned file after sending.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tinyboard.util.FileUtility;

public class PDFConverter {
    /**
     * JPEG->PDF変換を行う
     *
     * @param context アプリケーションコンテキスト
     * @param fileInfoList JPEG変換情報（Uri、回転角）
     * @param quality 品質
     * @return 変換後のファイル
     * @throws FCUploaderException.FileReadException ファイル読み出しエラー
     */
    public static File createPdf(Context context, List<FCFileInfo> fileInfoList, int quality) throws FCUploaderException.FileReadException {

        // Sized to the list, so index i in both arrays and in the JPEG list refers to the same
        // image.
        byte[][] jpegBytesArray = new byte[fileInfoList.size()][];
        int[] rotateArray = new int[fileInfoList.size()];

        List<byte[]> jpegBytesList;
        try {
            jpegBytesList = convertJpeg(context, fileInfoList, quality);
        } catch (Exception e)  {
            throw new FCUploaderException.FileReadException("Failed to create jpg data.", e);
        }

        int cnt = 0;
        for (FCFileInfo fileInfo : fileInfoList) {
            jpegBytesArray[cnt] = jpegBytesList.get(cnt);
            rotateArray[cnt] = fileInfo.getRotationAngle();
            cnt++;
        }

        File tmpDir = FileUtility.getTmpDir(context);
        // The file name is fixed, so each call writes to the same path in the temp directory.
        String tmpFilePath = new File(tmpDir, "temp.pdf").getPath();
        createPDF(jpegBytesArray, rotateArray, tmpFilePath);

        return new File(tmpFilePath);
    }

    /**
     * JPEG変換を行う
     *
     * @param context アプリケーションコンテキスト
     * @param fileInfoList JPEG変換情報（Uri、回転角）
     * @return 変換後のデータ配列
     * @throws IOException ファイル読み出しエラー
     */
    private static List<byte[]> convertJpeg(Context context, List<FCFileInfo> fileInfoList, int quality) throws IOException {
        // JPEG変換対応
        List<byte[]> jpegData = new ArrayList<>();
        for (FCFileInfo fileInfo : fileInfoList) {
            Uri srcUri = fileInfo.getUri();
            String fileType = FileUtility.getFileType(context, srcUri);
            boolean isPng = fileType.equals("image/png");
            boolean isJpeg = fileType.equals("image/jpeg");
            // Only PNG and JPEG are decoded here; a PDF reaching this point throws
            // UnsupportedOperationException, which createPdf wraps.
            if (!(isJpeg || isPng)) {
                throw new UnsupportedOperationException(String.format("Unsupported format file is selected. Selected file type is %s", fileType));
            }

            try (ByteArrayOutputStream jpegBaos = new ByteArrayOutputStream()) {
                // decodeByteArray returns null for data it cannot decode, which makes compress
                // throw here; createPdf wraps that as a read failure.
                readAsBitmap(context, srcUri).compress(CompressFormat.JPEG, quality, jpegBaos);

                jpegBaos.flush();

                jpegData.add(jpegBaos.toByteArray());
            }
        }

        return jpegData;
    }

    private static Bitmap readAsBitmap(Context context, Uri srcUri) throws IOException {

        String fileType = FileUtility.getFileType(context, srcUri);
        boolean isJpeg = fileType.equals("image/jpeg");
        boolean isPng = fileType.equals("image/png");
        if (!(isJpeg || isPng)) {
            throw new UnsupportedOperationException(String.format("Unsupported format file is selected. Selected file type is %s", fileType));
        }

        byte[] bytes = FileUtility.read(context, srcUri);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Implemented in native code; receives parallel arrays of JPEG bytes and rotation values and
     * writes the PDF to outPdfPath.
     */
    private native static void createPDF(byte[][] jpegBytes, int[] rotateAngle, String outPdfPath);
}
