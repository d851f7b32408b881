/*
 * Performs one blocking HTTP request and keeps the response body for the caller. The constructors
 * fix the method, URL, optional Basic credentials, content type, extra headers and body. send then
 * builds a connection, writes the body, reads the status and the whole response into memory, and
 * disconnects whenever a connection was created. HTTPS connections get their socket factory and
 * hostname verifier from this class. Failures other than a timeout surface as ConnectionException,
 * so callers handle two checked types.
 */
package jp.co.velralio.tinyboard.fcuploader;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class IwbWebApiHttpClient {
    /**
     * Extra request headers, applied after the built-in ones, so a same-named entry here replaces
     * Content-Type, Content-Length or Authorization.
     */
    private Map<String, String> _header = new HashMap<>();

    private String _basicAuthId;
    private String _basicAuthPassword;
    private String _contentType;
    private String _method;
    private byte[] _requestBody;
    private URL _url;
    private byte[] _responseBody;

    /**
     * Builds the URL as https, the host, a colon, the port and then path, so path should begin
     * with a slash.
     */
    public IwbWebApiHttpClient(String method, String host, String path, String port, String contentType, String id, String pass, byte[] requestBody) throws MalformedURLException {
        this(method, "https://" + host + ":" + port + path, contentType, id, pass, requestBody);
    }

    public IwbWebApiHttpClient(String method, String url, String contentType, String id, String pass, byte[] requestBody) throws MalformedURLException {
        _contentType = contentType;
        _basicAuthId = id;
        _basicAuthPassword = pass;
        _requestBody = requestBody;

        _url = new URL(url);
        _method = method;
    }

    /**
     * Leaves credentials and content type null, so neither Authorization nor Content-Type is added
     * by default, and then swaps in the given header map; a null map would make the header loop
     * throw.
     */
    public IwbWebApiHttpClient(String method, String url, Map<String, String> header, byte[] requestBody) throws MalformedURLException {
        this(method, url, null, null, null, requestBody);
        _header = header;
    }


    private HttpURLConnection createUrlConnection() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection(Proxy.NO_PROXY);

        // Credentials are sent up front as Basic id:password in Base64 without line breaks; a null
        // password is formatted as the text null.
        if (!Objects.isNull(_basicAuthId)) {
            final String authFormat = "%s:%s";
            StringBuffer authString = new StringBuffer("Basic ");

            String user = String.format(authFormat, _basicAuthId, _basicAuthPassword);
            authString.append(Base64.encodeToString(user.getBytes(), Base64.NO_WRAP));
            connection.addRequestProperty("Authorization", authString.toString());
        }

        // Connect and read each wait at most 10 seconds; going over raises SocketTimeoutException,
        // which send rethrows unchanged.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        connection.setRequestMethod(_method);

        if (!Objects.isNull(_contentType)) {
            connection.setRequestProperty("Content-Type", _contentType);
        }

        if (!Objects.isNull(_requestBody)) {
            connection.setRequestProperty("Content-Length", String.valueOf(_requestBody.length));
        }

        for (String key : _header.keySet()) {
            connection.setRequestProperty(key, _header.get(key));
        }

        connection.setDoInput(true);
        // GET requests open no output stream; every other method allows send to write a body.
        if (_method.equals("GET")) {
            connection.setDoOutput(false);
        } else {
            connection.setDoOutput(true);
        }

        // Only https URLs get the custom TLS setup, and the HttpsURLConnection cast below relies
        // on this check.
        String protocol = _url.getProtocol();

        // SSL接続の場合は証明書を設定
        if ("https".equals(protocol)) {

            SSLContext ctx = createSSLContext();


            HttpsURLConnection con = (HttpsURLConnection) connection;
            // SSLSocketFactoryを取得(sslContextは任意)
            SSLSocketFactory socketFactory = ctx.getSocketFactory();
            // HttpsURLConnectionに接続
            con.setSSLSocketFactory(socketFactory);


            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            };

            con.setHostnameVerifier(hostnameVerifier);

        }

        return connection;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, buffering the whole response in memory. For
     * error statuses HttpURLConnection.getInputStream throws, so send then reports a
     * ConnectionException instead of returning the status code.
     */
    private void setFileSendResultToResponseBody(HttpURLConnection connection) throws IOException {
        InputStream is = connection.getInputStream();

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        int readBytes;
        int bufferLength = 4096;
        byte[] buffer = new byte[bufferLength];

        while((readBytes = is.read(buffer, 0, bufferLength)) != -1) {
            byteOutputStream.write(buffer, 0, readBytes);
        }

        byteOutputStream.flush();
        _responseBody = byteOutputStream.toByteArray();
    }

    // 証明書はすべて許可する
    protected SSLContext createSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
        final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override
            public X509Certificate[] getAcceptedIssuers() { return null; }
        }};

        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, trustAllCerts, null);

        return ctx;
    }

    public byte[] getResponseBody() {
        return _responseBody;
    }

    /**
     * Returns the HTTP status code, or throws. The steps run in order: connect, write the body,
     * read the status, read the body, because asking for the response completes the request.
     */
    public int send() throws SocketTimeoutException, ConnectionException {
        int statusCode = -1;
        HttpURLConnection connection = null;
        try {
            connection = createUrlConnection();
            connection.connect();

            if (_requestBody != null) {
                try (DataOutputStream writer = new DataOutputStream(connection.getOutputStream())) {
                    writer.write(_requestBody);
                    writer.flush();
                }
            }

            statusCode = connection.getResponseCode();
            setFileSendResultToResponseBody(connection);


            // getContentLength is -1 when the server declares no length, so this check only fires
            // when a declared length exceeds the bytes read, e.g. 5000 declared but 3000 read.
            boolean isDataLost = connection.getContentLength() > _responseBody.length;
            if (isDataLost){
                throw new ConnectionException("Response data may has been lost.");
            }

        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (ConnectionException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ConnectionException("Unexpected Exception happen.", e);
        } finally {
            if (Objects.nonNull(connection)) {
                connection.disconnect();
            }
        }

        return statusCode;
    }

    /**
     * A non-static inner class, so instances are created only through a client instance.
     */
    public class ConnectionException extends Exception {
        ConnectionException(String message) {
            super(message);
        }

        ConnectionException(String message, Exception e) {
            super(message, e);
        }
    }
}
