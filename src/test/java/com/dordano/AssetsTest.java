/*
 * Tests that asset precaching stores each file once under its hashed name, keeps its alias table
 * across a restart, and leaves the old table in place when a download fails. It also tests that
 * list row images load through Volley into the disk-backed bitmap cache. Server fault switches are
 * set inside try blocks and cleared in finally, because the server outlives the test.
 */
package com.dordano;

import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.dordano.dordano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    static File stored(MyApplication app, String url) throws Exception {
        return new File(app.getFilesDir(), "local-assets/" + Sha256.hash256(url));
    }

    static void precache(MyApplication app) {
        // A one-element array lets the lambda set the flag that waitFor polls.
        final boolean[] done = {false};
        new AssetManager(app).precache(() -> done[0] = true);
        AppTest.waitFor("the precache", () -> done[0]);
    }

    @Test
    public void precacheStoresEachFileOnceAndKeepsTheAliases() throws Exception {
        HomeActivity home = AppTest.startHome();
        MyApplication app = AppTest.app();
        AppTest.waitFor("the start-up precache", () -> AssetManager.lookups.containsKey("event.html"));
        String eventUrl = AssetManager.lookups.getString("event.html", null);
        assertEquals(AppTest.server().base + "/static/event.html", eventUrl);
        assertTrue(stored(app, eventUrl).isFile());

        // A second precache must not download event.html again while its stored file exists.
        int downloads = AppTest.server().count("/static/event.html");
        precache(app);
        assertEquals(downloads, AppTest.server().count("/static/event.html"));

        // the next start reads the aliases the last precache kept
        AppTest.newProcess();
        // The constructor alone reloads the alias table, without any download.
        new AssetManager(app);
        assertEquals(eventUrl, AssetManager.lookups.getString("event.html", null));

        // a failed download leaves the old aliases
        stored(app, eventUrl).delete();
        // Kept so the test can check by identity that the failed run did not swap in a new table.
        MagicJsonObject old = AssetManager.lookups;
        AppTest.server().dropFiles = true;
        try {
            precache(app);
        } finally {
            AppTest.server().dropFiles = false;
        }
        assertSame(old, AssetManager.lookups);
        assertEquals("Error fetching assets", ShadowToast.getTextOfLatestToast());
        // The deleted file stays missing, so the failed run stored nothing in its place.
        assertFalse(stored(app, eventUrl).exists());

        // so does an error answer, which is not the file
        AppTest.server().failFilesWith = 404;
        try {
            precache(app);
        } finally {
            AppTest.server().failFilesWith = 0;
        }
        assertSame(old, AssetManager.lookups);
        assertFalse(stored(app, eventUrl).exists());
    }

    @Test
    public void rowImagesComeThroughVolleyAndItsBitmapCache() {
        HomeActivity home = AppTest.startHome();
        FlexibleListFragment tab = TablePageTest.tab(home.contentFragment, 0);
        AppTest.waitFor("the first row", () -> tab.listView.getChildCount() > 1);
        // The earlier wait for more than one child makes child 1 readable here.
        NetworkImageView image = tab.listView.getChildAt(1).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        AppTest.waitFor("the poster", () -> image.getDrawable() != null);
        assertTrue(new File(home.getCacheDir(), "imageCache").list().length > 1);
    }
}
