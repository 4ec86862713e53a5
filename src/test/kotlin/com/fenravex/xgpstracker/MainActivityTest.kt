package com.fenravex.xgpstracker

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenravex.xgpstracker.ui.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val backend = Backend()

    @Test
    fun firstLaunchGoesToWalkthroughThenMainScreenShows() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        assertEquals(WalkthroughActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        firstRunDone()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertFalse(main.isFinishing)
        assertEquals("xGps Tracker", main.findViewById<Toolbar>(R.id.tool_bar).title.toString())
        assertEquals(5, main.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.size())
    }
}
