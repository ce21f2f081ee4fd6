package es.dradato.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking form POST for the account web services. Call it off the main thread.
 */
public class HttpClient {

    private static final int TIMEOUT = 15000;

    /** The setting es.dradato.web (scheme://host:port) points the web service's URLs at another server; unset, they stay. */
    public static String address(String url) {
        String server = System.getProperty("es.dradato.web");
        return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    /**
     * Sends params form-encoded in UTF-8 and returns the response body, or null when the request
     * fails or the server answers with a non-2xx code.
     */
    public String post(String url, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(address(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            return read(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The response body as UTF-8 text, or null for a non-2xx answer. */
    public static String read(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) return null;

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            result.write(buffer, 0, read);
        }
        in.close();
        return result.toString("UTF-8");
    }
}
