/*
 * Checks location tracking under Robolectric: GpsPositionService, the WorkManager jobs that
 * MainActivity schedules, and the workers that record positions, restart the service and prune old
 * rows. init grants the location, activity-recognition and notification permissions, marks the
 * service stopped, calls pos().resetTable() and signs in, so each test starts signed in as the
 * default user. sent asks the server for user 1's positions and stored reads pos().getAll(); both
 * look for latitude 48.5.
 */
package com.fenravex.xgpstracker

import android.Manifest.permission.*
import android.location.LocationManager
import androidx.work.*
import androidx.work.testing.*
import com.fenravex.xgpstracker.database.UserPosition
import com.fenravex.xgpstracker.scheduled_jobs.*
import com.fenravex.xgpstracker.services.GpsPositionService
import com.fenravex.xgpstracker.ui.activities.MainActivity
import com.google.android.gms.location.LocationResult
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule val backend = Backend()
    val app = App.getInstance()
    val sent = { api().getUserPositions(1).execute().body()!!.any { it.lat == 48.5 } }
    fun stored() = bg { pos().getAll() }.any { it.lat == 48.5 }
    fun started() = shadowOf(app).nextStartedService
    /**
     * Builds the worker directly and blocks on its result, bypassing WorkManager's scheduling.
     */
    inline fun <reified W : ListenableWorker> run() = TestListenableWorkerBuilder<W>(app).build().startWork().get()
    fun main() { firstRunDone(); App.show_dialog = 1; buildActivity(MainActivity::class.java).setup() }

    @Before
    fun init() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS)
        GpsPositionService.isServiceRunning = false
        bg { pos().resetTable() }
        signIn()
    }

    @Test
    fun serviceStoresAndSendsFixes() {
        main()
        // Starts the service from the intent MainActivity issued, so main() must run first;
        // startCommand passes flags 0 and start ID 1.
        val c = buildService(GpsPositionService::class.java, started()).create().startCommand(0, 1)
        assertTrue(GpsPositionService.isServiceRunning)
        assertEquals(app.getString(R.string.gps_tracker_started), shadowOf(c.get()).lastForegroundNotification.extras.getString("android.text"))
        // Delivers a location result straight to the service's callback.
        c.get().locationCallback.onLocationResult(LocationResult.create(listOf(fix())))
        waitUntil(sent)
        assertTrue(stored())
        c.destroy()
        assertFalse(GpsPositionService.isServiceRunning)
    }

    @Test
    fun mainActivityEnqueuesWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        main()
        val wm = WorkManager.getInstance(app)
        // The four unique work names that MainActivity must enqueue.
        val names = listOf("UtrackMeLocationUpdateWorker", "StartGpsPositionServiceWorker", "sendAppUsageLogs", MyWorksManager.REMOVE_POSITIONS_WORK)
        waitUntil { names.all { wm.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
    }

    @Test
    fun locationUpdateStoresAndSendsLastLocation() {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        run<GpsLocationUpdateWorker>()
        assertTrue(stored() && sent())
    }

    @Test
    fun watchdogStartsServiceOnlyWhenStopped() {
        run<GpsPositionServiceWorker>()
        assertEquals(GpsPositionService::class.java.name, started().component!!.className)
        GpsPositionService.isServiceRunning = true
        run<GpsPositionServiceWorker>()
        // With the service marked as running, the worker starts nothing.
        assertNull(started())
    }

    @Test
    fun removalDeletesOlderRows() {
        val now = System.currentTimeMillis() / 1000
        // Inserts rows 8 and 6 days old. Only the 6-day row survives, so the cutoff lies between
        // now - 8 * 86400 and now - 6 * 86400.
        bg { for (d in listOf(8, 6)) pos().insertPosition(UserPosition(0.0, 0.0, 1f, now - d * 86400)) }
        run<RemovePositionsWorker>()
        assertEquals(listOf(now - 6 * 86400), stamps())
    }
}
