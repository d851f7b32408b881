/*
 * Contract for sending one prepared PDF, signalling an oversize file or a send failure through
 * checked exceptions.
 */
package jp.co.velralio.tinyboard.fcuploader;

public interface IPDFSender {
    void send() throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException;
}
