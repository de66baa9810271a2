/*
 * Handles an incoming push broadcast by reading its extras and acting on each one it finds. Any
 * notify URLs are passed on, and any script is run in the current activity's web view. An
 * "action:apiserver" URL stores a new API base in shared preferences and is then dropped. The
 * remaining target URL is normalized, or replaced by a default, and a notification that opens it
 * is posted only when a title is present.
 */
package com.dordano;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.dordano.dordano.R;

public class DordanoReceiver extends BroadcastReceiver {

	static String TAG = "Dordano::CGMIntentService";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry extras, because getExtras() is dereferenced here and below without
		// a null check.
		Log.v(TAG, "onReceive: " + intent + " / " + intent.getExtras() + " / " + intent.getExtras().keySet());

		Bundle extras = intent.getExtras();

		// The short key "o" is read only when "url" is absent.
		String url = extras.getString("url");
		if (url == null)
			url = extras.getString("o");


		String title = extras.getString("title");
		String subTitle = extras.getString("subtitle");
		Log.v(TAG, "url is " + url);

		String notify = extras.getString("n");
		if (notify != null && !notify.isEmpty()) {
			// "n" must hold a JSON array of strings; any other JSON throws from the parser or from
			// asStrings().
			MagicJsonArray notifyUrls = new MagicJsonArray(notify);
			for (String notifyUrl : notifyUrls.asStrings()) {
				MyApplication.broadcastNotify(context, notifyUrl);
			}
		}

		String eval = extras.getString("e");
		if (eval != null && !eval.isEmpty()) {
			FlexibleActivity current = MyApplication.getCurrentActivity();
			if (current != null && current.contentFragment != null && current.contentFragment.webView != null) {
				Log.v(TAG, "evalling " + eval);
				// Wrapping the script in a 1 ms setTimeout makes it run later on the page's own
				// event loop, not inside the loadUrl call.
				current.contentFragment.webView.loadUrl("javascript:(setTimeout(function() {"+eval+"}, 1))");
			}
		}

		// For example, "action:apiserver:X" stores "X", because the substring starts one character
		// past the prefix.
		if (url != null && url.startsWith("action:apiserver")) {
			// skip the prefix and the separator that follows it
			String server = url.substring("action:apiserver".length() + 1);
			Log.v(TAG, "new api server " + server);

			SharedPreferences prefs = context.getSharedPreferences("Dordano", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("api_base", server);
			editor.apply();

			Toast.makeText(context, "updated api server to " + server, Toast.LENGTH_LONG).show();
			// Clearing the URL sends the code to the default target below, so the control URL
			// itself is never opened.
			url = null;
		}

		if (url != null && !url.isEmpty()) {
			url = ApiFetcher.normalize(url);
		} else {
			url = "dordano:///recommended/";
		}
		Log.v(TAG, "corrected url is " + url);


		NotificationManager mNotificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);

		// Without a title, nothing is posted, but the notify, script and API-server steps above
		// have already run.
		if (title != null && title.length() != 0) {
			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setContentText(subTitle)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true);
			Intent homeIntent = new Intent(context, HomeActivity.class);
			homeIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
			);
			// A URL equal to the normalized root opens HomeActivity; any other URL opens
			// SimpleActivity with the URL as its data.
			if (url.equals(ApiFetcher.normalize("dordano:/"))) {
				PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, homeIntent, 0
				);
				mBuilder.setContentIntent(pendingIntent);
			} else {
				Intent urlIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(url),
					context,
					SimpleActivity.class
				);
				urlIntent.setData(Uri.parse(url));
				urlIntent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
				PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, urlIntent, 0
				);
				mBuilder.setContentIntent(pendingIntent);
			}
			// The fixed id 1 means each new notification replaces the one shown before it.
			mNotificationManager.notify(1, mBuilder.build());
		}
	}
}
