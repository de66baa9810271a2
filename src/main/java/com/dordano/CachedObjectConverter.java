/*
 * Converts CachedObject to and from bytes for TwoLevelLruCache. toStream writes data as JSON with
 * the stored time added under the marker key. from restores stored from that key, then puts null
 * in its place. A missing key gives 0, the epoch, so such an entry counts as stale. Runtime errors
 * are logged and rethrown.
 */
package com.dordano;

import android.util.Log;

import com.wuman.twolevellrucache.TwoLevelLruCache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Persists only data, as UTF-8 JSON, with the stored time embedded under
 * "_dordano_persist_datetime"; url is not kept.
 */
class CachedObjectConverter implements TwoLevelLruCache.Converter<CachedObject> {

	static String TAG = "Dordano::ApiCache::CachedObjectConverter";

	@Override
	public CachedObject from(byte[] bytes) throws IOException {
		try {
			String json = new String(bytes, "utf-8");
			CachedObject obj = new CachedObject(null, new MagicJsonObject(json));
			long stored = obj.data.getLong("_dordano_persist_datetime", 0);
			obj.data.put("_dordano_persist_datetime", null);
			obj.stored = new Date(stored);
			return obj;
		} catch(RuntimeException e) {
			Log.v(TAG, "Exception getting from cache: " + e);
			throw e;
		}
	}

	@Override
	public void toStream(CachedObject cachedObject, OutputStream os)
			throws IOException {

		try {
			OutputStreamWriter writer = new OutputStreamWriter(os);
			// This writes into cachedObject.data itself, so the in-memory object also carries the
			// marker key.
			cachedObject.data.put("_dordano_persist_datetime", cachedObject.stored.getTime());

			writer.write(cachedObject.data.toJson());
			writer.close();
		} catch(RuntimeException e) {
			Log.v(TAG, "Exception storing in cache: " + e);
			throw e;
		}
	}

}
