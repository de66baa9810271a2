/*
 * Shadow that records the static debugging switch for tests to read instead of passing it on.
 */
package com.dordano;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, which also keeps what setWebContentsDebuggingEnabled was last given. */
@Implements(WebView.class)
public class ShadowWebViewDebugging extends ShadowWebView {

    /**
     * Stays null until the first call, so a test can tell no call from false; static, so every web
     * view shares it.
     */
    static Boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }
}
