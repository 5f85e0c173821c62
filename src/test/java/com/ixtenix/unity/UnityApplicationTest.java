/*
 * Checks the application before any activity exists: its crash handler is installed and its
 * attribution start is logged. Once the launcher activity is resumed, it is published as
 * UnityApplication.nativeActivity. An uncaught exception on another thread then ends up as a stack
 * trace in the app's external files folder. Destroying the activity clears the published
 * reference.
 */
package com.ixtenix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixtenix.unity.exceptions.TopExceptionHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The manifest's application, as it is before the launcher activity starts and then. */
@RunWith(RobolectricTestRunner.class)
public class UnityApplicationTest {

    @Test
    public void theCrashHandlerAndAttributionAreSetUpBeforeTheStartAndACrashIsReported() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UnityApplication);
        // Same instance, not only the same type: the handler the application keeps is the one
        // every thread falls back to.
        assertSame(UnityApplication.getTopExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler);
        // the manifest names no environment: the sandbox
        assertEquals("started in the sandbox environment", ShadowLog.getLogsForTag("Adjust").get(0).msg);

        ActivityController<UnityHelper> controller = Robolectric.buildActivity(UnityHelper.class).setup();
        assertSame(controller.get(), UnityApplication.nativeActivity);
        File appDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        // Created first so the trace file has a folder to be written into.
        appDir.mkdirs();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("game over");
        });
        crashing.start();
        // The default handler runs on the dying thread before it ends, so after join the trace
        // file is complete and can be read.
        crashing.join();
        String trace = new String(Files.readAllBytes(new File(appDir, "O7stacktrace.txt").toPath()));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: game over"));

        // Destroy must drop the published activity, or later code would reach a dead one through
        // the static field.
        controller.pause().stop().destroy();
        assertNull(UnityApplication.nativeActivity);
    }
}
