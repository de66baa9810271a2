/*
 * Drives the app's push handling under Robolectric. Each test sends a message-receive broadcast
 * built by push, then polls with AppTest.waitFor, because the app handles it off the test thread.
 * It then reads back the web view, the posted notification and the saved preferences. The second
 * test checks that the registration id saved at start-up goes out as a header on API requests and
 * is kept across a later start.
 */
package com.dordano;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Callers add the n and e extras where a test needs them; url, title and subtitle are always
     * set.
     */
    static Intent push(String url) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("url", url)
                .putExtra("title", "Jazz tonight").putExtra("subtitle", "Doors at eight");
    }

    /**
     * Reads notification id 1 only, so after each later push it returns the intent of whatever the
     * app last posted under that id.
     */
    static Intent opened(NotificationManager notifications) {
        Notification shown = shadowOf(notifications).getNotification(1);
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageNotifiesEvaluatesAndPostsItsNotification() {
        HomeActivity home = AppTest.startHome();
        MyApplication app = AppTest.app();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.sendBroadcast(push("/events/jazz-night/").putExtra("n", "[\"/recommended/\"]")
                .putExtra("e", "document.title = 'new';"));
        AppTest.waitFor("the notify", () -> home.contentFragment.dirty);
        // The e extra runs in the page wrapped in a 1 ms setTimeout, as this javascript: URL
        // shows.
        assertEquals("javascript:(setTimeout(function() {document.title = 'new';}, 1))",
                shadowOf(home.contentFragment.webView).getLastLoadedUrl());
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Jazz tonight", shadowOf(shown).getContentTitle());
        assertEquals(SimpleActivity.class.getName(), opened(notifications).getComponent().getClassName());
        assertEquals("dordano:///events/jazz-night/", opened(notifications).getDataString());

        app.sendBroadcast(push("dordano:/"));
        AppTest.waitFor("the home notification", () -> opened(notifications).getComponent().getClassName()
                .equals(HomeActivity.class.getName()));

        app.sendBroadcast(push("action:apiserver:http://127.0.0.1:9"));
        AppTest.waitFor("the switch", () -> "http://127.0.0.1:9".equals(AppTest.prefs().getString("api_base", null)));
        assertEquals("dordano:///recommended/", opened(notifications).getDataString());
    }

    @Test
    public void homeRegistersForPushOnceAndRequestsCarryTheToken() {
        HomeActivity home = AppTest.startHome();
        // Registration runs after HomeActivity starts, so the id is absent until it finishes.
        AppTest.waitFor("the registration", () -> AppTest.prefs().getString("gcm_reg_id", null) != null);
        String id = AppTest.prefs().getString("gcm_reg_id", null);

        home.contentFragment.load(true);
        AppTest.waitFor("a request with the token", () -> {
            // The server adds to requests from its own threads, so the list is read under its
            // lock.
            synchronized (AppTest.server().requests) {
                return AppTest.server().requests.stream().anyMatch(r -> id.equals(r.headers.getFirst("X-Dordano-PushToken"))
                        && "google-cloud".equals(r.headers.getFirst("X-Dordano-PushEnvironment")));
            }
        });
        // register returns a new random id on each call, so an unchanged id shows that the second
        // start did not register again.
        AppTest.startHome();
        assertEquals(id, AppTest.prefs().getString("gcm_reg_id", null));
    }
}
