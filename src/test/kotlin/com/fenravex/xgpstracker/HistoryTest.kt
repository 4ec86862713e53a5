/*
 * Drives the History activity against the test backend rule. setUp signs in, sends two positions
 * and builds the activity. Pages are added as the user drills down: groups, then a group's users,
 * then a user's map. state() gives the page count and the current page. Lists fill after backend
 * replies, so the row helpers wait until a RecyclerView holds the expected number of children.
 */
package com.fenravex.xgpstracker

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenravex.xgpstracker.fragments.HistoryGroupsList
import com.fenravex.xgpstracker.fragments.HistoryMapFragment
import com.fenravex.xgpstracker.fragments.UsersFragment
import com.fenravex.xgpstracker.models.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val backend = Backend()
    lateinit var a: History
    lateinit var vp: ViewPager

    @Before fun setUp() {
        signIn("bob@example.com", "secret2")
        api().sendPosition(Position(48.1, 2.1, 5f, 100)).execute()
        api().sendPosition(Position(48.2, 2.2, 5f, 200)).execute()
        a = Robolectric.buildActivity(History::class.java).setup().get()
        vp = a.findViewById(R.id.vpHistory)
    }

    /**
     * single() fails if a page type is missing or appears twice, so it also checks that pages are
     * replaced rather than stacked.
     */
    inline fun <reified T> page() = a.supportFragmentManager.fragments.filterIsInstance<T>().single()
    fun rows(f: Fragment, n: Int): List<View> {
        val rv = f.requireView() as RecyclerView
        waitUntil { rv.childCount == n }
        return (0 until n).map { rv.getChildAt(it) }
    }
    /**
     * Each row is either a bare TextView or a layout holding tvRowName.
     */
    fun names(f: Fragment, n: Int) =
        rows(f, n).map { (it as? TextView ?: it.findViewById(R.id.tvRowName)).text.toString() }
    fun tap(f: Fragment, n: Int, i: Int) { rows(f, n)[i].performClick(); idle() }
    fun state() = listOf(vp.adapter!!.count, vp.currentItem)

    @Test fun opensOnJoinedGroups() {
        assertEquals(listOf(1, 0), state())
        assertEquals(listOf("Family", "Hiking"), names(page<HistoryGroupsList>(), 2))
    }

    @Test fun groupTapShowsItsUsersAndAnotherGroupResetsPages() {
        tap(page<HistoryGroupsList>(), 2, 0)
        assertEquals(listOf(2, 1), state())
        assertEquals(listOf("Alice", "Bob", "Carol"), names(page<UsersFragment>(), 3))
        tap(page<UsersFragment>(), 3, 0)
        // Going back to the groups page and picking the other group drops the map page. Two pages
        // remain, and the users page lists the new group's members.
        vp.currentItem = 0; idle()
        tap(page<HistoryGroupsList>(), 2, 1)
        assertEquals(listOf(2, 1), state())
        assertEquals(listOf("Bob", "Dave"), names(page<UsersFragment>(), 2))
    }

    @Test fun userTapLoadsPositionsForMapAndAnotherUserReplacesIt() {
        tap(page<HistoryGroupsList>(), 2, 0)
        tap(page<UsersFragment>(), 3, 1)
        assertEquals(listOf(3, 2), state())
        // positions is filled once the request for that user completes. The two positions sent in
        // setUp come back in order.
        waitUntil { page<HistoryMapFragment>().positions != null }
        assertEquals(listOf(48.1, 48.2), page<HistoryMapFragment>().positions.map { it.lat })
        vp.currentItem = 1; idle()
        tap(page<UsersFragment>(), 3, 0)
        assertEquals(listOf(3, 2), state())
        // A second user reuses the map page with new arguments instead of adding a fourth page.
        // That user has no positions, so the list is empty.
        assertEquals(1, page<HistoryMapFragment>().requireArguments().getInt("userId"))
        waitUntil { page<HistoryMapFragment>().positions != null }
        assertTrue(page<HistoryMapFragment>().positions.isEmpty())
    }

    @Test fun backStepsUpDroppingPagesThenCloses() {
        tap(page<HistoryGroupsList>(), 2, 0)
        tap(page<UsersFragment>(), 3, 0)
        // Each back press drops the last page and shows the one before it. Only from the groups
        // page does back finish the activity.
        a.onBackPressed(); idle()
        assertEquals(listOf(2, 1), state())
        a.onBackPressed(); idle()
        assertEquals(listOf(1, 0), state())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
