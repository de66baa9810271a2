/*
 * Stand-in for Google's token service (a sign-in service, not rebuilt here): the token it hands
 * out names the account it was asked for, so that the API server stand-in can tell who signed in.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URLEncoder;

public class GoogleAuthUtil {

    public static final String KEY_REQUEST_VISIBLE_ACTIVITIES = "request_visible_actions";

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        // The scope and extras are ignored and no request is made, whereas Google Play services
        // fetches a token for the scope.
        return "google-stand-in." + URLEncoder.encode(accountName, "utf-8");
    }
}
