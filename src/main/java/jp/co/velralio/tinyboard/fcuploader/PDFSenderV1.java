/*
 * Uploads a PDF through a versioned services API in a fixed sequence. A GET of the capability list
 * finds the storage API path, a POST creates a service id under it, and a POST to that service's
 * display endpoint with the file type and size returns an upload URI. A PUT then sends the file
 * bytes, and a DELETE of the service runs in a finally block. send() keeps the API path and
 * service id as locals that feed each later step and decide whether cleanup is needed. Connection
 * and parsing errors are wrapped into SendFileException, while size-limit failures propagate as
 * FileSizeOverException.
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
import java.util.HashMap;
import java.util.Objects;

import jp.co.velralio.tinyboard.util.FileUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFSenderV1 implements IPDFSender{
    /**
     * 104,857,600 bytes; a size equal to this still passes the strictly-greater checks below.
     */
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;
    private static final String logTag = PDFSenderV1.class.getSimpleName();

    private Context _context;
    private String _host;
    private String _passcode;

    private File _file;
    private Uri _fileUri;

    private PDFSenderV1(Context context, String host, String passcode) {
        _context = context;
        _host = host;
        _passcode = passcode;
    }

    public PDFSenderV1(Context context, String host, String passcode, Uri fileUri) {
        this(context, host, passcode);
        _fileUri = fileUri;
    }

    public PDFSenderV1(Context context, String host, String passcode, File file) {
        this(context, host, passcode);
        _file = file;
    }

    /**
     * Uses the same source choice as sendUploadMessage: _fileUri when set, otherwise _file. This
     * keeps the reported size and the uploaded bytes from the same source.
     */
    private long getFileSize() {
        long fileSize;
        if(Objects.nonNull(_fileUri)) {
            Log.d(logTag, "Try to get PDF file size.");
            fileSize = FileUtility.getFileSize(_context, _fileUri);
        } else {
            Log.d(logTag, "Try to get image file size.");
            fileSize = _file.length();
        }
        return fileSize;
    }

    /**
     * Plain GET to the capability endpoint with no extra headers and no body.
     */
    private IwbWebApiHttpClient getPathClient() throws MalformedURLException {
        HashMap<String, String> headers = new HashMap<>();
        String uri = String.format("http://%s/api/capability", _host);
        return new IwbWebApiHttpClient("GET", uri,headers, null);
    }

    private IwbWebApiHttpClient getServiceIdClient(String apiPath) throws MalformedURLException {
        HashMap<String, String> headers = new HashMap<>();
        String uri = String.format("http://%s/api%s/services", _host, apiPath);
        return new IwbWebApiHttpClient("POST", uri,headers, null);
    }

    /**
     * Repeats the size check, so this builder throws before the display request if the file
     * exceeds the limit.
     */
    private IwbWebApiHttpClient getServiceDisplayUrlClient(String apiPath, String serviceId) throws MalformedURLException, FCUploaderException.FileSizeOverException, JSONException {

        long fileSize = getFileSize();

        if (fileSize > PDFSenderV1.MAX_FILE_SIZE) {
            throw new FCUploaderException.FileSizeOverException(String.format("Sending file size is over 100MB. %s", _fileUri));
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "pdf");
        // The size goes in as a JSON number here, not as a string.
        jsonObject.put("size", fileSize);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        // The passcode is placed in the Authorization header as-is, with no scheme prefix.
        headers.put("Authorization", this._passcode);
        String uri = String.format("http://%s/api%s/services/%s/display", _host, apiPath, serviceId);

        return new IwbWebApiHttpClient("POST", uri, headers, jsonObject.toString().getBytes());
    }

    /**
     * The PUT carries the raw file bytes, a PDF content type, and a fixed attachment filename.
     */
    private IwbWebApiHttpClient getUploadClient(String uploadUri, byte[] body) throws MalformedURLException {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/pdf");
        headers.put("Authorization", this._passcode);
        headers.put("Content-Disposition", "attachment; filename=\"IWB-Client\"");

        return new IwbWebApiHttpClient("PUT", uploadUri,headers, body);
    }

    /**
     * The DELETE targets the services collection and identifies the service through an "id" field
     * in its JSON body rather than in the URI.
     */
    private IwbWebApiHttpClient getDeleteClient(String apiPath, String serviceId) throws MalformedURLException, JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", serviceId);
        String uri = String.format("http://%s/api%s/services", _host, apiPath);
        return new IwbWebApiHttpClient("DELETE", uri,"application/json;", null, null, jsonObject.toString().getBytes());
    }

    /**
     * Scans the "paths" array for an exact "/v1/storage" entry and returns it. An empty string
     * means the entry was absent. For example, ["/v2/x", "/v1/storage"] returns on the second
     * element, while ["/v1/other"] yields "", which send() rejects. A missing "paths" key throws
     * JSONException.
     */
    private String getPathInfo() throws MalformedURLException, SocketTimeoutException, FCUploaderException.SendFileException, IwbWebApiHttpClient.ConnectionException, JSONException {

        IwbWebApiHttpClient pathClient = getPathClient();
        int resultCode = pathClient.send();
        if (HttpURLConnection.HTTP_OK != resultCode) {
            throw new FCUploaderException.SendFileException(String.format("Failed to access web api.(Status: %d)", resultCode));
        }
        byte[] resultBody = pathClient.getResponseBody();
        String resultString = new String(resultBody);
        JSONObject resultJson = new JSONObject(resultString);

        JSONArray jsonArray = resultJson.getJSONArray("paths");

        for(int i=0; i<jsonArray.length(); ++i) {
            String path = jsonArray.getString(i);

            if(path.equals("/v1/storage")) {
                return "/v1/storage";
            }
        }

        return "";
    }

    /**
     * The size check runs before the service is created. An oversize file therefore leaves
     * serviceId as "" in send(), and no delete is sent.
     */
    private String sendCreateIdMessage(String apiPath) throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {

        long fileSize = getFileSize();

        if (fileSize > PDFSenderV1.MAX_FILE_SIZE) {
            throw new FCUploaderException.FileSizeOverException(String.format("Sending file size is over 100MB. %s", _fileUri));
        }

        try {
            IwbWebApiHttpClient serviceIdClient = getServiceIdClient(apiPath);

            int statusCode = serviceIdClient.send();
            // Service creation expects 200, unlike the 201 the other sender's creation step
            // requires.
            if (HttpURLConnection.HTTP_OK != statusCode) {
                throw new FCUploaderException.SendFileException(String.format("Failed to create file upload space, get error response code(%s)",  statusCode));
            }

            byte[] resultBody = serviceIdClient.getResponseBody();

            String resultString = new String(resultBody);
            JSONObject resultJson = new JSONObject(resultString);
            // The returned id is kept by send() for the display request and the final delete.
            return (String) resultJson.get("id");

        } catch(JSONException | MalformedURLException | IwbWebApiHttpClient.ConnectionException | SocketTimeoutException e) {
            throw new FCUploaderException.SendFileException("UnExpected Exception occur.", e);
        }
    }

    /**
     * Returns the "uri" field of the display response. Its checked exceptions are left for send()
     * to wrap.
     */
    private String sendGetServiceDisplayUrlMessage(String apiPath, String serviceId) throws MalformedURLException, SocketTimeoutException, FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException, IwbWebApiHttpClient.ConnectionException, JSONException {

        IwbWebApiHttpClient displayUrlMessageClient = getServiceDisplayUrlClient(apiPath, serviceId);

        int statusCode = displayUrlMessageClient.send();
        if (HttpURLConnection.HTTP_OK != statusCode) {
            throw new FCUploaderException.SendFileException(String.format("Failed to create file upload space, get error response code(%s)",  statusCode));
        }

        byte[] resultBody = displayUrlMessageClient.getResponseBody();

        String resultString = new String(resultBody);
        JSONObject resultJson = new JSONObject(resultString);
        return (String) resultJson.get("uri");
    }

    private void sendUploadMessage(String uploadUri) throws FCUploaderException.SendFileException {

        byte[] readFileData;
        try {
            if (Objects.nonNull(_fileUri)) {
                readFileData = FileUtility.read(_context, _fileUri);
            } else {
                try (FileInputStream inputStream = new FileInputStream(_file)) {
                    readFileData = FileUtility.read(inputStream);
                }
            }

            IwbWebApiHttpClient uploadClient = getUploadClient(uploadUri, readFileData);
            int statusCode = uploadClient.send();
            if(HttpURLConnection.HTTP_OK != statusCode) {
                throw new FCUploaderException.SendFileException(String.format("Failed to upload file, get error response code(%s)",  statusCode));
            }
        } catch (IOException | IwbWebApiHttpClient.ConnectionException e) {
            // The status-code SendFileException thrown inside the try is not caught here because
            // it is neither type in the multi-catch, so it propagates with its own message.
            throw new FCUploaderException.SendFileException("File upload failed.", e);
        }
    }

    /**
     * Catches every Exception and only logs it, so the finally block in send() can never swap the
     * original outcome for a cleanup error.
     */
    private void sendDeleteMessage(String apiPath, String serviceId) {

        try {
            IwbWebApiHttpClient deleteClient = getDeleteClient(apiPath, serviceId);
            int statusCode = deleteClient.send();
            if(HttpURLConnection.HTTP_OK == statusCode) {
                return;
            }

            Log.e(PDFSenderV1.class.getSimpleName(), String.format("Failed to send delete message, Status:(%d).", statusCode));
        } catch (Exception e) {
            Log.e(PDFSenderV1.class.getSimpleName(), "Failed to send delete message.", e);
        }
    }

    @Override
    public void send() throws FCUploaderException.FileSizeOverException, FCUploaderException.SendFileException {
        // Both start as "" so the finally block can tell how far the sequence got; each stays ""
        // if an earlier step throws.
        String apiPath = "";
        String serviceId = "";
        try {
            apiPath = getPathInfo();

            // Without the storage path, no service URL can be built, so the sequence stops before
            // any service is created.
            if(apiPath.isEmpty()) {
                throw new FCUploaderException.SendFileException("Web api v1 return empty path info.");
            }

            serviceId = sendCreateIdMessage(apiPath);

            // Needs both the path and the id from the previous steps; the returned URI is the PUT
            // target.
            String fileCreateUri = sendGetServiceDisplayUrlMessage(apiPath, serviceId);

            sendUploadMessage(fileCreateUri);

        } catch (MalformedURLException | JSONException | IwbWebApiHttpClient.ConnectionException | SocketTimeoutException e) {
            // FileSizeOverException and SendFileException are not listed here, so they pass
            // through unchanged while the finally block still runs.
            throw new FCUploaderException.SendFileException("Failed to upload file.", e);
        } finally {
            // Release the service only once it has been created
            if(!apiPath.isEmpty() && !serviceId.isEmpty()) {
                sendDeleteMessage(apiPath, serviceId);
            }
        }
    }
}
