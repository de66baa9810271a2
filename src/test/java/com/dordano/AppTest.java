/*
 * Shared helpers that start activities under Robolectric and wait for the app's real background
 * threads, which run outside the paused main looper. start and open wait until both fragments hold
 * API data, so every test begins from a loaded screen. Request counts come from the ApiServer that
 * ApiServer.get returns and are filtered by this app's device ID. newProcess nulls the app's
 * static caches, so later reads must come from disk and preferences.
 */
package com.dordano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import apiserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.setStaticField;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that run the app against the API server stand-in. */
class AppTest {

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The 15 second deadline is wall-clock time, because the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each turn advances the main looper by 20 ms of simulated time and runs the callbacks
            // due in that span before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // turn still passes. A timeout fails the test with the given label.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The sleep gives background threads real time to finish their network and disk
                // work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static ApiServer server() {
        return ApiServer.get();
    }

    /** How many API requests this test's app made for exactly this target. */
    static int count(String target) {
        // Requests carry the app's device ID in X-Dordano-DeviceID, and filtering on it leaves out
        // requests from other test applications. Objects.equals lets a null ID match only requests
        // sent without the header.
        String device = prefs().getString("deviceID", null);
        // The list is locked while it is streamed, because server threads may add to it at the
        // same time.
        synchronized (server().requests) {
            return (int) server().requests.stream().filter(r -> r.target.equals(target)
                    && Objects.equals(device, r.headers.getFirst("X-Dordano-DeviceID"))).count();
        }
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("Dordano", Context.MODE_PRIVATE);
    }

    /** The HTML last loaded into the web view, or null. */
    static String html(WebView webView) {
        return webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static SimpleActivity open(String url) {
        return start(SimpleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app(), SimpleActivity.class)).get();
    }

    /** Drops the app's static state, as a restart of its process does. */
    static void newProcess() {
        // Only static fields are reset. Files and shared preferences stay, and the restart tests
        // read them back.
        setStaticField(ApiCache.class, "offlineCache", null);
        setStaticField(ApiCache.class, "tempCache", null);
        setStaticField(ApiFetcher.class, "cache", null);
        setStaticField(AssetManager.class, "lookups", null);
        setStaticField(Renderer.class, "templateCache", null);
        setStaticField(MyApplication.class, "currentFlexibleActivity", null);
        setStaticField(MyApplication.class, "lastCacheSync", null);
        setStaticField(MyApplication.class, "requestQueue", null);
        setStaticField(MyApplication.class, "imageLoader", null);
    }

    static <T extends FlexibleActivity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the wait.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        final T activity = controller.get();
        waitFor("the page and the menu", () -> activity.contentFragment.apiData != null
                && activity.menuFragment.apiData != null);
        return controller;
    }

    static HomeActivity startHome() {
        return launchHome().get();
    }

    static ActivityController<HomeActivity> launchHome() {
        // MAIN with the LAUNCHER category is the intent that a home-screen launch sends.
        return start(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
