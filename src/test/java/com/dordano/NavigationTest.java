/*
 * Tests how pages open: a list row starts a new SimpleActivity, a menu row loads in place, and a
 * URL outside the app goes to an outside browser. Robolectric records started activities without
 * running them. The tests therefore read the recorded intent and start the next activity
 * themselves with AppTest.start.
 */
package com.dordano;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void rowOpensOnNewSimpleActivityAndUpAndBackReturn() {
        HomeActivity home = AppTest.startHome();
        FlexibleListFragment tab = TablePageTest.tab(home.contentFragment, 0);
        tab.listView.performItemClick(null, 1, 1);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SimpleActivity.class.getName(), next.getComponent().getClassName());
        // Pages opened from a row carry the inStack extra set to true.
        assertTrue(next.getBooleanExtra("dordano:inStack", false));
        // Started by hand from the recorded intent. The home activity stays alive underneath.
        SimpleActivity simple = AppTest.start(SimpleActivity.class, next).get();
        assertEquals("dordano:///events/jazz-night/", simple.contentFragment.getUrl());
        assertEquals("Jazz Night", simple.pageTitle);
        assertFalse(home.isFinishing());

        // Up (android.R.id.home) finishes the activity. A second copy then checks that back does
        // too.
        shadowOf(simple).clickMenuItem(android.R.id.home);
        assertTrue(simple.isFinishing());
        SimpleActivity again = AppTest.start(SimpleActivity.class, next).get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuRowLoadsInPlaceAndSamePageIsNotReloaded() {
        ActivityController<HomeActivity> controller = AppTest.launchHome();
        HomeActivity home = controller.get();
        FlexibleListFragment menu = TablePageTest.tab(home.menuFragment, 0);
        MagicJsonObject shown = home.contentFragment.apiData;
        menu.listView.performItemClick(null, 1, 1); // Recommended, already shown
        // The same object means tapping the page already shown neither reloads it nor replaces its
        // data.
        assertSame(shown, home.contentFragment.apiData);

        menu.listView.performItemClick(null, 2, 2); // Yours
        // No activity start: the menu loads Yours into the home screen's own fragment.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("dordano:///yours/", home.contentFragment.getUrl());
        AppTest.waitFor("the Yours page", () -> home.contentFragment.apiData != null);
        assertEquals("Yours", home.pageTitle);

        // a turned screen shows the same page
        controller.recreate();
        assertEquals("dordano:///yours/", controller.get().contentFragment.getUrl());
    }

    @Test
    public void foreignUrlGoesToTheBrowser() {
        HomeActivity home = AppTest.startHome();
        home.contentFragment.openUrl("http://example.org/page", false);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/page", browser.getDataString());
        // With no component the intent is implicit, so the system picks the app that handles the
        // link.
        assertNull(browser.getComponent());
    }
}
