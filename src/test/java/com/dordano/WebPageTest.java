/*
 * Tests the web side of pages: a template page rendered into the web view for a signed-in user,
 * links and page-finished callbacks driven through the view's WebViewClient, and what a failed
 * fetch shows. For failures it sets the server's failWith and watches for either a toast over
 * existing content or an error page in the web view. It then clears the downloaded assets to reach
 * the error page shipped with the app.
 */
package com.dordano;

import android.content.Intent;
import android.webkit.WebView;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * True if any recorded POST went to exactly this target with the given key as its auth header;
     * read under the list's lock because the server records from its own threads.
     */
    static boolean posted(String target, String apiKey) {
        synchronized (AppTest.server().requests) {
            return AppTest.server().requests.stream().anyMatch(r -> r.method.equals("POST")
                    && r.target.equals(target) && apiKey.equals(r.headers.getFirst("X-Dordano-Auth")));
        }
    }

    @Test
    public void templatePageRendersOpensLinksAndFiresPostLoads() {
        String key = AppTest.server().signIn("ann");
        AppTest.prefs().edit().putString("mobile_api_key", key).putString("user_slug", "ann").commit();
        // The key and slug are saved before the page opens, so its requests and template see a
        // signed-in user.
        SimpleActivity activity = AppTest.open("dordano:///events/jazz-night/");
        FlexibleFragment page = activity.contentFragment;
        AppTest.waitFor("the rendered template", () -> AppTest.html(page.webView) != null);

        String html = AppTest.html(page.webView);
        assertTrue(html, html.contains("<h1 id=\"title\">Jazz Night</h1>"));
        assertTrue(html.contains("Signed in as ann"));
        assertTrue(html.contains("storeOffline('jazz-night')"));
        assertFalse(html.contains("Saved for offline"));

        WebView web = page.webView;
        // Returning true means the app handles the dordano link itself, by starting an activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dordano:///recommended/"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("dordano:///recommended/", link.getDataString());

        // Robolectric never finishes loading a page, so the callback is called directly; it leads
        // to the page's post-load requests and then a javascript: load.
        shadowOf(web).getWebViewClient().onPageFinished(web, "dordano://dordano/");
        AppTest.waitFor("post_load and post_load_login", () -> posted("/mobile/ios2/events/jazz-night/seen/", key)
                && posted("/mobile/ios2/events/jazz-night/followers/", key)
                && shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void failedFetchShowsErrorPagesOrOnlyToastsOverContent() {
        HomeActivity home = AppTest.startHome();
        FlexibleFragment page = home.contentFragment;
        AppTest.waitFor("the precache", () -> AssetManager.lookups.containsKey("error-server-error.html"));
        ApiServer server = AppTest.server();
        try {
            // Set inside try so that finally restores normal answers even when an assertion fails.
            server.failWith = 500;
            // content shown: the page stays, a toast tells
            MagicJsonObject shown = page.apiData;
            MyApplication.broadcastNotify(home, "/recommended/");
            AppTest.waitFor("the notify", () -> page.dirty);
            // The notify has marked the page dirty, and this load then meets the failing server.
            page.load(false);
            AppTest.waitFor("the toast", () -> "Error fetching data".equals(ShadowToast.getTextOfLatestToast()));
            assertSame(shown, page.apiData);

            // nothing shown: the error page for the code
            home.navigate("dordano:///search/?q=jazz");
            AppTest.waitFor("the error page", () -> String.valueOf(AppTest.html(page.webView)).contains("id=\"server-error\""));
        } finally {
            server.failWith = 0;
        }

        // no page for this code: the shipped error.html, before any download
        new ApiCache(home).setObject(AssetManager.ASSETS_URL, null, true);
        AssetManager.lookups = null;
        Renderer.flushTemplateCache();
        home.navigate("dordano:///search/-nothing");
        AppTest.waitFor("the shipped error page", () -> String.valueOf(AppTest.html(page.webView)).contains("Sorry, something went wrong"));
    }
}
