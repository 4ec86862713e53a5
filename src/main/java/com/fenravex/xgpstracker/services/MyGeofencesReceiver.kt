/*
 * Reacts to geofence transition broadcasts from Google Play services. On entry or exit it posts a
 * local warning notification naming the stored area, then sends an alert about the current user to
 * the stored group's admin through Utils. The area name and group id are read from the "geoPrefs"
 * store, and the user's id and name from TokenManager built on the "prefs" store, so those values
 * must be saved before a transition arrives. Error events are logged and dropped, and any other
 * transition type does nothing.
 */
package com.fenravex.xgpstracker.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.utils.Utils

class MyGeofencesReceiver : BroadcastReceiver() {
    private val TAG = MyGeofencesReceiver::class.simpleName
    /**
     * One ID per transition kind, passed to Utils.getNotification for every alert of that kind.
     */
    private val AREA_ENTER_ALERT_NOTIFICATION_ID: Int = 65656
    private val AREA_EXIT_ALERT_NOTIFICATION_ID: Int = 65657
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i(TAG, "onReceiveGeoFences: $intent")


        // The event may be null; that case skips the error check below and ends at the null
        // transition check.
        val geofencingEvent = GeofencingEvent.fromIntent(intent!!)
        val sharedPreferencesFences =
            context?.getSharedPreferences(
                "geoPrefs", Context.MODE_PRIVATE
            )
        val sharedPrefs = context?.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                // An error event carries no usable transition, so it is logged by its status name
                // and processing stops.
                val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
                Log.e(TAG, errorMessage)
                return
            }
        }

        // Get the transition type.
        val geofenceTransition = geofencingEvent?.geofenceTransition

        // Test that the reported transition was of interest.
        Log.i(TAG, "onReceive: $geofencingEvent")
        // Covers both a null event and a missing transition; any transition other than enter or
        // exit falls through the when without action.
        if (geofenceTransition == null) return
        when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                // The body appends the saved area name, or "Unassigned" when no area is stored.
                Utils.getNotification(
                    context!!,
                    context.getString(R.string.zone_enter_alert),
                    context.getString(R.string.zone_enter_alert_body) + " " + sharedPreferencesFences?.getString(
                        "area", "Unassigned"
                    ),
                    R.drawable.ic_notif_warning,
                    AREA_ENTER_ALERT_NOTIFICATION_ID,
                    null
                )
                // Notify Admin
                sharedPreferencesFences?.getInt("group", -1)?.let {
                    // This block runs whenever the geoPrefs store is available, because getInt
                    // returns -1 rather than null when no group is saved, so -1 is passed as the
                    // group in that case.
                    Utils.sendLocationAlertNotificationToAdmin(
                        context,
                        TokenManager.getInstance(sharedPrefs).user.id,
                        it,
                        context.getString(R.string.zone_enter_alert),
                        TokenManager.getInstance(sharedPrefs).user.name + " " + context.getString(
                            R.string.admin_zone_enter_alert_body
                        ) + " " + sharedPreferencesFences.getString(
                            "area", "Unassigned"
                        )
                    )
                }

            }
            // Mirrors the enter branch, using the exit title and body strings and the exit
            // notification ID.
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                Utils.getNotification(
                    context!!,
                    context.getString(R.string.zone_exit_alert_title),
                    context.getString(R.string.zone_exit_alert_body) + " " + sharedPreferencesFences?.getString(
                        "area",
                        "Unassigned"
                    ),
                    R.drawable.ic_notif_warning,
                    AREA_EXIT_ALERT_NOTIFICATION_ID,
                    null
                )
                // Notify Admin
                sharedPreferencesFences?.getInt("group", -1)?.let {
                    Utils.sendLocationAlertNotificationToAdmin(
                        context,
                        TokenManager.getInstance(sharedPrefs).user.id,
                        it,
                        context.getString(R.string.zone_exit_alert_title),
                        TokenManager.getInstance(sharedPrefs).user.name + " " + context.getString(
                            R.string.admin_zone_exit_alert_body
                        ) + " " + sharedPreferencesFences.getString(
                            "area", "Unassigned"
                        )
                    )
                }
            }
        }

    }
}
