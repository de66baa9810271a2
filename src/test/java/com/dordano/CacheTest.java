package com.dordano;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    static final String RECOMMENDED = "/mobile/ios2/recommended/";

    @Test
    public void pagesComeFromTheCacheUntilStaleOrDirty() {
        ActivityController<HomeActivity> controller = AppTest.launchHome();
        HomeActivity home = controller.get();
        FlexibleFragment page = home.contentFragment;
        int fetches = AppTest.count(RECOMMENDED);

        // load(false) on a fresh page answers from the cache, so the count stays the same.
        page.load(false);
        AppTest.waitFor("the page", () -> page.apiData != null);
        assertEquals(fetches, AppTest.count(RECOMMENDED));

        long maxAge = CachedObject.MAX_AGE;
        // A negative maximum age makes every cached page stale. The finally restores the static
        // value so later tests see the real age.
        CachedObject.MAX_AGE = -1;
        try {
            page.load(false);
            AppTest.waitFor("a refetch of the stale page", () -> AppTest.count(RECOMMENDED) == fetches + 1);
        } finally {
            CachedObject.MAX_AGE = maxAge;
        }

        // A notice for this page's URL marks it dirty, and a dirty page is fetched even though its
        // cached copy is fresh.
        MyApplication.broadcastNotify(home, "dordano:///recommended/");
        AppTest.waitFor("the notify", () -> page.dirty);
        page.load(false);
        AppTest.waitFor("a refetch of the dirty page", () -> AppTest.count(RECOMMENDED) == fetches + 2);

        // a page whose screen is gone hears no more notices
        page.dirty = false;
        controller.pause().stop().destroy();
        // After destroy the notice must not reach the page. idle runs every queued main-looper
        // task, so a late delivery would already have set dirty.
        MyApplication.broadcastNotify(home, "dordano:///recommended/");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.dirty);
    }

    @Test
    public void cacheModesFlushAllAndRestart() {
        HomeActivity home = AppTest.startHome();
        MyApplication app = AppTest.app();
        ApiCache cache = new ApiCache(app);
        // The second argument of getObject picks the offline store (true) or the temporary store
        // (false). The menu is kept offline, the recommended page only in the temporary store, and
        // search results in neither.
        assertNotNull("cache offline", cache.getObject("/menu/?platform=android", true));
        assertNull("default: temp only", cache.getObject("/recommended/", true));
        assertNotNull("default: temp", cache.getObject("/recommended/", false));

        home.navigate("dordano:///search/?q=jazz");
        AppTest.waitFor("the search", () -> home.contentFragment.apiData != null);
        assertNull("cache no", cache.getObject("/search/?q=jazz", false));

        // cached pages survive a restart of the process
        AppTest.newProcess();
        CachedObject kept = new ApiCache(app).getObject("/recommended/", false);
        assertEquals("Recommended", kept.data.getString("title", null));
        assertFalse(kept.isStale());

        // getNextStartedService removes each service start it returns, so the empty loop drains
        // the queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the syncs that started with the activity
        }
        home.contentFragment.performAction("action:flushall");
        cache = new ApiCache(app);
        assertNull(cache.getObject("/recommended/", false));
        assertNull(cache.getObject("/menu/?platform=android", false));
        // After flushall empties both stores, the notice for /yours/ leads to an OfflineService
        // start.
        AppTest.waitFor("the notify of /yours/", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(OfflineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
