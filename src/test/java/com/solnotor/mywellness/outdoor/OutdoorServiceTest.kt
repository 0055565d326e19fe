/*
 * Runs OutdoorService under Robolectric next to a GpsActivityTracker started on a simulated
 * OutdoorDevice, and checks what the service does with the tracker's session. Notification actions
 * are fired as their PendingIntents, and the main looper is drained so the tracker's new status
 * can be asserted at once. The speech tests set SharedPreferences first, start tracking and let
 * the shadow TextToSpeech report success. They then feed timed fixes and read what was spoken.
 * Each speech test runs twice, on a fresh device per run, and keys the results by the setting with
 * associateWith.
 */
package com.solnotor.mywellness.outdoor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.speech.tts.TextToSpeech
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.OutdoorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import testing.OutdoorDevice
import tracking.GpsActivityTracker

@RunWith(RobolectricTestRunner::class)
class OutdoorServiceTest {

    /**
     * orEmpty turns a notification with no actions into an empty list, so the assertion compares
     * titles instead of failing on null.
     */
    private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }

    /**
     * first throws if no action has this title; draining the main looper afterwards runs whatever
     * the sent intent queued, so the next assertion sees the tracker's new status.
     */
    private fun Notification.tap(title: String) {
        actions.first { it.title == title }.actionIntent.send()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun notificationActionsReachTheTracker() {
        val device = OutdoorDevice()
        // The tracker is created and started before the service is set up; the next test shows the
        // service stops itself when there is none.
        val tracker = GpsActivityTracker.getOrCreate(device.context)
        tracker.start()
        val service = Robolectric.setupService(OutdoorService::class.java)
        val notifications = shadowOf(device.context.getSystemService(NotificationManager::class.java))

        val started = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Pause", "Stop"), started.actionTitles())
        started.tap("Pause")
        assertEquals(GpsActivityStatus.PAUSED, tracker.currentSession()!!.state().status())
        // After Pause the service reposts its notification under the same id, now offering only
        // Resume.
        assertEquals(listOf("Resume"), notifications.getNotification(65).actionTitles())

        notifications.getNotification(65).tap("Resume")
        assertEquals(GpsActivityStatus.STARTED, tracker.currentSession()!!.state().status())
        // The notification reposted after resuming carries Stop again, which ends the session and
        // makes the service stop itself.
        notifications.getNotification(65).tap("Stop")
        assertEquals(GpsActivityStatus.ENDED, tracker.currentSession()!!.state().status())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun withoutTrackerTheServiceGoesForegroundThenStops() {
        // The device is built only for its environment; no tracker is created here.
        OutdoorDevice()
        val service = Robolectric.setupService(OutdoorService::class.java)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun statsAreSpokenAtEachKilometreOrMile() {
        val spoken = listOf("Metric", "UsStandard").associateWith { system ->
            val device = OutdoorDevice()
            // Preferences are committed before the tracker and service start.
            device.context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("measurementSystem", system).commit()
            device.context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE).edit().putBoolean("GENERAL_AUDIO_SETTING", true)
                .putBoolean("TIME", true).putBoolean("DISTANCE", true).putBoolean("PACE", true).putBoolean("CALORIES", true).commit()
            val tracker = GpsActivityTracker.getOrCreate(device.context)
            tracker.configure(70.0, GpsActivityType.RUNNING)
            tracker.start()
            Robolectric.setupService(OutdoorService::class.java)
            val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // Speech is checked only after the engine has reported SUCCESS to its init listener.
            speech.onInitListener.onInit(TextToSpeech.SUCCESS)

            device.fix(45.000, 9.0)
            device.pass(300)
            // Crossing 1 km at 300 s triggers the metric announcement; metric speaks nothing more,
            // since 1611.5 m doesn't reach 2 km.
            device.fix(45.009, 9.0)  // 1000.3 m
            device.pass(180)
            device.fix(45.0145, 9.0)  // 1611.5 m
            speech.spokenTextList
        }
        // 1000.3 m in 300 s is a pace of 299.9 s per kilometre, spoken as 5 minutes 0 seconds; 9.8
        // MET x 70 kg x 5 min / 60 is 57.2, spoken as 57.
        val kilometre = " Time 5 minutes 0 seconds.  Distance 1.00 kilometers.  Pace 5 minutes 0 seconds per kilometer.  57 calories. "
        assertEquals(listOf(kilometre), spoken["Metric"])
        // 1611.5 m is 1.0013 miles after 8 minutes: 7:59 per mile, 9.8 MET x 70 kg x 8 min.
        val mile = " Time 8 minutes 0 seconds.  Distance 1.00 miles.  Pace 7 minutes 59 seconds per mile.  91 calories. "
        assertEquals(listOf(mile), spoken["UsStandard"])
    }

    @Test
    fun heartRateIsSpokenOnceAfterEachAnnouncementAndNeverWithAudioOff() {
        // Run once with audio on and once with it off, keyed by the setting.
        val spoken = listOf(true, false).associateWith { audio ->
            val device = OutdoorDevice()
            device.context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE).edit().putBoolean("GENERAL_AUDIO_SETTING", audio).commit()
            GpsActivityTracker.getOrCreate(device.context).start()
            val service = Robolectric.setupService(OutdoorService::class.java)
            val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            speech.onInitListener.onInit(TextToSpeech.SUCCESS)

            device.fix(45.000, 9.0)
            device.pass(300)
            device.fix(45.009, 9.0)  // 1000.3 m: the first announcement
            // Two readings follow the first announcement; only the first is spoken, and with audio
            // off neither is.
            service.onHeartRateUpdated(150)
            service.onHeartRateUpdated(151)
            speech.spokenTextList.filter { it.startsWith("Heart rate") }
        }
        assertEquals(listOf("Heart rate 150 beats per minute"), spoken[true])
        assertEquals(emptyList<String>(), spoken[false])
    }
}
