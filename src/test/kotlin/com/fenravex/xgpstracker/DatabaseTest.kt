/*
 * Exercises the position and nearby-user DAOs of the app's database. Writes and reads go through
 * bg, which runs the block on a new single-thread executor and waits for its result. LiveData
 * queries get a no-op observer so they become active and waitUntil can poll their values.
 */
package com.fenravex.xgpstracker

import android.location.Location
import com.fenravex.xgpstracker.database.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.*

fun <T> bg(f: () -> T): T = Executors.newSingleThreadExecutor().run { submit(Callable(f)).also { shutdown() } }.get()
fun db() = AppDatabase.getInstance(App.getInstance())
fun pos() = db().positionDao()
/**
 * Returns the sorted created_at values of all stored positions, used to see what a delete left
 * behind.
 */
fun stamps() = bg { pos().getAll() }.map { it.created_at }.sorted()
fun fix() = Location("gps").apply { latitude = 48.5; longitude = 2.25; accuracy = 7f }

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Test
    fun positionDao() {
        val d = pos()
        val all = d.fetchAll().apply { observeForever {} }
        bg { d.resetTable(); for (t in 1..3) d.insertPosition(UserPosition(1.0, 2.0, 3f, t * 100L)) }
        waitUntil { all.value?.size == 3 }
        // Rows are stamped 100, 200 and 300. Only 200 and 300 survive deleteByPeriod(200), so it
        // removes rows stamped strictly below its argument.
        assertEquals(listOf(200L, 300L), bg { d.deleteByPeriod(200) }.let { stamps() })
        val p = bg { d.findPosition() }.apply { lat = 5.0 }
        assertEquals(5.0, bg { d.updatePosition(p); d.getAll() }.single { it.id == p.id }.lat, 0.0)
        assertEquals(1, bg { d.delete(p); d.getAll() }.size)
        assertNull(bg { d.resetTable(); d.findPosition() })
    }

    @Test
    fun nearbyUsersDao() {
        val n = db().nearbyUsersDao()
        val st = { f: () -> Unit -> bg { f(); n.getAll() }.map { it.created_at } }
        bg { n.deleteTable(); for (t in 1..3) n.insertNearbyUsers(NearbyUser().apply { created_at = t * 100L }) }
        // The stamps are 100, 200 and 300. The range 100 to 300 returns one row, so both bounds
        // are excluded and only 200 matches.
        val mid = n.loadUsersBetweenDates(100, 300).apply { observeForever {} }
        val all = n.fetchAll().apply { observeForever {} }
        waitUntil { mid.value?.size == 1 && all.value?.size == 3 }
        val u = mid.value!![0].apply { user_name = "Bob" }
        assertEquals(listOf(u.id), bg { n.loadNonObservableUsersBetweenDates(100, 300) }.map { it.id })
        assertEquals("Bob", bg { n.updateNearbyUser(u); n.findItem(u.id) }.user_name)
        assertEquals(listOf(200L, 300L), st { n.deleteByPeriod(200) })
        assertEquals(listOf(300L), st { n.delete(u) })
        assertEquals(listOf<Long>(), st { n.deleteTable() })
    }
}
