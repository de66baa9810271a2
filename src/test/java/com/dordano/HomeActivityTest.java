/*
 * Tests the first start of the home screen: the action bar, the menu drawer, the default page and
 * its title, and that the drawer opens only on the first run.
 */
package com.dordano;

import android.content.Intent;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsWholeWithMenuAndDefaultPage() {
        HomeActivity activity = AppTest.startHome();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(activity.menuFragment.getView());
        assertNotNull(activity.contentFragment.getView());
        assertEquals("dordano:///recommended/", activity.contentFragment.getUrl());
        assertEquals("Recommended", activity.pageTitle);
        // a build that is not debuggable keeps its web views closed to inspection
        assertEquals(Boolean.FALSE, ShadowWebViewDebugging.debuggingEnabled);
        assertEquals("Events", activity.menuFragment.segments.getObject(0).getArray("sections").getObject(0).getString("title", null));
        // the drawer opens once, on the first run only
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Built without AppTest.start, so it does not wait for data. The first start has already
        // marked the drawer as seen, so this one opens with the drawer closed.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertFalse(again.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
