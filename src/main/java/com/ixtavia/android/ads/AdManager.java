/*
 * Builds request URLs from the app's package name and reads each response as JSON over HTTP GET.
 * requestConfig and requestAd share get. get rejects a non-200 status with an IOException, reads
 * the body into memory and parses it as a UTF-8 JSON object. The test flag set through setTest is
 * read on every ad request.
 */
package com.ixtavia.android.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the ad server: the configuration and ad requests.
 */
public final class AdManager {

    private static final String SERVER = "http://api.ixtavia.example/";

    /**
     * Whether ad requests ask for test ads.
     */
    static boolean test;

    private AdManager() {
    }

    /**
     * Sets whether ad requests ask for test ads.
     *
     * @param test True for test ads.
     */
    public static void setTest(final boolean test) {
        AdManager.test = test;
    }

    static JSONObject requestConfig(final String packageName) throws IOException, JSONException {
        return get(SERVER + "config?app=" + packageName);
    }

    static JSONObject requestAd(final String packageName) throws IOException, JSONException {
        // The test flag becomes 1 or 0 in the query string.
        return get(SERVER + "ad?app=" + packageName + "&test=" + (test ? 1 : 0));
    }

    private static JSONObject get(final String url) throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read timeouts; when one expires, an IOException leaves get.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The message carries the status and the URL; AdFetchTask and AdRequestTask catch
                // the exception and drop it.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed after a full read; if reading throws, disconnect in finally still releases
            // the connection.
            in.close();
            // Throws JSONException when the body is not a single JSON object.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
