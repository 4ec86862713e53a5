/*
 * Checks MainActivity's behaviour under Robolectric against the test backend rule. setUp marks the
 * first run done and enables network callbacks on the shadow ConnectivityManager. It also keeps
 * the active network so net() can switch the default network on or off. main() builds the activity
 * from an intent and idles the looper, and next() reads the next activity it started. Each test
 * then follows one feature from the user's tap through to the screen, intent, preference or view
 * model it reaches.
 */
package com.fenravex.xgpstracker

import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebTriggerParams
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.ApiModelHelper
import com.fenravex.xgpstracker.kotlin.ui.MessagesActivityKt
import com.fenravex.xgpstracker.ui.activities.MainActivity
import com.fenravex.xgpstracker.ui.fragments.dialogs.MyProOfferDialog
import com.fenravex.xgpstracker.ui.viewmodels.MyLocationViewModel
import com.fenravex.xgpstracker.ui.viewmodels.SharedAdsViewModel
import com.fenravex.xgpstracker.ui.viewmodels.TrackingLocationsViewmodel
import com.google.android.material.R as M
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    @get:Rule val backend = Backend()
    private val app get() = App.getInstance()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var n: Network

    @Before fun setUp() {
        // Every test starts with 1 here. Only proOfferFromFifthLaunch sets it to 0, before each
        // launch in which it looks for the offer.
        App.show_dialog = 1
        firstRunDone()
        shadowOf(cm).setNetworkCallbacksEnabled(true)
        n = cm.activeNetwork!!
    }

    private fun net(on: Boolean) = shadowOf(cm).run {
        // Capabilities are set again after the default network changes, and the looper is idled,
        // so the activity's callbacks have run before the next assertion.
        setDefaultNetworkActive(on); setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance()); idle()
    }
    private fun main(i: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { idle() }
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun MainActivity.tab(id: Int) { findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id; idle() }
    /**
     * Extras are given as name, value pairs, so e is read two at a time.
     */
    private fun push(action: String, vararg e: String) = next(main(Intent(app, MainActivity::class.java)
        .putExtra("click_action", action).apply { for (i in e.indices step 2) putExtra(e[i], e[i + 1]) }))

    @Test fun firstRunWalkthroughThenMainStays() {
        app.getSharedPreferences("FIRST_RUN", 0).edit().clear().commit()
        val m = main()
        // With FIRST_RUN cleared, MainActivity finishes at once and starts the walkthrough, which
        // is then built from that intent.
        assertTrue(m.isFinishing)
        val w = Robolectric.buildActivity(WalkthroughActivity::class.java, next(m)).setup().get()
        val click = { id: Int -> w.findViewById<View>(id).performClick(); next(w)?.dataString }
        // While no activity handles https views, tapping the link starts nothing and the lambda
        // returns null.
        assertNull(click(R.id.tvWalkthroughFinalWebsite)) // no browser installed
        val b = ComponentName("b", "b.B")
        // Registering a component with an https VIEW filter lets the links resolve. The started
        // intents then carry the website and privacy URLs from resources.
        shadowOf(app.packageManager).run { addActivityIfNotPresent(b); addIntentFilterForActivity(b,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }) }
        assertEquals(app.getString(R.string.website), click(R.id.tvWalkthroughFinalWebsite))
        assertEquals(app.getString(R.string.my_privacy), click(R.id.tvWalkthroughFinalPrivacy))
        w.findViewById<View>(R.id.btnWalkthroughStart).performClick()
        // The start button stores first_run as true and starts MainActivity. Built from that
        // intent, the activity stays open with the app name as title and five navigation items.
        assertTrue(app.getSharedPreferences("FIRST_RUN", 0).getBoolean("first_run", false))
        val i = next(w)
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        val m2 = main(i)
        assertFalse(m2.isFinishing)
        assertEquals(app.getString(R.string.app_name), m2.findViewById<Toolbar>(R.id.tool_bar).title.toString())
        assertEquals(5, m2.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.size())
    }

    @Test fun networkStates() {
        net(false)
        val a = main()
        // snackBar is private, so it is read through reflection. Each read also asserts that the
        // bar is shown or queued.
        val bar = { MainActivity::class.java.getDeclaredField("snackBar").apply { isAccessible = true }
            .get(a).let { it as Snackbar }.also { assertTrue(it.isShownOrQueued) }.view }
        val text = { bar().findViewById<TextView>(M.id.snackbar_text).text.toString() }
        val noNet = { a.findViewById<View>(R.id.tvNoNetwork).visibility }
        assertEquals(View.VISIBLE, noNet())
        // Offline, the no-network view shows and the bar gives the no-net text. Back online while
        // signed out, the bar switches to the sign-in prompt, and its action opens Login.
        assertEquals(a.getString(R.string.no_net), text())
        net(true)
        assertEquals(View.GONE, noNet())
        assertEquals(a.getString(R.string.need_sign_in), text())
        bar().findViewById<View>(M.id.snackbar_action).performClick()
        assertEquals(Login::class.java.name, next(a).component!!.className)
        // After sign-in, dropping and restoring the network makes the activity reload, and the
        // joined groups reach the view model.
        signIn(); net(false); net(true)
        val vm = ViewModelProvider(a)[MyLocationViewModel::class.java]
        waitUntil { vm.userJoinedGroups.value.map { it.name } == listOf("Family") }
    }

    @Test fun menuSheetOpensScreens() {
        val a = main()
        val pick = { i: Int ->
            a.tab(R.id.showMenu)
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvMenuList).getChildAt(i).performClick()
            next(a).component!!.className
        }
        // Rows 0 and 1 open FindObject and FindRouteActivity. Rows 2 and 3 need a session, so each
        // opens Login with a toast, which gives two toasts. After signIn those rows open History
        // and the messages screen.
        assertEquals(listOf(FindObject::class.java, FindRouteActivity::class.java, Login::class.java, Login::class.java)
            .map { it.name }, (0..3).map(pick))
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(a.getString(R.string.need_sign_in), ShadowToast.getTextOfLatestToast())
        signIn()
        assertEquals(listOf(History::class.java.name, MessagesActivityKt::class.java.name), (2..3).map(pick))
    }

    @Test fun toolbarEnvelope() {
        val a = main()
        // The envelope button follows the same rule: Login and a toast when signed out, the
        // messages screen once signed in.
        val tap = { a.findViewById<View>(R.id.newMsg).performClick(); next(a).component!!.className }
        assertEquals(Login::class.java.name, tap())
        assertEquals(a.getString(R.string.need_sign_in), ShadowToast.getTextOfLatestToast())
        signIn()
        assertEquals(MessagesActivityKt::class.java.name, tap())
    }

    @Test fun settingsSheetListsParams() {
        main().tab(R.id.bNavParam)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tvSettingsHeader).visibility)
        val rv = d.findViewById<RecyclerView>(R.id.rvParams)
        // The settings sheet lists the params_list_items array in order, one TextView per row.
        assertEquals(app.resources.getStringArray(R.array.params_list_items).toList(),
            (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() })
    }

    @Test fun webTabThenHome() {
        val a = main()
        val host = a.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        val nc = host.navController
        a.tab(R.id.webFragment)
        assertEquals(R.id.webFragment, nc.currentDestination!!.id)
        val web = host.childFragmentManager.primaryNavigationFragment!!.view as WebView
        assertEquals("https://example.com/blog", shadowOf(web).lastLoadedUrl) // website + link "/blog"
        a.tab(R.id.homeFragment)
        assertEquals(R.id.homeFragment, nc.currentDestination!!.id)
    }

    @Test fun pushClickActions() {
        assertEquals("https://x.org/a", push("open_url", "url", "https://x.org/a").dataString)
        // open_message needs both msgid and sender as integers. A missing or non-numeric msgid
        // starts nothing.
        val c = push("open_message", "msgid", "7", "sender", "2")
        assertEquals(ChatActivity::class.java.name, c.component!!.className)
        assertEquals(listOf(7, 2), listOf(c.getIntExtra("msgid", 0), c.getIntExtra("sender", 0)))
        assertNull(push("open_message", "sender", "2"))
        assertNull(push("open_message", "msgid", "x", "sender", "2"))
        // update_app opens the store listing for the app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", push("update_app").dataString)
    }

    @Test fun proOfferFromFifthLaunch() {
        val p = App.prefs
        // Resets show_dialog, sets the launch count, launches, and returns the offer dialog if one
        // was added.
        val pro = { uses: Int -> App.show_dialog = 0; p.edit().putInt("APP_USE_TIMES", uses).commit()
            main().supportFragmentManager.fragments.filterIsInstance<MyProOfferDialog>().firstOrNull() }
        // Four launches bring no offer and five do. The fifth stores SHOW_PRO_DATE in seconds.
        assertNull(pro(4))
        val d = pro(5)!!
        assertTrue(System.currentTimeMillis() / 1000 - p.getLong("SHOW_PRO_DATE", 0) in 0..5)
        d.dialog!!.findViewById<View>(R.id.btnNoPro).performClick(); idle()
        // Declining stores SHOW_PRO_DIALOG as 1. That flag alone blocks the offer even with no
        // date stored. With the flag cleared, a date one hour old still blocks it.
        assertEquals(1, p.getInt("SHOW_PRO_DIALOG", 0))
        p.edit().remove("SHOW_PRO_DATE").commit()
        assertNull(pro(5))
        p.edit().putInt("SHOW_PRO_DIALOG", 0).putLong("SHOW_PRO_DATE", System.currentTimeMillis() / 1000 - 3600).commit()
        assertNull(pro(5)) // offered within two days
    }

    @Test fun consentInitialisesAdsOnce() {
        App.EEConsent = true
        val a = main()
        // Launching resets EEConsent to false and loads an interstitial. Calling
        // initializeMobileAdsSdk again leaves the same ad in place, so the setup does not repeat.
        assertFalse(App.EEConsent)
        val vm = ViewModelProvider(a)[SharedAdsViewModel::class.java]
        val ad = vm.getInterstitialAd()!!
        MainActivity::class.java.getDeclaredMethod("initializeMobileAdsSdk").apply { isAccessible = true }.invoke(a)
        idle()
        assertSame(ad, vm.getInterstitialAd())
    }

    @Test fun trackingViewModelFollowsNetwork() {
        net(false)
        // An observer is attached so the LiveData is active. Its value then follows each change
        // made through net().
        val live = TrackingLocationsViewmodel(app).connexionLiveData
        live.observeForever {}
        assertFalse(live.value!!)
        net(true); assertTrue(live.value!!)
        net(false); assertFalse(live.value!!)
    }

    @Test fun apiModelHelperBuildsOnSdk35() {
        val u = Uri.parse("https://a.org")
        // Each helper builder is built on the SDK the tests run on and must hand back the value it
        // was given.
        assertEquals(u, ApiModelHelper.newWebSourceRegistrationRequestBuilder(listOf(WebSourceParams.Builder(u).build()), u)
            .build().topOriginUri)
        assertEquals(u, ApiModelHelper.newWebTriggerRegistrationRequestBuilder(listOf(WebTriggerParams.Builder(u).build()), u)
            .build().destination)
        assertEquals("s", ApiModelHelper.newGetTopicsRequestBuilder().setAdsSdkName("s").build().adsSdkName)
        assertEquals("m", ApiModelHelper.newWebMessage("m", null).data)
    }
}
