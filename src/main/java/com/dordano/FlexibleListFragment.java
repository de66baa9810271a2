/*
 * Shows one tab of the parent FlexibleFragment's segments as a ListView backed by
 * FlexibleListAdapter, with an optional load-more footer button. selectedTab comes from the
 * arguments on first creation and from saved state afterwards, and picks the segment that both
 * this fragment and the adapter read. When that segment has a table_load_more URL, reaching the
 * end of the list or tapping the footer fetches more sections, appends them to the shared segment
 * JSON and rebuilds the adapter. The footer's enabled state is what stops overlapping fetches.
 */
package com.dordano;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class FlexibleListFragment extends Fragment {

    static String TAG = "Dordano::FlexibleListFragment";
    FlexibleListAdapter listAdapter;

    /**
     * Null when the segment had no load-more URL when the view was created; every footer path
     * checks for null, so no footer or load-more fetch happens in that case.
     */
    Button listFooterView;

    int selectedTab;
    ListView listView;


    /**
     * This fragment must be nested as a child of a FlexibleFragment; the cast fails otherwise.
     */
    FlexibleFragment getFlexibleFragment() {
        return (FlexibleFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        Bundle args = getArguments();

        Log.v(TAG, "onCreateView " + args + " " + savedInstanceState);

        // Saved state wins over the arguments so the same tab comes back after the fragment is
        // recreated.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("dordano:selectedTab");
        }
        else {
            selectedTab = args.getInt("dordano:selectedTab");
        }


        FlexibleFragment flexibleFragment = getFlexibleFragment();
        MagicJsonObject apiData  = flexibleFragment.apiData;
        MagicJsonArray  segments = flexibleFragment.segments;

        listView = new ListView(getActivity());

        // Divider colour comes from the screen-wide "separator" value, with a fixed fallback.
        listView.setDivider(new ColorDrawable(Color.parseColor(apiData.getString("separator", "#B9D1EC"))));
        listView.setDividerHeight(1);

        String loadMoreUrl = segments.getObject(selectedTab).getString("table_load_more", "");

        if (!loadMoreUrl.isEmpty()) {
            listFooterView = new Button(getActivity());
            updateListFooter();
            // The footer is added before setAdapter below, so the ListView wraps the adapter
            // together with the footer.
            listView.addFooterView(listFooterView);
        }

        listAdapter = new FlexibleListAdapter(getActivity(), this);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position &c. isn't adjusted for header views…
                Log.v(TAG, "clicked position " + position);

                // Subtracts header views so the position indexes the adapter's rows rather than
                // the ListView's items.
                int adjustedPosition = position - listView.getHeaderViewsCount();
                listAdapter.setSelectedRow(adjustedPosition);
                // This rebuilds the rows and redraws, which moves the highlight to the tapped
                // cell.
                listAdapter.notifyDataSetChanged();

                MagicJsonObject item = listAdapter.getItem(adjustedPosition);
                String url = item.getString("url", null);
                // Rows with no url are only highlighted.
                if (url != null && !url.isEmpty()) {
                    getFlexibleFragment().openUrl(url, false);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 10, 8 visible, total 19 gives 18 >= 18, so a fetch starts;
                // totalItemCount includes the footer. This fires on every scroll callback, and the
                // disabled footer absorbs the repeats while a fetch is running.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen >= totalItemCount - 1) {
                    listViewLoadMore();
                }
            }
        });

        // hide the scrollbar if isMenu is true
        if (flexibleFragment.isMenu) {
            listView.setVerticalScrollBarEnabled(false);
        }

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listView != null) {
            // Clears both the list selection and the adapter's highlight when returning to this
            // screen.
            listView.setSelection(AdapterView.INVALID_POSITION);
            listAdapter.setSelectedRow(AdapterView.INVALID_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {

        Log.v(TAG, "saving state");

        super.onSaveInstanceState(outState);

        // Same key onCreateView reads back.
        outState.putInt("dordano:selectedTab", selectedTab);

    }

    /**
     * Rereads the segment's current URL each time: with none left the footer is disabled and says
     * "No more results", otherwise it is re-enabled with its click handler attached again.
     */
    public void updateListFooter() {
        if (listFooterView != null) {
            MagicJsonArray segments = getFlexibleFragment().segments;

            String loadMoreUrl = segments.getObject(selectedTab).getString("table_load_more", "");

            if (loadMoreUrl.isEmpty()) {
                listFooterView.setEnabled(false);
                listFooterView.setText("No more results");
            } else {
                listFooterView.setHeight(10);
                listFooterView.setText("Load more…");
                listFooterView.setTextSize(13);
                listFooterView.setEnabled(true);
                listFooterView.setBackgroundDrawable(null);

                listFooterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listViewLoadMore();
                    }
                });
            }
        }
    }

    /**
     * Guarded by the footer's enabled state, which is cleared here and restored only by
     * updateListFooter, so a second call during a fetch does nothing.
     */
    public void listViewLoadMore() {
        if (listFooterView != null && listFooterView.isEnabled()) {
            // disable, until we get the response back and the listFooter updated
            listFooterView.setEnabled(false);

            MagicJsonArray segments = getFlexibleFragment().segments;
            final MagicJsonObject segment = segments.getObject(selectedTab);
            final String loadMoreUrl = segment.getString("table_load_more", "");

            if (!loadMoreUrl.isEmpty()) {
                ApiFetcher apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
                    @Override
                    public void fetchFailed(String errType, MagicJsonObject json) {
                        if (getActivity() == null)
                            return; // the list has left the screen
                        Toast.makeText(getActivity(), "Error fetching more rows", Toast.LENGTH_LONG).show();
                        // The URL is unchanged after a failure, so this re-enables the footer and
                        // allows a retry.
                        updateListFooter();
                    }

                    @Override
                    public void fetchSucceeded(MagicJsonObject json) {
                        if (getActivity() == null)
                            return; // the list has left the screen; its next view loads these rows again
                        MagicJsonArray rawNewSections = json.getArray("sections", null);
                        if (rawNewSections != null) {
                            // Appended to the same segment object that buildRows reads, so the
                            // rebuild below shows the new sections.
                            segment.getArray("sections").append(rawNewSections);
                        }
                        else {
                            Toast.makeText(getActivity(), "Error fetching more rows", Toast.LENGTH_LONG).show();
                        }

                        // The next URL replaces the old one whatever the response holds, even when
                        // it had no sections.
                        segment.put("table_load_more", json.getString("table_load_more", null));

                        // Rows are rebuilt before the footer is refreshed for the new URL.
                        listAdapter.notifyDataSetChanged();
                        updateListFooter();
                    }
                }, getFlexibleFragment().getApplication());

                apiFetcher.doit(loadMoreUrl);
            }
        }
    }
}
