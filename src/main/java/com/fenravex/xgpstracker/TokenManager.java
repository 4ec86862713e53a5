/*
 * Reads and writes the access token and the user's id, name and email as separate keys of one
 * SharedPreferences. Being signed in means only that an ACCESS_TOKEN string is stored. getToken
 * rebuilds an AccessToken from that key plus the stored user.
 */
package com.fenravex.xgpstracker;

import android.content.SharedPreferences;

import com.fenravex.xgpstracker.models.AccessToken;
import com.fenravex.xgpstracker.models.User;

/** Keeps the signed-in user's token and profile in the "prefs" preferences. */
public class TokenManager {
    private static TokenManager instance;
    private final SharedPreferences prefs;

    private TokenManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized TokenManager getInstance(SharedPreferences prefs) {
        // A call with a different preferences object replaces the shared instance, so the last
        // caller's preferences win.
        if (instance == null || instance.prefs != prefs) instance = new TokenManager(prefs);
        return instance;
    }

    public boolean isLoggedIn() {
        return prefs.getString("ACCESS_TOKEN", null) != null;
    }

    public AccessToken getToken() {
        return new AccessToken(prefs.getString("ACCESS_TOKEN", null), getUser());
    }

    public User getUser() {
        // Missing keys give id 0 and an empty name and email, so a User is returned even when
        // signed out.
        return new User(prefs.getInt("USER_ID", 0), prefs.getString("USER_NAME", ""), prefs.getString("USER_EMAIL", ""));
    }

    public void saveToken(AccessToken token) {
        prefs.edit().putString("ACCESS_TOKEN", token.getAccessToken()).apply();
    }

    public void saveUser(User user) {
        prefs.edit().putInt("USER_ID", user.getId()).putString("USER_NAME", user.getName())
                .putString("USER_EMAIL", user.getEmail()).apply();
    }
}
