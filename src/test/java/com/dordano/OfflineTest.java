/*
 * Tests saving an event for offline use through the page script's interface, the OfflineService
 * sync that fills the offline cache, and that saved ids survive a restart. The sync runs by
 * calling onHandleIntent directly on the test thread, so its results can be checked at once.
 * Service starts are drained first, so the start under test is the only one queued.
 */
package com.dordano;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /** Calls the page script's interface, as the event page's buttons do. */
    static void script(FlexibleWebView webView, String method, String id) throws Exception {
        // The object registered under _dordanoInterface is found through the shadow web view. Its
        // method is called reflectively, with setAccessible so a non-public class can still be
        // invoked.
        Object js = shadowOf(webView).getJavascriptInterface("_dordanoInterface");
        Method m = js.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(js, id);
    }

    @Test
    public void savedEventsAreSyncedKeptAndListed() throws Exception {
        SimpleActivity activity = AppTest.open("dordano:///events/jazz-night/");
        FlexibleFragment page = activity.contentFragment;
        AppTest.waitFor("the event page", () -> AppTest.html(page.webView) != null);
        MyApplication app = AppTest.app();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the syncs that started with the activity
        }

        // storeOffline adds the id to the saved set at once. The sync start follows later, from
        // the notice for /yours/.
        script(page.webView, "storeOffline", "jazz-night");
        assertTrue(app.getOfflineEvents().contains("jazz-night"));
        AppTest.waitFor("the notify of /yours/", () -> shadowOf(app).peekNextStartedService() != null);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(OfflineService.class.getName(), sync.getComponent().getClassName());

        OfflineService service = Robolectric.setupService(OfflineService.class);
        // Runs synchronously on the test thread with the intent that was queued.
        service.onHandleIntent(sync);
        ApiCache cache = new ApiCache(app);
        assertEquals("Jazz Night", cache.getObject("/events/jazz-night/", true).data.getString("title", null));
        assertEquals("Saved events", cache.getObject("/yours/", true).data.getArray("sections").getObject(0).getString("title", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sync leaves no notification posted.
        assertEquals(0, shadowOf(notifications).size());
        // a pointer that names nothing in the synced list, whose offline entries are arrays
        assertNull(new ApiFetcher(null, app).cachedData("dordano:///yours/#nothing").data);

        // a page whose version has not changed is not fetched again
        int fetches = AppTest.count("/mobile/ios2/events/jazz-night/");
        service.onHandleIntent(sync);
        assertEquals(fetches, AppTest.count("/mobile/ios2/events/jazz-night/"));

        // the saved ids outlive the process, and the home screen starts on /yours/ listing them
        AppTest.newProcess();
        // onCreate is called by hand because newProcess only cleared static fields. The saved ids
        // come back from preferences.
        app.onCreate();
        assertTrue(app.getOfflineEvents().contains("jazz-night"));
        HomeActivity home = AppTest.startHome();
        assertEquals("dordano:///yours/", home.contentFragment.getUrl());
        FlexibleListFragment tab = TablePageTest.tab(home.contentFragment, 0);
        assertEquals("Jazz Night", tab.listAdapter.getItem(1).getString("title", null));

        // The old page's web view still reaches the app's interface. After removal the preference
        // string is empty rather than absent.
        script(page.webView, "removeOffline", "jazz-night");
        assertFalse(app.getOfflineEvents().contains("jazz-night"));
        assertEquals("", AppTest.prefs().getString("offline_ids_string", null));
    }
}
