/*
 * Holds process-wide state for the game. onCreate stores the instance in a static field, builds
 * the GameService, starts an analytics session and logs whether this launch is a first install, an
 * upgrade or a repeat run. The version number kept in a private preferences file tells those three
 * launch kinds apart. The static helpers trackEvent and trackPageView reach the tracker through
 * the stored instance and do nothing until onCreate has set it, so activities can call them
 * without their own checks.
 */
package com.valnezo.differences;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valnezo.differences.service.GameService;
import com.valnezo.differences.service.GameServiceImpl;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;

public class DifferencesApp extends Application {
	private GameService gameService;
	
	public static final String MARKET_URL = "market://details?id="
			+ DifferencesApp.class.getPackage().getName();
	public static final String APP_ID = "Differences";

	private static final String versionFile = "version.txt";
	/**
	 * Version written to preferences; a different stored value counts as a migration.
	 */
	private static final Integer version = 2;
	private static final String CURRENT_VERSION = "CURRENT_VERSION";
	
	
	private static DifferencesApp instance;
	private static final String TRACK_ID = "UA-XXXXXXXX-X";
	private static final String TRACK_CATEGORY = "Android 1.1";
	private GoogleAnalyticsTracker tracker;
	private Context context;
	
	public DifferencesApp() {
	}
	
	public Context getContext() {
		return context;
	}
	
	public GameService getGameService() {
		return gameService;
	}

	
	public void setGameService(GameService gameService) {
		this.gameService = gameService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance and the static tracking helpers work for everything
		// created below.
		instance = this;
		context = getApplicationContext();
		try {
			DisplayMetrics metrics = new DisplayMetrics();
		    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    wm.getDefaultDisplay().getMetrics(metrics);
		    this.gameService = new GameServiceImpl(this);
		    

		    tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(TRACK_ID, 30, this);
			
			SharedPreferences cfg = getSharedPreferences(versionFile, MODE_PRIVATE);
			// Reads -1 when the key has never been written, which marks a fresh install.
			int curentVersion = cfg.getInt(CURRENT_VERSION,-1);
			// Example: stored 1 with version 2 logs "migrate" with label "2" and stores 2, so
			// later launches log "run".
			if (curentVersion != version){
				if (curentVersion < 0){
					trackEvent("installed", Build.MODEL+"_"+Build.VERSION.SDK_INT, 0);
				} else {
					trackEvent("migrate", String.valueOf(version), 0);
				}
				SharedPreferences.Editor editor = cfg.edit();
				editor.putInt(CURRENT_VERSION, version);
				editor.commit();
			}  else {
				trackEvent("run", String.valueOf(curentVersion), 0);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public void onTerminate() {
		tracker.stopSession();
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	
	public static DifferencesApp getInstance() {
		return instance;
	}
	
	/**
	 * Silently drops the event before onCreate has run or when no tracker was created.
	 */
	public static void trackEvent(String action,String label, int value){
		if ((instance != null) && (instance.tracker != null)){
			instance.tracker.trackEvent(TRACK_CATEGORY, action, label, value);
		}
	}
	
	public static void trackPageView(String url){
		if ((instance != null) && (instance.tracker != null)){
			instance.tracker.trackPageView(url);
		}
	}
	
	/**
	 * Needs onCreate to have run; Android returns null for the external cache directory when
	 * external storage is unavailable.
	 */
	public static File getDownloadFolder(){
		return getInstance().getExternalCacheDir();
	}
}
