/*
 * Extends AppCompatActivity directly, so the shared toolbar menu and usage timing of
 * MyBaseActivity do not apply here. The flag is written before the next screen starts, and finish
 * removes this screen from the back stack.
 */
package com.fenravex.xgpstracker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenravex.xgpstracker.ui.DisclosureFragment;
import com.fenravex.xgpstracker.ui.activities.MainActivity;

/** First-run screen: the disclosure page, then a button that records the first run and opens MainActivity. */
public class WalkthroughActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);
		// On recreation the fragment manager restores the fragment, so adding it again would stack
		// a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.walkthroughContainer, new DisclosureFragment()).commit();
		findViewById(R.id.btnWalkthroughStart).setOnClickListener(v -> {
			getSharedPreferences("FIRST_RUN", MODE_PRIVATE).edit().putBoolean("first_run", true).apply();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		});
	}
}
