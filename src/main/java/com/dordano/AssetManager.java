/*
 * Resolves asset aliases to urls through a static lookup table, and serves asset streams and
 * bitmaps from files bundled with the app or saved under the app's local-assets directory, both
 * named by Sha256.hash256 of the url. As an AsyncTask it fetches the alias map from the assets API
 * call, downloads every asset not already present, then installs the new map on the main thread.
 * The static lookups table is seeded once by the first constructor, from ApiCache or the bundled
 * default-template-aliases.json, and onPostExecute replaces it only after a non-empty, fully
 * downloaded result.
 */
package com.dordano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// this async task downloads all assets we have registered aliases for
public class AssetManager extends AsyncTask<Void, MagicJsonObject, MagicJsonObject> {

	static String TAG = "Dordano::AssetManager";
	static String ASSETS_URL = "/assets/?partials=1&platform=android";

	MyApplication application;
	Runnable onFinished; // executed when finished
	static MagicJsonObject lookups;

	/**
	 * Only runs the bootstrap while lookups is still null; on total failure lookups becomes an
	 * empty object, so every later alias lookup misses and getAssetUrl throws AssetNotFound.
	 */
	public AssetManager(MyApplication application) {
		this.application = application;

		// bootstrap the lookups (either from the api cache or from disk)
		if(lookups == null) {
			ApiCache cache = new ApiCache(this.application);
			CachedObject object = cache.getObject(ASSETS_URL, false);
			if(object != null) {
				lookups = object.data.getObject("aliases");
			} else {
				Log.v(TAG, "*** No cached network lookups ***");
				try {
					InputStream aliases = application.getAssets().open("default-template-aliases.json");
					lookups = new MagicJsonObject(aliases);
					Log.v(TAG, "*** Found lookups on disk ***");
				} catch(IOException e) {
					e.printStackTrace();
					lookups = new MagicJsonObject();
					Log.e(TAG, "*** No lookups at all!! ***");
				}
			}
		}
	}

	public void precache() {
		this.precache(null);
	}
	/**
	 * onFinished is stored before the task starts and runs on the main thread from onPostExecute;
	 * the thread pool executor lets this task run in parallel with other AsyncTasks. An AsyncTask
	 * instance can only be executed once, so each precache needs a new AssetManager.
	 */
	public void precache(Runnable onFinished) {
		this.onFinished = onFinished;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.execute();
		}
	}

	private String getAssetUrl(String alias) throws AssetNotFound {
		alias = alias.replace("alias:", "");
		alias = alias.split("\\?")[0]; // remove any query string
		String filename = null;
		if(alias == null || alias.isEmpty()) {
			throw new AssetNotFound(alias);
		} else if(alias.contains(".")) {
			filename = lookups.getString(alias.replace(".", "@2x."), null);
		}
		if(filename == null)
			filename = lookups.getString(alias, null);
		if(filename == null) {
			Log.e(TAG, "no alias for " + alias);
			throw new AssetNotFound(alias);
		}
		return filename;
	}

	public InputStream getAssetStream(String alias) throws AssetNotFound {
		return getAssetStreamForUrl(getAssetUrl(alias));
	}

	/**
	 * The bundled copy wins over the downloaded one; any failure to open the local file is
	 * reported as AssetNotFound. The caller must close the returned stream.
	 */
	public InputStream getAssetStreamForUrl(String url) throws AssetNotFound {
		InputStream stream = defaultAssetStream(url);
		if(stream == null) {
			File path = localAssetFilename(url);
			if(path.exists()) {
				try {
					return new FileInputStream(path);
				} catch(Exception e) {}
			}
			throw new AssetNotFound(url);
		}
		return stream;
	}

	/**
	 * Resolves the alias, then decodes from the bundled asset if present, otherwise from the
	 * downloaded file.
	 */
	public BitmapDrawable getBitmap(String alias) throws AssetNotFound {
		BitmapDrawable drawable;
		String filename = getAssetUrl(alias);
		InputStream assetstream = defaultAssetStream(filename);
		if(assetstream != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(assetstream);
			IOUtils.closeQuietly(assetstream);
			// @2x files are marked as xhdpi and the rest as mdpi, so BitmapDrawable
			// scales both to the same size on screen.
			if(filename.contains("@2x"))
				bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
			else
				bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			drawable = new BitmapDrawable(application.getResources(), bitmap);
		} else {
			File path = localAssetFilename(filename);
			if(path.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
				// decodeFile returns null for a file it cannot decode, which is reported as
				// AssetNotFound.
				if(bitmap == null)
					throw new AssetNotFound(filename);
				Log.v(TAG, "Loaded local bitmap " + alias + " which is " + bitmap.getWidth() + " x " + bitmap.getHeight());
				if(filename.contains("@2x"))
					bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
				else
					bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
				drawable = new BitmapDrawable(application.getResources(), bitmap);
			} else {
				throw new AssetNotFound(filename);
			}
		}
		return drawable;
	}

	/**
	 * Returns null when the app ships no copy of this url; FileNotFoundException is that normal
	 * case, so it is not logged.
	 */
	private InputStream defaultAssetStream(String url) {
		try {
			String filename = Sha256.hash256(url);
			return application.getAssets().open("default-assets/" + filename);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) { 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the directory and an empty .nomedia file on each call, which keeps the Android media
	 * scanner from indexing the downloaded images.
	 */
	private File localAssetFilename(String url) {
		try {
			String filename = Sha256.hash256(url);
			File localdir = new File(application.getFilesDir(), "local-assets");
			localdir.mkdirs();
			new File(localdir, ".nomedia").createNewFile();
			return new File(localdir, filename);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true without a request when the asset is bundled or already saved. Otherwise it
	 * sends a GET with the app's User-Agent and writes the body to the hashed local path.
	 */
	private boolean fetchAndSaveFile(String url) {
		// if the file is shipped with the app, ignore
		InputStream shipped = defaultAssetStream(url);
		if(shipped != null) {
			IOUtils.closeQuietly(shipped);
			return true;
		}
		File path = localAssetFilename(url);
		if(path.exists()) {
			// if the file exists we don't need to fetch it again
			return true;
		}
		Log.v(TAG, "need to fetch " + url);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", MyApplication.user_agent);
			HttpResponse response = httpClient.execute(request);
			// An error answer is not the asset, so nothing is saved and the next precache asks again.
			if(response.getStatusLine().getStatusCode() != 200)
				throw new IOException("status " + response.getStatusLine().getStatusCode());
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			// false truncates any existing file rather than appending.
			FileOutputStream out = new FileOutputStream(path, false);
			try {
				IOUtils.copy(stream, out);
			} finally {
				out.close();
				stream.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "can't fetch " + url + ": " + e);
			// Removes a partial file so a broken download is not later taken as present by the
			// exists check.
			path.delete();
			return false;
		} finally {
			// Each call builds its own client, so its connections are released here on success and
			// failure alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs off the main thread. It returns the new alias map only when every download succeeded.
	 * The first failed download posts a toast and returns null, and cancellation also yields null,
	 * so lookups is not replaced in those cases.
	 */
	@Override
	protected MagicJsonObject doInBackground(Void... args) {
		MagicJsonObject aliases = null;
		ApiResponse apiresponse = ApiFetcher.callSynchronous(ASSETS_URL, false, application);
		// A null success marks a failed call, so aliases stays null and nothing is cached or
		// fetched.
		if(apiresponse.success == null) {
			Log.e(TAG, "Can't get assets call response: " + apiresponse.errorCode);
		} else {
			MagicJsonObject response = apiresponse.success;
			aliases = response.getObject("aliases");
		}
		if(aliases != null && !aliases.isEmpty()) {
			// cache the assets call
			ApiCache cache = new ApiCache(application);
			// The whole response is cached before the downloads, so a later constructor can
			// bootstrap from it even if a download fails.
			cache.setObject(ASSETS_URL, apiresponse.success, true);
			if(isCancelled()) {
				aliases = null;
			} else {
				// fetch all the bitmaps?
				for(String alias: aliases.keys()) {
					// Entries without a string value are skipped rather than failing the run.
					String url = aliases.getString(alias, null);
					if(url == null)
						continue;
					boolean succeeded = fetchAndSaveFile(url);
					if(!succeeded) {
						// toasts must be shown from the main thread
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(application, "Error fetching assets", Toast.LENGTH_LONG).show();
							}
						});
						return null;
					}
					if(isCancelled()) {
						aliases = null;
						break;
					}
				}
			}
		}
		return aliases;
	}

	/**
	 * AsyncTask calls this on the main thread only for a task that was not cancelled. The template
	 * cache flush and onFinished run even when the fetch failed.
	 */
	@Override
	protected void onPostExecute(MagicJsonObject aliases) {
		if(aliases == null || aliases.isEmpty()) {
			// error
		} else {
			Log.v(TAG, "cache complete");
			lookups = aliases;
		}
		Renderer.flushTemplateCache();
		if(onFinished != null)
			onFinished.run();
	}
}
