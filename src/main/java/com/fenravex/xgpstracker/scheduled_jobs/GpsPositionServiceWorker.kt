/*
 * Starts GpsPositionService as a foreground service from a WorkManager job, unless it is already
 * running.
 */
package com.fenravex.xgpstracker.scheduled_jobs

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.services.GpsPositionService

class GpsPositionServiceWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // isServiceRunning lives in process memory, so after the process dies it reads false and
        // the service is started again.
        if (!GpsPositionService.isServiceRunning) {
            val intent = Intent(applicationContext, GpsPositionService::class.java)
                .putExtra("gpsPosition", applicationContext.getString(R.string.gps_tracker_started))
            ContextCompat.startForegroundService(applicationContext, intent)
        }
        return Result.success()
    }
}
