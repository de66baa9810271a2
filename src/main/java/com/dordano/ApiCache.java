/*
 * Keeps API responses in two process-wide two-level LRU caches (memory plus disk), keyed by the
 * SHA-256 of the normalized URL. One cache lives under the app cache directory for temporary
 * entries, the other under the files directory for offline entries. Instances share the static
 * caches, which the first constructor creates. Reads check the offline cache first and fall back
 * to the temp cache only when not offline. Writes go to exactly one cache, or remove the key from
 * both when data is null.
 */
package com.dordano;

import android.content.Context;
import android.util.Log;

import com.wuman.twolevellrucache.TwoLevelLruCache;

import java.io.File;
import java.io.IOException;

public class ApiCache {

    // for offline cache
    private static TwoLevelLruCache<CachedObject> offlineCache;
    // for temporary cache
    private static TwoLevelLruCache<CachedObject> tempCache;

    static String TAG = "Dordano::ApiCache";

    public ApiCache(Context context) {
        initcache(context);
    }

    private void initcache(Context context) {
        if (tempCache == null) {
            File cache_dir = new File(context.getCacheDir(), "tempCache");
            try {
                // Each cache uses version 1, a memory limit of 1024*1024*4 and a disk limit of
                // 1024*1024*50, with CachedObjectConverter turning entries into bytes for the disk
                // level.
                tempCache = new TwoLevelLruCache<CachedObject>(cache_dir, 1, 1024 * 1024 * 4, 1024 * 1024 * 50, new CachedObjectConverter());
            } catch (IOException e) {
                Log.e(TAG, "Can't create cache object!");
                e.printStackTrace();
            }
            Log.v(TAG, "created tempCache, currently " + tempCache.sizeMem() + " emory and " + tempCache.sizeDisk() + " disk");
        }

        if (offlineCache == null) {
            // Offline entries go under getFilesDir rather than getCacheDir, because Android may
            // purge the cache directory on its own when storage runs low.
            File cache_dir = new File(context.getFilesDir(), "offlineCache");
            try {
                offlineCache = new TwoLevelLruCache<CachedObject>(cache_dir, 1, 1024 * 1024 * 4, 1024 * 1024 * 50, new CachedObjectConverter());
            } catch (IOException e) {
                Log.e(TAG, "Can't create cache object!");
                e.printStackTrace();
            }
            Log.v(TAG, "created offlineCache, currently " + offlineCache.sizeMem() +" emory and " + offlineCache.sizeDisk() + " disk");
        }
    }

    /**
     * Locks temp then offline, evicts every entry from both, and rebuilds them with the given
     * context. Both static references therefore point to fresh, empty caches afterwards.
     */
    public void clear(Context context) {
        synchronized (tempCache) {
            synchronized (offlineCache) {
                try {
                    tempCache.evictAll();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nulling the field is what makes initcache build a new instance, since initcache
                // only creates caches that are null.
                tempCache = null;
                try {
                    offlineCache.evictAll();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                offlineCache = null;
                initcache(context);
            }
        }
    }

    /**
     * With is_offline true only the offline cache is consulted. A hit has its url overwritten with
     * the normalized lookup URL, and a miss in both caches returns null.
     */
    public CachedObject getObject(String url, boolean is_offline) {
        url = ApiFetcher.normalize(url);
        String sha256 = ApiFetcher.computeHash(url);
        // look in offline cache and then temp cache
        CachedObject obj = offlineCache.get(sha256);
        if (obj != null) {
            obj.url = url;
        } else if (!is_offline) {
            obj = tempCache.get(sha256);
            if (obj != null) {
                obj.url = url;
            }
        }
        return obj;
    }

    /**
     * Null data deletes the key from both caches. Otherwise the entry is written to one cache and
     * flushed at once so it reaches disk.
     */
    public void setObject(String url, MagicJsonObject data, boolean store_offline) {
        url = ApiFetcher.normalize(url);
        String sha256 = ApiFetcher.computeHash(url);
        // getObject reads the offline cache first, so writing fresh data to the temp cache would
        // leave the older offline copy shadowing it. An existing offline entry therefore forces
        // the update offline.
        if (!store_offline && offlineCache.get(sha256) != null) {
            // if we have an existing offlineCache item, store the new value offline
            store_offline = true;
        }
        if (data == null) {
            Log.v(TAG, "removing " + url + " from all caches");
            synchronized (offlineCache) {
                offlineCache.remove(sha256);
            }
            synchronized (tempCache) {
                tempCache.remove(sha256);
            }
        } else if (store_offline) {
            Log.v(TAG, "storing " + url + " in offlineCache");
            synchronized (offlineCache) {
                try {
                    offlineCache.put(sha256, new CachedObject(url, data));
                    offlineCache.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.v(TAG, "storing " + url + " in tempCache");
            synchronized (tempCache) {
                try {
                    tempCache.put(sha256, new CachedObject(url, data));
                    tempCache.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
