// Stand-in for the Maynstall HTTP client library's MaynstallClient (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Posts requests over HTTP (java.net) to one server and hands each reply to a new instance of the
 * request's response class.
 */
public class MaynstallClient {

    private final String host;
    private final int port;
    private final String scheme;
    private Object data;
    private int attemptsOnConnectError = 1;

    public MaynstallClient(String host, int port, String scheme) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
    }

    public MaynstallClient(URL url) {
        this(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), url.getProtocol());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** How often a request is sent when the server cannot be reached (at least once). */
    public void setAttemptsOnConnectError(int attempts) {
        this.attemptsOnConnectError = attempts;
    }

    public IMaynstallResponse execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
        String uri = null;
        if (request instanceof IMaynstallRequestWithURI) {
            uri = ((IMaynstallRequestWithURI) request).getAbsoluteURI(this);
        }
        URL url = uri != null ? new URL(uri) : new URL(scheme, host, port, request.getRelativeURL());

        IMaynstallResponse response;
        try {
            response = (IMaynstallResponse) request.getResponseClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Error preparing for response [" + request.getResponseClass().getName() + "]", e);
        }

        for (int attempt = 1;; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) openURLConnection(url);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                ConnectionRequest out = new ConnectionRequest(connection);
                request.toWire(out);
                out.send();
                connection.getResponseCode();
            } catch (ConnectException e) {
                connection.disconnect();
                if (attempt >= attemptsOnConnectError) {
                    throw e;
                }
                request.setAttemptRetry(true);
                continue;
            }
            ConnectionResponse reply = new ConnectionResponse(connection);
            if (reply.getResponseCode() >= 400) {
                // kept before the response releases the connection
                reply.errorBody();
            }
            try {
                response.fromWire(reply);
            } catch (IOException e) {
                // A reply with an error code that the response refused becomes an
                // HttpErrorResponse carrying the server's error text.
                if (reply.getResponseCode() == 200) {
                    throw e;
                }
                String text = reply.errorText();
                throw new HttpErrorResponse(reply.getResponseCode(), e.getMessage() + (text.length() > 0 ? ": " + text : ""), e);
            }
            return response;
        }
    }

    protected URLConnection openURLConnection(URL url) throws IOException {
        return url.openConnection();
    }

    private static class ConnectionRequest implements IHttpConnectionRequest {

        private final HttpURLConnection connection;
        private byte[] data;
        private OutputStream out;

        ConnectionRequest(HttpURLConnection connection) {
            this.connection = connection;
        }

        public void setReadTimeout(int timeout) {
            connection.setReadTimeout(timeout);
        }

        public void setRequestProperty(String key, String value) {
            // java.net sets Content-Length itself; a given length streams the body unbuffered.
            if ("Content-Length".equalsIgnoreCase(key)) {
                connection.setFixedLengthStreamingMode(Long.parseLong(value));
            } else {
                connection.setRequestProperty(key, value);
            }
        }

        public OutputStream getOutputStream() throws IOException {
            if (out == null) {
                out = connection.getOutputStream();
            }
            return out;
        }

        public boolean acceptsByteArray() {
            return true;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        void send() throws IOException {
            if (data != null) {
                connection.setFixedLengthStreamingMode(data.length);
                getOutputStream().write(data);
            }
            getOutputStream().close();
        }
    }

    private static class ConnectionResponse implements IHttpConnectionResponse {

        private final HttpURLConnection connection;
        private byte[] error;

        ConnectionResponse(HttpURLConnection connection) {
            this.connection = connection;
        }

        /** The error body as text, without markup, or "" for none. */
        String errorText() throws IOException {
            return new String(errorBody(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }

        private byte[] errorBody() throws IOException {
            if (error == null) {
                InputStream in = connection.getErrorStream();
                error = in == null ? new byte[0] : in.readNBytes(64 * 1024);
                if (in != null) {
                    in.close();
                }
            }
            return error;
        }

        public String getHeaderField(String name) {
            return connection.getHeaderField(name);
        }

        public int getResponseCode() throws IOException {
            return connection.getResponseCode();
        }

        public String getResponseMessage() throws IOException {
            return connection.getResponseMessage();
        }

        public InputStream getInputStream() throws IOException {
            if (connection.getResponseCode() >= 400) {
                return new ByteArrayInputStream(errorBody());
            }
            return connection.getInputStream();
        }

        public void cleanup() {
            connection.disconnect();
        }
    }
}
