/*
 * Tests that an NDEF_DISCOVERED intent opens the page named in its data URI, and that the home
 * activity sends the shown page's URL as the record type of its NDEF push message.
 */
package com.dordano;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    @Test
    public void discoveredPageOpensAndTheShownPageIsShared() {
        // NFC hardware and the system feature are enabled before the start, so the activity finds
        // an adapter when it is created.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(AppTest.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent ndef = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("dordano:///events/jazz-night/"));
        HomeActivity home = AppTest.start(HomeActivity.class, ndef).get();
        assertEquals("dordano:///events/jazz-night/", home.contentFragment.getUrl());
        AppTest.waitFor("the event page", () -> "Jazz Night".equals(home.pageTitle));

        assertSame(home, shadowOf(NfcAdapter.getDefaultAdapter(home)).getNdefPushMessageCallback());
        NdefMessage message = home.createNdefMessage(null);
        assertEquals("dordano:///events/jazz-night/", new String(message.getRecords()[0].getType(), StandardCharsets.UTF_8));
    }
}
