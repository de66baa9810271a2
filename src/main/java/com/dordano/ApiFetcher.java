package com.dordano;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

// AsyncTask for running a request on the API
public class ApiFetcher extends AsyncTask<String, Void, ApiResponse> {

    /**
     * Default server root; getApiBase returns it unless the "api_base" preference overrides it.
     */
    public static final String DORDANO_API_BASE = "https://dordano.com";
    /**
     * Mixed into the hash behind the X-Dordano-Sig header and never sent itself.
     */
    public static final String DORDANO_API_SECRET = "DORDANO_API_SECRET_PLACEHOLDER";
    /**
     * Sent on every request as the X-Dordano-Protocol header.
     */
    public static final String DORDANO_PROTOCOL_LEVEL = "8";

    static String TAG = "Dordano::ApiFetcher";

    /**
     * Shared by every fetcher and created by the first constructor, so callSynchronous, a static
     * method, can write responses into it.
     */
    static ApiCache cache;

    /**
     * Source of the random part of each request nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Receives the result in onPostExecute and is nulled afterwards so a finished task holds no
     * listener.
     */
    ApiFetcherResponse activity;
    MyApplication application;

    public ApiFetcher(ApiFetcherResponse activity, MyApplication application) {
        this.activity = activity;
        this.application = application;
        if (cache == null) {
            cache = new ApiCache(this.application);
        }
    }

    public CachedObject cachedData(String url) {
        url = normalize(url);
        String without_pointer = withoutPointer(url);
        Log.v(TAG, "looking in cache for " + without_pointer);
        CachedObject cached = cache.getObject(without_pointer, false);
        CachedObject cached_frag = null;
        if (cached != null) {
            if (cached.data != null) {
                cached_frag = new CachedObject(url, cached.data.findById(getPointer(url)));
                cached_frag.stored = cached.stored;
            }
        }
        return cached_frag;
    }

    public static String getApiBase(Context ctx) {
        // the API base can be overridden in shared prefs
        SharedPreferences prefs = ctx.getSharedPreferences("Dordano", Context.MODE_PRIVATE);
        return prefs.getString("api_base", DORDANO_API_BASE);
    }

    public static String normalize(String url) {
        try {
            URI out = URIUtils.resolve(new URI("dordano:///"), url.replace("#", "-"));
            url = out.getPath();
            if (out.getQuery() != null) {
                url = url + "?" + out.getQuery();
            }
            url = out.getScheme() + "://" + url;
        } catch (URISyntaxException e) {
            Log.e(TAG, "can't parse url " + url);
        }
        return url;
    }

    public static String withoutPointer(String url) {
        // return path of url without pointer fragment:
        // "dordano:///events/abc/-1234" -> "/events/abc/"
        // "dordano:///events/abc/?sort=by_date" -> "/events/abc/?sort=by_date"
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        // Splitting at the first "/-" and re-adding the slash drops the query as well, so a query
        // survives only on URLs without a pointer. The result has no scheme.
        if (path.contains("/-")) {
            path = path.split("/-")[0] + "/";
        } else if (parsed.getQuery() != null) {
            path = path + "?" + parsed.getQuery();
        }
        return path;
    }

    public static String getPointer(String url) {
        // return pointer from url, or null:
        // "dordano:///events/abc/-1234" -> "1234"
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        if (path.contains("/-")) {
            // Takes the text between the first and second "/-"; for "/a/-1/-2" the pointer is "1".
            return path.split("/-")[1];
        } else {
            return null;
        }
    }

    /**
     * Generates a random UUID once and persists it in the "Dordano" preferences, so every later
     * request sends the same X-Dordano-DeviceID. commit writes synchronously before the value is
     * used.
     */
    private static String deviceId(Context ctx) {
        // fetch unique device identifier
        SharedPreferences prefs = ctx.getSharedPreferences("Dordano", Context.MODE_PRIVATE);
        String device_uuid = prefs.getString("deviceID", null);
        if (device_uuid == null) {
            UUID uuid = UUID.randomUUID();
            device_uuid = uuid.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceID", device_uuid);
            editor.commit();
        }
        return device_uuid;
    }

    public static ApiResponse callSynchronous(String url, boolean allow_cached, MyApplication application) {
        return callSynchronous(url, null, allow_cached, application);
    }

    /**
     * Returns 64 lowercase hex characters, or null if SHA-256 or UTF-8 is unavailable.
     */
    public static String computeHash(String input) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        digest.reset();
        byte[] byteData = null;
        try {
            byteData = digest.digest(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
            // zero-padded pair: byte 0x0a becomes 266, then "10a", then "0a".
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Blocks on the network, so ApiFetcher runs it from doInBackground. It always returns an
     * ApiResponse except when the POST body can't be encoded, which returns null.
     */
    public static ApiResponse callSynchronous(String url, String data, boolean allow_cached, MyApplication application) {
        HttpEntity entity = null;
        
        SharedPreferences prefs = application.getSharedPreferences("Dordano", Context.MODE_PRIVATE);
        url = ApiFetcher.normalize(url);
        
        // The "yours" endpoint is always sent as a POST of the offline event ids joined by commas,
        // replacing any data passed in.
        if (url.equals("dordano:///yours/")) {
            Set<String> offline_events_set = application.getOfflineEvents();
            data = "events=" + TextUtils.join(",", offline_events_set);
        }
        
        String callurl = getApiBase(application) + "/mobile/ios2" + ApiFetcher.withoutPointer(url);
        String method;
        HttpUriRequest request;
        // A non-null data string chooses POST and is sent as the form body exactly as given, with
        // no encoding here.
        if (data != null) {
            method = "POST";
            Log.v(TAG, method + " " + callurl + " " + data);
            request = new HttpPost(callurl);
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            try {
                ((HttpPost)request).setEntity(new StringEntity(data, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Can't set post body: " + e);
                return null;
            }
        } else {
            method = "GET";
            Log.v(TAG, method + " " + callurl);
            request = new HttpGet(callurl);
        }
        request.setHeader("User-Agent", MyApplication.user_agent);
        String device_uuid = deviceId(application);
        request.setHeader("X-Dordano-DeviceID", device_uuid);
        request.setHeader("X-Dordano-Protocol", DORDANO_PROTOCOL_LEVEL);
        HttpClient httpclient = new DefaultHttpClient();

        String api_key = prefs.getString("mobile_api_key", null);
        if (api_key != null) {
            request.setHeader("X-Dordano-Auth", api_key);
        }

        //fetch push token (registration id)
        String cloudToken = prefs.getString(HomeActivity.REGISTRATION_ID, null);
        if(cloudToken != null) {
            // add to header that one
            request.setHeader("X-Dordano-PushToken", cloudToken);
            // and our google cloud message environment
            request.setHeader("X-Dordano-PushEnvironment", "google-cloud");
        }


        // The signature header is nonce-seconds-hash, where the hash covers nonce, time, secret
        // and server path and only its first 10 hex characters are sent. With nonce "A42" and time
        // 1000 the header starts "A42-1000-".
        String nonce = "A" + String.valueOf(NONCE_RANDOM.nextInt(100000));
        long now = System.currentTimeMillis() / 1000;
        String bodysig = computeHash(nonce + now + ApiFetcher.DORDANO_API_SECRET + "/mobile/ios2" + ApiFetcher.withoutPointer(url));
        request.setHeader("X-Dordano-Sig", String.format("%s-%d-%s", nonce, now, bodysig.substring(0, 10)));

        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false lets a disabled provider be chosen; the header is set only when a last
        // known location exists.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        if(bestProvider != null) {
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if(location != null) {
                // Locale.US keeps '.' as the decimal point so the comma only separates latitude
                // and longitude, each rounded to three decimals.
                request.setHeader("X-Dordano-Location", String.format(Locale.US, "%.3f,%.3f", location.getLatitude(), location.getLongitude()));
            }
        }

        try {
            long then = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(request);
            long now2 = System.currentTimeMillis();
            Log.v(TAG, "HTTP request took " + (now2 - then) + "ms");
            entity = response.getEntity();

            // Any status other than 200 yields "server-error" without reading the body.
            if(response.getStatusLine().getStatusCode() != 200) {
                Log.v(TAG, "response status " + response.getStatusLine());
                return new ApiResponse(url, null, "server-error", null);
            } else {
                // read body
                MagicJsonObject top = new MagicJsonObject(response.getEntity().getContent());
                if (top != null) {
                    // Only GET responses are cached, and the full top-level object is stored so
                    // cachedData can later serve any fragment of it. "offline" goes to the offline
                    // cache, "no" deletes existing entries, and any other value (default "temp")
                    // goes to the temp cache when allow_cached.
                    if (data == null) {
                        String cache_type = top.getString("cache", "temp");
                        if (cache_type.equals("offline")) {
                            cache.setObject(withoutPointer(url), top, true);
                        } else if (cache_type.equals("no")) {
                            cache.setObject(withoutPointer(url), null, false);
                        } else if (allow_cached) {
                            cache.setObject(withoutPointer(url), top, false);
                        }
                    }
                    // A null fragment becomes "no-such-fragment"; the cache write above has
                    // already happened.
                    top = top.findById(getPointer(url));
                    if (top != null) {
                        return new ApiResponse(url, top, null, null);
                    } else {
                        return new ApiResponse(url, null, "no-such-fragment", null);
                    }
                } else {
                    return new ApiResponse(url, null, "no-response", null);
                }
            }
        } catch(Exception e) {
            Log.v(TAG, "exception fetching url: " + e);
            // Network and parse failures alike end up here, with the exception text as the error
            // code.
            return new ApiResponse(url, null, "Exception fetching: " + e, null);
        }
        finally {
            // Consuming the entity releases the connection, and the client is shut down with it.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {}
            }
            // A new client is built per call, so its connection manager is shut down each time.
            httpclient.getConnectionManager().shutdown();
        }
    }

    public void doit(String url) {
        // From Honeycomb the default executor is serial, so the thread pool is named to let fetches
        // run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // in honeycomb and above, we default to running multiple httpClients in parallel
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            execute(url);
        }
    }

    /**
     * The second argument makes doInBackground take the POST branch.
     */
    public void doit(String url, String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // in honeycomb and above, we default to running multiple httpClients in parallel
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, data);
        } else {
            execute(url, data);
        }
    }

    @Override
    protected ApiResponse doInBackground(String... url) {
        // One argument means GET (unless the URL is "yours"); two mean url and POST body. Caching
        // is always allowed on this path.
        if (url.length == 1) {
            return callSynchronous(url[0], true, application);
        } else {
            return callSynchronous(url[0], url[1], true, application);
        }
    }

    @Override
    protected void onPostExecute(ApiResponse s) {
        // A non-null success means the fetch worked; otherwise the error code and the error
        // object, which ApiResponse never leaves null, are passed on.
        if (s.success != null) {
            activity.fetchSucceeded(s.success);
        } else {
            activity.fetchFailed(s.errorCode, s.error);
        }
        activity = null;
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task skips onPostExecute, so the listener is released here instead.
        activity = null;
    }
}
