/*
 * Uploads a PDF, read from either a content Uri or a File, to a host in three HTTP steps. A POST
 * describing the file returns an upload URI, a PUT sends the whole file to that URI, and a DELETE
 * to the same URI runs afterwards in a finally block. Files over the size limit are rejected
 * before any request is made. Step failures surface as FCUploaderException types, except the
 * DELETE, whose failures are only logged.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import jp.co.velralio.tinyboard.util.FileUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFSender implements IPDFSender{
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int arithmetic before widening to long.
     */
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;

    private Context _context;
    private String _host;
    private String _passcode;

    private File _file;
    private Uri _fileUri;

    /**
     * Each public constructor sets exactly one of _fileUri and _file and leaves the other null.
     * Later methods test _fileUri first to pick the source.
     */
    private PDFSender(Context context, String host, String passcode) {
        _context = context;
        _host = host;
        _passcode = passcode;
    }

    public PDFSender(Context context, String host, String passcode, Uri fileUri) {
        this(context, host, passcode);
        _fileUri = fileUri;
    }

    public PDFSender(Context context, String host, String passcode, File file) {
        this(context, host, passcode);
        _file = file;
    }

    private IwbWebApiHttpClient getCreateMessageClient(String jsonBody) throws MalformedURLException {
        // The JSON body is turned into bytes here and sent as the POST payload to the fixed files
        // path on _host.
        return new IwbWebApiHttpClient("POST", this._host, "/api/v2/files", "50005", "application/json; charset=UTF-8", "iwbuser", this._passcode, jsonBody.getBytes());
    }

    private IwbWebApiHttpClient getUploadClient(String uploadUri, byte[] body) throws MalformedURLException {
        return new IwbWebApiHttpClient("PUT", uploadUri,"application/octet-stream", "iwbuser", this._passcode, body);
    }

    private IwbWebApiHttpClient getDeleteClient(String deleteUri) throws MalformedURLException {
        return new IwbWebApiHttpClient("DELETE", deleteUri, null, "iwbuser", this._passcode, null);
    }

    /**
     * The size is written as a decimal string, e.g. 2048 becomes "2048". The type and name are
     * fixed for every upload.
     */
    private String getJsonStringBody(long fileSize) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("control", "upload");
        jsonObject.put("type", "pdf");
        jsonObject.put("name", "iwbclient.pdf");
        jsonObject.put("size", Long.toString(fileSize));

        return jsonObject.toString();
    }

    /**
     * Returns the "uri" field of the creation response. send() uses this one value as both the
     * upload target and the delete target.
     */
    private String sendCreateMessage() throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {

        long fileSize;
        if(Objects.nonNull(_fileUri)) {
            fileSize = FileUtility.getFileSize(_context, _fileUri);
        } else {
            fileSize = _file.length();
        }

        // The comparison is strictly greater, so a file of exactly 104,857,600 bytes passes.
        // Rejecting here means nothing is created on the host, and send() skips the delete because
        // no URI exists.
        if (fileSize > PDFSender.MAX_FILE_SIZE) {
            throw new FCUploaderException.FileSizeOverException(String.format("Sending file size is over 100MB. %s", _fileUri));
        }

        try {
            IwbWebApiHttpClient createMessageClient = getCreateMessageClient(getJsonStringBody(fileSize));

            int statusCode = createMessageClient.send();
            // Only 201 Created counts as success; any other code, including 200, throws.
            if (HttpURLConnection.HTTP_CREATED != statusCode) {
                throw new FCUploaderException.SendFileException(String.format("Failed to create file upload space, get error response code(%s)",  statusCode));
            }

            byte[] resultBody = createMessageClient.getResponseBody();

            String resultString = new String(resultBody);
            JSONObject resultJson = new JSONObject(resultString);
            return (String) resultJson.get("uri");

        } catch(JSONException | MalformedURLException | IwbWebApiHttpClient.ConnectionException | SocketTimeoutException e) {
            // Parsing and connection errors are converted so that callers see only the two
            // declared exception types.
            throw new FCUploaderException.SendFileException("UnExpected Exception occur.");
        }
    }

    private void sendUploadMessage(String uploadUri) throws FCUploaderException.SendFileException {

        byte[] readFileData;
        try {
            if (Objects.nonNull(_fileUri)) {
                readFileData = FileUtility.read(_context, _fileUri);
            } else {
                // try-with-resources closes the stream even when the read throws.
                try (FileInputStream inputStream = new FileInputStream(_file)) {
                    readFileData = FileUtility.read(inputStream);
                }
            }

            // The whole file is held in memory as one array, which the earlier size check bounds.
            IwbWebApiHttpClient uploadClient = getUploadClient(uploadUri, readFileData);
            int statusCode = uploadClient.send();
            if(HttpURLConnection.HTTP_OK != statusCode) {
                throw new FCUploaderException.SendFileException(String.format("Failed to upload file, get error response code(%s)",  statusCode));
            }

        } catch (IOException | IwbWebApiHttpClient.ConnectionException e) {
            throw new FCUploaderException.SendFileException("File upload failed.", e);
        }
    }

    /**
     * Never throws. A non-200 status or an exception is logged, so this cleanup step cannot
     * replace an upload failure raised in send().
     */
    private void sendDeleteMessage(String deleteUri) {
        try {
            IwbWebApiHttpClient deleteClient = getDeleteClient(deleteUri);
            int statusCode = deleteClient.send();
            if(HttpURLConnection.HTTP_OK == statusCode) {
                return;
            }

            Log.e(PDFSender.class.getSimpleName(), String.format("Failed to send delete message, Status:(%d).", statusCode));
        } catch (MalformedURLException | SocketTimeoutException | IwbWebApiHttpClient.ConnectionException e) {
            Log.e(PDFSender.class.getSimpleName(), "Failed to send delete message.", e);
        }
    }

    @Override
    public void send() throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {

        // Called outside the try, so if creation fails there is no URI and no delete is attempted.
        String fileCreateUri = sendCreateMessage();
        try {
            sendUploadMessage(fileCreateUri);
        } finally {
            // Runs whether the upload succeeds or throws. Because the delete swallows its own
            // errors, an upload exception propagates unchanged.
            sendDeleteMessage(fileCreateUri);
        }
    }
}
