/*
 * Stand-in for Google Cloud Messaging (a push service, not rebuilt here): register hands out a
 * fresh registration id; messages reach the app as the broadcasts DordanoReceiver takes.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on each call, unlike the real shared instance.
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "gcm-stand-in-" + UUID.randomUUID();
    }
}
