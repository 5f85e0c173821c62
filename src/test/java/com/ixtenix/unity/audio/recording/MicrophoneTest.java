/*
 * Exercises the microphone side of UnityHelper's audio manager under Robolectric. Each test either
 * scripts what ShadowAudioRecord hears or grants or denies RECORD_AUDIO, then starts the activity
 * through start() and calls acquireMicrophone. Recording runs off the test thread, so the tests
 * poll with LoopbackBackend.waitUntil or sleep loops before reading getData or
 * isMicrophoneAcquired. The permission tests instead click the dialog buttons and deliver
 * onRequestPermissionsResult by hand. tearDown shares the controller field with start() and clears
 * the static audio source so one test's script cannot feed the next.
 */
package com.ixtenix.unity.audio.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    private ActivityController<UnityHelper> controller;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // The controller is null when a test fails before start(); the isDestroyed check keeps the
        // pause-stop-destroy chain off an activity that has already finished.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private UnityHelper start() {
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs whatever it posted while starting, so the audio manager and views are ready once it
        // returns.
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String engineLabel(UnityHelper app) {
        // Walks the fixed tree holder → UnityPlayer → first child TextView. The tests compare this
        // label before and during a dialog and expect it to end in "paused" while the game is
        // held.
        ViewGroup holder = (ViewGroup) app.findViewById(R.id.unityPlayerHolder);
        return ((TextView) ((UnityPlayer) holder.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Once five seconds' ring has wrapped, the game gets the newest 49 chunks in order, then none. */
    @Test
    public void aWrappedBufferGivesTheNewestChunksInOrder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // sixty chunks, each at its own level, then silence
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each read takes the next counter value. The read after the sixtieth returns 0,
                // which marks that all sixty chunks have been delivered.
                int chunk = reads.getAndIncrement();
                if (chunk >= 60) {
                    return 0;
                }
                // Every sample of chunk n is n, so a chunk's first float sample, n / 32767,
                // identifies which chunk came out.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) chunk);
                return sizeInShorts;
            }
        });
        UnityAudioManager mic = start().getAudioManager();

        mic.acquireMicrophone();
        // More than 60 reads means the empty read has happened, so chunks 0 to 59 are all in the
        // ring before it is drained.
        LoopbackBackend.waitUntil(() -> reads.get() > 60);
        // Sixty chunks into a ring of 49 drop the oldest 60 − 49 = 11. The first getData therefore
        // returns chunk 11, and each later call returns the next one, up to 59.
        for (int chunk = 11; chunk < 60; chunk++) {
            assertEquals(chunk / (float) Short.MAX_VALUE, mic.getData()[0], 1e-9);
        }
        // Once the 49 chunks have been taken, getData answers with a zero-length array.
        assertEquals(0, mic.getData().length);
    }

    @Test
    public void grantedMicrophoneRecordsIntoTheBufferUntilThePause() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a microphone hearing a constant half-scale level, one read per 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // 16384 is half scale: 16384 / 32767 ≈ 0.5 after conversion.
                    audioData[offsetInShorts + i] = 16384;
                }
                return sizeInShorts;
            }
        });
        final UnityAudioManager mic = start().getAudioManager();

        mic.acquireMicrophone();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mic.isMicrophoneAcquired();
            }
        });
        float[] chunk = new float[0];
        // getData gives an empty array until a chunk has been recorded, so it is polled every 20
        // ms.
        while (chunk.length == 0) {
            Thread.sleep(20);
            chunk = mic.getData();
        }
        assertEquals(16000, mic.getMicrophoneSampleRate());
        // 1600 samples at 16000 Hz make 100 ms of audio per chunk.
        assertEquals(1600, chunk.length);
        assertEquals(16384f / Short.MAX_VALUE, chunk[chunk.length - 1], 1e-6);

        // Pausing releases the microphone off the test thread, hence the wait for the flag to
        // drop.
        controller.pause();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !mic.isMicrophoneAcquired();
            }
        });
        // while paused the game can't take it again
        mic.acquireMicrophone();
        // The looper run and the sleep give a wrongly accepted acquisition time to show before the
        // flag is checked.
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        assertFalse(mic.isMicrophoneAcquired());
    }

    @Test
    public void withoutThePermissionTheDialogAsksAndARefusalLeadsToTheAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        UnityHelper app = start();

        app.getAudioManager().acquireMicrophone();
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // OK dismisses the dialog and issues the system request; nothing is acquired while the
        // request is pending.
        ask.findViewById(R.id.o7_permission_ok_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertFalse(ask.isShowing());
        assertFalse(app.getAudioManager().isMicrophoneAcquired());

        // Robolectric shows no system prompt, so the refusal is delivered by calling the callback
        // with the recorded request code.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.findViewById(R.id.o7_permission_settings_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(explanation.isShowing());
    }

    @Test
    public void permissionDialogsPauseTheGameWhileShownAndResumeItAfter() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        UnityHelper app = start();
        String running = engineLabel(app);

        // With the permission denied, checkPermission returns false at once, and the dialog
        // appears once the looper has run.
        assertFalse(app.checkPermission("Microphone"));
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(engineLabel(app).endsWith("paused"));
        // asked again while it shows: still the one dialog
        app.checkPermission("Microphone");
        ShadowLooper.idleMainLooper();
        assertSame(ask, ShadowDialog.getLatestDialog());

        ask.findViewById(R.id.o7_permission_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(running, engineLabel(app));

        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The explanation dialog after the refusal pauses the game again, and its cancel button
        // resumes it just as OK did.
        assertTrue(engineLabel(app).endsWith("paused"));
        ShadowDialog.getLatestDialog().findViewById(R.id.o7_permission_cancel_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(running, engineLabel(app));
    }
}
