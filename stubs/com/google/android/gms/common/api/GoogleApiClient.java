/*
 * Stand-in for Google Play services' API client (the library is not served as a jar). The game
 * services are not rebuilt: the signed-in player, the scores, the achievements and the play
 * sessions are kept in this app's preferences file SERVICE_STATE. Connecting succeeds for a signed-in
 * player (or the account that the client was built for, which then signs in); otherwise it fails
 * with SIGN_IN_REQUIRED and the sign-in screen (action SIGN_IN_ACTION, answered with the account
 * name under "authAccount") as resolution. Results arrive on the main thread, after the caller returns.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public static final String SERVICE_STATE = "com.google.android.gms.games";
    public static final String SIGN_IN_ACTION = "com.google.android.gms.games.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private String accountName;
        private boolean apiAdded;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apiAdded = true;
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            if (!apiAdded) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Builder builder;
    private boolean connected;
    private long connectedAt;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context.getApplicationContext();
        this.builder = builder;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                SharedPreferences state = context.getSharedPreferences(SERVICE_STATE, Context.MODE_PRIVATE);
                if (builder.accountName != null) {
                    state.edit().putString("player", builder.accountName).commit();
                }
                if (state.getString("player", null) == null) {
                    builder.failedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(SIGN_IN_ACTION)));
                    return;
                }
                connected = true;
                connectedAt = System.currentTimeMillis();
                state.edit().putInt("sessions", state.getInt("sessions", 0) + 1)
                        .putLong("previousSessionStart", state.getLong("sessionStart", connectedAt))
                        .putLong("sessionStart", connectedAt).commit();
                builder.callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            SharedPreferences state = context.getSharedPreferences(SERVICE_STATE, Context.MODE_PRIVATE);
            state.edit().putLong("playTime", state.getLong("playTime", 0) + System.currentTimeMillis() - connectedAt)
                    .commit();
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
