/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) native feature provider: carries out an ad's
 * requests. The phone, SMS, calendar and picture features act only when the feature manager allows them
 * ("tel", "sms", "calendar", "storePicture"); a video opens in a video player, and a page in the built-in
 * browser (MRAIDBrowser).
 */
package o7.org.nexage.sourcekit.mraid.nativefeature;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import o7.org.nexage.sourcekit.mraid.MRAIDBrowser;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MRAIDNativeFeatureProvider {
    private static final String TAG = "MRAIDNativeFeatureProvider";
    private final Context context;
    private final MRAIDNativeFeatureManager nativeFeatureManager;
    /** Set by the owner of an interstitial ad. */
    protected boolean isInterstitial;

    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager nativeFeatureManager) {
        this.context = context;
        this.nativeFeatureManager = nativeFeatureManager;
    }

    public void callTel(String url) {
        if (nativeFeatureManager.isSupported("tel")) {
            start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
    }

    public void sendSms(String url) {
        if (nativeFeatureManager.isSupported("sms")) {
            start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        }
    }

    public void createCalendarEvent(String eventJSON) {
        if (!nativeFeatureManager.isSupported("calendar")) {
            return;
        }
        try {
            JSONObject event = new JSONObject(eventJSON);
            start(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.optString("description"))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location")));
        } catch (JSONException e) {
            MRAIDLog.e(TAG, "bad calendar event " + eventJSON);
        }
    }

    public void storePicture(String url) {
        if (nativeFeatureManager.isSupported("storePicture")) {
            Uri uri = Uri.parse(url);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                    new DownloadManager.Request(uri).setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_PICTURES, uri.getLastPathSegment()));
        }
    }

    public void playVideo(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
    }

    public void openBrowser(String url) {
        start(new Intent(context, MRAIDBrowser.class).putExtra(MRAIDBrowser.URL, url));
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MRAIDLog.e(TAG, "nothing opens " + intent);
        }
    }
}
