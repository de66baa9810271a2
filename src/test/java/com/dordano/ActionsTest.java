/*
 * Tests FlexibleFragment's page actions and response directives against the API server, counting
 * requests per target to tell a cache hit from a fetch. Each check first records the current
 * count, so only the requests made by the step under test are compared.
 */
package com.dordano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Test
    public void reloadFetchesAndSoftReloadUsesTheCache() {
        HomeActivity home = AppTest.startHome();
        FlexibleFragment page = home.contentFragment;
        int fetches = AppTest.count(CacheTest.RECOMMENDED);
        assertTrue(page.performAction("action:softreload"));
        AppTest.waitFor("the page", () -> page.apiData != null);
        // softreload answers from the cache, so the request count stays where it was.
        assertEquals(fetches, AppTest.count(CacheTest.RECOMMENDED));
        assertTrue(page.performAction("action:reload"));
        // reload clears apiData at once, before the refetch arrives; the wait then needs exactly
        // one more request.
        assertNull(page.apiData);
        AppTest.waitFor("the refetch", () -> page.apiData != null && AppTest.count(CacheTest.RECOMMENDED) == fetches + 1);
    }

    @Test
    public void responseDirectivesNotifyEvalReloadAndPop() {
        SimpleActivity activity = AppTest.open("dordano:///recommended/");
        FlexibleFragment page = activity.contentFragment;
        int fetches = AppTest.count(CacheTest.RECOMMENDED);

        // The third argument marks the answer as cached, and false here lets the directives act.
        // eval reaches the web view wrapped in a 1 ms setTimeout, and the notice for /recommended/
        // marks this same page dirty.
        page.actOnResponse(new MagicJsonObject("{\"notify\": [\"/recommended/\"], \"eval\": \"go();\"}"), false, false);
        assertEquals("javascript:(setTimeout(function() {go();}, 1))", shadowOf(page.webView).getLastLoadedUrl());
        AppTest.waitFor("the notify", () -> page.dirty);
        // A reload directive clears apiData at once, as the reload action does.
        page.actOnResponse(new MagicJsonObject("{\"reload\": \"1\"}"), false, false);
        assertNull(page.apiData);
        AppTest.waitFor("the reload", () -> page.apiData != null && AppTest.count(CacheTest.RECOMMENDED) == fetches + 1);

        // directives in a cached answer are not acted on
        page.actOnResponse(new MagicJsonObject("{\"pop\": true}"), false, true);
        // With the cached flag true, the pop is ignored and the activity keeps running. The same
        // answer uncached finishes it.
        assertFalse(activity.isFinishing());
        page.actOnResponse(new MagicJsonObject("{\"pop\": true}"), false, false);
        assertTrue(activity.isFinishing());
    }
}
