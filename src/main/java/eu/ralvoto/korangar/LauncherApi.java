/*
 * Sends JSON requests to the launcher server and opens download connections. Each connection
 * carries the client key header, and a Bearer session header when a session is set. call gets its
 * headers through openArtifact, so both paths send the same credentials. setSession may run on
 * another thread, hence the volatile field. Failures surface as ApiException for API answers
 * outside 2xx and as DownloadLoginRequired when a download answers 401.
 */
package eu.ralvoto.korangar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Calls to the launcher server and artifact downloads, sent with the client key and the session. */
final class LauncherApi {
    private static final String CLIENT_KEY_HEADER = "X-Client-Key";

    /** A non-2xx answer of the launcher API, with the server's error text as its message. */
    static final class ApiException extends Exception {
        /**
         * The HTTP status of the refused answer, such as 401 for a session the server no longer
         * accepts.
         */
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The server asked for a login that the launcher no longer has. */
    static final class DownloadLoginRequired extends IOException {
        DownloadLoginRequired() {
            super("login required");
        }
    }

    private final Channel channel;
    private final String clientKey;
    private volatile String session;

    LauncherApi(Channel channel, String clientKey, String session) {
        this.channel = channel;
        this.clientKey = clientKey;
        this.session = session;
    }

    boolean hasSession() {
        return session != null;
    }

    void setSession(String session) {
        this.session = session;
    }

    /**
     * Returns the parsed JSON answer; an empty body, as from a 204, gives an empty object. A
     * non-2xx answer throws ApiException with the body's "error" field, or with "HTTP 404" and the
     * like when that field is absent. A body that is not JSON throws from the parser instead. The
     * connection is disconnected on every path.
     */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = openArtifact(channel.api + path);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // getErrorStream can return null when the server sent no body; read turns that into
            // the empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!ok) {
                throw new ApiException(status, answer.optString("error", "HTTP " + status));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    HttpURLConnection openArtifact(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty(CLIENT_KEY_HEADER, clientKey);
        // The volatile field is read once, so the check and the header use the same value even if
        // setSession runs meanwhile.
        String current = session;
        if (current != null) {
            connection.setRequestProperty("Authorization", "Bearer " + current);
        }
        return connection;
    }

    static int artifactStatus(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Being an IOException, this can leave through any method that declares IOException; every
        // other status, errors included, is returned for the caller to check.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new DownloadLoginRequired();
        }
        return status;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
