/*
 * A WebView that renders HTML strings for a FlexibleFragment and sends everything back through
 * that fragment. Link navigations go to openUrl, and page scripts can start API calls and change
 * offline storage through a bridge named _dordanoInterface. Resource requests are served from the
 * local asset store when it has them. After the first finished page load, the post_load_login
 * request (only when signed in) and then the post_load request fire once, and their responses go
 * to actOnResponse. loadString skips the reload when the HTML matches the last load.
 */
package com.dordano;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;

public class FlexibleWebView extends WebView {

    static String TAG = "Dordano::FlexibleWebView";
    /**
     * Last HTML passed to loadDataWithBaseURL, compared by loadString.
     */
    private String htmlContent;
    /**
     * Set once and never reset, so the post-load requests fire once per view even if loadString
     * later loads new content.
     */
    private boolean postLoadHasFired;

    public FlexibleWebView(Context ctx, final FlexibleFragment flexibleFragment) {
        super(ctx);

        // Methods exposed to page scripts; only those marked @JavascriptInterface are reachable
        // from JavaScript on newer Android versions.
        class JsObject {
            @JavascriptInterface
            public void makeApiCall(String argsAsJson) {
                // The argument is JSON text carrying "url" and an optional "data" post body.
                MagicJsonObject args = new MagicJsonObject(argsAsJson);

                Log.v(TAG, "makeApiCall" + argsAsJson);

                ApiFetcher apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
                    @Override
                    public void fetchFailed(String errType, MagicJsonObject json) {
                        // Failures are shown by the fragment, and successes are handed to
                        // actOnResponse like any other API response.
                        flexibleFragment.showError(errType, json.toString());
                    }

                    @Override
                    public void fetchSucceeded(MagicJsonObject json) {
                        flexibleFragment.actOnResponse(json, false, false);
                    }
                }, flexibleFragment.getApplication());

                String url  = args.getString("url", null);
                // Without a url nothing is fetched and the page gets no callback.
                if (url != null) {
                    String postBody = args.getString("data", null);
                    apiFetcher.doit(url, postBody);
                }
            }

            @JavascriptInterface
            public void storeOffline(String url) {
                Log.v(TAG, "store " + url + " offline");
                // Any exception is logged and swallowed, so the page never sees a failure.
                try {
                    flexibleFragment.getApplication().addOfflineEvent(url);
                    // Broadcasts "/yours/" after the offline set changes; removeOffline does the
                    // same.
                    MyApplication.broadcastNotify(ctx, "/yours/");
                }
                catch(Exception e)
                {
                    Log.v(TAG, "Caught " + e);
                }
            }

            @JavascriptInterface
            public void removeOffline(String url) {
                Log.v(TAG, "unstore " + url + " offline");
                flexibleFragment.getApplication().removeOfflineEvent(url);
                MyApplication.broadcastNotify(ctx, "/yours/");
            }
        }

        // Scripts call the methods as _dordanoInterface.makeApiCall(json) and so on.
        this.addJavascriptInterface(new JsObject(), "_dordanoInterface");

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Disables the HTTP cache; assets are still served through shouldInterceptRequest below.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        this.postLoadHasFired = false;

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.v(TAG, "WebView Console: " + cm.message());
                // Returning true marks the message handled, so it is only logged here.
                return true;
            }

            //Show alerts as a toast instead of a dialog
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.v(TAG, "WebView Alert: " + message);
                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
                toast.show();
                // Cancelling releases the script's alert call at once, since no dialog is shown.
                result.cancel();
                return true;
            }
        });

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);

                // Every navigation, including link taps, is handed to the fragment; returning true
                // stops the WebView from loading it itself.
                flexibleFragment.openUrl(url, false);

                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Stays null on a cache miss or with no application, which makes the WebView fetch
                // the URL normally.
                WebResourceResponse response = null;
                MyApplication application = flexibleFragment.getApplication();

                if (application != null) {
                    try {
                        AssetManager assetManager = new AssetManager(application);
                        InputStream inputStream = assetManager.getAssetStreamForUrl(url);

                        // Found assets are returned with a generic binary MIME type.
                        response = new WebResourceResponse("application/octet-stream", "binary", inputStream);
                    } catch (AssetNotFound e) {
                        //Cache miss: let the WebView load it itself
                        Log.v(TAG, "webView cache miss for " + url);
                    }
                }

                return response;
            }



            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "error " + errorCode + ", " + description);
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                //Fire the post-load API requests once
                FlexibleActivity activity = flexibleFragment.delegate;
                // The flag is set before the requests start, so later page loads skip this block.
                if (activity != null && flexibleFragment != null && !postLoadHasFired) {

                    postLoadHasFired = true;

                    //Fire the login post-load callback if the user is signed in
                    if (activity.signedInAs != null && flexibleFragment.apiData != null)
                    {
                        final String loginPostLoad    = flexibleFragment.apiData.getString("post_load_login", null);
                        if (loginPostLoad != null) {
                            Log.v(TAG, "post_load_login firing " + loginPostLoad);
                            ApiFetcher apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
                                @Override
                                public void fetchFailed(String errType, MagicJsonObject json) {
                                    Log.e(TAG, "post_load_login failed: " + errType + json);
                                }

                                @Override
                                public void fetchSucceeded(MagicJsonObject json) {
                                    flexibleFragment.actOnResponse(json, false, false);
                                }
                            }, flexibleFragment.getApplication());

                            // Sent through the two-argument doit with an empty body, like
                            // makeApiCall's form.
                            apiFetcher.doit(loginPostLoad, "");
                        }
                    }

                    //Fire the regular post_load callback
                    if (flexibleFragment != null && flexibleFragment.apiData != null) {
                        final String postLoad    = flexibleFragment.apiData.getString("post_load", null);
                        if (postLoad != null) {
                            Log.v(TAG, "post_load firing " + postLoad);
                            ApiFetcher apiFetcher = new ApiFetcher(new ApiFetcherResponse() {
                                @Override
                                public void fetchFailed(String errType, MagicJsonObject json) {
                                    Log.e(TAG, "post_load failed: " + errType + json);
                                }

                                @Override
                                public void fetchSucceeded(MagicJsonObject json) {
                                    flexibleFragment.actOnResponse(json, false, false);
                                }
                            }, flexibleFragment.getApplication());

                            apiFetcher.doit(postLoad, "");
                        }
                    }
                }
            }

        });
    }

    public void loadString(String delegateUrl, String data) {
        // Compares the full HTML string, so any change at all triggers a reload.
        if(htmlContent != null && data.equals(htmlContent))
        {
            Log.v(TAG, "not updating webview as content has not changed");
            return;
        }
        loadDataWithBaseURL("dordano://dordano/", data, "text/html", "utf8", null);
        htmlContent = data;
    }
}
