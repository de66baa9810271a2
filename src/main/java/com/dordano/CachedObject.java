/*
 * Wraps an API response with its url and creation time; isStale is true once age in ms exceeds
 * MAX_AGE, 600000, so an object 600001 ms old is stale.
 */
package com.dordano;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

class CachedObject implements Serializable {

	static String TAG = "Dordano::ApiCache::CachedObject";
	public static long MAX_AGE = 1000 * 60 * 10; // 10min in ms

	public String url;
	public Date stored;
	public MagicJsonObject data;

	public CachedObject(String url, MagicJsonObject
			obj) {
		this.url = url;
		this.stored = new Date();
		this.data = obj;
	}

	public long age() {
		return new Date().getTime() - this.stored.getTime();
	}

	public boolean isStale() {
		Log.v(TAG, "cached object " + this.url + " is " + this.age() + "ms old");
		return this.age() > MAX_AGE;
	}
}
