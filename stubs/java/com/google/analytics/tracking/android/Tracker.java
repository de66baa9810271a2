/*
 * Stand-in for Google Analytics v2's tracker: page views are only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String screenName) {
        Log.v("Analytics", trackingId + " view " + screenName);
    }
}
