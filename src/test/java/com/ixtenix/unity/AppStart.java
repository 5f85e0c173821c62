/*
 * Starts the app as a launcher would and prints what happened. The application and launcher class
 * come from the manifest through the package manager, and the activity is driven to resumed. Each
 * queued message to the engine is printed as object.method(text). The window is then drawn into a
 * 1080×1920 bitmap and saved as a PNG. The only assertion is that the PNG was written.
 */
package com.ixtenix.unity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: the manifest's launcher activity, under the manifest's application, taken
 * through create, start and resume in Robolectric; prints each message sent to the game and saves a
 * picture of the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The first resolved activity is taken as the launcher; an empty list makes get(0) throw
        // before any activity is built.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher =
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("application: " + context.getClass().getName() + ", launcher: " + launcher.getName());

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work the start posted to the main looper, so messages sent through it are
        // already in the list when it is read.
        ShadowLooper.idleMainLooper();
        List<String[]> messages = UnityPlayer.getMessages();
        System.out.println("messages to the game: " + messages.size());
        for (String[] message : messages) {
            System.out.println("to the game: " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }

        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full 1080×1920 whatever its layout params ask,
        // so it fills the bitmap made below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The buildDirectory system property picks the folder; without it the relative path target
        // is used, against the working directory.
        File file = new File(System.getProperty("buildDirectory", "target"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless; compress returns false when
            // nothing could be encoded.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen: " + file);
    }
}
