/*
 * Sets up process-wide state when the app starts and holds static helpers used across the app.
 * onCreate builds the User-Agent string, turns on web view debugging for debuggable builds,
 * precaches assets, loads the offline event set from the "Dordano" preferences, and registers a
 * local receiver that starts OfflineService when the "yours" URL is reported changed.
 * broadcastNotify sends those change notices, and syncIfNeeded starts the same service at most
 * once per five minutes unless forced. addOfflineEvent and removeOfflineEvent write the whole set
 * back to preferences after each change. The remaining statics give out view ids, a lazily built
 * image loader and font styling.
 */
package com.dordano;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.testflightapp.lib.TestFlight;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;


public class MyApplication extends Application {
    public static String TAG = "Dordano::MyApplication";

    public static String user_agent = "Dordano/pre-boot";

    /**
     * Next id to hand out from generateViewId. It is atomic so that concurrent callers never
     * receive the same value.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    private static FlexibleActivity currentFlexibleActivity= null;

    /**
     * Static time of the last service start from syncIfNeeded. Null until the first sync, which
     * makes the first call always start the service.
     */
    private static Date lastCacheSync;
    /**
     * In-memory copy of the offline event URLs. It is loaded in onCreate and mirrored to
     * preferences on every add or remove.
     */
    private Set<String> offlineEvents;

    Intent cacheService;


    @Override
    public void onCreate() {
        super.onCreate();

        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");


        try {
            // If the package lookup fails, user_agent keeps its "Dordano/pre-boot" value.
            user_agent = String.format("Dordano-Android/%s (Android %s; %s %s %s) build/A%s",
                    // Version name
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,

                    // OS level
                    Build.VERSION.RELEASE,

                    // device
                    Build.MANUFACTURER, Build.MODEL,

                    // build details
                    Build.DISPLAY,

                    // version code
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The user agent is built before anything else in onCreate, so later requests pick up the
        // full string rather than the pre-boot value.
        Log.v("Dordano", "User-Agent is " + user_agent);

        // setWebContentsDebuggingEnabled exists only from KitKat, so older devices skip it. Only a
        // debuggable build lets web view content be inspected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        (new AssetManager(this)).precache();

        // One intent is reused for every start of OfflineService, from both the receiver and
        // syncIfNeeded.
        cacheService = new Intent(this, OfflineService.class);


        SharedPreferences settings = getSharedPreferences("Dordano", Context.MODE_PRIVATE);
        offlineEvents = new HashSet<String>(0);
        String offlineEventString = settings.getString("offline_ids_string", "");
        // TextUtils.split returns an empty array for an empty string, so a first run with no saved
        // value leaves the set empty. The HashSet also drops any repeated ids.
        String[] offlineEventArray = TextUtils.split(offlineEventString, " ");
        for (String s : offlineEventArray) {
            offlineEvents.add(s);
        }

        //Register BroadcastReceiver
        //to receive event from our service
        IntentFilter dataChangedFilter = new IntentFilter(
                Constants.NOTIFY_DATA_CHANGED);
        BroadcastReceiver dataChangedReceiver =
                new BroadcastReceiver() {
                    // Called when the BroadcastReceiver gets an Intent it's registered to receive
                    public void onReceive(Context context, Intent intent) {
                        Log.v(TAG, "got data changed intent " + intent + intent.getExtras());

                        String url = intent.getStringExtra(Constants.EXTENDED_DATA_URL);
                        if (url != null) {
                            if (url.equals("dordano:///yours/")) {
                                startService(cacheService);
                            }
                        }
                    }
                };


        // The receiver is registered with the local manager, so only broadcasts sent inside this
        // process reach it. It stays registered for the life of the application.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangedReceiver,
                dataChangedFilter);


    }

    /**
     * Normalizes the URL first so that receivers comparing strings see one consistent form of it.
     */
    public static void broadcastNotify(Context context, String url) {
        url = ApiFetcher.normalize(url);
        Intent localIntent =
                new Intent(Constants.NOTIFY_DATA_CHANGED)
                        // Puts the status into the Intent
                        .putExtra(Constants.EXTENDED_DATA_URL, url);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }


    /**
     * Splits the string into 1000-character pieces so long text is not cut short in the log. For
     * example, 2500 characters log as 0-1000, 1000-2000 and 2000-2500. A length that is an exact
     * multiple of 1000, including an empty string, ends with an empty line.
     */
    public static void longLog(String tag, String veryLongString) {
        int maxLogSize = 1000;
        for (int i = 0; i <= veryLongString.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > veryLongString.length() ? veryLongString.length() : end;
            Log.v(tag, veryLongString.substring(start, end));
        }
    }


    /**
     * Returns the current counter value and advances it with compare-and-set, retrying if another
     * thread changed it in between. A counter at 0x00FFFFFF is returned and then reset to 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }


    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    /**
     * Built lazily on first use. If BitmapLruCache throws, null is returned and the next call
     * tries again on the same queue.
     */
    public static ImageLoader imageLoader(Context context) {
        // A missing loader is rebuilt on the existing queue. A new queue is created only when none
        // exists yet.
        if (requestQueue == null || imageLoader == null) {
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context);

            try {
                imageLoader = new ImageLoader(requestQueue,
                        new BitmapLruCache(context));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageLoader;
    }

    public void syncIfNeeded (boolean force) {
        // 1000 * 300 ms is five minutes, so a call within five minutes of the last start does
        // nothing unless force is true.
        if (force || lastCacheSync == null || lastCacheSync.before(new Date(new Date().getTime() - 1000 * 300))) {
            Log.v(TAG, "last sync was some time ago");
            startService(cacheService);
            // The time is recorded when the service starts, not when it finishes, so a failed or
            // running sync still blocks another one for five minutes.
            lastCacheSync = new Date();
        }
    }

    public static FlexibleActivity getCurrentActivity() {
        return currentFlexibleActivity;
    }

    /**
     * Plain static slot: the value stays whatever the last caller set, including null.
     */
    public static void setCurrentActivity(FlexibleActivity current) {
        currentFlexibleActivity = current;
    }

    public Set<String> getOfflineEvents() {
        return offlineEvents;
    }

    public void addOfflineEvent(String url) {
        offlineEvents.add(url);
        // Each change is persisted at once so the saved list matches memory.
        saveOfflineEvents();
    }


    public void removeOfflineEvent(String url) {
        offlineEvents.remove(url);
        saveOfflineEvents();
    }

    /**
     * Stores the set joined by single spaces, which onCreate splits on spaces to read it back.
     * commit() writes synchronously on the calling thread.
     */
    private void saveOfflineEvents() {
        SharedPreferences settings = getSharedPreferences("Dordano", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String s = TextUtils.join(" ", offlineEvents);
        editor.putString("offline_ids_string", s);

        editor.commit();
    }


    static Typeface typeface_light  = null;
    /**
     * Creates the light typeface once and reuses it on later calls.
     */
    static public Typeface light() {
        if (typeface_light == null) {
            typeface_light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface_light;
    }

    static public void applyFonts(View v) {
        //this probably isn't a great idea, but here it is;
        //this function recursively goes through the UI
        //tree and applies our light font to all textviews
        // with a text size of 20px or more.
        try {
            // The ViewGroup check comes first, and containers are only recursed into, never
            // styled. Each recursive call has its own try, so an error in one child does not stop
            // its siblings.
            if (v instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyFonts(child);
                }
            } else if (v instanceof TextView ){
                TextView t = (TextView)v;
                // getTextSize reports pixels, so the cutoff is 20 px and not 20 sp.
                if (t.getTextSize() >= 20) {
                    t.setTypeface(light());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
