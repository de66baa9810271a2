/*
 * Main screen that checks for Play Services, registers the device for cloud messaging once, and
 * sets up the navigation drawer. The registration ID is kept in the inherited prefs, and
 * registration runs in the background only while no ID is stored. The drawer toggle sets the title
 * when the drawer opens or closes and hides the keyboard on open. The drawer also opens by itself
 * on the first start only. Every drawer step checks the inherited drawerLayout first, because
 * drawerToggle is created only when that layout exists.
 */
package com.dordano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dordano.dordano.R;

import java.io.IOException;

public class HomeActivity extends FlexibleActivity {

	/**
	 * Request code handed to the Play Services error dialog so that its result can be told apart.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	static String TAG = "Dordano::HomeActivity";

	// This is the project number associated with the Google API Console project.
	static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Preference key for the stored registration ID; while it is absent, every onCreate starts a
	 * new registration.
	 */
	static String REGISTRATION_ID = "gcm_reg_id";

	/**
	 * Preference key that becomes true after the drawer has been opened automatically once.
	 */
	static String SEEN_DRAWER = "dordano:seenDrawerOnFirstRun";


	ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Check device for Play Services APK.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// finish() does not return, so the rest of onCreate still runs on an unsupported device.
		if (code != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
				GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			} else {
				Toast.makeText(HomeActivity.this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		regid = prefs.getString(REGISTRATION_ID, null);
        // registerBackground can start before gcm is assigned on the next line, so the task
        // fetches its own instance if gcm is still null.
        if (regid == null) registerBackground();

		gcm = GoogleCloudMessaging.getInstance(this);

		if (drawerLayout != null) {
			// Passing 0 for both string resources gives the toggle no open or close descriptions.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, 0, 0) {
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					setFontedTitle("Dordano");
					supportInvalidateOptionsMenu();
					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
				}

				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					// pageTitle is restored here because opening the drawer replaced the title
					// with the app name.
					setFontedTitle(pageTitle);
					supportInvalidateOptionsMenu();
				}
			};
			drawerLayout.setDrawerListener(drawerToggle);
		}

		loadState(savedInstanceState);
	}

	GoogleCloudMessaging gcm;
	String regid;

    /**
     * gcm.register is a blocking network call, so it runs on an AsyncTask; regid and the stored
     * preference are written from that background thread.
     */
    private void registerBackground() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					regid = gcm.register(SENDER_ID);

					Log.v(TAG, "Device registered, registration id=" + regid);

					// Persist the regID - no need to register again.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(REGISTRATION_ID, regid);
					// commit() writes synchronously, which is acceptable here because this already
					// runs off the main thread.
					editor.commit();


				} catch (IOException ex) {
					// Nothing is stored, so registration is tried again on the next start.
				}
				return null;
			}
		}.execute(null, null, null);
    }


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (drawerLayout != null) {
			// Syncing after onPostCreate lets the indicator reflect the drawer state restored from
			// savedInstanceState.
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The flag is saved right after the first automatic open, so later starts leave the drawer
		// closed.
		if (!prefs.getBoolean(SEEN_DRAWER, false) && drawerLayout != null) {
			drawerLayout.openDrawer(Gravity.LEFT);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SEEN_DRAWER, true);
			editor.commit();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerLayout != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerLayout != null) {
			// The toggle consumes the home button press when it opens or closes the drawer, so the
			// menu handling below is skipped.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		Log.v(TAG, "selected " + item.getItemId());
        switch (item.getItemId()) {
			// The item with id 0 has its action view expanded instead of being handled by the
			// default branch.
			case 0:
				MenuItemCompat.expandActionView(item);
				return true;
			default:
				return false;
        }
    }

}
