/*
 * Exercises the signed-in features end to end under Robolectric, against the server that the
 * Backend rule starts for each test: sign-in, groups, badges, messages, notifications, geofence
 * alerts and the usage-log job. Data is seeded by calling the API directly, usually signed in as
 * Bob first and then as Alice through signIn's defaults, so the screens opened afterwards find
 * that data on the server. Network answers reach the main looper asynchronously, so checks poll
 * through waitUntil or toast rather than relying on a single idle. setUp marks the first run as
 * done and zeroes the App badge counters, which would otherwise carry over from the previous test.
 */
package com.fenravex.xgpstracker

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewOverlay
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenravex.xgpstracker.database.repositories.NotificationRepository
import com.fenravex.xgpstracker.kotlin.ui.MessagesActivityKt
import com.fenravex.xgpstracker.kotlin.ui.NotificationsActivityKt
import com.fenravex.xgpstracker.models.UserLocationInfo
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.scheduled_jobs.AppUsagLogsWork
import com.fenravex.xgpstracker.services.MyGeofencesReceiver
import com.fenravex.xgpstracker.ui.activities.MainActivity
import com.fenravex.xgpstracker.ui.viewmodels.NotificationViewModel
import com.google.android.gms.location.Geofence
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest {
    @get:Rule val backend = Backend()
    private val app get() = App.getInstance()
    /**
     * Builds a Gson JsonObject from pairs; js("user" to 1, "body" to "hi") gives
     * {"user":1,"body":"hi"}.
     */
    private fun js(vararg p: Pair<String, Any>) = Gson().toJsonTree(mapOf(*p)).asJsonObject
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    /**
     * Formats the expected string with the same arguments the app uses and polls, because the
     * toast appears only after a network answer.
     */
    private fun toast(id: Int, vararg a: Any) = waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(id, *a) }
    /**
     * Takes the next started activity's intent, checks its target class and returns the intent so
     * the test can launch that activity itself.
     */
    private fun started(a: Activity, c: Class<*>) = shadowOf(a).nextStartedActivity.also { assertEquals(c.name, it.component!!.className) }
    /**
     * Returns only the children currently attached to the RecyclerView, which are the laid-out
     * rows.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    private fun bob() = signIn("bob@example.com", "secret2")

    @Before fun setUp() {
        firstRunDone()
        App.numMsg = 0; App.numNotifs = 0
    }

    @Test fun signInFromSnackbar() {
        val m = main()
        m.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val a = Robolectric.buildActivity(Login::class.java, started(m, Login::class.java)).setup().get()
        val e = a.findViewById<EditText>(R.id.email)
        val p = a.findViewById<EditText>(R.id.password)
        val go = { x: String, y: String -> e.setText(x); p.setText(y); a.findViewById<View>(R.id.btnSignIn).performClick() }
        // Each attempt leaves one field empty, so afterwards both fields must carry an error.
        go("", "secret1"); go("alice@example.com", "")
        assertNotNull(e.error); assertNotNull(p.error)
        Thread.sleep(300); idle() // an empty field sends nothing: no refusal arrives
        assertNull(ShadowToast.getLatestToast())
        go("alice@example.com", "bad")
        toast(R.string.wrong_credentials)
        // A refused sign-in leaves the app signed out.
        assertFalse(app.isLoggedIn)
        go("alice@example.com", "secret1")
        // On success Login finishes, and the token manager then holds the user whose name the
        // server returned.
        waitUntil { a.isFinishing }
        assertEquals("Alice", TokenManager.getInstance(App.prefs).user.name)
    }

    @Test fun groupsUsersTapAndJoin() {
        signIn()
        val m = main()
        val nav = { (m.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController }
        val places = { m.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.placesFragment; idle() }
        // Waits until the three members are loaded; group 1 is selected by default.
        waitUntil { m.usersAdapter.itemCount == 3 }
        assertEquals(1, m.myLocationViewModel.selectedGroup)
        places()
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvUsers)
        assertEquals(listOf("Alice", "Bob", "Carol"), rows(rv).map { (it as TextView).text.toString() })
        // Tapping the second row, Bob, navigates to placesFragment with userId 2, group 1 and
        // Bob's UserLocationInfo as arguments.
        rows(rv)[1].performClick(); idle()
        val args = nav().currentBackStackEntry!!.arguments!!
        assertEquals(R.id.placesFragment, nav().currentDestination!!.id)
        assertEquals(listOf(2, 1, "Bob"), listOf(args["userId"], args["group"], (args["user"] as UserLocationInfo).name))

        // Selecting the places tab again reopens the dialog that holds the join button.
        places()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnJoinGroup).performClick(); idle()
        val d = (m.supportFragmentManager.findFragmentByTag("codeDialogFragment") as DialogFragment).dialog!!
        val join = { c: String -> d.findViewById<EditText>(R.id.etCode).setText(c); d.findViewById<View>(R.id.btnJoinCode).performClick() }
        // NOPE99 is refused with unknown_code. HIKE42 joins the group named Hiking, which then
        // follows Family in the joined list.
        join("NOPE99"); toast(R.string.unknown_code)
        join("HIKE42"); toast(R.string.group_joined, "Hiking")
        waitUntil { m.myLocationViewModel.userJoinedGroups.value.map { it.name } == listOf("Family", "Hiking") }
    }

    @Test fun signedOutPlacesTab() {
        val m = main()
        m.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.placesFragment
        // While signed out, the tab still switches, but a need_sign_in toast appears.
        toast(R.string.need_sign_in)
        val nav = (m.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        assertEquals(R.id.placesFragment, nav.currentDestination!!.id)
    }

    @Test fun badges() {
        bob()
        // Seeded as Bob so that Alice, signed in next, starts with one unread message and one
        // notification.
        api().sendMessage(js("user" to 1, "body" to "hi")).execute()
        api().sendAlert(js("user_id" to 2, "group_id" to 1, "title" to "t", "body" to "b")).execute()
        signIn()
        // Keeps the controller rather than only the activity so the test can pause and resume it
        // later.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val t = c.get().findViewById<Toolbar>(R.id.tool_bar)
        waitUntil { App.numMsg == 1 && App.numNotifs == 1 }
        idle()
        for (id in listOf(R.id.newMsg, R.id.notif))
            // Both toolbar icons describe a count of 1 in the same words.
            assertEquals("1 new notification", t.findViewById<View>(id).createAccessibilityNodeInfo().contentDescription)
        // resuming re-posts the count: one badge stays, and none once the count is 0
        val overlay = ViewOverlay::class.java.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }
            .get(t.findViewById<View>(R.id.newMsg).overlay)
        // The badge is drawn into the icon's overlay. The overlay group's private drawable list is
        // fetched once, and its size is read after each resume.
        val drawables = overlay.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(overlay) as List<*>
        c.pause().resume(); idle()
        assertEquals(1, drawables.size)
        // With the message count at 0, resuming leaves no badge drawable.
        App.numMsg = 0; c.pause().resume(); idle()
        assertEquals(0, drawables.size)
    }

    @Test fun messagesInboxChatReadAndSend() {
        bob()
        api().sendMessage(js("user" to 1, "body" to "hi")).execute()
        signIn()
        val m = main()
        m.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.showMenu; idle()
        // The fourth row of the menu dialog opens the messages inbox.
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.rvMenuList))[3].performClick()
        val inbox = Robolectric.buildActivity(MessagesActivityKt::class.java, started(m, MessagesActivityKt::class.java)).setup().get()
        val rv = inbox.findViewById<RecyclerView>(R.id.rvMessages)
        waitUntil { rv.childCount == 1 }
        assertEquals("Bob", rv.getChildAt(0).findViewById<TextView>(R.id.tvMsgSender).text)
        rv.getChildAt(0).performClick()
        val i = started(inbox, ChatActivity::class.java)
        // The chat intent carries message ID 1 and sender 2, Bob's user ID as seen in
        // groupsUsersTapAndJoin.
        assertEquals(listOf(1, 2), listOf(i.getIntExtra("msgid", 0), i.getIntExtra("sender", 0)))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, i).setup().get()
        val lv = chat.findViewById<ListView>(R.id.lvChat)
        // Opening the chat lists the message, and the server's unread total then drops to 0.
        waitUntil { lv.count == 1 && api().getUnreadMessagesTotal().execute().body() == 0 }
        chat.findViewById<EditText>(R.id.etMessage).setText("hello")
        chat.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { lv.count == 2 }
        // The sent text appears both locally and on the server as the second message of the chat
        // with user 2.
        assertEquals("hello", lv.getItemAtPosition(1))
        assertEquals("hello", api().getChatMessages(2).execute().body()!!.data[1].body)
    }

    @Test fun bellListsNotificationsAndFailure() {
        val out = main()
        out.findViewById<View>(R.id.notif).performClick()
        // While signed out, the bell opens Login and shows need_sign_in.
        started(out, Login::class.java); toast(R.string.need_sign_in)
        bob()
        api().sendAlert(js("user_id" to 2, "group_id" to 1, "title" to "Zone left", "body" to "b")).execute()
        signIn()
        val m = main()
        m.findViewById<View>(R.id.notif).performClick()
        val n = Robolectric.buildActivity(NotificationsActivityKt::class.java, started(m, NotificationsActivityKt::class.java)).setup().get()
        val rv = n.findViewById<RecyclerView>(R.id.rvMessages)
        waitUntil { rv.childCount == 1 }
        assertEquals(listOf("Zone left", "b"), listOf(R.id.tvMsgSender, R.id.tvMsgBody).map { rv.getChildAt(0).findViewById<TextView>(it).text.toString() })
        // Forced to 1 so the wait below can only pass if a new MainActivity resets the count.
        App.numNotifs = 1
        main(); waitUntil { App.numNotifs == 0 } // listed, so seen
        // A loopback port on which the Backend rule's server does not listen, so the request fails
        // and the view model must set errorMessage.
        val down = Retrofit.Builder().baseUrl("http://127.0.0.1:1/").addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
        val bad = NotificationViewModel(NotificationRepository(down))
        bad.getNotifications()
        waitUntil { bad.errorMessage.value != null }
    }

    @Test fun geofenceEnterAndExitAlertAdmin() {
        // Granted so the notifications the receiver posts are recorded.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        bob()
        // The area name stored here appears in both the local notification texts and the server
        // alerts checked below.
        app.getSharedPreferences("geoPrefs", 0).edit().putString("area", "Park").putInt("group", 1).commit()
        // As Play services sends it: the transition and the triggering geofences, marshalled
        val fence = Geofence.Builder().setRequestId("park").setCircularRegion(1.0, 2.0, 100f)
            .setTransitionTypes(3).setExpirationDuration(-1).build() as Parcelable
        // marshall flattens the written geofence into a byte array, and each list entry carries
        // the bytes of one geofence.
        val bytes = Parcel.obtain().run { fence.writeToParcel(this, 0); marshall() }
        val x = "com.google.android.location.intent.extra."
        // Sends one broadcast per transition, enter first and then exit, each with the same
        // geofence list.
        for (t in listOf(Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT))
            app.sendBroadcast(Intent(app, MyGeofencesReceiver::class.java).putExtra(x + "transition", t)
                .putExtra(x + "geofence_list", arrayListOf(bytes)))
        idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Enter and exit each post under their own notification ID, 65656 and 65657.
        assertEquals(listOf("You entered the area Park", "You left the area Park"),
            listOf(65656, 65657).map { nm.getNotification(it).extras.getString(EXTRA_TEXT) })
        signIn()
        // Compared as sets so the order in which the two alerts were stored does not matter.
        waitUntil { api().getNotifications().execute().body()!!.data.map { it.title + "/" + it.body }.toSet() ==
            setOf("Zone entered/Bob entered the area Park", "Zone left/Bob left the area Park") }
    }

    @Test fun usageLogsWork() {
        // SynchronousExecutor runs each worker on the enqueuing thread, so state changes can be
        // polled right after enqueue.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        App.prefs.edit().putInt("APP_USE_TIMES", 3).putInt("APP_USAGE_DURATION", 42).commit()
        val wm = WorkManager.getInstance(app)
        val run = { OneTimeWorkRequest.from(AppUsagLogsWork::class.java).also { wm.enqueue(it) }.id }
        val out = run()
        // While signed out, the worker asks for a retry: one attempt is counted and the work
        // returns to ENQUEUED.
        waitUntil { wm.getWorkInfoById(out).get().run { runAttemptCount == 1 && state == State.ENQUEUED } } // signed out: retry
        signIn()
        val id = run()
        waitUntil { wm.getWorkInfoById(id).get().state == State.SUCCEEDED }
        // No call reads usage back: look in the stand-in's store
        val f = { o: Any, n: String -> o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o) }
        // The entry under key 1 holds one upload carrying the counts written to the prefs above.
        assertEquals("[{\"use_times\":3,\"duration\":42}]", (f(f(backend, "server"), "usage") as Map<*, *>)[1].toString())
    }
}
