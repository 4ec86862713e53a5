/*
 * Gathers static helpers that gate location work on permissions and the GPS provider, post local
 * notifications, and send alerts to the backend. The location request is split into two stages.
 * First a disclosure dialog is shown until the consent flag in the "prefs" file is true. Only
 * after that does getLocationPermission ask the system for the permission. Notifications all share
 * one high-importance channel.
 */
package com.fenravex.xgpstracker.utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.ui.DisclosureDialogFragment
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Utils {
    private const val TAG = "Utils"
    /**
     * Every notification from getNotification goes to this channel. Creating a channel again with
     * an existing id does not change its importance, so creating it on each call is harmless.
     */
    private const val CHANNEL_ID = "xgps_alerts"
    /**
     * The activity's onRequestPermissionsResult receives this code for the location request.
     */
    private const val LOCATION_REQUEST_CODE = 1001

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Fine location, activity recognition (Android 10+) and notifications (Android 13+). */
    @JvmStatic
    fun checkAllPermissions(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(context, Manifest.permission.ACTIVITY_RECOGNITION)) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(context, Manifest.permission.POST_NOTIFICATIONS))

    /**
     * Only the GPS provider counts, so a device with network location alone returns false.
     * turnOnLocation then treats location as off.
     */
    @JvmStatic
    fun checkGpStatus(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Unlike checkAllPermissions, coarse location alone is enough to pass here.
     */
    @JvmStatic
    fun checkLocationPermission(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Shows the disclosure until it is accepted, then asks for the location permission. */
    @JvmStatic
    fun getLocationPermission(activity: FragmentActivity) {
        // The consent flag is read from the "prefs" file. Until true is stored there under this
        // key, every call shows the disclosure again and never reaches the permission request.
        val prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("DISCLOSURE_CONSENT_ACCEPT", false))
            DisclosureDialogFragment().show(activity.supportFragmentManager, "disclosureDialog")
        else if (!checkLocationPermission(activity))
            // Fine and coarse are requested together, so a user who grants only approximate
            // location still passes checkLocationPermission.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_REQUEST_CODE
            )
    }

    @JvmStatic
    fun getNotification(
        context: Context, title: String, body: String, icon: Int, id: Int, pendingIntent: PendingIntent?
    ) {
        val manager = NotificationManagerCompat.from(context)
        // The channel is created before the permission check, so it exists even when this call
        // posts nothing.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.alerts_channel_name)).build()
        )
        // From Android 13 onward, posting needs POST_NOTIFICATIONS. Without it the method returns
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(context, Manifest.permission.POST_NOTIFICATIONS)
        ) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(id, notification)
    }

    /** Posts an alert for the group's admin to the backend. */
    @JvmStatic
    fun sendLocationAlertNotificationToAdmin(context: Context, userId: Int, groupId: Int, title: String, body: String) {
        val tokenManager = TokenManager.getInstance(context.getSharedPreferences("prefs", Context.MODE_PRIVATE))
        val alert = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("group_id", groupId)
            addProperty("title", title)
            addProperty("body", body)
        }
        // The call does not block and gives the caller no result. Non-2xx responses and transport
        // failures are only logged.
        RetrofitBuilder.createServiceWithAuth(ApiService::class.java, tokenManager).sendAlert(alert)
            .enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (!response.isSuccessful) Log.w(TAG, "sendAlert: HTTP ${response.code()}")
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    Log.w(TAG, "sendAlert failed", t)
                }
            })
    }
}
