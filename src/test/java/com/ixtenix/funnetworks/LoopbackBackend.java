package com.ixtenix.funnetworks;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventTable;
import com.ixtenix.unity.UnityHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * A loopback HTTP server for the servers the code talks to: it keeps each request and answers it
 * as a test says. As the FunNetworks backend it also starts the app pointed at it: the grid and
 * ping URL prefixes are set to this server between onCreate and the grid check. It also holds the
 * steps several tests share.
 */
public class LoopbackBackend {

    /** A request the server received. */
    public static class Request {
        public final String method;
        public final String uri;
        public final String contentType;
        public final String body;

        Request(String method, String uri, String contentType, String body) {
            this.method = method;
            this.uri = uri;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Answers one request: the status and body to send. */
    public interface Answer {
        Object[] answer(Request request) throws Exception;
    }

    private final HttpServer server;
    public final List<Request> requests = new ArrayList<Request>();
    public ActivityController<UnityHelper> controller;

    public LoopbackBackend() throws IOException {
        this(0);
    }

    /** On this port of 127.0.0.1; 0 takes a free one. */
    public LoopbackBackend(int port) throws IOException {
        this("127.0.0.1", port);
    }

    /** On this port of a loopback address of this machine. */
    public LoopbackBackend(String address, int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress(address, port), 0));
    }

    private LoopbackBackend(HttpServer server) {
        this.server = server;
        server.start();
    }

    /**
     * Over TLS, on this port of a loopback address (for the fixed https hosts that the hosts file maps there), with
     * the certificate of surefire's trust store (src/test/resources/loopback.p12), which the JVM trusts.
     */
    public static LoopbackBackend tls(String address, int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new LoopbackBackend(server);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers requests under the path; answer gives {status, String or byte[] body}. */
    public void on(String path, final Answer answer) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                            exchange.getRequestHeaders().getFirst("Content-Type"),
                            new String(readAll(exchange.getRequestBody()), "UTF-8"));
                    synchronized (requests) {
                        requests.add(request);
                    }
                    Object[] reply = answer.answer(request);
                    byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : String.valueOf(reply[1]).getBytes("UTF-8");
                    exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Always the same reply. */
    public void on(String path, final int status, final Object body) {
        on(path, new Answer() {
            @Override
            public Object[] answer(Request request) {
                return new Object[] {status, body};
            }
        });
    }

    public List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.uri.startsWith(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** The start (create, start, resume) with the grid backend at this server. */
    public UnityHelper startApp() {
        return startApp(null);
    }

    /** The start, with beforeGridCheck run after onCreate (the grid check is still pending). */
    public UnityHelper startApp(Runnable beforeGridCheck) {
        controller = Robolectric.buildActivity(UnityHelper.class).create();
        FunNetworks.setGridURLPrefix(url("/grid/Android"));
        FunNetworks.setPingURLPrefix(url("/ping"));
        if (beforeGridCheck != null) {
            beforeGridCheck.run();
        }
        controller.start().resume().visible();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        waitUntil(10000, condition);
    }

    /** Runs the main looper until the condition holds (timeoutMillis at most). */
    public static void waitUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The BigQuery events the app has stored, oldest first (max at most); empty when none. */
    public static List<BigQueryEvent> storedEvents(Context context, int max) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("bigquery.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            List<BigQueryEvent> events = BigQueryEventTable.queryEvents(max, db);
            return events == null ? new ArrayList<BigQueryEvent>() : events;
        } finally {
            db.close();
        }
    }

    /** A tap (down, then up) at x, y in the view. */
    public static void tap(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The web view in the named field of owner (declared by that class), once it has been given a page. */
    public static WebView loadedWebView(final Object owner, Class<?> declaring, String name) throws Exception {
        final Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                WebView page = (WebView) field.get(owner);
                return page != null && shadowOf(page).getLastLoadedUrl() != null;
            }
        });
        return (WebView) field.get(owner);
    }

    /** Runs the service that the intent was handed to, as the system would, to its end. */
    public static void runStartedService(Intent intent) throws Exception {
        Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        final ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(controller.get()).isStoppedBySelf();
            }
        });
    }

    /** A market app that opens the app's store page. */
    public static void addMarketApp(Context context) {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), market);
    }

    public static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(s.getBytes("UTF-8"));
        gz.close();
        return out.toByteArray();
    }

    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
