/*
 * Stand-in for the Android support library's ActivityCompat (served only as an AAR, which Maven
 * puts on no class path): the members the project calls, each handed on to the platform's own
 * runtime-permission calls (API 23+).
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
