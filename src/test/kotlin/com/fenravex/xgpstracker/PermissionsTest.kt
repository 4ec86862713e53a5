/*
 * Drives MainActivity, FindObject and ConsentReceiver under Robolectric, with the Backend rule's
 * server running, and checks the location-permission and disclosure-consent flows. Before each
 * test, init clears App.isLocationConsentOk and posts a blank notification under ID 12131217, so a
 * test can tell whether a consent path cancels it. launch opens MainActivity and waits until the
 * permissions dialog shows. answer then accepts that dialog and feeds a granted or refused
 * fine-location result back through onRequestPermissionsResult, so launch must run before answer.
 */
package com.fenravex.xgpstracker

import android.Manifest.permission.*
import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenravex.xgpstracker.services.*
import com.fenravex.xgpstracker.ui.activities.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule val backend = Backend()
    val app = App.getInstance()
    val nm = app.getSystemService(NotificationManager::class.java)!!
    lateinit var a: MainActivity
    fun note() = shadowOf(nm).getNotification(12131217)
    fun pref(k: String) = App.prefs.all[k]
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Pairs the expected text with true, so one assertEquals checks both the dialog's message and
     * that the dialog is still showing.
     */
    fun shows(msg: Int) = dialog().run { assertEquals(app.getString(msg) to true, findViewById<TextView>(android.R.id.message)!!.text.toString() to isShowing) }
    fun answer(fine: Boolean, why: Boolean = false) {
        // Set before the click so the activity sees this rationale flag when it handles the
        // result: with true a refusal brings the same dialog back, and with false it leads to the
        // settings message, as denyingFineLocation shows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, why)
        dialog().getButton(BUTTON_POSITIVE).performClick(); idle()
        val r = shadowOf(a).lastRequestedPermission
        // Grants all requested permissions except fine location when fine is false. For a request
        // of fine and coarse location with fine = false, only coarse is granted and the results
        // are [-1, 0], in the order of requestedPermissions.
        val ok = r.requestedPermissions.filter { fine || it != ACCESS_FINE_LOCATION }.toTypedArray()
        shadowOf(app).grantPermissions(*ok)
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, r.requestedPermissions.map { if (it in ok) 0 else -1 }.toIntArray())
        idle()
    }

    fun launch() {
        // Granted up front so the fine-location answer is the only permission that varies.
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        firstRunDone(); App.show_dialog = 1; GpsPositionService.isServiceRunning = false
        a = buildActivity(MainActivity::class.java).setup().get()
        // The dialog must not appear during setup, only after the main looper has advanced by one
        // second.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shows(R.string.permissions_needed)
    }

    /**
     * Builds a fresh FindObject on each call, taps the given button in its disclosureDialog
     * fragment and returns the activity so callers can inspect its permission requests.
     */
    fun disclosure(tap: Int) = buildActivity(FindObject::class.java).setup().get().also {
        idle()
        (it.supportFragmentManager.findFragmentByTag("disclosureDialog") as DialogFragment).dialog!!.findViewById<View>(tap)!!.performClick()
        idle()
    }

    @Before
    fun init() { App.isLocationConsentOk = false; nm.notify(12131217, Notification()) }

    @Test
    fun grantingStartsService() {
        launch()
        answer(true)
        assertEquals(GpsPositionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun denyingFineLocation() {
        launch()
        answer(false, true)
        assertEquals(app.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast())
        shows(R.string.permissions_needed)
        answer(false)
        shows(R.string.grant_gps_permission_settings)
    }

    @Test
    fun disclosureDenyOrAccept() {
        disclosure(R.id.btnDenyDisclosure)
        // Denying records that the disclosure was shown but leaves both acceptance and the consent
        // flag false.
        assertEquals(listOf(true, false, false), listOf(pref("DISCLOSURE_CONSENT_SHOW"), pref("DISCLOSURE_CONSENT_ACCEPT"), App.isLocationConsentOk))
        val f = disclosure(R.id.btnAcceptDisclosure)
        // A null note() means accepting cancelled the notification that init posted.
        assertEquals(listOf(true, true, null), listOf(pref("DISCLOSURE_CONSENT_ACCEPT"), App.isLocationConsentOk, note()))
        assertTrue(ACCESS_FINE_LOCATION in shadowOf(f).lastRequestedPermission.requestedPermissions)
        // Once consent is accepted, a new FindObject no longer adds the disclosure dialog.
        assertNull(buildActivity(FindObject::class.java).setup().get().supportFragmentManager.findFragmentByTag("disclosureDialog"))
    }

    @Test
    fun consentReceiver() {
        // Targets the receiver explicitly with an action extra, then idles so onReceive has run
        // before the assertions.
        val send = { v: String -> app.sendBroadcast(Intent(app, ConsentReceiver::class.java).putExtra("action", v)); idle() }
        send("CONSENT_DENY")
        // Denying leaves the accept preference unset and the notification in place.
        assertEquals(listOf(false, null, true), listOf(App.isLocationConsentOk, pref("DISCLOSURE_CONSENT_ACCEPT"), note() != null))
        send("CONSENT_ACCEPT")
        assertEquals(listOf(true, true, null), listOf(App.isLocationConsentOk, pref("DISCLOSURE_CONSENT_ACCEPT"), note()))
    }
}
