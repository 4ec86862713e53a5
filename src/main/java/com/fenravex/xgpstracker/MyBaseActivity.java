/*
 * Base activity for the app's screens. It inflates the shared toolbar menu, routes the message and
 * notification items according to sign-in state, and times each visible stretch of a screen.
 * onResume stamps the clock, and onPause adds the elapsed whole seconds to the APP_USAGE_DURATION
 * total in "prefs".
 */
package com.fenravex.xgpstracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenravex.xgpstracker.kotlin.ui.MessagesActivityKt;
import com.fenravex.xgpstracker.kotlin.ui.NotificationsActivityKt;
import com.google.android.gms.ads.nativead.NativeAd;

public class MyBaseActivity extends AppCompatActivity {
    public NativeAd nativeAd;
    /**
     * Holds the elapsedRealtime stamp of the last onResume; onPause reads it, so the two callbacks
     * must stay paired.
     */
    private long resumedAt;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    /** The toolbar's envelope and bell open the inbox and the notifications, or Login when signed out. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item falls through to the default handling and returns its result.
        if (id != R.id.newMsg && id != R.id.notif) {
            return super.onOptionsItemSelected(item);
        }
        if (App.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, id == R.id.newMsg ? MessagesActivityKt.class : NotificationsActivityKt.class));
        } else {
            Toast.makeText(this, getString(R.string.need_sign_in), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Login.class));
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Seconds spent in this screen are added to the total read by the pro offer.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Integer division drops the remainder: 2,900 ms counts as 2 seconds, and a stay under one
        // second adds 0.
        int seconds = (int) ((SystemClock.elapsedRealtime() - resumedAt) / 1000);
        prefs.edit().putInt("APP_USAGE_DURATION", prefs.getInt("APP_USAGE_DURATION", 0) + seconds).apply();
    }
}
