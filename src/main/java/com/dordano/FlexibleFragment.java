/*
 * Shows one server-described screen inside a FlexibleActivity. It fetches JSON for its URL through
 * ApiFetcher, preferring cached data, and actOnResponse turns that JSON into a paged table of list
 * fragments, a rendered HTML template, or an error page in a web view. The host activity is held
 * in delegate between onAttach and onDetach, and most UI paths return early when it or the layout
 * is gone. A local broadcast marks the fragment dirty when another screen reports its URL changed,
 * so the next load goes to the network even if the cache is fresh. apiData, segments and the views
 * are shared state that the pager adapter and the child list fragments read, so buildSegments must
 * run before the pager counts pages.
 */
package com.dordano;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.dordano.dordano.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FlexibleFragment extends Fragment {
    static String TAG = "Dordano::FlexibleFragment";

    FlexibleActivity delegate;

    ViewPager pager;
    LinearLayout listWithHeader;
    FlexibleWebView webView;
    PagerSlidingTabStrip tabStrip;
    /**
     * Set by the broadcast receiver when this URL is reported changed. It is cleared only when a
     * network response that names a view is applied. While it is true, load still fetches from the
     * network after drawing cached data.
     */
    boolean dirty;
    /**
     * When true, showLoading does nothing, load always consults the cache first but still fetches
     * on force, and openUrl always replaces this fragment without animation.
     */
    boolean isMenu;

    ApiFetcher apiFetcher;
    private String url;
    /**
     * Version string of the applied apiData. A non-forced response with the same version, other
     * than "0", is not redrawn.
     */
    String apiDataVersion;
    MagicJsonObject apiData;
    /**
     * Pages for the pager, each an object holding sections. showSegments is false when the
     * response had no segments array and a single page wraps its sections, which hides the tab
     * strip.
     */
    MagicJsonArray segments;
    boolean showSegments;
    BroadcastReceiver dataChangedReceiver;

    public FlexibleFragment() {
        // Stored in ApiFetcher.normalize form, so cache lookups and the broadcast comparison work
        // on the same string.
        this.setUrl("/menu/?platform=android");
        this.dirty = false;
    }

    public void setUrl(String url) {
        this.url = ApiFetcher.normalize(url);
    }
    public String getUrl() {return this.url;}


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity fails here, and the exception is rethrown with a message naming
        // the activity.
        try {
            this.delegate = (FlexibleActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must pass FlexibleActivity");
        }

        IntentFilter dataChangedFilter = new IntentFilter(Constants.NOTIFY_DATA_CHANGED);
        // Both URLs are normalized before comparing, so a changed URL written another way still
        // matches. A match only sets dirty; the next load decides whether to refetch.
        dataChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String changed = intent.getStringExtra(Constants.EXTENDED_DATA_URL);
                if (changed != null) {
                    Log.v(TAG, url + " sees url changed: " + changed);
                    if (ApiFetcher.normalize(changed).equals(ApiFetcher.normalize(url))) {
                        Log.v(TAG, "it's me!");
                        dirty = true;
                    }
                }
            }
        };
        // Registered on every attach with the delegate as context and unregistered in onDetach
        // with the same delegate, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(delegate).registerReceiver(dataChangedReceiver, dataChangedFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(delegate).unregisterReceiver(dataChangedReceiver);
        // Cleared so that callbacks arriving after detach find null and return early in
        // actOnResponse, setTitle, setExternal, doSearch and getApplication.
        this.delegate = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty frame that changeView later fills with the spinner, the table or a web view.
        // getLayout casts getView back to this type.
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundDrawable(null);


        // On recreation the saved URL and JSON are restored. Even an empty saved object gives a
        // non-null apiData, so onResume redraws instead of showing the spinner.
        if (savedInstanceState != null) {
            setUrl(savedInstanceState.getString("dordano:url"));
            Log.v(TAG, "fragment " + url + " resuming from state");
            this.apiData = new MagicJsonObject(savedInstanceState.getString("dordano:apiData"));
            buildSegments();
        }

        return layout;
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + url);
        super.onResume();
        // With no data yet, the spinner is shown. Otherwise the held data is redrawn as a hard
        // refresh so the version check does not skip it. Then a soft load follows, which may use
        // the cache or the network.
        if (this.apiData == null) {
            showLoading();
        } else {
            actOnResponse(this.apiData, true, true);
        }

        load(false);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart "+url);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the fetch in flight and forgets it, so the next load starts a new one.
        maybeCancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    private FrameLayout getLayout() {
        return (FrameLayout) this.getView();
    }

    private void setTitle(String title) {
        if (this.delegate != null) {
            this.delegate.setTitle(title);
        }
    }

    private void setExternal(String name, String url) {
        if (this.delegate != null) {
            this.delegate.setExternal(name, url);
        }
    }

    /**
     * Only one ApiFetcher is tracked at a time, and load and doSearch call this before replacing
     * it. The fetchers started by performAction are not tracked.
     */
    public void maybeCancel() {
        if (this.apiFetcher != null) {
            this.apiFetcher.cancel(true);
        }
        this.apiFetcher = null;
    }

    /**
     * Chooses between cache and network. A URL carrying mobile_api_key= is handed to performAction
     * instead of being fetched. For a soft load, or any load of a menu, cached data is drawn
     * first. The method returns without fetching only if the cache is fresh, the view is not dirty
     * and this is not a forced menu load; every other path ends in a network fetch.
     */
    public void load(boolean force) {
        Log.v(TAG, "view load of " + url + " force=" + force + " dirty=" + dirty);
        // Without an activity no views or fetcher can be built, so nothing happens until the next
        // onResume.
        if (this.getActivity() == null) {
            Log.v(TAG, "activity is null, bailing");
            return;
        }

        if (this.url.contains("mobile_api_key=")) {
            Log.v(TAG, "got mobile_api_key");
            performAction(url);
            return;
        }

        maybeCancel();
        // On failure an error page is shown only when nothing is on screen yet. Once data is shown
        // it stays, and only a toast appears.
        this.apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
            @Override public void fetchFailed(String errCode, MagicJsonObject obj) {
                if (apiData == null) {
                    showError(errCode, obj.toString());
                } else {
                    // Keep the content already shown
                    Toast.makeText(getActivity(), "Error fetching data", Toast.LENGTH_LONG).show();
                }
            }
            @Override public void fetchSucceeded(MagicJsonObject response) {
                // force is passed as hardRefresh, so a forced reload redraws even when the version
                // is unchanged.
                actOnResponse(response, force, false);
            }
        }, this.getApplication());

        if (!force || this.isMenu) {
            CachedObject cached = this.apiFetcher.cachedData(this.url);
            if (cached != null) {
                Log.v(TAG, "using cached apiData for " + this.url);
                // Cached data is applied with fromCache true, so the reload, notify, eval and pop
                // actions in it are skipped and dirty stays set.
                this.actOnResponse(cached.data, force, true);

                // Example: a fresh cache with dirty false and force false returns here without a
                // fetch. The same cache with dirty true leaves the cached page on screen while the
                // network is hit.
                if (cached.isStale()) {Log.v(TAG, "cache is stale");}
                if (this.dirty) {Log.v(TAG, "view is dirty");}
                else if (this.isMenu && force) {Log.v(TAG, "is menu");}
                else if (! cached.isStale()) {
                    return;
                }
            } else {
                Log.v(TAG, "no cached data");
            }
        } else {
            // Reached only for a forced load of a non-menu screen. The old data and version are
            // dropped so the coming response is applied as new, and the spinner replaces the old
            // page.
            if (! this.isMenu) {
                this.apiData = null;
                this.apiDataVersion = null;
                showLoading();
            }
        }
        Log.v(TAG, "hitting network for " + this.url);
        // The result arrives later through the callbacks above.
        this.apiFetcher.doit(this.url);
    }

    /**
     * Applies one JSON response in a fixed order: version check, login hand-off, side-effect
     * actions for network data, storing the data if it names a view, then title, background and
     * drawing. A response without a view key only runs its actions and redraws the title and
     * background from the previously stored apiData.
     */
    public void actOnResponse(MagicJsonObject data, boolean hardRefresh, boolean fromCache) {
        Log.v(TAG, "actOnResponse for " + this.url + " data: "  + (data == null ? "null" : "not null") + " hardRefresh: " + hardRefresh + " isCached: " + fromCache);

        // Runs before the guards, so segments follow the stored apiData even when nothing is
        // drawn. The pager adapter reads segments.
        buildSegments();

        if (getLayout() == null || this.delegate == null) {
            Log.v(TAG, "activity has no layout");
            return;
        }

        if (data == null) {
            Log.e(TAG, "actOnResponse called with null data");
            return;
        }

        // Example: with stored version "7" and new version "7" on a soft refresh, the method
        // returns with no redraw. A stored "0" never counts as unchanged, so it always redraws.
        // When both versions are null, only cached data is skipped.
        String newDataVersion = data.getString("version", null);
        if (this.apiData != null && ! hardRefresh) {
            if (this.apiDataVersion != null && this.apiDataVersion.equals(newDataVersion) && !this.apiDataVersion.equals("0")) {
                Log.v(TAG, "Data has not changed");
                return;
            } else {
                if (this.apiDataVersion == null && newDataVersion == null) {
                    Log.v(TAG, "old and new have no version");
                    if (fromCache) {
                        return;
                    }
                }
            }
        }

        String api_key = data.getString("mobile_api_key", null);
        String user_slug = data.getString("user_slug", null);
        // A login response carries both key and slug. The activity takes over, and nothing is
        // drawn.
        if (api_key != null && user_slug != null) {
            this.delegate.loginWith(api_key, user_slug);
            return;
        }

        // Actions run only for network data, so replaying a cached response never repeats them.
        if (! fromCache) {
            String reload = data.getString("reload", null);
            if (reload != null) {
                Log.v(TAG, "action says reload");
                // reload forces a fetch and refresh does a soft one. Either way a new fetcher
                // replaces the one that delivered this response, and the rest of this response is
                // still applied.
                this.load(true);
            }

            String refresh = data.getString("refresh", null);
            if (refresh != null) {
                Log.v(TAG, "action says reload");
                this.load(false);
            }

            MagicJsonArray notifies = data.getArray("notify", null);
            if (notifies != null) {
                for (String url : notifies.asStrings()) {
                    // Each listed URL is broadcast, which marks dirty any attached fragment
                    // showing that URL, including this one.
                    MyApplication.broadcastNotify(this.delegate, url);
                }
            }

            String eval = data.getString("eval", null);
            if (this.webView != null && eval != null) {
                Log.v(TAG, "webView eval " + eval);
                // The script is wrapped in a 1 ms setTimeout and runs in the page already loaded
                // in the web view.
                this.webView.loadUrl("javascript:(setTimeout(function() {" + eval + "}, 1))");
            }

            boolean pop = data.getBoolean("pop", false);
            if (pop) {
                // Finishing the activity does not end this method; the rest of the response is
                // still drawn.
                this.delegate.finish();
            }
        }

        String viewStyle = data.getString("view", null);
        // Only responses that name a view replace apiData and its version. Only network data
        // clears dirty, so a cached redraw keeps the pending refetch.
        if (viewStyle != null) {
            this.apiData = data;
            this.apiDataVersion = newDataVersion;

            if (! fromCache) {
                this.dirty = false;
            }
        }
        if (this.apiData == null) {
            Log.e(TAG, "apiData is null");
            return;
        }

        String title = this.apiData.getString("title", null);
        if (title != null) {
            this.setTitle(title);
            // external_body falls back to the title when absent.
            this.setExternal(this.apiData.getString("external_body", title), this.apiData.getString("external", null));
        }

        // Defaults to white. Color.parseColor throws IllegalArgumentException on a malformed
        // color, and nothing here catches it.
        this.getLayout().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.apiData.getString("background_color", "#FFFFFF"))));

        // table, maptable and mapbox all draw the same paged table. template renders the named
        // template, with error.html as the default, and any other value shows a view_type error
        // page.
        if (viewStyle != null) {
            if (viewStyle.equals("table")) {
                this.showTable();
            } else if (viewStyle.equals("maptable")) {
                this.showTable();
            } else if (viewStyle.equals("mapbox")) {
                this.showTable();
            } else if (viewStyle.equals("template")) {
                this.showTemplate(data.getString("template", "error.html"));
            } else {
                this.showError("view_type", "Can't deal with view type " + viewStyle);
            }
        }
        // Lets the activity rebuild its options menu from the new state.
        this.delegate.supportInvalidateOptionsMenu();

        MyApplication.applyFonts(this.getLayout());

        return;
    }

    private void changeView(View to) {
        FrameLayout layout = this.getLayout();
        // The early return happens only for a child at an index above zero. The frame normally
        // holds a single child at index 0, so the usual path removes everything and adds to, even
        // if it is the same view.
        if (layout != null && layout.indexOfChild(to) > 0) {
            Log.v(TAG, "not changing to a view we are already looking at");
            return;
        }
        if (layout != null) {
            layout.removeAllViews();
            if (to != null) {
                layout.addView(to);
            }
        }
    }

    /**
     * Drops the table views so the next showTable builds a new pager, tab strip and header web
     * view. Setting the adapter to null detaches the pager from its list fragments.
     */
    private void cleanUpViews() {
        if (this.listWithHeader != null) {
            this.listWithHeader.removeAllViews();
        }
        if (this.pager != null) {
            this.pager.setAdapter(null);
        }
        this.listWithHeader = null;
        this.tabStrip = null;
        this.pager = null;
        this.webView = null;
    }

    public void showLoading() {
        // Menus never show a spinner and keep their current content.
        if (this.isMenu) {
            return;
        }
        if (! this.isMenu) {
            ((ActionBarActivity) this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // A full-screen colored panel with an indeterminate progress bar centered both ways.
        RelativeLayout parent = new RelativeLayout(this.getActivity());
        parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.setBackgroundColor(Color.parseColor("#3c80ca"));
        ProgressBar pb = new ProgressBar(this.getActivity());
        pb.setIndeterminate(true);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        pb.setLayoutParams(rlp);
        parent.addView(pb);

        // changeView runs first, so the old table leaves the frame before its container is emptied
        // and the pager is unhooked.
        changeView(parent);
        cleanUpViews();
    }

    /**
     * Renders an error page in the web view, passing the current apiData under the key apiData.
     * For example, errCode "404" tries alias:error-404.html and falls back to error.html if the
     * asset lookup fails. If rendering throws, the plain text "code: message" is loaded instead.
     */
    public void showError(String errCode, String error) {
        if (this.getActivity() == null) {
            return;
        }
        Log.v(TAG, "showError " + errCode + ", " + error);
        MagicJsonObject magic = new MagicJsonObject();
        if (this.apiData != null) {
             magic.put("apiData", this.apiData);
        }
        String tmpl = "alias:error-" + errCode + ".html";
        try {
            (new AssetManager(this.getApplication())).getAssetStream(tmpl);
        } catch (AssetNotFound e) {
            tmpl = "error.html";
        }

        // The table header web view, if one exists, is reused for the error page.
        if (this.webView == null) {
            this.webView = buildWebview();
        }

        try {
            Renderer template = new Renderer(this);
            String finalHtml = template.render(tmpl, magic);
            this.webView.loadString(this.url, finalHtml);
        } catch (Exception e) {
            this.webView.loadString(this.url, errCode + ": " + error);
        }

        // Empties the table container so the web view has no parent when changeView adds it to the
        // frame; Android rejects adding a view that already has a parent.
        if (this.listWithHeader != null) {
            this.listWithHeader.removeAllViews();
        }
        this.changeView(this.webView);
    }

    /**
     * Without a segments array, the top-level sections are wrapped in a single page object. This
     * way the pager always has one page once apiData is set, and showSegments hides the tabs.
     */
    private void buildSegments() {
        if (this.apiData != null) {
            this.segments = this.apiData.getArray("segments", null);
            this.showSegments = true;

            if (segments == null) {
                this.showSegments = false;
                this.segments = new MagicJsonArray();
                MagicJsonArray sections = this.apiData.getArray("sections");
                MagicJsonObject fakeSegment = new MagicJsonObject();
                fakeSegment.put("sections", sections);
                this.segments.add(fakeSegment);
            }
        }
    }

    /**
     * Builds the pager, tab strip and container on the first call. Later calls only tell both
     * adapters that the data changed. Tab colors come from apiData with resource colors as
     * fallbacks.
     */
    private void showTable() {
        Log.v(TAG, "showTable " + this.url);

        this.buildSegments();

        if (this.pager == null) {
            this.pager = new ViewPager(this.getActivity());
            // A generated id lets the child fragment manager find the pager when it restores the
            // page fragments.
            this.pager.setId(MyApplication.generateViewId());
            this.pager.setAdapter(new FlexiblePagerAdapter(this.getChildFragmentManager()));

            this.tabStrip = new PagerSlidingTabStrip(this.getActivity());
            this.tabStrip.setViewPager(this.pager);
        } else {
            this.pager.getAdapter().notifyDataSetChanged();
            this.tabStrip.notifyDataSetChanged();
        }

        this.tabStrip.setVisibility(showSegments ? View.VISIBLE : View.GONE);
        this.tabStrip.setBackgroundColor(this.apiData.getColor("tabstrip_background", R.color.tabstripBackground, this.delegate));
        this.tabStrip.setUnderlineColor(Color.parseColor("#00000000"));
        this.tabStrip.setTextColor(this.apiData.getColor("tabstrip_text", R.color.tabstripText, this.delegate));
        this.tabStrip.setIndicatorColor(this.apiData.getColor("tabstrip_indicator", R.color.tabstripIndicator, this.delegate));
        this.tabStrip.setShouldExpand(true);

        if (this.listWithHeader == null) {
            this.listWithHeader = new LinearLayout(this.getActivity());
            this.listWithHeader.setOrientation(LinearLayout.VERTICAL);
            this.webView = buildWebview();
            this.listWithHeader.addView(this.webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Vertical order: the optional header web view, the tab strip at the tab_height
            // dimension, then the pager filling the rest.
            this.listWithHeader.addView(this.tabStrip, LinearLayout.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.tab_height));
            this.listWithHeader.addView(this.pager, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        String table_header = this.apiData.getString("table_header_template", null);
        if (table_header == null) {
            // Without a header template, the web view is hidden but stays in the container.
            this.webView.setVisibility(View.GONE);
        } else {
            Log.v(TAG, "showing table header webView");
            this.webView.setVisibility(View.VISIBLE);
            // Minimum height comes from table_header_template_height in dips, 100 if absent.
            this.webView.setMinimumHeight((int) this.apiData.getDips("table_header_template_height", 100, this.getActivity()));

            Renderer template = new Renderer(this);
            String finalHtml = template.render(table_header, this.apiData);
            this.webView.loadString(this.url, finalHtml);
        }

        this.changeView(this.listWithHeader);
    }

    /**
     * An empty query opens default_url. Otherwise the query is URL-encoded and appended to
     * search_url as ?q=, so search_url /search/ with query "a b" gives /search/?q=a+b. When no URL
     * results, nothing happens. The response is applied as a hard refresh, while this.url stays
     * unchanged.
     */
    public void doSearch(String query) {
        if (this.apiData == null || this.delegate == null) {
            return;
        }

        String searchUrl;
        if (query.isEmpty()) {
            searchUrl = this.apiData.getString("default_url", null);
        } else {
            try {
                String searchBase = this.apiData.getString("search_url", null);
                searchUrl = searchBase == null ? null : searchBase + "?q=" + URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
        }
        if (searchUrl == null || searchUrl.isEmpty()) {
            return;
        }

        this.showLoading();

        maybeCancel();
        this.apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
            @Override public void fetchFailed(String errCode, MagicJsonObject obj) {
                // Failures arriving after detach are ignored.
                if (delegate == null) {
                    return;
                }
                if (apiData == null) {
                    showError(errCode, obj.toString());
                } else {
                    Toast.makeText(getActivity(), "Error fetching data", Toast.LENGTH_LONG).show();
                }
            }
            @Override public void fetchSucceeded(MagicJsonObject response) {actOnResponse(response, true, false);}
        }, this.getApplication());
        this.apiFetcher.doit(searchUrl);
    }

    /**
     * Relative links resolve against this fragment's URL with java.net.URI rules. For example,
     * detail/3/ against /menu/?platform=android gives /menu/detail/3/, and the query is dropped.
     */
    public void openUrl(String url, boolean popSelf) {
        URI newUri;
        try {
            URI currentUri = new URI(this.url);
            newUri = currentUri.resolve(url);
        } catch (URISyntaxException e) {
            Log.e(TAG, "can't open url " + url + " because it is malformed: " + e);
            return;
        }

        boolean animate = true;

        // Links from a menu always replace it and open without animation.
        if (this.isMenu) {
            popSelf = true;
            animate = false;
        }

        // The raw url is tested for the action: prefix, not the resolved one.
        if (url.startsWith("action:")) {
            performAction(url);
        } else {
            this.delegate.openUrl(newUri.toString(), popSelf, animate);
        }
    }

    /**
     * The touch listener requests focus on press and release so the page can take keyboard input.
     * Returning false leaves the event to the web view itself.
     */
    FlexibleWebView buildWebview() {
        FlexibleWebView webView = new FlexibleWebView(this.getActivity(), this);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
        return webView;
    }

    /**
     * Pages come from the outer fragment's segments. Each page is a FlexibleListFragment that
     * learns its index from the dordano:selectedTab argument. Instances are kept by index, so
     * getItemPosition can report where a known fragment sits.
     */
    private class FlexiblePagerAdapter extends FragmentStatePagerAdapter {
        private String TAG = "Dordano::FlexiblePagerAdapter";
        private ArrayList<FlexibleListFragment> fragments;

        public FlexiblePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (this.fragments == null) {
                this.fragments = new ArrayList(segments.size());
            }
            FlexibleListFragment fragment;
            if (i < this.fragments.size()) {
                fragment = this.fragments.get(i);
                if (fragment != null) {
                    return fragment;
                }
            }
            fragment = new FlexibleListFragment();
            Bundle args = new Bundle();
            args.putInt("dordano:selectedTab", i);
            fragment.setArguments(args);
            // ArrayList capacity is not size, so the list is padded with nulls up to i before set.
            while (this.fragments.size() <= i) {
                this.fragments.add(null);
            }
            this.fragments.set(i, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return FlexibleFragment.this.segments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A tab without a title gets an empty label.
            return FlexibleFragment.this.segments.getObject(position).getString("title", "");
        }

        @Override
        public int getItemPosition(Object object) {
            int pos = this.fragments.indexOf(object);
            // Known fragments keep their index. Any other object gets POSITION_NONE, so the pager
            // drops it on notifyDataSetChanged.
            return pos < 0 ? POSITION_NONE : pos;
        }

        @Override
        public void notifyDataSetChanged() {
            Log.v(TAG, "dataSetChange " + FlexibleFragment.this.url);
            super.notifyDataSetChanged();
            if (this.fragments == null) {
                return;
            }
            for (FlexibleListFragment f : this.fragments) {
                // a page that the pager has not made, or whose list is not built yet, builds its rows later
                if (f != null && f.listAdapter != null) {
                    f.listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rendering runs on a background thread and reads apiData there. The HTML is loaded on the
     * main thread only if the fragment still has an activity.
     */
    private void showTemplate(final String template) {
        ((ActionBarActivity) this.getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        if (template == null) {
            this.showError("no-template", "No template in response");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void... args) {
                Renderer templater = new Renderer(FlexibleFragment.this);
                return templater.render(template, FlexibleFragment.this.apiData);
            }
            @Override protected void onPostExecute(String html) {
                if (FlexibleFragment.this.getActivity() == null) {
                    return;
                }
                if (FlexibleFragment.this.webView == null) {
                    FlexibleFragment.this.webView = buildWebview();
                }
                FlexibleFragment.this.webView.loadString(FlexibleFragment.this.url, html);
                // Frees the web view from the table container before the frame takes it.
                if (FlexibleFragment.this.listWithHeader != null) {
                    FlexibleFragment.this.listWithHeader.removeAllViews();
                }
                FlexibleFragment.this.changeView(FlexibleFragment.this.webView);
            }
        }.execute();
    }

    /**
     * Handles action: strings and returns whether one was handled, or false when detached. Any
     * other string containing a slash is resolved against this URL and sent through
     * ApiFetcher.execute with an empty second argument, and its response is applied as a hard
     * refresh. A string with no slash is not handled.
     */
    public boolean performAction(String action) {
        boolean handled = false;
        Log.v(TAG, "handleAction " + action);
        if (this.getActivity() == null) {
            return false;
        }
        if (action.equals("action:reload")) {
            this.load(true);
            handled = true;
        } else if (action.equals("action:softreload")) {
            this.load(false);
            handled = true;
        } else if (action.equals("action:signout")) {
            this.delegate.logout();
            // After logout the recommended screen opens and replaces this one.
            this.openUrl("dordano:///recommended/", true);
            handled = true;
        } else if (action.equals("action:signinWithTwitter")) {
            // Opens the server's sign-in page in an external browser. The next parameter points
            // back into the app's dordano: scheme.
            String twitterUrl = ApiFetcher.getApiBase(this.getActivity()) + "/twitter/signin/?next=dordano:///signin/complete/";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
            startActivity(browserIntent);
            handled = true;
        } else if (action.equals("action:signinWithGoogle")) {
            this.delegate.loginWithGoogle();
            handled = true;
        } else if (action.equals("action:signinWithFacebook")) {
            // TODO - implement FB
            handled = true;
        } else if (action.startsWith("action:apiserver:")) {
            // "action:apiserver:" is 17 characters, so the rest of the string is the new API base.
            String newApiServer = action.substring(17);
            Log.v(TAG, "new api server " + newApiServer);
            SharedPreferences.Editor editor = this.delegate.prefs.edit();
            editor.putString("api_base", newApiServer);
            // SharedPreferences.apply writes to disk in the background, but the new value is
            // visible in memory at once. Logging out follows so the session does not carry over to
            // the new server.
            editor.apply();

            this.delegate.logout();

            handled = true;
        } else if (action.equals("action:flushall")) {
            ApiCache cache = new ApiCache(this.delegate);
            cache.clear(this.delegate);

            // After the cache is cleared, any screen showing /yours/ is marked dirty.
            MyApplication.broadcastNotify(this.delegate, "/yours/");

            handled = true;
        } else {

            if (action.contains("/")) { // hackish check for URL
                String postUrl;
                try {
                    URI currentUri = new URI(this.url);
                    postUrl = currentUri.resolve(action).toString();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return handled;
                }
                (new ApiFetcher(new ApiFetcherResponse() {
                    @Override public void fetchFailed(String errCode, MagicJsonObject obj) {
                        // The failure only shows a toast; the current page is left as it is.
                        Toast.makeText(getActivity(), "Error performing action", Toast.LENGTH_LONG).show();
                    }
                    @Override public void fetchSucceeded(MagicJsonObject response) {
                        actOnResponse(response, true, false);
                    }
                }, this.getApplication())).execute(postUrl, "");
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the URL and JSON so onCreateView can redraw without a fetch. When nothing is loaded
     * yet, an empty JSON object is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "fragment save state " + this.url);
        super.onSaveInstanceState(outState);
        outState.putString("dordano:url", this.url);
        if (this.apiData == null) {
            outState.putString("dordano:apiData", "{}");
        } else {
            outState.putString("dordano:apiData", this.apiData.toJson());
        }
    }

    /**
     * Null while detached. ApiFetcher, AssetManager and Renderer callers receive that value as it
     * is.
     */
    public MyApplication getApplication() {
        return this.delegate == null ? null : (MyApplication) this.delegate.getApplication();
    }
}
