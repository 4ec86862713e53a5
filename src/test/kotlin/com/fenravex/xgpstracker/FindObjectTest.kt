/*
 * Drives the FindObject activity under Robolectric with fine location granted, GPS enabled and the
 * disclosure accepted. Location fixes are fed by calling the activity's private locationCallback
 * through reflection. Saved objects are written straight into the OBJECT_LOCATION preferences as
 * JSON. Tapping the objects line opens a list dialog, and pick selects an entry there by its text.
 * The tests follow the accuracy readout, saving, listing with distance, deletion, and the
 * signed-out start.
 */
package com.fenravex.xgpstracker

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenravex.xgpstracker.models.AccessToken
import com.fenravex.xgpstracker.utils.SaveLocationDialog
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.*

@RunWith(RobolectricTestRunner::class)
class FindObjectTest {
    lateinit var a: FindObject
    // This getter is evaluated on every use, so it reads the preferences of whichever activity a
    // holds at that moment.
    val objs get() = a.getSharedPreferences("OBJECT_LOCATION", 0)

    @Before fun setUp() {
        val app = getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // commit writes synchronously, so the flag is stored before start builds the activity.
        App.prefs.edit().putBoolean("DISCLOSURE_CONSENT_ACCEPT", true).commit()
    }
    // Tests that change the default time zone leave it set, so resetting it to null restores the
    // JVM default for later tests.
    @After fun tz() = TimeZone.setDefault(null)

    fun start(signedIn: Boolean = true) {
        // A saved token makes the activity treat the user as signed in. Without one it shows the
        // sign-in toast and starts Login, as the last test checks.
        if (signedIn) TokenManager.getInstance(App.prefs).saveToken(AccessToken("t", null))
        a = Robolectric.buildActivity(FindObject::class.java).setup().get()
    }
    fun tv(id: Int) = a.findViewById<TextView>(id)
    fun text(id: Int) = tv(id).text.toString()
    fun fix(lat: Double, acc: Float = 5f) {
        // locationCallback is private, so it is made accessible and called directly with a
        // one-location result. Longitude is fixed at 2.0, so only the latitude and accuracy vary
        // between fixes.
        val f = FindObject::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (f.get(a) as LocationCallback).onLocationResult(LocationResult.create(listOf(
            Location("gps").apply { latitude = lat; longitude = 2.0; accuracy = acc })))
    }
    fun nav(id: Int) { a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id; idle() }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    fun save(d: String, date: Long) = objs.edit()
        .putString(d, """{"description":"$d","lat":48.0,"lng":2.0,"accuracy":5,"date":$date}""").commit()
    // Returns every list entry so callers can compare the full set, and clicks the entry whose
    // text equals d.
    fun pick(d: String): List<Any> {
        tv(R.id.tvObjectsLocationsList).performClick(); idle()
        val l = dialog()!!.listView
        val items = (0 until l.count).map { l.adapter.getItem(it) }
        l.performItemClick(null, items.indexOf(d), 0); idle()
        return items
    }

    @Test fun fixShowsAccuracyColouredAbove15m() {
        // first launch: permission is granted after onCreate asked for it
        shadowOf(getApplication()).denyPermissions(ACCESS_FINE_LOCATION)
        start()
        val r = shadowOf(a).lastRequestedPermission
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // Both results are 0, which is PERMISSION_GRANTED, matching the grant just given in the
        // shadow.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(0, 0))
        fix(48.0, 20.5f)
        // 20.5 m is above 15 m and shows orange-red. Exactly 15 m shows green, so 15 belongs to
        // the green side.
        assertEquals("Accuracy 20.50 m", text(R.id.tvAccuracy))
        assertEquals(a.getColor(R.color.orange_red), tv(R.id.tvAccuracy).currentTextColor)
        fix(48.0, 15f)
        assertEquals("Accuracy 15.00 m", text(R.id.tvAccuracy))
        assertEquals(a.getColor(R.color.green2), tv(R.id.tvAccuracy).currentTextColor)
    }

    @Test fun addNewAndFabSaveObjectStampedAtTap() {
        // local clock at 13h, where "hh" and "HH" differ
        val o = (37 - System.currentTimeMillis() / 3600000 % 24).toInt() % 24
        TimeZone.setDefault(SimpleTimeZone((if (o > 12) o - 24 else o) * 3600000, "T"))
        // Sleeping past a second makes t0 later than the fix, so date >= t0 shows the date comes
        // from the tap, not from the fix.
        start(); fix(48.5, 7.5f); Thread.sleep(1100)
        val t0 = System.currentTimeMillis() / 1000
        fun open() = a.supportFragmentManager.fragments.filterIsInstance<SaveLocationDialog>().last().apply {
            val b = requireArguments()
            assertEquals(7.5f, b.getFloat("accuracy"))
            assertEquals(48.5, b.getDouble("lat"), 0.0)
            assertEquals(2.0, b.getDouble("lng"), 0.0)
            assertTrue(b.getLong("date") >= t0)
        }
        // The add tab and the floating button each open a SaveLocationDialog. open checks the
        // newest dialog's arguments and returns it.
        nav(R.id.addNew); open().dismiss(); idle()
        a.findViewById<View>(R.id.fabAddObject).performClick(); idle()
        val d = open().dialog!!
        val e = d.findViewById<EditText>(R.id.etDescription)!!
        val ok = d.findViewById<Button>(R.id.btnSaveLocation)!!
        ok.performClick()
        // An empty description only sets the field error and stores nothing.
        assertEquals("Enter a description", e.error)
        assertTrue(objs.all.isEmpty())
        e.setText("Car"); ok.performClick(); idle()
        val j = JsonParser.parseString(objs.getString("Car", null)).asJsonObject
        assertEquals(48.5, j["lat"].asDouble, 0.0)
        assertEquals("Car", text(R.id.tvObjectsLocationsList))
        // The stored date is in seconds, so it is multiplied by 1000 before formatting. The
        // pattern uses HH, which differs from hh at 13h.
        assertEquals(SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date(j["date"].asLong * 1000)), text(R.id.tvTime))
    }

    @Test fun objectsLineListsSelectsAndShowsDistance() {
        start()
        tv(R.id.tvObjectsLocationsList).performClick(); idle()
        // With no saved objects, tapping the objects line opens no dialog.
        assertNull(dialog())
        // The object's time is built with a Calendar in the default zone and shown back in that
        // same zone, so the expected text holds in any zone.
        save("Car", Calendar.getInstance().apply { set(2024, 0, 2, 14, 5, 0) }.timeInMillis / 1000)
        save("Bike", 1)
        assertEquals(setOf("Car", "Bike"), pick("Car").toSet())
        assertEquals("02-01-2024 14:05:00", text(R.id.tvTime))
        fix(48.004)
        assertEquals(View.GONE, tv(R.id.tvAccuracy).visibility)
        // 48.004 against the object's 48.0 on the same meridian is 0.004° × about 111.2 km,
        // roughly 445 m, shown in metres. 48.02 is about 2.2 km and shows as whole kilometres. The
        // accuracy line is hidden while an object is selected.
        assertEquals("445 m", text(R.id.tvDistanceToObject))
        fix(48.02)
        assertEquals("2 km", text(R.id.tvDistanceToObject))
    }

    @Test fun deleteAsksThenClearsSelectedObject() {
        start(); save("Car", 1)
        nav(R.id.delete)
        // Delete with nothing selected asks nothing.
        assertNull(dialog())
        pick("Car"); fix(48.004)
        nav(R.id.delete)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertFalse(objs.contains("Car"))
        fix(48.004)
        assertEquals(View.GONE, tv(R.id.tvDistanceToObject).visibility)
        assertEquals(View.VISIBLE, tv(R.id.tvAccuracy).visibility)
        // After the delete, the views go back to their unselected state: distance and time are
        // empty, the address shows its placeholder, and the objects line shows the select prompt.
        assertEquals(listOf("", "", "No address", "Select an object"), listOf(R.id.tvDistanceToObject,
            R.id.tvTime, R.id.tvAddrObj, R.id.tvObjectsLocationsList).map { text(it) })
    }

    @Test fun signedOutStartsLoginAndBannerGoesThroughAdsManager() {
        start(signedIn = false)
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast())
        // Even when signed out, the activity puts a banner AdView into flAdView. Its size is read
        // through reflection on the adSize field.
        assertEquals(Login::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val ad = a.findViewById<FrameLayout>(R.id.flAdView).getChildAt(0) as AdView
        assertEquals(AdSize.BANNER, AdView::class.java.getDeclaredField("adSize").apply { isAccessible = true }.get(ad))
    }
}
