package com.dordano;

/**
 * These strings must match between whoever sends the intent and whoever receives it.
 */
public class Constants {

	// broadcast intent when we get new data
	public static final String NOTIFY_DATA_CHANGED = "com.dordano.dordano.DATA_CHANGED";

	// extended data when starting intent to launch browser
	public static final String EXTENDED_DATA_URL = "com.dordano.dordano.URL";

}
