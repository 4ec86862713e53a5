/*
 * Reports the app use count and usage duration stored in preferences to the backend from a
 * WorkManager job, and asks WorkManager to retry when the report is not accepted.
 */
package com.fenravex.xgpstracker.scheduled_jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class AppUsagLogsWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val body = JsonObject().apply {
            // A missing counter is sent as 0.
            addProperty("use_times", prefs.getInt("APP_USE_TIMES", 0))
            addProperty("duration", prefs.getInt("APP_USAGE_DURATION", 0))
        }
        val sent = try {
            RetrofitBuilder.createServiceWithAuth(ApiService::class.java, TokenManager.getInstance(prefs))
                .sendUsage(body).execute().isSuccessful
        } catch (e: IOException) {
            false
        }
        // Both a non-2xx status and an IOException lead to a retry with WorkManager's backoff.
        if (sent) Result.success() else Result.retry()
    }
}
