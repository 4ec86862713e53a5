/*
 * Schedules the daily cleanup of stored positions with WorkManager.
 */
package com.fenravex.xgpstracker.scheduled_jobs

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.fenravex.xgpstracker.App
import java.util.concurrent.TimeUnit

object MyWorksManager {
    const val REMOVE_POSITIONS_WORK = "removePositionsWork"

    @JvmStatic
    fun addRemovePositionsWork() {
        val request = PeriodicWorkRequest.Builder(RemovePositionsWorker::class.java, 24, TimeUnit.HOURS).build()
        // KEEP leaves an already enqueued job with this name untouched, so repeated calls schedule
        // it only once.
        WorkManager.getInstance(App.getInstance())
            .enqueueUniquePeriodicWork(REMOVE_POSITIONS_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
