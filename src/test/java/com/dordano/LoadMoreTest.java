package com.dordano;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreTest {

    @Test
    public void footerAndScrollingAppendPagesUntilThereAreNoMore() {
        HomeActivity home = AppTest.startHome();
        FlexibleListFragment tab = TablePageTest.tab(home.contentFragment, 0);
        Button footer = tab.listFooterView;
        assertEquals("Load more…", footer.getText().toString());
        assertTrue(footer.isEnabled());
        assertEquals(1 + 6, tab.listAdapter.getCount());

        footer.performClick();
        assertFalse("disabled while the page loads", footer.isEnabled());
        AppTest.waitFor("page 2", () -> tab.listAdapter.getCount() == 1 + 12 && footer.isEnabled());

        tab.listView.setSelection(tab.listAdapter.getCount());
        AppTest.waitFor("page 3", () -> tab.listAdapter.getCount() == 1 + 14);
        assertFalse(footer.isEnabled());
        assertEquals("No more results", footer.getText().toString());
        assertEquals("Kids Theatre", tab.listAdapter.getItem(14).getString("title", null));
    }
}
