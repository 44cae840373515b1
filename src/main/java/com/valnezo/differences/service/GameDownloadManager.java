/*
 * Fetches the next level as a zip archive, unpacks it into the app's download folder and adds it
 * to the game once it builds into a valid level. startDownload picks the key one past the current
 * level count and runs an AsyncTask. In the background the task downloads, extracts and
 * test-builds the level through the DataService, and on the UI thread it passes the resulting
 * LevelInfo to the GameService. ConfigService shares the base URL and HTTP client.
 */
package com.valnezo.differences.service;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.Level;
import com.valnezo.differences.model.LevelInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GameDownloadManager {
	public static final String BASE_URL = "http://cdn.example/differences";
	public static final HttpClient client = AndroidHttpClient
			.newInstance("Android");
	/**
	 * Weakly held, so a finished task may be collected, after which the same key can be requested
	 * again.
	 */
	private WeakReference<DownloadTask> taskRef;

	public GameDownloadManager() {
	}

	public void destroy() {
	}

	public boolean startDownload() {
		GameService service = DifferencesApp.getInstance().getGameService();
		Game game = service.getGame();
		int k = 1 + game.getLevels().size();
		DownloadTask task = null;
		if (taskRef != null) {
			task = taskRef.get();					
		}
		boolean ok = false;
		// A new task starts unless a task that is still referenced already has this key. With 12
		// levels the key is 13, and a second call while that task is alive returns false.
		if (task == null || task.key.intValue() != k) {
			ok = true;
			task = new DownloadTask();
			taskRef = new WeakReference<GameDownloadManager.DownloadTask>(task);
			task.key = k;
			task.execute(k);
		}
		return ok;
	}

	private void checkDir(File folder) {
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
	}

	private void process(InputStream instream) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(instream);
		ZipInputStream zin = new ZipInputStream(bis);
		ZipEntry ze;
		File folder = DifferencesApp.getDownloadFolder();
		// The trailing separator makes the prefix check match whole folder names only.
		String folderPath = folder == null ? null : folder.getCanonicalPath() + File.separator;
		while ((ze = zin.getNextEntry()) != null) {
			Log.v("Decompress", "Unzipping " + ze.getName());
			File file = new File(folder, ze.getName());
			// skip entries that would be written outside the download folder
			if (folderPath != null && !file.getCanonicalPath().startsWith(folderPath)) {
				continue;
			}
			if (ze.isDirectory()) {
				checkDir(file);
			} else {
				file.getParentFile().mkdir();
				FileOutputStream fos = new FileOutputStream(file);
				final BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					byte[] buffer = new byte[1024];
					int len;
					// Reads the current entry until read returns -1 at its end, then closes the
					// entry before the next one.
					while ((len = zin.read(buffer, 0, 1024)) >= 0) {
						bos.write(buffer, 0, len);
					}
					zin.closeEntry();
				} finally {
					bos.close();
				}
			}
		}
		zin.close();
	}

	private LevelInfo downloadLevel(int key) {
		HttpGet getRequest = null;

		try {
			// Key 13 becomes 0013.zip, appended to BASE_URL after the file separator.
			String url = String.format("%s%s%04d.zip", BASE_URL,
					File.separator, key);
			getRequest = new HttpGet(url);

			HttpResponse response = client.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				Log.w("GDM", "Error " + statusCode
						+ " while loading next level from " + url);
				return null;
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				Log.e("GDM", "Error: no entry in response");
				return null;
			}

			InputStream instream = null;
			LevelInfo info;
			try {
				instream = entity.getContent();
				process(instream);
				info = new LevelInfo();
				info.setKey(key);
				info.setCompleteCount(0);
				info.setFree(true);
				info.setTotalCount(0);
				GameServiceImpl service = (GameServiceImpl) DifferencesApp
						.getInstance().getGameService();
				// Builds the level once only to check the extracted files; a failure is reported
				// and rethrown so the outer catch returns null.
				Level level = service.getDataService().createLevel(info);
				if (level == null || !level.isValid()) {
					// send error report
					DifferencesApp.trackEvent("error", "corrupted", key);
					// throw exception and stop
					throw new RuntimeException("wrong level");
				}
				// Only the check is needed, so the loaded base bitmap is freed at once.
				level.getBaseImage().recycle();
				level.setBaseImage(null);
				return info;
			} finally {
				if (instream != null) {
					instream.close();
				}
				entity.consumeContent();
			}
		} catch (Exception e) {
			// Any failure, including the corrupted-level exception, aborts the request and yields
			// null, so onPostExecute adds nothing.
			if (getRequest != null) {
				getRequest.abort();
			}
			Log.e("GDM", "could not download next level", e);
		}
		return null;
	}

	class DownloadTask extends AsyncTask<Integer, Void, LevelInfo> {
		Integer key;

		@Override
		protected LevelInfo doInBackground(Integer... params) {
			return downloadLevel(params[0]);
		}

		@Override
		protected void onPostExecute(LevelInfo info) {
			// Runs on the UI thread; a cancelled task or failed download adds no level.
			if (!isCancelled() && info != null) {
				GameService service = DifferencesApp.getInstance()
						.getGameService();
				service.addLevel(info);
			}
		}

	}
}
