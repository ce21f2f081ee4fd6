package es.dradato.utils;

import java.net.HttpURLConnection;
import java.net.URL;

import es.dradato.util.HttpClient;

/**
 * Blocking GET for the profile web service. Call it off the main thread.
 */
public class HttpFetcher {

    private static final int TIMEOUT = 15000;

    /**
     * Returns the response body as UTF-8 text, or null when the request fails or the server
     * answers with a non-2xx code.
     */
    public String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpClient.address(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");

            return HttpClient.read(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
