/*
 * Runs a foreground service that receives fused location updates about once a minute, stores each
 * fix in the local database and sends it to the backend. onStartCommand shows the ongoing
 * notification and subscribes to updates. locationCallback hands each fix to the disk executor,
 * which saves it and enqueues the upload. onDestroy unsubscribes. GpsPositionServiceWorker reads
 * the companion's isServiceRunning flag, and GpsLocationUpdateWorker also uses its helpers, so
 * both paths store and send positions the same way.
 */
package com.fenravex.xgpstracker.services

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.database.AppDatabase
import com.fenravex.xgpstracker.database.UserPosition
import com.fenravex.xgpstracker.models.Position
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.utils.AppExecutors
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GpsPositionService : Service() {
    private val TAG = GpsPositionService::class.simpleName
    private val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a result is used, and a result without one is ignored.
            val location = result.lastLocation ?: return
            // savePosition blocks on the database, so it runs on the disk executor and not on the
            // main looper that delivers updates.
            AppExecutors.getInstance().diskIO().execute {
                val position = savePosition(applicationContext, location)
                positionsApi(applicationContext)?.sendPosition(position)?.enqueue(object : Callback<JsonElement> {
                    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                        // The outcome is only logged; a failed upload is not retried, but the fix
                        // is already saved locally.
                        Log.d(TAG, "sendPosition: ${response.code()}")
                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        Log.w(TAG, "sendPosition failed", t)
                    }
                })
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set here and in onStartCommand, and cleared in onDestroy.
        isServiceRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isServiceRunning = true
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.gps_channel_name)).build()
        )
        // After a sticky restart the intent is null, so the notification then has no content text.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra("gpsPosition"))
            .setOngoing(true)
            .build()
        // Must follow startForegroundService promptly or the system raises an error, so it runs
        // before the permission check.
        startForeground(NOTIFICATION_ID, notification)
        // Without either location permission, the service stays in the foreground but receives no
        // fixes.
        if (hasLocationPermission(this)) {
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build()
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }
        // Asks the system to recreate the service after killing it, and the restart delivers a
        // null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        fusedClient.removeLocationUpdates(locationCallback)
        isServiceRunning = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "xgps_tracker"
        private const val NOTIFICATION_ID = 4242
        private const val UPDATE_INTERVAL_MS = 60_000L

        @JvmStatic
        var isServiceRunning = false

        /**
         * True if either fine or coarse location is granted.
         */
        internal fun hasLocationPermission(context: Context) =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /** Stores the fix in mpos (blocking: call off the main thread) and returns it for the backend. */
        internal fun savePosition(context: Context, location: Location): Position {
            // Uses the current time in epoch seconds, not the fix's own time, and puts the same
            // value into the stored row and the returned Position.
            val createdAt = System.currentTimeMillis() / 1000
            AppDatabase.getInstance(context).positionDao().insertPosition(
                UserPosition(location.latitude, location.longitude, location.accuracy, createdAt)
            )
            return Position(location.latitude, location.longitude, location.accuracy, createdAt)
        }

        /** The backend, or null when signed out. */
        internal fun positionsApi(context: Context): ApiService? {
            val tokenManager = TokenManager.getInstance(context.getSharedPreferences("prefs", Context.MODE_PRIVATE))
            // A new Retrofit service is built on each call.
            return if (tokenManager.isLoggedIn()) RetrofitBuilder.createServiceWithAuth(ApiService::class.java, tokenManager) else null
        }
    }
}
