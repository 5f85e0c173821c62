/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): HTTP GET with the given headers; a 401
 * answer is a FourOhOneException, any other answer from 400 up an IOException.
 */
package llc.ufwa.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import llc.ufwa.exception.FourOhOneException;

public final class WebUtil {

    private WebUtil() {
    }

    public static InputStream doGetInputStream(final URL url, final Map<String, String> headers)
            throws IOException, FourOhOneException {
        return open(url, headers, 0);
    }

    public static String doGet(final URL url, final Map<String, String> headers) throws IOException, FourOhOneException {
        return doGet(url, headers, 0);
    }

    public static String doGet(final URL url, final Map<String, String> headers, final int timeoutMs)
            throws IOException, FourOhOneException {
        try (InputStream in = open(url, headers, timeoutMs)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream open(final URL url, final Map<String, String> headers, final int timeoutMs)
            throws IOException, FourOhOneException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        for (final Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        final int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.disconnect();
            throw new FourOhOneException("401 from " + url);
        }
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " from " + url);
        }
        return connection.getInputStream();
    }
}
