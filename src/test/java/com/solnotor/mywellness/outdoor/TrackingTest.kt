/*
 * Exercises GpsActivityTracker on a simulated OutdoorDevice together with the GpsTrackerDatabase
 * it writes to. One test follows a walk through start, pause, resume and finish. It compares
 * LiveData states, listener callbacks and the stored open session, then restores the paused copy
 * on a tracker from getOrCreate. Storage is written asynchronously, so tests poll it with
 * awaitTrue. Each read runs on its own single-thread executor and blocks on the result. Other
 * tests cover a disabled GPS provider, two threads opening the database at once, and the windowed
 * point query.
 */
package com.solnotor.mywellness.outdoor

import android.content.Context
import android.location.LocationManager
import com.solnotor.mywellness.outdoor.core.data.database.GpsTrackerDatabase
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.core.provider.GpsLocationListener
import entities.GpsActivity
import entities.GpsPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.OutdoorDevice
import testing.awaitTrue
import tracking.GpsActivityTracker
import tracking.GpsActivityTracker.TrackerState
import java.util.concurrent.Executors
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * A property initializer, so each test method gets a new device.
     */
    private val device = OutdoorDevice()

    /** The stored open session, read off the main thread as the screen's view model does. */
    private fun openSession() = stored { GpsActivityTracker.loadOpenSession(device.context) }

    /** A read of the storage, off the main thread. */
    private fun <T> stored(read: (GpsTrackerDatabase) -> T) = Executors.newSingleThreadExecutor().submit<T> { read(GpsTrackerDatabase.getDatabase(device.context)) }.get()

    /** 0.001° of latitude at 45° N, in metres (Location.distanceTo, WGS84). */
    private val step = 111.14

    @Test
    fun walkWithPauseIsMeasuredStoredAndRestored() {
        val tracker = GpsActivityTracker.getOrCreate(device.context)
        val states = mutableListOf<TrackerState>()
        // observeForever records every emitted state, Progress and TrackingStatus alike, with no
        // lifecycle owner needed.
        tracker.stateLiveData().observeForever { it?.let(states::add) }
        val statuses = mutableListOf<GpsActivityStatus>()
        val points = mutableListOf<GpsPoint>()
        tracker.setListener(object : GpsActivityTracker.Listener {
            override fun onLocationUpdated(point: GpsPoint) { points += point }
            override fun onHeartRateUpdated(heartRate: Int) {}
            override fun onActivityStatusChanged(activity: GpsActivity) { statuses += activity.summary().status() }
        })
        tracker.configure(70.0, GpsActivityType.WALKING)

        tracker.start()
        // Two fixes 0.001° and 60 s apart give one step of distance, 60 s of duration and 12 m
        // climbed, from 100 to 112.
        device.fix(45.000, 9.0, 100.0)
        device.pass(60)
        device.fix(45.001, 9.0, 112.0)
        // The 120 s that pass while paused count toward neither duration nor distance.
        tracker.pause()
        device.pass(120)
        device.fix(45.005, 9.0)  // while paused: not counted
        awaitTrue("paused session stored") { openSession()?.summary()?.status() == GpsActivityStatus.PAUSED }
        val stored = openSession()!!
        // This paused copy is kept and restored at the end of the test, after the session itself
        // has finished.
        assertEquals(step, stored.summary().distance(), 0.5)
        assertEquals(60_000L, stored.summary().duration())

        tracker.start()
        device.fix(46.000, 9.0, 90.0)  // first fix after resuming: no distance from the pause
        device.pass(60)
        // Altitude falls from 112 to 90 across the pause, which adds no gain, then rises 5 m to
        // 95: 12 + 5 = 17 m in all.
        device.fix(46.001, 9.0, 95.0)

        val progress = states.filterIsInstance<TrackerState.Progress>().last().snapshot()
        // The second step is measured at 46°, so it differs slightly from the 45° step; hence the
        // 1 m tolerance.
        assertEquals(2 * step, progress.summary().distance(), 1.0)
        // 60 s before the pause plus 60 s after it; the paused 120 s are left out.
        assertEquals(120_000L, progress.duration())
        assertEquals(17.0, progress.summary().elevationGain(), 0.01)
        // MET 3.5 x 70 kg x 2 min; moves are MET-minutes.
        assertEquals(3.5 * 70 * 2 / 60, progress.summary().calories(), 0.001)
        // 3.5 MET over 2 minutes is 7 MET-minutes.
        assertEquals(7.0, progress.moves(), 0.001)
        // A point's distance is the running total for the session, not the gap from the previous
        // fix.
        assertEquals(2 * step, points.last().distance(), 1.0)

        tracker.finish()
        // The listener reports the resume as a second STARTED, not as a status of its own.
        assertEquals(listOf(GpsActivityStatus.STARTED, GpsActivityStatus.PAUSED, GpsActivityStatus.STARTED, GpsActivityStatus.ENDED), statuses)
        assertEquals(GpsActivityStatus.ENDED, (states.last() as TrackerState.TrackingStatus).session().state().status())
        // Finishing clears the open session from storage.
        awaitTrue("session closed") { openSession() == null }

        // A stored open session is taken over and resumed with its totals.
        val other = GpsActivityTracker.getOrCreate(device.context)
        // restore takes the snapshot read while paused, not the finished session, so the resumed
        // totals are that snapshot's: one step of distance.
        other.restore(stored)
        other.start()
        assertEquals(stored.id(), other.currentSession()!!.id())
        assertEquals(GpsActivityStatus.STARTED, other.currentSession()!!.state().status())
        assertEquals(step, other.currentSession()!!.summary().distance(), 0.5)
    }

    @Test
    fun locationTurnedOffIsReportedAsAnError() {
        val tracker = GpsActivityTracker.getOrCreate(device.context)
        val states = mutableListOf<TrackerState>()
        tracker.stateLiveData().observeForever { it?.let(states::add) }
        tracker.start()
        val locationManager = device.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Turning the GPS provider off and letting a second pass yields exactly one Error state,
        // carrying ERROR_PROVIDER_DISABLED.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        device.pass(1)
        assertEquals(listOf(GpsLocationListener.ERROR_PROVIDER_DISABLED), states.filterIsInstance<TrackerState.Error>().map { it.code() })
    }

    @Test
    fun threadsOpeningTheStorageTogetherShareOneDatabase() {
        val opened = mutableListOf<GpsTrackerDatabase>()
        // Both threads find no database yet and wait for the lock, as the screen's two reads do.
        val threads = synchronized(GpsTrackerDatabase.Companion) {
            // opened is appended from two threads, so each add is guarded.
            List(2) { thread { GpsTrackerDatabase.getDatabase(device.context).let { synchronized(opened) { opened += it } } } }
                .also { awaitTrue("both threads wait for the lock") { it.all { t -> t.state == Thread.State.BLOCKED } } }
        }
        // Joining both threads ensures two entries exist before they are compared.
        threads.forEach { it.join() }
        assertSame(opened[0], opened[1])
    }

    @Test
    fun pointsAreReadInAWindowAroundTheTracksLatestOne() {
        GpsActivityTracker.getOrCreate(device.context).start()
        // Four fixes 1 s apart, all on one track.
        listOf(45.000, 45.001, 45.002, 45.003).forEach { device.fix(it, 9.0); device.pass(1) }
        awaitTrue("fixes stored") { stored { it.query("SELECT COUNT(*) FROM points", null).use { c -> c.moveToFirst(); c.getInt(0) } } == 4 }
        val track = stored { it.query("SELECT id FROM tracks", null).use { c -> c.moveToFirst(); c.getString(0) } }
        // With a window of 1 the query returns the latest point and the one before it, 45.002 and
        // 45.003.
        assertEquals(listOf(45.002, 45.003), stored { it.getTrackerDao().getPointsRange(track, 1) }.map { it!!.latitude })
    }
}
