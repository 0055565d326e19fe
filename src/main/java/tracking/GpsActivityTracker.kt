/*
 * Runs one outdoor activity session for the whole process, built once by getOrCreate. start()
 * opens or resumes a session and starts location updates and a one-second ticker. Each fix adds
 * distance and climb to the session, and totals() adds the running time and derives calories and
 * moves from it. pause() and finish() fold that time into the stored summary. Database writes go
 * through one background thread, but state is set with LiveData.setValue, so start, pause, finish
 * and the location callbacks must run on the main thread.
 */
package tracking

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solnotor.mywellness.outdoor.core.data.database.GpsTrackerDatabase
import com.solnotor.mywellness.outdoor.core.data.local.model.ActivityEntity
import com.solnotor.mywellness.outdoor.core.data.local.model.ActivitySummary
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.core.data.local.model.PointEntity
import com.solnotor.mywellness.outdoor.core.data.local.model.TrackEntity
import com.solnotor.mywellness.outdoor.core.provider.GpsLocationFactory
import com.solnotor.mywellness.outdoor.core.provider.GpsLocationListener
import com.solnotor.mywellness.outdoor.core.provider.preferredLocationProvider
import com.solnotor.sdk.btle.heartrate.HeartRateDevicesManager
import entities.GpsActivity
import entities.GpsActivitySnapshot
import entities.GpsPoint
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Tracks one outdoor activity at a time from the location fixes: distance, active time, elevation
 * gain, calories and moves, and the heart rate of the attached strap. Sessions and their points
 * are stored, so an open session can be restored.
 */
class GpsActivityTracker private constructor(private val context: Context) : GpsLocationListener {

    sealed class TrackerState {
        class TrackingStatus(private val session: GpsActivity) : TrackerState() {
            fun session() = session
        }

        class Progress(private val snapshot: GpsActivitySnapshot) : TrackerState() {
            fun snapshot() = snapshot
        }

        class Error(private val code: Int) : TrackerState() {
            fun code() = code
        }
    }

    /**
     * Called after each stored fix, on each reading from the attached strap and on each status
     * change; setListener keeps only one listener.
     */
    interface Listener {
        fun onLocationUpdated(point: GpsPoint)
        fun onHeartRateUpdated(heartRate: Int)
        fun onActivityStatusChanged(activity: GpsActivity)
    }

    private val dao by lazy { GpsTrackerDatabase.getDatabase(context).getTrackerDao() }
    /**
     * One thread runs the writes in the order they were submitted, so a new activity row is
     * inserted before its track and its points.
     */
    private val storage = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val state = MutableLiveData<TrackerState?>()
    private var listener: Listener? = null
    private var locations: GpsLocationFactory? = null

    /**
     * Read once when the singleton is built. A missing value gives 0, and so zero calories, until
     * configure() sets a weight.
     */
    private var weight = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getFloat("weight", 0f).toDouble()
    private var type = GpsActivityType.WALKING
    private var deviceAddress = ""
    private var heartRate: Int? = null
    private var session: GpsActivity? = null
    /**
     * Id of the track row opened by the latest start(). Each resume opens a new track, and every
     * point is stored under it.
     */
    private var trackId = ""
    /**
     * Cleared on each start(), so the first fix after a resume adds no distance or climb across
     * the pause.
     */
    private var lastFix: Location? = null
    /** When the activity was last started or resumed (elapsed realtime). */
    private var resumedAt = 0L

    /**
     * Posts the live totals once a second and reschedules itself. It stops once tracking stops,
     * and stopUpdates also removes a pending run.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!isTracking()) return
            state.value = TrackerState.Progress(snapshot())
            handler.postDelayed(this, 1000)
        }
    }

    private val heartRateListener = object : HeartRateDevicesManager.Listener {
        override fun onHeartRateDeviceValueChange(device: BluetoothDevice, heartRate: Int) {
            // Readings from other straps are dropped; the address comes from attach() or
            // restore().
            if (device.address != deviceAddress) return
            this@GpsActivityTracker.heartRate = heartRate
            listener?.onHeartRateUpdated(heartRate)
        }
    }

    /**
     * The type applies only to the next new activity, because a resume keeps the session's own
     * type. The weight applies at once to calories and to stored rows.
     */
    fun configure(weight: Double, type: GpsActivityType) {
        this.weight = weight
        this.type = type
    }

    /** Records the heart rate of the strap with this address. */
    fun attach(context: Context, address: String) {
        deviceAddress = address
        HeartRateDevicesManager.addListener(heartRateListener)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun stateLiveData(): LiveData<TrackerState?> = state

    fun currentSession() = session

    fun isTracking() = session?.summary()?.status() == GpsActivityStatus.STARTED

    /** Takes over a stored session; start() resumes it. */
    fun restore(session: GpsActivity) {
        // The summary's name holds the strap address, as start() and loadOpenSession() fill it;
        // start() then sets up the timing and the updates.
        this.session = session
        type = session.state().activityType()
        deviceAddress = session.state().name()
    }

    /** Starts a new activity, or resumes the paused one. */
    fun start() {
        val current = session
        if (current?.summary()?.status() == GpsActivityStatus.STARTED) return
        // A new activity is made when there is none or the last one has ended, and its row is
        // inserted with no end date.
        val started = if (current == null || current.summary().status() == GpsActivityStatus.ENDED) {
            GpsActivity(UUID.randomUUID().toString(), Date(), ActivitySummary(GpsActivityStatus.STARTED, type, deviceAddress)).also { created ->
                storage.execute { dao.insertActivity(created.toEntity(weight, null)) }
            }
        } else {
            // A resume keeps the id, the start date and the totals stored at the pause, and only
            // sets the status back to STARTED.
            GpsActivity(current.id(), current.startDate(), current.summary().copy(status = GpsActivityStatus.STARTED))
        }
        val track = TrackEntity(UUID.randomUUID().toString(), started.id(), System.currentTimeMillis())
        trackId = track.id
        storage.execute { dao.insertTrack(track) }
        resumedAt = SystemClock.elapsedRealtime()
        lastFix = null
        // The status is STARTED before location updates begin, because onLocationChanged drops
        // fixes while not tracking.
        changeStatus(started)
        locations = GpsLocationFactory(context, preferredLocationProvider(context), this).also { it.start() }
        handler.postDelayed(ticker, 1000)
    }

    fun pause() {
        if (!isTracking()) return
        stopUpdates(GpsActivityStatus.PAUSED, null)
    }

    /** Ends the activity, running or paused, and closes it in storage. */
    fun finish() {
        val current = session ?: return
        when (current.summary().status()) {
            GpsActivityStatus.STARTED -> stopUpdates(GpsActivityStatus.ENDED, System.currentTimeMillis())
            // Paused: pause() has already folded in the duration, so only the status and the end
            // date change.
            GpsActivityStatus.PAUSED -> {
                val ended = GpsActivity(current.id(), current.startDate(), current.summary().copy(status = GpsActivityStatus.ENDED))
                storage.execute { dao.updateActivity(ended.toEntity(weight, System.currentTimeMillis())) }
                changeStatus(ended)
            }
            GpsActivityStatus.ENDED -> Unit
        }
    }

    private fun stopUpdates(status: GpsActivityStatus, dateEnd: Long?) {
        locations?.stop()
        locations = null
        handler.removeCallbacks(ticker)
        // totals() runs while the session is still STARTED, so it adds the running time; calling
        // changeStatus first would lose that time. For example, 60 000 ms stored and a resume 30 s
        // ago give 90 000 ms.
        val stopped = GpsActivity(session!!.id(), session!!.startDate(), totals().copy(status = status))
        storage.execute { dao.updateActivity(stopped.toEntity(weight, dateEnd)) }
        changeStatus(stopped)
    }

    private fun changeStatus(changed: GpsActivity) {
        // The session is set before the state and the listener fire, so a listener that reads
        // currentSession() sees the new session.
        session = changed
        state.value = TrackerState.TrackingStatus(changed)
        listener?.onActivityStatusChanged(changed)
    }

    /** The totals at this moment: the active time since the last start is added to the stored one. */
    private fun totals(): ActivitySummary {
        val summary = session!!.summary()
        // Only the running part is added here. The stored duration grows only in stopUpdates, so
        // no time is counted twice.
        val duration = summary.duration() + if (isTracking()) SystemClock.elapsedRealtime() - resumedAt else 0
        // Every activity type in use needs an entry in METS, because getValue throws for a missing
        // key.
        val met = METS.getValue(summary.activityType())
        // Example: walking (3.5) at 70 kg for 3 600 000 ms gives 3.5 x 70 x 1 = 245 calories and
        // 3.5 x 60 = 210 moves. Distance and elevation gain pass through unchanged.
        return summary.copy(
            duration = duration,
            calories = met * weight * duration / 3_600_000.0,
            moves = met * duration / 60_000.0,
        )
    }

    private fun snapshot() = GpsActivitySnapshot(totals(), heartRate)

    override fun onLocationChanged(location: Location) {
        val current = session ?: return
        if (!isTracking()) return
        val previous = lastFix
        lastFix = location
        var summary = current.summary()
        if (previous != null) {
            // Climb needs an altitude on both fixes, and descents add nothing: 100 m to 104 m adds
            // 4, while 104 m to 101 m adds 0.
            val climb = if (previous.hasAltitude() && location.hasAltitude()) location.altitude - previous.altitude else 0.0
            summary = summary.copy(
                distance = summary.distance() + previous.distanceTo(location),
                elevationGain = summary.elevationGain() + climb.coerceAtLeast(0.0),
            )
        }
        session = GpsActivity(current.id(), current.startDate(), summary)
        val totals = totals()
        val point = PointEntity(
            trackId = trackId, latitude = location.latitude, longitude = location.longitude, altitude = location.altitude,
            time = location.time, distance = totals.distance(), elapsedTime = totals.duration(),
        )
        val progress = GpsActivity(current.id(), current.startDate(), totals)
        storage.execute {
            dao.insertPoint(point)
            dao.updateActivity(progress.toEntity(weight, null))
        }
        listener?.onLocationUpdated(GpsPoint(totals.distance(), totals.duration(), totals.calories()))
        state.value = TrackerState.Progress(GpsActivitySnapshot(totals, heartRate))
    }

    override fun onLocationError(code: Int) {
        state.value = TrackerState.Error(code)
    }

    companion object {
        @Volatile
        var instance: GpsActivityTracker? = null
            private set

        /**
         * Metabolic equivalents of each activity (Compendium of Physical Activities): calories are
         * MET x weight (kg) x hours, moves are MET-minutes.
         */
        private val METS = mapOf(
            GpsActivityType.WALKING to 3.5,
            GpsActivityType.HIKING to 6.0,
            GpsActivityType.RUNNING to 9.8,
            GpsActivityType.CYCLING to 7.5,
        )

        /**
         * The volatile field lets this first check run without the lock. The second check under
         * the lock stops two threads from building two trackers, and keeping only the application
         * context means the singleton holds no activity.
         */
        fun getOrCreate(context: Context) = instance ?: synchronized(this) {
            instance ?: GpsActivityTracker(context.applicationContext).also { instance = it }
        }

        /** The open session in storage: the activity whose date_end is null. */
        fun loadOpenSession(context: Context): GpsActivity? =
            GpsTrackerDatabase.getDatabase(context).getTrackerDao().getLatestActivity()?.let {
                // Runs the query on the calling thread. Stored names go back through valueOf,
                // which throws for a name that is not in the enum, and the stored duration becomes
                // the base that totals() adds to.
                GpsActivity(
                    it.id, Date(it.dateStart), ActivitySummary(
                        GpsActivityStatus.valueOf(it.status), GpsActivityType.valueOf(it.type), it.deviceAddress,
                        it.distance, it.duration, it.elevationGain, it.calories, it.moves,
                    )
                )
            }

        /**
         * Stores the enum names that loadOpenSession reads back, plus the current weight on each
         * row. dateEnd stays null until the activity ends.
         */
        private fun GpsActivity.toEntity(weight: Double, dateEnd: Long?) = summary().let {
            ActivityEntity(
                id(), it.activityType().name, it.status().name, startDate().time, dateEnd, it.name(), weight,
                it.distance(), it.duration(), it.elevationGain(), it.calories(), it.moves(),
            )
        }
    }
}
