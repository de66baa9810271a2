/*
 * Checks the headers ApiFetcher.callSynchronous puts on API requests by reading what the test
 * server recorded: agent, protocol, rounded location, device id and signature, and no auth header
 * without a key. The device id must match the saved preference and persist between calls, while
 * the signature changes on every call. A hand-made request with an altered signature, and a call
 * to an unknown path, show what the server refuses.
 */
package com.dordano;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    static final String PAGE = "/recommended/?page=3";

    /** The app's last request for PAGE (its start-up precache runs beside this test). */
    static ApiServer.Request last() {
        // reduce keeps the last matching request; get throws if the app has made none for PAGE
        // yet.
        synchronized (AppTest.server().requests) {
            return AppTest.server().requests.stream().filter(r -> r.target.equals("/mobile/ios2" + PAGE))
                    .reduce((a, b) -> b).get();
        }
    }

    @Test
    public void everyRequestCarriesAgentDeviceProtocolSignatureAndLocation() throws Exception {
        MyApplication app = AppTest.app();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5072);
        here.setLongitude(-0.1276);
        // Every provider gets the same fix, so whichever one the app reads, the location is the
        // same.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, here);
        }

        assertNotNull(ApiFetcher.callSynchronous(PAGE, false, app).success);
        ApiServer.Request first = last();
        assertTrue(first.headers.getFirst("User-Agent"), first.headers.getFirst("User-Agent").matches("Dordano-Android/1\\.0 \\(Android .*\\) build/A1"));
        assertEquals("8", first.headers.getFirst("X-Dordano-Protocol"));
        // Rounded to three decimals: 51.5072 gives 51.507 and -0.1276 gives -0.128.
        assertEquals("51.507,-0.128", first.headers.getFirst("X-Dordano-Location"));
        assertNull(first.headers.getFirst("X-Dordano-Auth"));
        String device = first.headers.getFirst("X-Dordano-DeviceID");
        assertEquals(device, AppTest.prefs().getString("deviceID", null));

        assertNotNull(ApiFetcher.callSynchronous(PAGE, false, app).success);
        assertEquals("the device id is kept", device, last().headers.getFirst("X-Dordano-DeviceID"));
        assertNotEquals("a new signature each time", first.headers.getFirst("X-Dordano-Sig"), last().headers.getFirst("X-Dordano-Sig"));

        // what the server refuses
        HttpURLConnection forged = (HttpURLConnection) new URL(AppTest.server().base + "/mobile/ios2" + PAGE).openConnection();
        // Inserting a 1 after each hyphen alters the captured signature; the server answers 403 to
        // it.
        forged.setRequestProperty("X-Dordano-Sig", first.headers.getFirst("X-Dordano-Sig").replace("-", "-1"));
        assertEquals(403, forged.getResponseCode());
        assertEquals("server-error", ApiFetcher.callSynchronous("/no-such-page/", false, app).errorCode);
    }
}
