/*
 * Stand-in for the support library's MultiDex (served only as an AAR): the app's classes are all on one class path
 * here, so there are no secondary dex files to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(final Context context) {
    }
}
