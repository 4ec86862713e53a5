/*
 * Runs the purge of old locally stored positions on the IO dispatcher.
 */
package com.fenravex.xgpstracker.scheduled_jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenravex.xgpstracker.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes mpos rows older than RETENTION_SECONDS (created_at is in epoch seconds). */
class RemovePositionsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The cutoff is in epoch seconds: with now at 1,000,000 s, the value passed is 1,000,000 −
        // 604,800 = 395,200.
        AppDatabase.getInstance(applicationContext).positionDao()
            .deleteByPeriod(System.currentTimeMillis() / 1000 - RETENTION_SECONDS)
        Result.success()
    }

    companion object {
        /**
         * Seven days: 7 × 24 × 3600 = 604,800 seconds.
         */
        const val RETENTION_SECONDS = 7 * 24 * 3600L
    }
}
