/*
 * Keeps the total level count in a private SharedPreferences file and refreshes it from a remote
 * JSON config. A single instance is built when the class loads and opens the preferences through
 * the application object, so that object must already exist. update() starts an AsyncTask that
 * downloads and parses the JSON in the background and writes the count on the UI thread.
 * getTotalLevelsCount() reads whatever was last stored.
 */
package com.valnezo.differences.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.utils.AppUtils;

import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {
	private static final String LOG_ID = "ConfigService";
	private static final String APP_CONFIG = "app.config";
	private static final String TOTAL_LEVELS = "TOTAL_LEVELS";
	private static final ConfigService instance = new ConfigService();
	private final SharedPreferences config;
	/**
	 * Weak, so the last task can be collected; a task that is collected or absent is simply not
	 * cancelled.
	 */
	private WeakReference<DownloadTask> ref;

	private ConfigService() {
		Context context = DifferencesApp.getInstance()
				.getApplicationContext();
		config = context.getSharedPreferences(APP_CONFIG, Activity.MODE_PRIVATE);
	}

	/**
	 * A missing or non-integer "levels" throws and leaves the stored value unchanged; a zero or
	 * negative count is ignored, but the empty edit is still committed.
	 */
	private void processJSON(JSONObject json) throws JSONException {
		int levels =  json.getInt("levels");
		Editor edit = config.edit();
		if (levels > 0) {
			edit.putInt(TOTAL_LEVELS, levels);
		}
		edit.commit();		
	}
	
	/**
	 * Returns null on a non-200 status, an empty entity or any exception, and aborts the request
	 * in the last case when one was created.
	 */
	private JSONObject download() {
		HttpGet getRequest = null;
		String url = GameDownloadManager.BASE_URL + "/config.json";
		try {
			getRequest = new HttpGet(url);

			HttpResponse response = GameDownloadManager.client
					.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				Log.w(LOG_ID, "Error " + statusCode + " while loading: " + url);
				return null;
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				Log.e(LOG_ID, "Error: no entry in response");
				return null;
			}

			try {
				String json = AppUtils.readTextFromStream(entity
						.getContent());
				return new JSONObject(json);
			} finally {
				// Runs whether parsing succeeds or fails, so the response body is always released.
				entity.consumeContent();
			}
		} catch (Exception e) {
			if (getRequest != null) {
				getRequest.abort();
			}
			Log.e("GDM", "could not download config: " + url, e);
		}
		return null;
	}

	public static int getTotalLevelsCount() {
		// Falls back to 400 until a downloaded config has stored a positive count.
		return instance.config.getInt(TOTAL_LEVELS, 400);
	}

	private void updateConfig() {
		// Cancels the previous task before starting a new one, so only the latest download can
		// reach processJSON.
		if (ref != null) {
			DownloadTask task = ref.get();
			if (task != null) {
				task.cancel(true);
			}
		}
		DownloadTask task = new DownloadTask();
		ref = new WeakReference<DownloadTask>(task);
		task.execute();
	}
	
	public static void update() {
		instance.updateConfig();
	}

	private class DownloadTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			return download();
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// A cancelled task or failed download leaves the stored config untouched, and parse
			// errors are swallowed.
			if (!isCancelled() && json != null) {
				try {
					processJSON(json);
				} catch (Exception e) {
				}
			}
		}
	}
}
