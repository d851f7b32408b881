/*
 * Uploads a batch of picked files as a single PDF and reports the outcome as an integer code.
 * upload first checks that paths and orientations line up, then lets the first file's MIME type
 * choose the route. A PDF is sent as-is from its URI. Images are converted by PDFConverter into
 * one temporary PDF, which sendImage deletes after sending. On either route isWebApiV2 picks
 * PDFSender or PDFSenderV1. Each exception type is logged with its cause chain and mapped to a
 * result code, and anything unexpected counts as a send error.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Objects;

import jp.co.velralio.tinyboard.ClientLogger;
import jp.co.velralio.tinyboard.util.FileUtility;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FCUploader {

    /**
     * Execute upload
     *
     * @param urlStr      Upload url
     * @param basicAuth   Basic authorization string
     * @param filePaths   Array of file paths to upload
     * @param orientation Array of file orientation to upload
     * @return 0:Completed, 1:Read error, 2:Upload error, 3:Size over
     */
    public static int upload(String urlStr, String basicAuth, String[] filePaths, int[] orientation, int quality, boolean isWebApiV2) {

        // quality takes FCUploaderUtility's levels, 1 for low and anything else for high;
        // isWebApiV2 true chooses PDFSender, false chooses PDFSenderV1.
        UploadResult result = UploadResult.OK;

        // Each path needs its own orientation; e.g. 3 paths with 2 orientations returns 1 before
        // any file is read.
        boolean isError = (filePaths.length != orientation.length);

        if (filePaths.length == 0 || isError) {
            result = UploadResult.READ_ERROR;
            return result.getCode();
        }

        try {
            /* get upload type.
            all files are same type. */
            if (isPdfDocument(filePaths[0])) {
                Uri uri = Uri.parse(filePaths[0]);
                sendPdf(urlStr, basicAuth, isWebApiV2, uri);
            } else {
                List<FCFileInfo> fileInfoList = FCUploaderUtility.createFileInfoList(filePaths, orientation);
                sendImage(urlStr, basicAuth, isWebApiV2, fileInfoList, quality);
            }
            ClientLogger.write(ClientLogger.Level.INFO, "Complete to upload file");

        } catch (FCUploaderException.FileReadException e) {
            ClientLogger.write(ClientLogger.Level.ERROR, "Failed to read file.");
            writeExceptionLog(e);
            result = UploadResult.READ_ERROR;
        } catch (FCUploaderException.SendFileException e) {
            ClientLogger.write(ClientLogger.Level.ERROR, "Failed to send file.");
            writeExceptionLog(e);
            result = UploadResult.SEND_ERROR;
        } catch (FCUploaderException.FileSizeOverException e) {
            ClientLogger.write(ClientLogger.Level.ERROR, "Uploading file size is too big.");
            writeExceptionLog(e);
            result = UploadResult.SIZE_OVER;
        } catch (Exception e) {
            ClientLogger.write(ClientLogger.Level.ERROR, "Something wrong happen.");
            writeExceptionLog(e);
            result = UploadResult.SEND_ERROR;
        }

        return result.getCode();
    }

    private static void sendImage(String urlStr, String basicAuth, boolean isWebApiV2, List<FCFileInfo> fileInfoList, int quality)
            throws FCUploaderException.FileReadException, FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {
        File sendFile = null;
        try {
            // The quality level is turned into a JPEG percent first, e.g. 1 becomes 30 and 0
            // becomes 70.
            sendFile = PDFConverter.createPdf(
                    Cocos2dxActivity.getContext(), fileInfoList, FCUploaderUtility.getCompressQuality(quality));
            IPDFSender pdfSender;
            if (isWebApiV2) {
                pdfSender = new PDFSender(Cocos2dxActivity.getContext().getApplicationContext(), urlStr, basicAuth, sendFile);
            } else {
                pdfSender = new PDFSenderV1(Cocos2dxActivity.getContext().getApplicationContext(), urlStr, basicAuth, sendFile);
            }
            pdfSender.send();
        } finally {
            // Runs whether sending succeeds or throws; sendFile stays null if createPdf itself
            // failed, so there is nothing to delete.
            if (Objects.nonNull(sendFile)) {
                sendFile.delete();
            }
        }
    }

    private static void sendPdf(String urlStr, String basicAuth, boolean isWebApiV2, Uri uri)
            throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {
        IPDFSender pdfSender;
        if (isWebApiV2) {
            // The picked document's URI goes to the sender directly, so no temporary file is
            // created or deleted on this route.
            pdfSender = new PDFSender(Cocos2dxActivity.getContext().getApplicationContext(), urlStr, basicAuth, uri);
        } else {
            pdfSender = new PDFSenderV1(Cocos2dxActivity.getContext().getApplicationContext(), urlStr, basicAuth, uri);
        }
        pdfSender.send();
    }

    /**
     * Maps each outcome to the integer code that upload returns.
     */
    private enum UploadResult {
        OK(0),
        READ_ERROR(1),
        SEND_ERROR(2),
        SIZE_OVER(3);

        private int code;

        UploadResult(int code) {
            this.code = code;
        }

        private int getCode() {
            return this.code;
        }
    }

    /**
     * Logs the exception's class, message and frames, then hands its cause chain to
     * printAllStackTrace.
     */
    private static void writeExceptionLog(Exception e) {
        ClientLogger.write(ClientLogger.Level.ERROR, e.getClass().getCanonicalName());
        ClientLogger.write(ClientLogger.Level.ERROR, e.getMessage());

        for (StackTraceElement element : e.getStackTrace()) {
            ClientLogger.write(ClientLogger.Level.ERROR, element.toString());
        }

        printAllStackTrace(e.getCause());
    }

    /**
     * Recurses to the deepest cause before writing, so causes appear root-first, each indented by
     * two spaces; e.g. A caused by B caused by C logs A, then C, then B.
     */
    private static void printAllStackTrace(Throwable e) {

        if (Objects.nonNull(e)) {
            printAllStackTrace(e.getCause());


            ClientLogger.write(
                    ClientLogger.Level.ERROR,
                    String.format("  %s %s", e.getClass().getCanonicalName(), e.getMessage()));
            for (StackTraceElement element : e.getStackTrace()) {
                ClientLogger.write(ClientLogger.Level.ERROR, String.format("  %s", element.toString()));
            }
        }
    }

    /**
     * True only for the exact MIME type application/pdf that FileUtility reports for the parsed
     * URI.
     */
    private static boolean isPdfDocument(String filePath) {
        Uri uri = Uri.parse(filePath);
        String fileType = FileUtility.getFileType(Cocos2dxActivity.getContext(), uri);
        if (fileType.equals("application/pdf")) {
            return true;
        }

        return false;
    }
}
