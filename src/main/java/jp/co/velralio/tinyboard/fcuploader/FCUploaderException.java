/*
 * Groups the checked exceptions of the upload pipeline so FCUploader.upload can map each one to
 * its own result code: read failures, send failures and oversize files. The constructors are
 * package-private, so only classes in this package create them.
 */
package jp.co.velralio.tinyboard.fcuploader;

public class FCUploaderException {
    public static class SendFileException extends Exception {
        SendFileException(String message){
            super(message);
        }

        SendFileException(String message, Exception e){
            super(message, e);
        }
    }

    public static class FileReadException extends Exception {
        FileReadException(String message, Exception e){
            super(message, e);
        }
    }

    public static class FileSizeOverException extends Exception {
        FileSizeOverException(String message) {
            super(message);
        }
        FileSizeOverException(String message, Exception e) {
            super(message, e);
        }
    }
}
