/*
 * Handles a broadcast whose "action" extra is CONSENT_ACCEPT by recording location consent in App
 * and in the "prefs" store, then cancelling notification 12131217, the same notification
 * DisclosureDialogFragment clears on accept.
 */
package com.fenravex.xgpstracker.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.fenravex.xgpstracker.App

class ConsentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("ConsentReceiver", "onReceiveConsent: ${intent?.action}")
        // Only the exact string CONSENT_ACCEPT is acted on; any other or missing extra leaves
        // consent untouched.
        if (intent!!.getStringExtra("action") == "CONSENT_ACCEPT") {
            App.isLocationConsentOk = true
            val pref = context?.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            pref?.edit()?.apply {
                putBoolean("DISCLOSURE_CONSENT_ACCEPT", true).apply()
                apply()
            }
            NotificationManagerCompat.from(context!!).cancel(12131217)
        }

    }
}
