/*
 * Before each test, an HttpServer on a free loopback port is made the default proxy of
 * GameDownloadManager's HTTP client, so every request the app makes reaches the handler in
 * serveLevels. The handler records the path and answers from the config and levelDifferences
 * fields. Tests set those fields, start the menu or game activity, and call awaitTasks so the
 * background task finishes and its result is posted. They then check the paths requested, the
 * game's level list, the saved level count, the download folder and the log lines.
 */
package com.valnezo.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valnezo.differences.model.Game;
import com.valnezo.differences.model.LevelInfo;
import com.valnezo.differences.service.ConfigService;
import com.valnezo.differences.service.GameDownloadManager;
import com.valnezo.differences.service.GameServiceImpl;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Level download, config update and ads. The level server is played by a
 * server on this machine, which the HTTP client reaches as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	/**
	 * The Robolectric application, used for assets, preferences and the intents that activities
	 * start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Paths in arrival order, added from the server's handler; tests read it only after
	 * awaitTasks.
	 */
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;
	/** What the server answers for config.json; null gives 404. */
	private String config;
	/** How many differences a served level has; 0 gives 404. */
	private int levelDifferences;
	private MenuActivity menu;
	private GameActivity activity;

	@Before
	public void serveLevels() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = null;
			// Matched by suffix, so whatever prefix the app puts before config.json is answered.
			if (path.endsWith("/config.json") && config != null) {
				body = config.getBytes("UTF-8");
			} else if (path.endsWith(".zip") && levelDifferences > 0) {
				// The four characters before ".zip" name the level: for /differences/0081.zip,
				// length-8 to length-4 gives 0081.
				body = levelZip(path.substring(path.length() - 8, path.length() - 4));
			}
			// Length -1 sends no body; a 404 goes out whenever neither branch filled body, e.g.
			// with levelDifferences left at 0.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// Through a proxy every host resolves to this server and the app's request path is kept;
		// the client is reached through the class, so all later downloads use this route.
		ConnRouteParams.setDefaultProxy(GameDownloadManager.client.getParams(),
				new HttpHost("127.0.0.1", server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// A delay of 0 stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** A level folder as the server keeps it, made of the first shipped level's pictures. */
	private byte[] levelZip(String name) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The folder entry comes first, and every file is placed under name/.
		zip.putNextEntry(new ZipEntry(name + "/"));
		StringBuilder json = new StringBuilder("{\"differences\":[");
		List<String> files = new ArrayList<String>();
		files.add("base.jpg");
		for (int i = 1; i <= levelDifferences; i++) {
			// Difference i sits at x = 50 × i, y = 20; for 2 differences the json becomes
			// {"differences":[{"x":50,"y":20},{"x":100,"y":20}]}.
			json.append(i > 1 ? "," : "").append("{\"x\":").append(i * 50).append(",\"y\":20}");
			// %02d gives 01.png, 02.png and so on; each name must exist under levels/0001, or open
			// throws.
			files.add(String.format("%02d.png", i));
		}
		for (String file : files) {
			zip.putNextEntry(new ZipEntry(name + "/" + file));
			InputStream in = app.getAssets().open("levels/0001/" + file);
			in.transferTo(zip);
			in.close();
		}
		zip.putNextEntry(new ZipEntry(name + "/config.json"));
		zip.write(json.append("]}").toString().getBytes("UTF-8"));
		// Closing writes the zip's central directory; the bytes are complete only after it.
		zip.close();
		return bytes.toByteArray();
	}

	/** Waits until the background tasks started so far are done and their results delivered. */
	private static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in submission order, so this countDown runs
		// only after every AsyncTask queued before it. The 20 second bound fails the test instead
		// of hanging.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Idling the main looper then delivers the results those tasks posted to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startGame() throws InterruptedException {
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.buttonNewGame).performClick();
		// The click only records the intent the menu starts, so the game screen is built by hand
		// from it.
		Intent started = shadowOf(app).getNextStartedActivity();
		activity = Robolectric.buildActivity(GameActivity.class, started).setup().get();
	}

	private Game game() {
		return DifferencesApp.getInstance().getGameService().getGame();
	}

	private int savedCount() {
		// 80 is returned when no count has been saved.
		return app.getSharedPreferences("DifferencesGame", 0).getInt("GAME_LEVELS_COUNT", 80);
	}

	@Test
	public void nextLevelIsDownloadedAddedAndLoadsFromItsFolder() throws Exception {
		// Set before startGame, since the next level's download is under way once the game screen
		// is up.
		levelDifferences = 5;
		startGame();
		awaitTasks();
		// the key asked for is the level count + 1, and the level added takes it
		int key = game().getLevels().size();
		assertTrue(requests.contains(String.format("/differences/%04d.zip", key)));
		// The added level is the last entry.
		LevelInfo added = game().getLevels().get(key - 1);
		assertEquals(key, added.getKey().intValue());
		assertEquals(key, savedCount());
		assertTrue(new File(DifferencesApp.getDownloadFolder(), added.getName() + "/base.jpg").isFile());
		GameServiceImpl service = (GameServiceImpl) DifferencesApp.getInstance().getGameService();
		assertNotNull(service.loadLevelByInfo(added));
		assertEquals(5, game().getCurrentLevel().getDifferences().size());
	}

	@Test
	public void missingOrCorruptedLevelAddsNothing() throws Exception {
		// levelDifferences stays 0 here, so the server answers the zip request with 404.
		startGame();
		// Counted before the download finishes, so the next check shows that the 404 added
		// nothing.
		int count = game().getLevels().size();
		awaitTasks();
		assertTrue(requests.contains(String.format("/differences/%04d.zip", count + 1)));
		assertEquals(count, game().getLevels().size());

		// two differences are not a valid level
		levelDifferences = 2;
		// A second game screen, built without an intent, asks for the next level again.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		awaitTasks();
		assertEquals(count, game().getLevels().size());
		assertEquals(count, savedCount());
		boolean tracked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			// |= keeps the flag true once any tracker line names the corrupted key.
			tracked |= item.msg.contains("/error/corrupted/" + (count + 1));
		}
		assertTrue(tracked);
	}

	@Test
	public void nextLevelBeforeTheDownloadStartsAsksForTheNewKey() throws Exception {
		// This task holds the serial executor until busy is released, so the download queued by
		// startGame cannot start before next runs.
		CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			startGame();
			// The five starting hints open the first level's five differences before next.
			for (int i = 0; i < 5; i++) {
				activity.hint(null);
			}
			activity.next(null);
		} finally {
			// Released in finally so the executor is freed even when a step above throws.
			busy.countDown();
		}
		awaitTasks();
		assertTrue(requests.contains(String.format("/differences/%04d.zip", game().getLevels().size() + 1)));
	}

	@Test
	public void menuStartUpdatesTheTotalLevelsCount() throws Exception {
		// 400 before any config has been fetched.
		assertEquals(400, ConfigService.getTotalLevelsCount());
		config = "{\"levels\": 120}";
		Robolectric.buildActivity(MenuActivity.class).setup();
		awaitTasks();
		assertTrue(requests.contains("/differences/config.json"));
		assertEquals(120, ConfigService.getTotalLevelsCount());

		// A count of 0 is not taken; the earlier 120 stays.
		config = "{\"levels\": 0}";
		Robolectric.buildActivity(MenuActivity.class).setup();
		awaitTasks();
		assertEquals(120, ConfigService.getTotalLevelsCount());
	}

	@Test
	public void failedAdIsAskedForAgainOnTheNextLevel() throws Exception {
		startGame();
		// Each ad request writes one line under the tag AdView: one when the game starts, and a
		// second after next.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		assertEquals(0, activity.findViewById(R.id.adView).getHeight());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adText).getVisibility());
		for (int i = 0; i < 5; i++) {
			activity.hint(null);
		}
		activity.next(null);
		assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
	}
}
