/*
 * Tests the action bar's menu items: search, reload, share and open in browser. item builds a
 * fresh menu on each call through onCreateOptionsMenu, so every lookup reflects the activity's
 * current state. The @Before step marks the drawer as seen, so it stays closed in these tests.
 */
package com.dordano;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.dordano.dordano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void drawerSeen() {
        AppTest.prefs().edit().putBoolean(HomeActivity.SEEN_DRAWER, true).commit();
    }

    /** The action bar's menu as the activity builds it, by title. */
    static MenuItemImpl item(FlexibleActivity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Titles are matched exactly and the first match wins. null is returned when no item has
        // the title.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                return (MenuItemImpl) menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void searchBarSubmitsAndClosesBackToTheDefaultPage() {
        HomeActivity home = AppTest.startHome();
        SearchView search = (SearchView) MenuItemCompat.getActionView(item(home, "Search"));
        assertEquals("Search events", search.getQueryHint());
        SearchView.SearchAutoComplete text = search.findViewById(R.id.search_src_text);
        assertEquals(Color.parseColor("#cfdae4"), text.getCurrentHintTextColor());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        // The search view starts expanded, not as an icon.
        assertFalse(search.isIconified());

        // Passing true submits the query, which loads the Search page into the same content
        // fragment.
        search.setQuery("jazz", true);
        FlexibleFragment page = home.contentFragment;
        AppTest.waitFor("the results", () -> page.apiData != null && "Search".equals(page.apiData.getString("title", null)));
        assertEquals("Jazz Night", TablePageTest.tab(page, 0).listAdapter.getItem(1).getString("title", null));

        // A menu built after the search shows the query the activity kept. Clearing it and
        // pressing close brings back Recommended.
        SearchView again = (SearchView) MenuItemCompat.getActionView(item(home, "Search"));
        assertEquals("jazz", again.getQuery().toString());
        again.setQuery("", false);
        again.findViewById(R.id.search_close_btn).performClick();
        AppTest.waitFor("the default page", () -> page.apiData != null && "Recommended".equals(page.apiData.getString("title", null)));
    }

    @Test
    public void reloadShowsLoadingThenFetchesAssetsMenuAndPage() {
        HomeActivity home = AppTest.startHome();
        int assets = AppTest.count("/mobile/ios2" + AssetManager.ASSETS_URL);
        int menu = AppTest.count("/mobile/ios2/menu/?platform=android");
        int page = AppTest.count(CacheTest.RECOMMENDED);
        item(home, "Reload").invoke();
        // The loading view, a RelativeLayout, replaces the page content at once, before any answer
        // arrives.
        assertTrue(((android.view.ViewGroup) home.contentFragment.getView()).getChildAt(0) instanceof RelativeLayout);
        // Assets, menu and page must each be fetched exactly once more, with the /mobile/ios2
        // prefix on every target.
        AppTest.waitFor("the reload", () -> AppTest.count("/mobile/ios2" + AssetManager.ASSETS_URL) == assets + 1
                && AppTest.count("/mobile/ios2/menu/?platform=android") == menu + 1
                && AppTest.count(CacheTest.RECOMMENDED) == page + 1 && home.contentFragment.apiData != null);
    }

    @Test
    public void pageWithExternalLinkSharesAndOpensInBrowser() {
        SimpleActivity event = AppTest.open("dordano:///events/jazz-night/");
        // The share history is shared across the process, so its intent is reset first. The intent
        // checked next must then be the one this page set.
        ReflectionHelpers.callInstanceMethod(chooser(event), "setIntent", ClassParameter.from(Intent.class, null));
        MenuItemImpl share = item(event, "Share");
        assertTrue(MenuItemCompat.getActionProvider(share) instanceof ShareActionProvider);
        assertEquals("https://m.events.example/events/jazz-night/", shareIntent(event).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Jazz Night", shareIntent(event).getStringExtra(Intent.EXTRA_SUBJECT));

        // invoke runs the item as a tap would.
        item(event, "Open in browser").invoke();
        Intent browser = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://m.events.example/events/jazz-night/", browser.getDataString());
    }

    static Intent shareIntent(FlexibleActivity activity) {
        // getIntent is called reflectively on the shared history object.
        return ReflectionHelpers.callInstanceMethod(chooser(activity), "getIntent");
    }

    /** The share history that every ShareActionProvider of the app shares. */
    static Object chooser(FlexibleActivity activity) {
        try {
            // The class is looked up by name and its static get is called with the default history
            // file name. A missing class fails the test as an AssertionError.
            return ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                    ClassParameter.from(android.content.Context.class, activity),
                    ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
