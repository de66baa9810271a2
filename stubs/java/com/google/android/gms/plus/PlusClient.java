/*
 * Stand-in for Google+ sign-in (a sign-in service, not rebuilt here). connect() signs in with the
 * first "com.google" account in the device's AccountManager and calls onConnected, or, with no
 * such account, reports a failure without resolution; both on the main thread, as the real
 * client does.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private String accountName;

    PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts.length == 0) {
                    accountName = null;
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
                } else {
                    accountName = accounts[0].name;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        if (accountName != null) {
            accountName = null;
            callbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /**
     * Empty here, so the next connect again takes the first account, whereas the real call clears
     * the saved default account.
     */
    public void clearDefaultAccount() {
    }

    public String getAccountName() {
        return accountName;
    }

    public static class Builder {
        private final Context context;
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * The scopes are ignored here; the real builder applies them to the client.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(context, callbacks, failedListener);
        }
    }
}
