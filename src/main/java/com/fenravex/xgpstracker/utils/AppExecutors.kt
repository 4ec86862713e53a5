/*
 * Provides a process-wide single-thread executor for disk work and an executor that posts tasks to
 * the main thread.
 */
package com.fenravex.xgpstracker.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AppExecutors private constructor() {
    /**
     * It has one thread, so disk tasks run one at a time in submission order.
     */
    private val disk: Executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val main = Executor { handler.post(it) }

    fun diskIO(): Executor = disk

    fun mainThread(): Executor = main

    companion object {
        private val executors by lazy { AppExecutors() }

        @JvmStatic
        fun getInstance(): AppExecutors = executors
    }
}
