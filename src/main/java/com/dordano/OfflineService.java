/*
 * Background service that downloads API responses for offline use and shows its progress in a
 * notification. Each intent starts a FIFO queue seeded with "/yours/" and version "-1". The loop
 * takes the head and calls fetchForCache, which skips URLs whose cached "version" already matches.
 * Otherwise fetchForCache fetches synchronously, stores the result in ApiCache and appends every
 * entry of the response's "offline" array to the same queue. The queue, cache and counters are
 * reset at the start of each intent, and the notification with id 1 is cancelled when the queue is
 * empty.
 */
package com.dordano;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dordano.dordano.R;

import java.util.ArrayList;
import java.util.Iterator;

public class OfflineService extends IntentService {

    public static String TAG = "Dordano::OfflineService";

    /**
     * Pending work as [url, version] arrays. It is shared between the loop in onHandleIntent,
     * which takes from the front, and fetchForCache, which adds to the back.
     */
    ArrayList<MagicJsonArray> urlsToFetch;
    ApiCache apiCache;

    int totalProgressSize;
    int progressSoFar;


    public OfflineService() {
        super("Offline Service");
    }

    public OfflineService(String name) {
        super(name);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        urlsToFetch = new ArrayList<>();
        urlsToFetch.add(new MagicJsonArray("[\"/yours/\", \"-1\"]"));

        apiCache = new ApiCache(this);

        getSharedPreferences("Dordano", MODE_PRIVATE);

        // The total starts at 1 for the seed URL and grows as nested offline entries are queued.
        // If "/yours/" lists three entries, the total becomes 4 and the first update reads
        // "fetching 1 of 4...".
        totalProgressSize = 1;
        progressSoFar = 0;

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Offline cache")
                .setContentText("Cache in progress")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(resultPendingIntent)
                .setProgress(totalProgressSize, progressSoFar, false);

        mNotifyManager.notify(1, mBuilder.build());

        // The head is removed only after fetchForCache returns, so URLs appended during that call
        // are processed after it, in order.
        while (!urlsToFetch.isEmpty()) {
            MagicJsonArray atom = urlsToFetch.get(0);
            String nextUrl = atom.getString(0, null);
            String version = atom.getString(1, null);

            fetchForCache(nextUrl, version);
            urlsToFetch.remove(0);
            progressSoFar++;

            mBuilder.setProgress(totalProgressSize, progressSoFar, false);
            mBuilder.setContentText("fetching " + progressSoFar + " of " + totalProgressSize + "...");
            mNotifyManager.notify(1, mBuilder.build());


        }

        Log.v(TAG, "fetched all urls");

        mBuilder.setProgress(totalProgressSize, progressSoFar, false);

        mNotifyManager.notify(1, mBuilder.build());
        // The notification is cancelled straight after the final update, so nothing stays shown
        // once caching ends.
        mNotifyManager.cancel(1);

    }

    public void fetchForCache(String url, String version) {
        url = ApiFetcher.normalize(url);

        CachedObject cached = apiCache.getObject(url, true);
        // A cached copy is kept only when its "version" equals the queued version. The seed's "-1"
        // matches only when the cached object's version is exactly that string.
        if (cached != null && cached.data != null) {
            String oldVersion = cached.data.getString("version", null);
            if (oldVersion != null && oldVersion.equals(version)) {
                Log.v(TAG, "already in cache: " + url);
                return;
            }
        }

        Log.v(TAG, "fetching for offline: " + url);

        ApiResponse response = ApiFetcher.callSynchronous(url, false, (MyApplication)getApplication());

        // On failure the URL's offline children are never queued, so its whole subtree is skipped.
        // It still counts as one step of progress.
        if (response.success == null) {
            Log.e(TAG, "error fetching " + url + " for offline cache: " +
                response.errorCode + " / " + response.error.toJson());
            return;
        }

        apiCache.setObject(url, response.success, true);

        // Only entries with a non-null first element are queued. Each one adds 1 to the total
        // shown in the notification.
        MagicJsonArray offlineUrls = response.success.getArray("offline");
        Iterator<MagicJsonArray> iterator = offlineUrls.arrayIterator();
        while(iterator.hasNext()) {
            MagicJsonArray atom = iterator.next();
            if (atom != null) {
                String nextUrl = atom.getString(0, null);
                if (nextUrl != null) {
                    urlsToFetch.add(atom);
                    totalProgressSize++;
                }
            }
        }
    }
}
