/*
 * Tests paging of a list tab: the footer button and scrolling to the end each load the next page,
 * and a failed answer that arrives after the screen is destroyed shows nothing.
 */
package com.dordano;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreTest {

    @Test
    public void footerAndScrollingAppendPagesUntilThereAreNoMore() {
        HomeActivity home = AppTest.startHome();
        FlexibleListFragment tab = TablePageTest.tab(home.contentFragment, 0);
        Button footer = tab.listFooterView;
        assertEquals("Load more…", footer.getText().toString());
        assertTrue(footer.isEnabled());
        // The adapter holds one extra item besides the rows, plus six rows per full page, so page
        // 1 gives 1 + 6.
        assertEquals(1 + 6, tab.listAdapter.getCount());

        footer.performClick();
        // The footer is disabled at once, before any answer, so a second click cannot ask for the
        // same page.
        assertFalse("disabled while the page loads", footer.isEnabled());
        AppTest.waitFor("page 2", () -> tab.listAdapter.getCount() == 1 + 12 && footer.isEnabled());

        // Selecting past the last item scrolls to the end, which asks for the next page without a
        // click.
        tab.listView.setSelection(tab.listAdapter.getCount());
        // Page 3 adds only two rows (12 + 2 = 14). After that the footer stays disabled and shows
        // the no-more text.
        AppTest.waitFor("page 3", () -> tab.listAdapter.getCount() == 1 + 14);
        assertFalse(footer.isEnabled());
        assertEquals("No more results", footer.getText().toString());
        assertEquals("Kids Theatre", tab.listAdapter.getItem(14).getString("title", null));
    }

    @Test
    public void failedAnswerAfterTheScreenIsGoneIsDropped() {
        ActivityController<HomeActivity> controller = AppTest.launchHome();
        FlexibleListFragment tab = TablePageTest.tab(controller.get().contentFragment, 0);
        String page2 = "/mobile/ios2/recommended/?page=2";
        int fetches = AppTest.count(page2);
        // Every API answer fails with 500 until the finally resets it.
        AppTest.server().failWith = 500;
        try {
            tab.listFooterView.performClick();
            controller.pause().stop().destroy();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Waits until the failed request has been made and no AsyncTask is running, so its
            // result is queued on the main looper. idle then delivers it to the destroyed
            // fragment.
            AppTest.waitFor("the answer", () -> AppTest.count(page2) == fetches + 1
                    && tasks.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            AppTest.server().failWith = 0;
        }
        assertNull(ShadowToast.getLatestToast());
    }
}
