/*
 * Application subclass that holds process-wide state in static fields, opens the "prefs"
 * preferences once per process start, counts those starts, and supplies WorkManager's
 * configuration itself.
 */
package com.fenravex.xgpstracker;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** WorkManager is set up on first use from this provider (the host may not run androidx.startup). */
public class App extends Application implements Configuration.Provider {
    public static SharedPreferences prefs;
    public static boolean EEConsent, isNetwork, isLocationConsentOk;
    public static int show_dialog, numMsg, numNotifs;
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Each process start adds one to APP_USE_TIMES; a missing key reads as 0, so the first
        // start stores 1.
        prefs.edit().putInt("APP_USE_TIMES", prefs.getInt("APP_USE_TIMES", 0) + 1).apply();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public boolean isLoggedIn() {
        return TokenManager.getInstance(prefs).isLoggedIn();
    }
}
