/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) HTTP helper: httpGetURL fires a tracking
 * URL by HTTP GET on a thread of its own and drops the answer.
 */
package o7.org.nexage.sourcekit.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {
    public static void httpGetURL(final String url) {
        if (url == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) != -1) {
                        // drop the answer
                    }
                    in.close();
                } catch (IOException e) {
                    Log.e("HttpTools", "GET " + url + ": " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }
}
