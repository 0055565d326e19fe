/*
 * Runs as a foreground location service that shows the shared GpsActivityTracker's state in a
 * notification and, when audio is on, speaks stats. onCreate takes GpsActivityTracker.instance,
 * posts the first notification, then registers itself as the tracker's listener and registers a
 * receiver for the notification's Pause, Resume and Stop buttons, which call back into the
 * tracker. After that, tracker callbacks drive the service. Location updates refresh the
 * notification and may trigger a stats announcement, heart-rate updates may follow each
 * announcement, and status changes rebuild the notification buttons and, on ENDED, stop the
 * service. announcementCount and heartRateAnnouncement are shared by these callbacks to pace
 * speech.
 */
package com.solnotor.mywellness.outdoor.features

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.sdk.android.common.model.MeasurementSystemTypes
import com.solnotor.tgapp.R
import entities.GpsActivity
import entities.GpsPoint
import tracking.GpsActivityTracker
import units.toMiles

/**
 * Foreground service that mirrors the tracker's state in a notification and speaks stats. It only
 * works while GpsActivityTracker.instance is a tracker.
 */
class OutdoorService : Service(), GpsActivityTracker.Listener {
    /**
     * Set in onCreate and cleared in onDestroy; while it is null the receiver's actions do
     * nothing.
     */
    private var tracker: GpsActivityTracker? = null
    private var audioEnabled: Boolean = false
    private var speaker: TgTextToSpeech? = null
    /**
     * Latest point from onLocationUpdated; announceStats and onHeartRateUpdated both return early
     * until the first point arrives.
     */
    private var lastPoint: GpsPoint? = null
    /**
     * Index of the next distance threshold to announce, meaning announcementCount kilometres in
     * metric or announcementCount miles otherwise; announceStats raises it by one after each
     * announcement.
     */
    private var announcementCount = 1
    /** The announcementCount when the heart rate was last spoken. */
    private var heartRateAnnouncement = 1

    /**
     * Read once in onCreate, so changing the preference later does not affect a running service.
     */
    private var measurementSystem = MeasurementSystemTypes.Metric
    private val userPrefs: SharedPreferences by lazy { getSharedPreferences("user_data", Context.MODE_PRIVATE) }
    private val audioPrefs: SharedPreferences by lazy { getSharedPreferences("audio_settings", Context.MODE_PRIVATE) }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Handles the broadcasts sent by the buttons that buildNotification adds; those intents are
     * limited to this app's package.
     */
    private val controlReceiver = object : BroadcastReceiver() {

        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {

                "com.solnotor.sdk.gps.tracker.features.ACTION_PAUSE" -> {
                    tracker?.pause()
                }
                "com.solnotor.sdk.gps.tracker.features.ACTION_STOP" -> {
                    tracker?.finish()
                }
                "com.solnotor.sdk.gps.tracker.features.ACTION_RESUME" -> {
                    tracker?.start()
                }

            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // May be null when no tracker exists; the status lookup, listener registration and early
        // stop below all depend on it.
        tracker = GpsActivityTracker.instance

        // Get the user's measurement system
        measurementSystem = MeasurementSystemTypes.valueOf(userPrefs.getString("measurementSystem", MeasurementSystemTypes.Metric.name) ?: "")

        // Create the GPS service notification channel
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so an existing channel keeps its settings;
        // every notification here uses this channel ID.
        val notificationChannel = notificationManager.getNotificationChannel("OutdoorService")
        if (notificationChannel == null) {
            val channel = NotificationChannel(
                "OutdoorService", "Outdoor Services",
                NotificationManager.IMPORTANCE_MIN
            )

            // Configure the notification channel.
            channel.enableLights(false)

            channel.enableVibration(false)

            channel.setShowBadge(false)

            notificationManager.createNotificationChannel(channel)
        }

        // With no tracker or no session the status falls back to ENDED, which gives a notification
        // without action buttons.
        val currentStatus = tracker?.currentSession()?.summary()?.status()
            ?: GpsActivityStatus.ENDED

        // From Android 14 startForeground must name a foreground service type. postNotification
        // uses the same ID 65, so later posts replace this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(65, buildNotification(currentStatus), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(65, buildNotification(currentStatus))
        }

        // With no tracker the service stops at once (after startForeground, which a service
        // started in the foreground must call), so the receiver is never registered. onDestroy
        // has to tolerate that.
        if (tracker == null) {
            stopSelf()
            return
        }

        // From here the tracker delivers onLocationUpdated, onHeartRateUpdated and
        // onActivityStatusChanged to this service.
        tracker?.setListener(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

            val actionFilter = IntentFilter()

            with(actionFilter) {
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_PAUSE")
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_RESUME")
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_STOP")
            }

            // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching the receiver.
            registerReceiver(controlReceiver, actionFilter, RECEIVER_NOT_EXPORTED)

        } else {
            val actionFilter = IntentFilter()

            with(actionFilter) {
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_PAUSE")
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_RESUME")
                addAction("com.solnotor.sdk.gps.tracker.features.ACTION_STOP")
            }

            registerReceiver(controlReceiver, actionFilter)
        }

        // Audio state is read only here, so toggling it in settings takes effect the next time the
        // service is created.
        speaker = TgTextToSpeech.create(this)
        audioEnabled = NotificationText.isEnabled(this)

    }

    override fun onDestroy() {
        super.onDestroy()

        stopForeground(true)

        // Detaching stops tracker callbacks from reaching a destroyed service; nulling the fields
        // turns the receiver actions and speech calls into no-ops.
        tracker?.setListener(null)

        tracker = null
        speaker = null

        // Fails when onCreate returned before registering; the empty catch absorbs that.
        try {
            unregisterReceiver(controlReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Speaks the enabled stats each time distance passes the next threshold, or at once when force
     * is true. Example, metric: 2500 m with announcementCount 2 gives threshold 2000, so it speaks
     * and the counter becomes 3; the next call speaks from 3000 m. The counter moves one step per
     * announcement, so after a jump past several thresholds each following update announces until
     * it catches up. force skips only the threshold test; audio, a point and nonzero distance are
     * still required.
     */
    private fun announceStats(force: Boolean = false) {

        if (!audioEnabled) return

        val point = lastPoint ?: return

        // Also keeps the pace division below from dividing by zero.
        if (point.distance() == 0.0) return

        // Example: 30 minutes over 5000 m gives 30 / 5 = 6 minutes per kilometre.
        val elapsedMinutes = point.elapsedTime() / 60_000.0

        // Minutes per kilometre or per mile: the divisor is the distance in the chosen system.
        val currentPace =
            elapsedMinutes / if (measurementSystem == MeasurementSystemTypes.Metric) {
                point.distance() / 1_000.0
            } else {
                point.distance().toMiles()
            }

        // Imperial distance is miles × 1000, so the same threshold formula counts whole miles: 1.5
        // miles becomes 1500, which passes threshold 1000.
        val distance = if (measurementSystem == MeasurementSystemTypes.Metric) {
            point.distance()
        } else {
            point.distance().toMiles() * 1_000.0
        }

        val thresholdDistance = announcementCount * 1_000

        if (distance < thresholdDistance && !force) return

        // Advanced before speaking, so a failure below does not retry this threshold, and
        // onHeartRateUpdated sees the new value.
        announcementCount += 1



        try {

            // Each enabled part is framed by spaces and a period. The prefs default to false here,
            // so with no key set the utterance is empty but is still passed to speak.
            val utterance = buildString {

                // TIME
                if (audioPrefs.getBoolean(AudioPrefOptions.TIME.sharedPrefKey, false)) {
                    append(" ${formatTime(applicationContext, point.elapsedTime())}. ")
                }

                // DISTANCE
                if (audioPrefs.getBoolean(AudioPrefOptions.DISTANCE.sharedPrefKey, false)) {
                    append(" ${formatDistance(applicationContext, measurementSystem, point.distance())}. ")
                }

                // PACE_LAST_KM
                if (audioPrefs.getBoolean(AudioPrefOptions.PACE_LAST_KM.sharedPrefKey, false)) {
                    append(" ${formatPace(applicationContext, measurementSystem, currentPace)}. ")
                }

                // CALORIES
                if (audioPrefs.getBoolean(AudioPrefOptions.CALORIES.sharedPrefKey, false)) {
                    append(" ${formatCalories(applicationContext, point.calories().toInt())}. ")
                }
            }

            speaker?.speak(utterance, "utterance_id_gps")

        } catch (e: Exception) {
            Log.e("GPS", "speakOut", e)
        }
    }

    /**
     * Builds the notification for a status: STARTED gets Pause and Stop buttons, PAUSED gets
     * Resume, and ENDED gets none. A blank stats string makes the expanded text repeat the state
     * text, and tapping the body opens OutdoorActivity.
     */
    private fun buildNotification(
        status: GpsActivityStatus,
        stats: String = "",
    ): Notification {

        val stateText = when (status) {
            GpsActivityStatus.STARTED -> {
                getString(R.string.gps_speech_activity_started)
            }
            GpsActivityStatus.PAUSED -> {
                getString(R.string.gps_speech_activity_paused)
            }
            GpsActivityStatus.ENDED -> {
                getString(R.string.gps_speech_activity_stopped)
            }
        }

        val builder = Notification.Builder(this, "OutdoorService")

        builder.setSmallIcon(Icon.createWithResource(this, R.drawable.status_bar_icon))

        builder.setContentTitle("GPS traking")
            .setContentText(stateText)
            .setStyle(Notification.BigTextStyle().bigText(stats.ifBlank { stateText }))
            .setAutoCancel(false)
            .setContentIntent(PendingIntent.getActivity(this, 0, OutdoorActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        when (status) {
            GpsActivityStatus.ENDED -> {
            }
            GpsActivityStatus.STARTED -> {
                // Each button broadcasts its action to this package, where controlReceiver maps it
                // to a tracker call; the request code 0 is shared, but the differing actions keep
                // the PendingIntents apart.
                builder.addAction(Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_gps_service_pause),
                    "Pause",
                    PendingIntent.getBroadcast(this, 0, Intent("com.solnotor.sdk.gps.tracker.features.ACTION_PAUSE").setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                ).build())

                builder.addAction(Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_gps_service_stop),
                    "Stop",
                    PendingIntent.getBroadcast(this, 0, Intent("com.solnotor.sdk.gps.tracker.features.ACTION_STOP").setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                ).build())

            }
            GpsActivityStatus.PAUSED -> {

                builder.addAction(Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_gps_service_play),
                    "Resume",
                    PendingIntent.getBroadcast(this, 0, Intent("com.solnotor.sdk.gps.tracker.features.ACTION_RESUME").setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                ).build())

            }
        }

        return builder.build()
    }

    /**
     * Stores the point before announceStats reads it. The notification is refreshed only once
     * distance and elapsed time are both positive, and always with the STARTED buttons.
     */
    override fun onLocationUpdated(point: GpsPoint) {
        lastPoint = point
        announceStats()

        if (point.distance() > 0 && point.elapsedTime() > 0) {
            val notification = buildNotification(GpsActivityStatus.STARTED, NotificationText.format(applicationContext, point, measurementSystem, announcementCount))
            postNotification(notification)
        }
    }

    /**
     * Example: after announceStats spoke at 2500 m and set the counter to 3, the threshold here is
     * 2000 m. heartRateAnnouncement is still below 3, so a nonzero rate is spoken and
     * heartRateAnnouncement becomes 3, muting later calls until the next announcement. Both fields
     * start at 1, so nothing is spoken before the first announcement.
     */
    override fun onHeartRateUpdated(heartRate: Int) {
        val point = lastPoint ?: return

        val distance = if (measurementSystem == MeasurementSystemTypes.Metric) {
            point.distance()
        } else {
            point.distance().toMiles() * 1_000.0
        }

        // announceStats has already advanced the counter past the threshold it announced.
        val thresholdDistance = (announcementCount - 1) * 1_000

        // Heart rate is spoken once after each stats announcement, only with audio on, and never
        // when it is 0.
        if (distance < thresholdDistance || announcementCount == heartRateAnnouncement) return

        if (heartRate == 0 || !audioEnabled) return

        heartRateAnnouncement = announcementCount
        speaker?.let {
            val utterance = getString(R.string.gps_speech_heart_rate).format(heartRate)

            it.speak(utterance, "utterance_id_gps")
        }
    }

    /**
     * Posts a notification with the new status's buttons, then speaks the status when audio is on.
     * On ENDED a forced announceStats gives the final stats after the stop message, and stopSelf
     * leads to onDestroy, which detaches the listener.
     */
    override fun onActivityStatusChanged(activity: GpsActivity) {

        val status = activity.summary().status()

        val notification = buildNotification(status)

        postNotification(notification)

        when (status) {
            GpsActivityStatus.ENDED -> {

                if (audioEnabled) {
                    speaker?.speak(getString(R.string.gps_speech_activity_stopped), "utterance_id_gps")
                }

                announceStats(true)

                stopSelf()

            }
            GpsActivityStatus.STARTED -> {

                if (audioEnabled) {
                    speaker?.speak(getString(R.string.gps_speech_activity_started), "utterance_id_gps")
                }

            }
            GpsActivityStatus.PAUSED -> {
                if (audioEnabled) {
                    speaker?.speak(getString(R.string.gps_speech_activity_paused), "utterance_id_gps")
                }
            }
        }
    }


    /**
     * Uses the foreground ID, so it replaces the notification shown by startForeground; a
     * RemoteException is dropped and the previous notification stays.
     */
    private fun postNotification(notification: Notification) {
        try {
            val manager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(65, notification)
        } catch (e: RemoteException) {

        }
    }

    companion object {

        /**
         * Intent for starting this service; onCreate still needs GpsActivityTracker.instance to be
         * set, or the service stops itself.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, OutdoorService::class.java)
        }
    }
}
