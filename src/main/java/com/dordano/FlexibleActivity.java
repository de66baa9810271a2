package com.dordano;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.dordano.dordano.R;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

/** Abstract class for either the Home or Simple Activity.
 * 
 * The layouts of Home and Simple these should have the same identifiers but
 * are differing visually.
 */
abstract class FlexibleActivity extends ActionBarActivity implements NfcAdapter.CreateNdefMessageCallback,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private GoogleAnalytics gaInstance;
    private Tracker tracker;

    static String TAG = "Dordano::FlexibleActivity";
    FlexibleFragment menuFragment, contentFragment;
    DrawerLayout drawerLayout;
    SharedPreferences prefs;
    String signedInAs;
    String pageTitle;
    String externalUrl;
    String externalTitle;
    boolean inStack;
    ShareActionProvider shareActionProvider;
    /**
     * Space-separated scopes, also reused in the token scope string in onConnected.
     */
    private static String SCOPES = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
    private PlusClient plusClient;
    private ConnectionResult mConnectionResult;
    private boolean resolveOnFail;
    /**
     * These request codes tell onActivityResult which of the two Google flows has returned.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private static final int NEED_PERMISSION_RESOLUTION = 9001;
    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";

    /** onCreate - called when the activity is first loaded.
     * 
     * This is in charge of loading up the XML mainly, then redelegating to 
     * further sub-methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Slightly more sane wrapper to debugging tools.
        ViewServer.get(this).addWindow(this);

        // The activity serves as the context, the connection callbacks and the failure listener.
        plusClient = new PlusClient.Builder(this, this, this)
        .setScopes(SCOPES)
        .build();
        resolveOnFail = false;

        gaInstance = GoogleAnalytics.getInstance(this);
        tracker = gaInstance.getTracker("UA-00000000-0"); // Initialize the google analytics tracker.
        
        // True only for activities started by openUrl's push branch. It defaults to false for
        // every other launch.
        inStack = getIntent().getBooleanExtra("dordano:inStack", false);
        // The layout must be set before the fragments and views below are looked up.
        setContentView(R.layout.simple);

        // Preferences models the subset of Dordano that holds onto variables of critical importance.
        // (such as login data, etc)
        prefs = getSharedPreferences("Dordano", Context.MODE_PRIVATE);

        // Retrieve login data from preferences.
        if (prefs.getString("mobile_api_key", null) != null &&
                prefs.getString("user_slug", null) != null) {
            // FIXME: this is checked for everywhere - define compound variables "isLoggedIn" ?
            signedInAs = prefs.getString("user_slug", null);
        } else {
            // A user counts as signed in only when both the API key and the slug are stored. One
            // without the other is treated as signed out.
            signedInAs = null;
        }

        // Remove old Android cruft from old versions, keeps the app looking pretty.
        getWindow().setBackgroundDrawable(null);

        // Setup:
        // Side menu for when it pops open:
        menuFragment = (FlexibleFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        menuFragment.isMenu = true;
        // The menu fragment always loads this fixed path, whatever page the content shows.
        menuFragment.setUrl("/menu/?platform=android");
        // Main content of the page:
        contentFragment = (FlexibleFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);

        // Remove unecessary cruft to keep things looking pretty.
        findViewById(R.id.content_fragment).setBackgroundDrawable(null);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Add back button to actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar);

        // The layout may have no drawer. Other uses of drawerLayout check for null first.
        if (drawerLayout != null)
            drawerLayout.setBackgroundDrawable(null);

        // Share the page shown with phones held against this one.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.setNdefPushMessageCallback(this, this);
    }

    /** Called by the NFC operation.
     * 
     * Builds an NDEF message holding the current page URL and an application
     * record, so the content can be shared to other phones.
     */
    public NdefMessage createNdefMessage(NfcEvent event) {
        // contentFragment must already have a URL here; the message is built from it.
        Log.v(TAG, "Creating NFC message for view " + contentFragment.getUrl());
        // With TNF_ABSOLUTE_URI the URL goes in the type field, and id and payload are empty. The
        // application record makes a receiving phone open this package.
        return new NdefMessage(
                new NdefRecord[] {new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI,
                        contentFragment.getUrl().getBytes(Charset.forName("UTF-8")),
                        new byte[0], new byte[0]),
                        NdefRecord.createApplicationRecord("com.dordano.dordano")
                });
    }
    
    /** Restores state when the ActionBar/App is closed then re-opened.
     * 
     * It checks for any implied navigation to other parts of the website and if none are
     * found, loads up the standard content Fragment.
     * 
     */
    void loadState(Bundle savedInstanceState){
        String initialUrl = null;

        // Override with the incoming bundle if present
        if (savedInstanceState != null) {
            Log.v(TAG, "activity restoring from state " + savedInstanceState);
            initialUrl = savedInstanceState.getString("dordano:url");
        }
        // Override with the incoming intent URL
        Intent intent = getIntent();
        // Order of precedence: saved state first, then an ACTION_VIEW intent's data overrides it.
        // The default below applies only when both are absent.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            initialUrl = intent.getDataString();
        // Hold the /recommended/ page
        if (initialUrl == null)
            if (signedInAs == null &&
                ((MyApplication) getApplication()).getOfflineEvents().isEmpty())
                initialUrl = "dordano:///recommended/";
            else
                initialUrl = "dordano:///yours/";
        
        // The default is /recommended/ only for a signed-out user with no offline events. Everyone
        // else gets /yours/.
        contentFragment.setUrl(initialUrl);
    }

    /** Saves the instance of the activity when leaving the app state.
     * The URL of the page shown is saved for loadState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("dordano:url", contentFragment.getUrl());
    }

    /** Called when the activity gains focus.
     * 
     *  Registers this activity as the current one in the MyApplication
     *  class, triggers a sync if needed and handles incoming NFC URLs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);

        // Remember me to myApp as your current context!
        // setCurrentActivity defined in MyApplication
        MyApplication.setCurrentActivity(this);

        ((MyApplication) getApplication()).syncIfNeeded(false);

        // NFC actions use this intent to make global URLS available.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Log.v(TAG, "got NDEF " + getIntent().getDataString());
            // Global URLs should result in a new (and empty) activity stack.
            openUrl(getIntent().getDataString(), true, false);
        }
    }

    /** Helper called when the activity pauses, stops or is destroyed.
     * 
     * Clears the current activity held in the MyApplication class if it is this one.
     */
    private void clearCurrentActivity() {
        // Only clear the slot if it still holds this activity. The next activity's onResume runs
        // before this one's onStop and onDestroy, and must not be unregistered by them.
        if (MyApplication.getCurrentActivity() == this)
            MyApplication.setCurrentActivity(null);
    }

    /** Handles the return of Google+ sign in calls
     * 
     * onActivityResult is called whenever an intent triggers the device to give execution
     * back to Dordano, for example when returning from the Google Sign in Screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);

        // If the resolution succeeded, "login" again.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            // Google play says you look good! Let me retry the sign in.
            Log.v(TAG, "google+ siginin response");
            // Setting the flag before connect() lets onConnected fetch the token, or lets
            // onConnectionFailed start another resolution.
            resolveOnFail = true;
            plusClient.connect();
        }
        else if (requestCode == NEED_PERMISSION_RESOLUTION && 
                 resultCode == RESULT_OK) {
            // Permission granted, retry the sign in.
            Log.v(TAG, "need permission response");
            resolveOnFail = true;
            plusClient.connect();
        }
    }

    /** Reloads the menu and content fragments.
     * 
     * This is called by the reload menu item.
     */
    void reload() {
        drawerLayout.closeDrawers();
        // Both fragments are forced to load again, not just the content.
        menuFragment.load(true);
        contentFragment.load(true);
    }

    /** Called when dynamic menu button is created.
     * 
     * This will depend on the layout of the open page. For example,
     * If a search query is available, it would display the
     * query as it was left on the last page.
     * 
     * The share button will search for a URL when clicked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only add items when there is a drawer and it is closed.
        if (drawerLayout != null && 
                !drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            // Only show the search bar on specific pages.
            if (contentFragment.apiData != null &&
                    !contentFragment.apiData.getString("search_url", "").isEmpty()) {

                // Add the actual search bar to the actionbar
                MenuItem searchItem = menu.add(0, 0, 1, "Search");
                searchItem.setIcon(android.R.drawable.ic_menu_search);
                MenuItemCompat.setShowAsAction(searchItem,
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
                SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search view runs an empty search.
                        contentFragment.doSearch("");
                        return false;
                    }
                });
                // Listen for the query when a person hits 'search' on the keyboard.
                searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        public boolean onQueryTextSubmit(String query) {
                            contentFragment.doSearch(query);
                            // After submitting the querry, hide the keyboard.
                            if (getCurrentFocus() != null) {
                                InputMethodManager inputMethodManager = 
                                        (InputMethodManager)
                                         getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(
                                        getCurrentFocus().getWindowToken(), 0);
                            }

                            // Returning false also lets SearchView run its default submit
                            // handling.
                            return false;
                        }
                        
                        /** Text changes are not handled. */
                        public boolean onQueryTextChange(String newText) {
                            return false;
                        }
                    });
                searchView.setQueryHint(contentFragment.apiData.getString("search_placeholder", ""));
                // search_src_text is the SearchView's own text field. The cast relies on that view
                // type.
                SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                searchText.setHintTextColor(contentFragment.apiData.getColor("search_placeholder_color", "#cfdae4"));
                searchText.setTextColor(contentFragment.apiData.getColor("search_text_color",
                                                                         "#FFFFFF"));
                // Expand the search bar unless the page asks to hide it,
                // and focus it if requested.
                if (!contentFragment.apiData.getBoolean("hide_search_bar", false)) {
                    // Unless the page hides it, the bar stays expanded instead of collapsing to an
                    // icon.
                    searchView.setIconifiedByDefault(false);
                }
                if (contentFragment.apiData.getBoolean("focus_search_bar", false)) {
                    // Focus is requested independently of hide_search_bar, so the bar opens even
                    // when it would otherwise be collapsed.
                    searchView.setIconified(false);
                }
                // false: restoring the page's query does not submit it.
                searchView.setQuery(contentFragment.apiData.getString("search_text", ""),
                                    false);
                MenuItemCompat.setActionView(searchItem, searchView);
            }

            // Persist the sharing button.
            if (externalUrl != null && !externalUrl.isEmpty()) {
                MenuItem plusItem = menu.add(0, 0, 2, "Share");
                // A new provider is made on every menu build, and gets its intent from the stored
                // link.
                shareActionProvider = new ShareActionProvider(getSupportActionBar().getThemedContext());
                MenuItemCompat.setActionProvider(plusItem,
                        shareActionProvider);
                setExternal(externalTitle, externalUrl);
                plusItem.setIcon(android.R.drawable.ic_menu_share);
                MenuItemCompat.setShowAsAction(plusItem,
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            // Persist the update button.
            MenuItem reloadItem = menu.add(0, 0, 3, "Reload");
            MenuItemCompat.setShowAsAction(reloadItem,
                    MenuItem.SHOW_AS_ACTION_NEVER);
            reloadItem.setIcon(R.drawable.ic_action_refresh);
            reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Log.v(TAG, "reload");
                    // Loading is shown at once, but reload() runs only after precache calls back.
                    contentFragment.showLoading();
                    new AssetManager((MyApplication) getApplication()).
                        precache(new Runnable() {
                            public void run() {
                                reload();
                            }
                        });
                    return true;
                }
            });
            
            // Persist the view in browser button.
            if (externalUrl != null && !externalUrl.isEmpty()) {
                MenuItem shareItem = menu.add(0, 0, 4, "Open in browser");
                MenuItemCompat.setShowAsAction(shareItem,
                        MenuItem.SHOW_AS_ACTION_NEVER);
                shareItem.setIcon(R.drawable.ic_action_share);
                shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (externalUrl != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(externalUrl));
                            startActivity(browserIntent);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            // Allow super to create any menu items it defines.
            super.onCreateOptionsMenu(menu);
        }
        else {
            // Leave the menu clean when there is no drawer or
            // the side-menu is showing
            super.onCreateOptionsMenu(menu);
        }

        // Returns true in both branches, so the menu is shown even when no items were added.
        return true;
    }

    /** Start hook
     * 
     * Called by the inherited Activity. Sends the page view to analytics
     * and connects the google+ client.
     */    
    @Override
    protected void onStart() {
        // After super.onStart, the page view is sent in the same shortened form as in navigate.
        // connect() runs on every start and is paired with disconnect() in onStop.
        super.onStart();

        // Google analytics hook
        tracker.sendView(contentFragment.getUrl().replace("dordano:///", "dordano:/")); // GA work
        plusClient.connect();
    }

    /** Called when the activity pauses. Calls clearCurrentActivity to remove the
     * reference from MyApp
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearCurrentActivity();
    }

    /** Called when the activity stops. Calls clearCurrentActivity() & disconnects
     * the google+ services.
     */
    @Override
    protected void onStop() {
        super.onStop();
        clearCurrentActivity();

        // Pairs with connect() in onStart.
        plusClient.disconnect();
    }

    /** Actions performed before the Activity dies - calls clearCurrentActivity()
     * and removes the debugging window for displaying activity resume state
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();

        // Link to debugging tools to see what Activity is focused
        ViewServer.get(this).removeWindow(this);
    }

    /** Stores the page title and shows it on the ActionBar. */
    public void setTitle(String title) {
        pageTitle = title;
        setFontedTitle(title);
    }

    /** Defines the format of the title as it is to be displayed on the ActionBar */
    public void setFontedTitle(String title) {
        // Allow us to set a pretty place-holder title. The server can 
        // always be in charge of this, but this compensates for the parts 
        //where loading exposes its delay.
        if (title == null)
            title = "Dordano";

        // Make the fonts light. Utilizes SpannableString()
        SpannableString s = new SpannableString(title);
        // The span covers the whole title. A null title is shown as "Dordano".
        s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
    }

    /** Sets up the Sharing feature that allows linking to other content on
     * the internet like Facebook and GMail.
     */
    public void setExternal(String title, String externalUrl) {
        this.externalUrl = externalUrl;
        this.externalTitle = title;
        // The share intent is built only when the provider already exists. The URL and title are
        // always stored, so the next menu build can show Share and Open in browser.
        if (externalUrl != null && shareActionProvider != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, externalUrl);

            shareActionProvider.setShareIntent(sendIntent);
        }
    }

    /** Define the color of the actionbar if specified. */
    public void setActionbarColor(String colour) {
        // Color.parseColor accepts e.g. "#3366cc" or "#ff3366cc", and throws
        // IllegalArgumentException on anything it cannot parse.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(colour))
                );
    }

    /** Handles the routing between pages.
     * 
     * Called by external activities when needing to open a new page within the
     * same activity. This occassionally results in the new page being put
     * above the previous page in the android activity stack.
     * 
     * Or in other words, this creates a new intent. - This is slightly tricky because
     * it has 3 parameters:
     * @param url The address to open
     * @param popStack Whether or not we defer control back to the Android
     * Activity Stack
     * @param animate Only logged
     */
    public void openUrl(String url, boolean popStack, 
            boolean animate) {
        Log.v(TAG, "openURL(" + url + ", " + popStack + ", "
                + animate + ")");
        boolean openElsewhere;
        URI parsed;

        // Parses the url that's passed in to see if it's dordano related.
        try {
            // Unparseable URLs are dropped with only a log entry; the user sees nothing.
            parsed = new URI(url);
        } catch (URISyntaxException e) {
            Log.e(TAG, "can't parse url!");
            return;
        }

        // Test for dordano-ness of the URL.
        if (parsed.getScheme() == null ||
            parsed.getScheme().equals("dordano") ||
            parsed.getHost() == null ||
            parsed.getHost().equalsIgnoreCase("m.events.example")) {
            openElsewhere = false;
        } else {
            // When it looks like we need to send the rendering to previous
            // knowledge, pass over control.
            Log.v(TAG,
                    "Doesn't look like a dordano URL, giving back to system");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Try to render the new url on an external activity.
            try {
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_from_right,R.animator.slide_out_to_left);
            } catch (ActivityNotFoundException e) {
                // Finally, when that rendering failed, show a Toast.
                // FIXME: put message into translatable form
                Log.e(TAG, "Exception starting intent for url " + url + ": "
                        + e);
                Toast t = Toast.makeText(this,
                        "Can't open that URL for some reason", 10);
                t.show();
            }

            // Set even when no activity could handle the URL, so neither in-app branch below runs.
            openElsewhere = true;
        }

        // Now that the URL is dordano-y, continue.
        // Case one: reset the stack & go to homeactivity.
        if (!openElsewhere && popStack) {
            // Pulling 'up' on an "inStack" activity. This resets actions
            // behaving like a back button.
            if (this instanceof HomeActivity) {
                // HomeActivity loads the URL into its own content fragment instead of starting a
                // new activity.
                navigate(url);
            } else {
                // Reset the stack either out or too a HomeActivity, and target
                // the appropriate url.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                        this,
                        HomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP means “If HomeActivity has already
                // been started, destroy everything above it.”
                // FLAG_ACTIVITY_NEW_TASK is necessary for NFC reasons.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TOP finishes everything above an existing HomeActivity, so the URL opens
                // on a reset stack.
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_from_left,R.animator.slide_out_to_right);
            }
        // Case two: put the content at the top of the current activity stack.
        } else if (!openElsewhere) {
            // Pushing another SimpleActivity onto the stack. This is used by
            // the scenario :
            // User opens new page with regular up arrow, and then taps a
            // recommended event.
            // Don't use a plain Intent.ACTION_VIEW here because NFC will reset
            // the stack
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                    this,
                    SimpleActivity.class);
            // Read back in onCreate as inStack.
            intent.putExtra("dordano:inStack", true);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_from_right,R.animator.slide_out_to_left);
        }
    }

    /** Loads another Dordano URL into the content fragment of this activity.
     */
    protected void navigate(String url) {
        // Same-page loads are skipped, so nothing is cleared or re-fetched.
        if (ApiFetcher.normalize(url).equals(contentFragment.getUrl())) {
            // do nothing if it's the same page
        } else {
            pageTitle = "Dordano";
            if (drawerLayout != null)
                drawerLayout.closeDrawers();
            contentFragment.setUrl(url);
            // Dropping the old page data means onCreateOptionsMenu shows no search bar until the
            // new page's data arrives.
            contentFragment.apiDataVersion = null;
            contentFragment.apiData = null;
            contentFragment.showLoading();
            contentFragment.load(false);
            tracker.sendView(url.replace("dordano:///", "dordano:/")); // GA work
        }
    }

    /** Called when the logout button is pressed */
    public void logout() {
        Log.v(TAG, "logging out");
        contentFragment.showLoading();
        // Clearing the default account and reconnecting makes the next connection choose an
        // account again. resolveOnFail is left unchanged, so a resulting failure is only resolved
        // if a login is already pending.
        if (plusClient.isConnected()) {
            plusClient.clearDefaultAccount();
            plusClient.disconnect();
            plusClient.connect();
        }
        // Overwrite the preference values with nothing
        SharedPreferences.Editor editor = prefs.edit();
        // Writing null for a key removes it, so the check in onCreate sees the user as signed out.
        // commit() writes synchronously, before the cache is cleared and the stack reset.
        editor.putString("mobile_api_key", null);
        editor.putString("user_slug", null);
        editor.commit();
        // Log out.
        signedInAs = null;
        // Clear cached pages before resetting, so the reload does not show data fetched for the
        // previous user.
        new ApiCache(this).clear(this);
        resetStack();
    }

    /** Resets the activity stack to the /recommended/ page after the
     * assets have been precached.
     */
    private void resetStack() {
        // Inside the Runnable, "this" is the Runnable, so the activity is captured here for the
        // instanceof check and the intent.
        final FlexibleActivity activity = this; // captured by the runnable
        new AssetManager((MyApplication) getApplication()).
            precache(new Runnable() {
                @Override
                public void run() {
                    // A HomeActivity reloads in place and also refreshes its menu. Any other
                    // activity restarts into HomeActivity on a cleared stack.
                    if (activity instanceof HomeActivity) {
                        navigate("dordano:///recommended/");
                        menuFragment.load(true);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, 
                                Uri.parse("dordano:///recommended/"),
                                activity, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.animator.slide_in_from_left,
                                R.animator.slide_out_to_right);
                    }
                }
            });
    }

    /** Called when the user selects Login with Google.
     * 
     * This function logs the user in to Google, but then calls
     * /signin/complete/?google_access_token=xxx to make the server
     * log in from there also.
     */
    public void loginWithGoogle() {
        Log.v(TAG, "loginWithGoogle");
        if (plusClient.isConnected()) {
            // Hey Google, log me out?
            Log.v(TAG, "already connected - disconnecting");
            // Clearing the default account means the connection below asks for an account again.
            plusClient.clearDefaultAccount();
            plusClient.disconnect();
        }

        // Resolve any connection failure from now on.
        resolveOnFail = true;

        // With no stored failure, connect. A failure that has a resolution then reaches
        // onConnectionFailed and is resolved, because resolveOnFail is now true.
        if (mConnectionResult == null) {
            plusClient.connect();
        } else {
            startResolution();
        }
    }

    /** Called when plusClient has successfully made network communication.
     * 
     * In order to make this actually login, it must fetch an access token from 
     * GoogleAuthUtil. The AsyncTask inside it runs in a background thread to 
     * retrieve that key and then provides it to the Dordano website with a URL
     * append. 
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        final String accountName = plusClient.getAccountName();
        Log.v(TAG, "plusClient connected as " + accountName +
                   " (signed in as " + signedInAs + ")");
        // Only act on a connection the user asked for, and only while nobody is signed in. onStart
        // connects on every start, so without this check each start would fetch a new token.
        // Clearing resolveOnFail first stops a second onConnected from starting another fetch.
        if (resolveOnFail && signedInAs == null) {
            resolveOnFail = false;
            contentFragment.showLoading();
            // The background task uses the application context, not the activity.
            final Context context = getApplicationContext();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // The scope string embeds SCOPES after "api_scope:". The returned string is
                    // passed to the server unchanged.
                    String scope_url = "oauth2:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com:api_scope:" +
                        SCOPES;
                    String code = null;

                    Bundle appActivities = new Bundle();
                    appActivities
                            .putString(GoogleAuthUtil.KEY_REQUEST_VISIBLE_ACTIVITIES, 
                                    "http://schemas.google.com/AddActivity");
                    try {
                        code = GoogleAuthUtil.getToken(context, 
                                accountName, scope_url, appActivities);
                    } catch (IOException transientEx) {
                        // Network or server error, try later
                        Log.e(TAG, "transient error connecting to google: " + transientEx);
                    } catch (UserRecoverableAuthException e) {
                        // Recover (with e.getIntent())
                        Log.e(TAG, "recoverable error connecting to google: " + e);
                        startActivityForResult(e.getIntent(),
                                NEED_PERMISSION_RESOLUTION);
                    } catch (GoogleAuthException authEx) {
                        // The call is not ever expected to succeed
                        // assuming you have already verified that
                        // Google Play services is installed.
                        Log.e(TAG, "auth error connecting to google: " + authEx);
                    } catch (Exception e) {
                        // Any other exception is rethrown and ends the task with a crash.
                        throw new RuntimeException(e);
                    }
                    
                    // Null after any handled failure, in which case onPostExecute shows the page
                    // again instead of navigating.
                    return code;
                }
    
                protected void onPostExecute(String code) {
                    Log.v(TAG, "got code " + (code != null));
                    if (code != null) {
                        // Yay, token!
                        resolveOnFail = false;
                        // The code is appended to the sign-in completion page, which loads in this
                        // activity's content fragment.
                        navigate("dordano:///signin/complete/?google_access_token=" + code);
                    } else {
                        // No token: the page comes back in place of the loading view.
                        contentFragment.actOnResponse(contentFragment.apiData, true, true);
                    }
                }
            }.execute();
        }
    }

    /** At the moment, this is blank. But this is called by google+
     * when the service is disconnected.
     */
    @Override
    public void onDisconnected() {
        // Nothing to see here.
    }

    /** When the Google+ connection failed, remember the result and start
     * its resolution if one was requested.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only failures that carry a resolution are kept; others leave mConnectionResult at its
        // earlier value. loginWithGoogle later resolves the stored result instead of connecting
        // again.
        if (result.hasResolution()) {
            mConnectionResult = result;
            // Were getting the connection failed event after the signin intent
            // returns, so try to resolve. This is a bit dodgy: it doesn't guarantee
            // that the signin intent was the one that produces us a new credential.
            // TODO: fix that
            if (resolveOnFail) {
                startResolution();
            }
        }
    }

    /** Handles the start of all the Google+ login requests */
    private void startResolution() {
        try {
            // Clear the flag before launching the resolution so a further onConnectionFailed does
            // not start a second one. onActivityResult sets it again only when the user comes back
            // with RESULT_OK.
            resolveOnFail = false;
            mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
        } catch (IntentSender.SendIntentException e) {
            Log.v(TAG, "can't send : " + e);
            // If the resolution intent cannot be sent, reconnect. resolveOnFail is already false
            // here, so a new failure is stored but not resolved.
            plusClient.connect();
        }
    }

    /** Called when the user signs in.
     * 
     * @param mobile_api_key The API key given to us by the website
     * @param user_slug The username of the newly logged in user
     */
    public void loginWith(String mobile_api_key, String user_slug) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mobile_api_key", mobile_api_key);
        editor.putString("user_slug", user_slug);

        // Set the log in data
        editor.apply();
        signedInAs = user_slug;
        // Hard reset on user info
        ApiFetcher.cache.clear(this);
        // Resets
        resetStack();
    }
}
