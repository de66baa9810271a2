/*
 * Checks how a table page turns its API data into the screen: segments become pager tabs with
 * titles, sections become header and cell rows built by FlexibleListAdapter, and an HTML header
 * goes into the page's web view. Rows are built by calling getView directly, and their text is
 * read through text. Images are checked through view backgrounds, including the case where the
 * stored image file no longer decodes. The last test covers a tab far from the first and an
 * activity resumed before its pager has built any tab.
 */
package com.dordano;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordano.dordano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TablePageTest {

    /**
     * The id names a container whose first child holds the text; a container that is not VISIBLE
     * gives null, so GONE and INVISIBLE read the same.
     */
    static String text(View row, int id) {
        ViewGroup gems = row.findViewById(id);
        return gems.getVisibility() == View.VISIBLE ? ((TextView) gems.getChildAt(0)).getText().toString().trim() : null;
    }

    /**
     * Casts the pager's adapter, so it fails on any other adapter type; the item at i is the list
     * fragment for segment i.
     */
    static FlexibleListFragment tab(FlexibleFragment page, int i) {
        return (FlexibleListFragment) ((FragmentStatePagerAdapter) page.pager.getAdapter()).getItem(i);
    }

    @Test
    public void sectionsBecomeRowsAndSegmentsTabs() throws Exception {
        HomeActivity activity = AppTest.startHome();
        FlexibleFragment page = activity.contentFragment;
        // Images resolve through AssetManager.lookups, which are filled only once the precache
        // finishes, so the image checks below come after this wait.
        AppTest.waitFor("the precache", () -> AssetManager.lookups.containsKey("star.png"));

        assertEquals(View.VISIBLE, page.tabStrip.getVisibility());
        assertEquals(2, page.pager.getAdapter().getCount());
        assertEquals("A to Z", page.pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertTrue(AppTest.html(page.webView).contains("<b>Recommended</b> &middot; 14 events"));

        FlexibleListFragment tab = tab(page, 0);
        FlexibleListAdapter rows = tab.listAdapter;
        // Row 0 is the first section's header and row 1 is its first cell.
        View header = rows.getView(0, null, tab.listView);
        assertEquals("This week", text(header, R.id.headerTitle));
        assertEquals(View.GONE, header.findViewById(R.id.headerSubtitle).getVisibility());

        View cell = rows.getView(1, null, tab.listView);
        assertEquals("Jazz Night", text(cell, R.id.title));
        assertEquals("The Blue Room", text(cell, R.id.subtitle));
        TextView gem = (TextView) ((ViewGroup) cell.findViewById(R.id.subsubtitle)).getChildAt(0);
        assertEquals("Fri 20:00", gem.getText().toString().trim());
        // Index 0 of getCompoundDrawables is the left drawable.
        assertNotNull("the gem's alias image", gem.getCompoundDrawables()[0]);
        TextView badge = cell.findViewById(R.id.badge);
        assertEquals("£12", badge.getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.imageView).getVisibility());
        assertNotNull("the table's default alias image", cell.findViewById(R.id.imageView).getBackground());

        // a saved image that does not decode counts as missing
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder does
        // The lookup maps star.png to the name of its downloaded copy; overwriting that file with
        // text makes the next decode fail.
        Files.write(AssetsTest.stored(AppTest.app(), AssetManager.lookups.getString("star.png", null)).toPath(),
                "not an image".getBytes());
        // A fresh row rereads the file, so the image is dropped rather than shown broken.
        assertNull(rows.getView(1, null, tab.listView).findViewById(R.id.imageView).getBackground());
    }

    @Test
    public void pageWithoutSegmentsHidesTheTabsAndHeader() {
        HomeActivity activity = AppTest.startHome();
        activity.navigate("dordano:///search/?q=night");
        AppTest.waitFor("the search page", () -> activity.contentFragment.apiData != null);
        FlexibleFragment page = activity.contentFragment;
        assertEquals(View.GONE, page.tabStrip.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());
        FlexibleListFragment tab = tab(page, 0);
        // The count of 3 is this header plus the two results.
        assertEquals("2 results for \u201cnight\u201d", text(tab.listAdapter.getView(0, null, tab.listView), R.id.headerTitle));
        assertEquals(3, tab.listAdapter.getCount());
    }

    @Test
    public void farTabOpensAndUnseenTableComesBack() {
        HomeActivity activity = AppTest.startHome();
        // Putting a four-segment table in the cache gives the page data without any server page
        // for /tabs/.
        new ApiCache(activity).setObject("/tabs/", new MagicJsonObject("{\"view\": \"table\", \"title\": \"Tabs\", "
                + "\"segments\": [{\"title\": \"A\"}, {\"title\": \"B\"}, {\"title\": \"C\"}, {\"title\": \"D\"}]}"), false);
        activity.navigate("dordano:///tabs/");
        FlexibleFragment page = activity.contentFragment;
        page.pager.setCurrentItem(3);
        // Setting the item queues fragment work on the main looper; idling runs it so that tab 3
        // exists and is selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tab(page, 3).selectedTab);
        assertEquals("D", page.pager.getAdapter().getPageTitle(3));

        // the page comes back before the pager has made any of its tabs
        ActivityController<SimpleActivity> unseen = Robolectric.buildActivity(SimpleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dordano:///tabs/"), activity, SimpleActivity.class)).create().start().resume();
        // Pausing and resuming before any tab exists must still restore the page, with the title
        // taken from the cached data.
        unseen.pause().resume();
        assertEquals("Tabs", unseen.get().pageTitle);
    }
}
