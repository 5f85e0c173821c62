/*
 * Tests TopExceptionHandler and ANRWatchDog against the app's external files folder.
 * installHandler puts a collecting default handler in place before creating TopExceptionHandler,
 * so the tests can see what the handler passes on. One test sends a crash to a loopback TLS server
 * and checks the written trace. Another blocks the main thread until the watchdog writes its
 * traces. The last starts activities over a stored trace and presses each button of the
 * previous-crash dialog in turn.
 */
package com.ixtenix.unity.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class TopExceptionHandlerTest {
    /**
     * Captured when the test instance is built, before installHandler replaces it, so
     * restoreDefaultHandler can put it back.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new ArrayList<Throwable>();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's folder on external storage, which exists on a device once the app has run. */
    private final File appDir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + app.getPackageName() + "/files");

    @Before
    public void installHandler() {
        appDir.mkdirs();
        // This collector must be the default when TopExceptionHandler is constructed; the crash
        // test expects the crash to end up here after the handler has written and reported it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        new TopExceptionHandler(app); // as UnityApplication.onCreate creates it
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    /** The report goes by https (through the Apache client) to its fixed host, here a loopback TLS server. */
    @Test
    public void uncaughtExceptionIsWrittenReportedAndPassedOn() throws Exception {
        LoopbackBackend reports = LoopbackBackend.tls("127.0.0.18", 443);
        try {
            // Any request under the root is answered 204 with an empty body, so the report upload
            // succeeds.
            reports.on("/", 204, "");
            final RuntimeException crash = new IllegalStateException("game over");
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // The bounded join makes the test fail on the assertions rather than hang if the
            // handler never returns.
            crashing.join(10000);

            String trace = new String(Files.readAllBytes(new File(appDir, "O7stacktrace.txt").toPath()));
            assertTrue(trace.startsWith("java.lang.IllegalStateException: game over"));
            List<LoopbackBackend.Request> sent = reports.requestsTo("/rest/data/report/client/v1/exception/Android/");
            // Exactly one report reaches the exception endpoint for one crash.
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).body.contains("java.lang.IllegalStateException: game over"));
            assertEquals(1, passedOn.size());
            assertEquals(crash, passedOn.get(0));
        } finally {
            reports.stop();
        }
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception {
        ANRWatchDog watchDog = new ANRWatchDog(200);
        watchDog.start();
        // The main thread waits here, so the watchdog's tick never runs.
        watchDog.join(10000);

        String traces = new String(Files.readAllBytes(new File(appDir, "O7traces.txt").toPath()));
        assertTrue(traces.contains("Thread: " + Thread.currentThread().getName()));
        assertTrue(traces.contains("blockedMainThreadIsReportedAsAnr"));
        // An ANR writes only the traces file: no crash trace, and nothing is passed to the default
        // handler.
        assertFalse(new File(appDir, "O7stacktrace.txt").exists());
        assertTrue(passedOn.isEmpty());
    }

    /** Starts the activity and gives the previous-crash dialog that its start shows. */
    private AlertDialog startWithPreviousCrash(List<ActivityController<UnityHelper>> started) {
        started.add(Robolectric.buildActivity(UnityHelper.class).setup());
        AlertDialog crashDialog = null;
        // Dialogs from earlier starts stay in getShownDialogs, so isShowing narrows the search to
        // the one on screen. The "Send log" positive button picks out the crash dialog, and the
        // result is null if none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Send log".equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                crashDialog = (AlertDialog) dialog;
            }
        }
        return crashDialog;
    }

    @Test
    public void previousCrashDialogSendsDeletesOrKeepsTheTrace() throws Exception {
        File trace = new File(appDir, "O7stacktrace.txt");
        Files.write(trace.toPath(), "java.lang.IllegalStateException: earlier crash\n".getBytes());
        File unityLog = new File(app.getExternalFilesDir(null), "O7AppLog1.txt");
        Files.write(unityLog.toPath(), "game log\n".getBytes());
        List<ActivityController<UnityHelper>> started = new ArrayList<ActivityController<UnityHelper>>();

        // Neutral closes the dialog and keeps the trace for the next start.
        startWithPreviousCrash(started).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(trace.exists());

        // Send: storage permission first, then the logs go zipped to an e-mail app.
        startWithPreviousCrash(started).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        UnityHelper activity = started.get(1).get();
        // Send first asks for storage permission with request code 1945; granting it through the
        // callback continues the send.
        assertEquals(1945, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1945, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The mail intent is wrapped in a chooser, and its single attachment is a zip holding both
        // the trace and the Unity log.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        List<String> zipped = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(attachments.get(0).getPath()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                zipped.add(e.getName());
            }
        }
        assertTrue(zipped.contains("O7stacktrace.txt"));
        assertTrue(zipped.contains("O7AppLog1.txt"));

        startWithPreviousCrash(started).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Negative deletes the stored trace.
        assertFalse(trace.exists());
        for (ActivityController<UnityHelper> controller : started) {
            controller.pause().stop().destroy();
        }
    }
}
