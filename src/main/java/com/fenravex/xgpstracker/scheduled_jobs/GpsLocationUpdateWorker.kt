/*
 * Records the device's last known location from a WorkManager job: it stores the fix locally
 * through GpsPositionService and, when signed in, uploads it.
 */
package com.fenravex.xgpstracker.scheduled_jobs

import android.content.Context
import android.location.LocationManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenravex.xgpstracker.services.GpsPositionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class GpsLocationUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        if (GpsPositionService.hasLocationPermission(context)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Prefers the GPS provider's cached fix and falls back to the network provider's; both
            // can be null, and then nothing is stored.
            val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                val position = GpsPositionService.savePosition(context, location)
                try {
                    // positionsApi is null when signed out, so the fix is only stored locally.
                    GpsPositionService.positionsApi(context)?.sendPosition(position)?.execute()
                } catch (e: IOException) {
                    Log.w("GpsLocationUpdateWorker", "sendPosition failed", e)
                }
            }
        }
        // Reports success in every case, so WorkManager never retries a missed or failed upload.
        Result.success()
    }
}
