package com.fenravex.xgpstracker.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.fenravex.xgpstracker.R

object GpsUtils {
    /** Asks the user to turn location on when the GPS provider is off. */
    @JvmStatic
    fun turnOnLocation(activity: Activity) {
        if (Utils.checkGpStatus(activity)) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.gps_off_title)
            .setMessage(R.string.gps_off_message)
            .setPositiveButton(R.string.gps_turn_on) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Addresses near the point, or null when the geocoder fails (no network, no service). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getAddress(context: Context, lat: Double, lng: Double): List<Address>? = try {
        Geocoder(context).getFromLocation(lat, lng, 1)
    } catch (e: Exception) {
        null
    }
}
