package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Connects the game services client and runs the sign-in. A player who signed in before is connected
 * again at start without any screen; otherwise the sign-in screen opens when the player asks for it,
 * or by itself for at most the set number of automatic attempts. The listener hears of each sign-in
 * and of each failed sign-in or sign-out.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Request code of the sign-in screen. */
    public static final int RC_RESOLVE = 9001;

    private static final String TAG = "GameHelper";
    private static final String PREFS = "GameHelper";
    private static final String KEY_SIGNED_IN = "signedIn";
    private static final String KEY_AUTO_SIGN_IN_ATTEMPTS = "autoSignInAttempts";

    private Activity activity;
    GoogleApiClient apiClient;
    private GameHelperListener listener;
    private boolean debugLog;
    private int maxAutoSignInAttempts = 3;
    private boolean userInitiatedSignIn;

    /** clients: 1 = games, the only client there is. */
    public GameHelper(Activity activity, int clients) {
        this.activity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        apiClient = new GoogleApiClient.Builder(activity, this, this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        if (prefs().getBoolean(KEY_SIGNED_IN, false)
                || prefs().getInt(KEY_AUTO_SIGN_IN_ATTEMPTS, 0) < maxAutoSignInAttempts) {
            log("connecting on start");
            apiClient.connect();
        }
    }

    public void onStop() {
        apiClient.disconnect();
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        userInitiatedSignIn = true;
        if (apiClient.isConnected()) {
            onConnected(null);
        } else {
            apiClient.connect();
        }
    }

    /** Signs the player out; the listener hears it as a failed sign-in. */
    public void signOut() {
        if (apiClient.isConnected()) {
            Games.signOut(apiClient);
            apiClient.disconnect();
        }
        // a client without the last account, so the next sign-in asks for one again
        apiClient = new GoogleApiClient.Builder(activity, this, this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
        prefs().edit().putBoolean(KEY_SIGNED_IN, false).commit();
        listener.onSignInFailed();
    }

    /** Handles the sign-in screen's answer: the account it gives is connected. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            String account = data == null ? null : data.getStringExtra("authAccount");
            apiClient = new GoogleApiClient.Builder(activity, this, this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES).setAccountName(account).build();
            apiClient.connect();
        } else {
            log("sign-in screen cancelled: " + resultCode);
            userInitiatedSignIn = false;
            listener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        log("signed in");
        userInitiatedSignIn = false;
        prefs().edit().putBoolean(KEY_SIGNED_IN, true).commit();
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        int attempts = prefs().getInt(KEY_AUTO_SIGN_IN_ATTEMPTS, 0);
        if (result.hasResolution() && (userInitiatedSignIn || attempts < maxAutoSignInAttempts)) {
            if (!userInitiatedSignIn) {
                prefs().edit().putInt(KEY_AUTO_SIGN_IN_ATTEMPTS, attempts + 1).commit();
            }
            log("opening the sign-in screen");
            try {
                result.startResolutionForResult(activity, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
                log("sign-in screen could not open, connecting again");
                apiClient.connect();
            }
            return;
        }
        log("sign-in failed: " + result.getErrorCode());
        userInitiatedSignIn = false;
        prefs().edit().putBoolean(KEY_SIGNED_IN, false).commit();
        listener.onSignInFailed();
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
