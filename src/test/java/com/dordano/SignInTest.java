/*
 * Covers the app's sign-in paths through the local API server: the site sign-in that hands off to
 * a browser and returns through a dordano URL, sign-in with a device account through PlusClient,
 * sign-out, and switching API servers. Each test checks the same places: the activity's
 * signedInAs, the mobile_api_key preference, and the user the server maps that key to. menuOffers
 * confirms which sign-in or sign-out rows the menu data offers.
 */
package com.dordano;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Looks only at the rows of the menu data's second section, index 1, and matches titles
     * exactly; a row without a title never matches.
     */
    static boolean menuOffers(FlexibleActivity activity, String title) {
        MagicJsonArray rows = activity.menuFragment.apiData.getArray("sections").getObject(1).getArray("rows");
        for (MagicJsonObject row : rows) {
            if (title.equals(row.getString("title", null))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signInThroughTheSiteComesBackAsADordanoUrl() throws Exception {
        HomeActivity home = AppTest.startHome();
        home.contentFragment.performAction("action:signinWithTwitter");
        Intent browser = shadowOf(home).getNextStartedActivity();
        // The next parameter is the URL the site sends the browser back to after signing in.
        assertEquals(AppTest.server().base + "/twitter/signin/?next=dordano:///signin/complete/", browser.getDataString());

        // the browser follows the site's sign-in, which redirects back to the app
        HttpURLConnection site = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // With redirects not followed, the Location header holds the app URL the site redirects
        // to, which the next line turns into the intent a browser would fire.
        site.setInstanceFollowRedirects(false);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(site.getHeaderField("Location")));
        // Shows that the app's manifest routes that URL to HomeActivity.
        assertEquals(HomeActivity.class.getName(), home.getPackageManager().resolveActivity(back, 0).activityInfo.name);

        HomeActivity signedIn = AppTest.start(HomeActivity.class, back).get();
        // Sign-in completes asynchronously, so this waits until the user, the recommended page and
        // its data are all in place.
        AppTest.waitFor("the sign-in", () -> "tweeter".equals(signedIn.signedInAs)
                && "dordano:///recommended/".equals(signedIn.contentFragment.getUrl()) && signedIn.contentFragment.apiData != null);
        String key = AppTest.prefs().getString("mobile_api_key", null);
        assertEquals("tweeter", AppTest.server().userFor(key));
        AppTest.waitFor("the menu for the signed-in user", () -> menuOffers(signedIn, "Sign out"));

        // A start with a saved key opens the user's own page instead of recommended.
        HomeActivity next = AppTest.startHome();
        assertEquals("dordano:///yours/", next.contentFragment.getUrl());
        assertEquals("tweeter's events", next.contentFragment.apiData.getArray("sections").getObject(0).getString("title", null));
    }

    @Test
    public void signInWithGoogleUsesTheDevicesAccount() {
        HomeActivity home = AppTest.startHome();
        home.contentFragment.performAction("action:signinWithGoogle");
        // connect answers on the main looper, so the check waits for that answer to be handled.
        AppTest.waitFor("the stand-in's answer", () -> !home.isFinishing());
        assertNull("no account, no sign-in", home.signedInAs);

        // The account's name goes into the token GoogleAuthUtil hands out, and the test expects
        // the server to map it to the user ann.
        shadowOf(AccountManager.get(home)).addAccount(new Account("Ann@example.com", "com.google"));
        home.contentFragment.performAction("action:signinWithGoogle");
        AppTest.waitFor("the sign-in", () -> "ann".equals(home.signedInAs)
                && AppTest.prefs().getString("mobile_api_key", null) != null);
        assertEquals("ann", AppTest.server().userFor(AppTest.prefs().getString("mobile_api_key", null)));
    }

    @Test
    public void signOutForgetsTheUserAndReturnsToRecommended() {
        // Signing in on the server directly and saving the key and slug before start gives a user
        // who is already signed in.
        String key = AppTest.server().signIn("ann");
        AppTest.prefs().edit().putString("mobile_api_key", key).putString("user_slug", "ann").commit();
        HomeActivity home = AppTest.startHome();
        assertEquals("dordano:///yours/", home.contentFragment.getUrl());
        assertTrue(menuOffers(home, "Sign out"));

        home.contentFragment.performAction("action:signout");
        assertNull(home.signedInAs);
        assertNull(AppTest.prefs().getString("mobile_api_key", null));
        // The cached menu is removed too, so the menu shown next cannot be the signed-in one.
        assertNull(new ApiCache(home).getObject("/menu/?platform=android", false));
        AppTest.waitFor("the signed-out menu and page", () -> home.menuFragment.apiData != null
                && menuOffers(home, "Sign in with Google") && home.contentFragment.apiData != null
                && "dordano:///recommended/".equals(home.contentFragment.getUrl()));
    }

    @Test
    public void apiServerSwitchSignsOutAndSendsRequestsToTheNewServer() throws Exception {
        // A second server built from the same site folder but on its own base, so requests
        // reaching it show that the switch took effect.
        ApiServer other = new ApiServer(new File("stubs/server/site"));
        AppTest.prefs().edit().putString("mobile_api_key", AppTest.server().signIn("ann")).putString("user_slug", "ann").commit();
        HomeActivity home = AppTest.startHome();
        home.contentFragment.performAction("action:apiserver:" + other.base);
        assertEquals(other.base, AppTest.prefs().getString("api_base", null));
        assertNull(home.signedInAs);
        AppTest.waitFor("requests to the new server", () -> other.count(CacheTest.RECOMMENDED) > 0
                && home.contentFragment.apiData != null);
    }
}
