/*
 * Caches Volley's decoded images at two levels: a memory level and PNG files in an imageCache
 * folder under the app's cache directory. Both lookup and store turn the URL into a key with
 * ApiFetcher.computeHash, so a get finds only what a put under the same URL stored. The converter
 * links the two levels: it writes a bitmap out as PNG and decodes those bytes back into a bitmap.
 */
package com.dordano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.wuman.twolevellrucache.TwoLevelLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Volley's image cache: bitmaps in memory and as PNG files under the cache directory, keyed by
 * the SHA-256 hex of the image URL, as ApiCache keys its pages.
 */
public class BitmapLruCache implements ImageLoader.ImageCache {

    static String TAG = "Dordano::BitmapLruCache";

    private final TwoLevelLruCache<Bitmap> cache;

    public BitmapLruCache(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "imageCache");
        // The last size argument, 1024 * 1024 * 20 = 20,971,520 bytes, bounds the disk level. The
        // folder sits under getCacheDir, which the system may clear when storage runs low.
        cache = new TwoLevelLruCache<Bitmap>(dir, 1, 64, 1024 * 1024 * 20, new TwoLevelLruCache.Converter<Bitmap>() {
            @Override
            public Bitmap from(byte[] bytes) throws IOException {
                // Bytes that are not a decodable image give null from BitmapFactory rather than an
                // exception.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

            @Override
            public void toStream(Bitmap bitmap, OutputStream os) throws IOException {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                // Closes the stream once the whole PNG has been written.
                os.close();
            }
        });
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(ApiFetcher.computeHash(url));
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        try {
            // A write failure is only logged and never reaches Volley, so the caller's image load
            // carries on.
            cache.put(ApiFetcher.computeHash(url), bitmap);
        } catch (IOException e) {
            Log.e(TAG, "can't store image " + url + ": " + e);
        }
    }
}
