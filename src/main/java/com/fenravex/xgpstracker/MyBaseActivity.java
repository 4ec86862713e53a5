package com.fenravex.xgpstracker;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;

public class MyBaseActivity extends AppCompatActivity {
    public NativeAd nativeAd;
    private long resumedAt;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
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
        int seconds = (int) ((SystemClock.elapsedRealtime() - resumedAt) / 1000);
        prefs.edit().putInt("APP_USAGE_DURATION", prefs.getInt("APP_USAGE_DURATION", 0) + seconds).apply();
    }
}
