/*
 * Runs the outdoor tracking screen end to end on a simulated device. It starts the screen from
 * Dart, sets a goal, tracks GPS fixes into goal progress, and pauses and saves so the result
 * reaches Dart. It also resumes a stored session, checks the spoken countdown and handles a
 * refused location permission. Play starts a countdown, and then the GpsActivityTracker singleton
 * tracks while OutdoorService is started. The pause dialog saves and finishes the screen with a
 * result, which the main activity turns into an event on the results stream.
 */
package com.solnotor.mywellness.outdoor

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityStatus
import com.solnotor.mywellness.outdoor.core.data.local.model.GpsActivityType
import com.solnotor.mywellness.outdoor.features.OutdoorActivity
import com.solnotor.mywellness.outdoor.features.OutdoorService
import com.solnotor.mywellness.outdoor.features.shared.views.OutdoorCountDownView
import com.solnotor.tgapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import testing.Dart
import testing.OutdoorDevice
import testing.awaitTrue
import testing.startMainActivity
import tracking.GpsActivityTracker
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class OutdoorScreenTest {
    private val device = OutdoorDevice()

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun View.text(id: Int) = find<TextView>(id).text.toString()
    /**
     * part searches the whole window, while text searches only under the content view.
     */
    private fun OutdoorActivity.part(id: Int): View = window.decorView.find(id)
    private fun OutdoorActivity.text(id: Int) = part(R.id.content).text(id)

    private fun OutdoorActivity.dialog(tag: String): AlertDialog {
        // Shown dialog fragments are committed asynchronously, so pending transactions run before
        // the fragment is looked up by tag.
        supportFragmentManager.executePendingTransactions()
        return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun aWalkWithADistanceGoalIsTrackedAndItsResultReachesDart() {
        val main = startMainActivity()
        val dart = Dart(main.flutterEngine)
        val results = dart.listen("com.solnotor.tgapp.channel/results/events")
        // The main activity launches the outdoor screen for a result with request code 1, carrying
        // the metric system, the user and the weight.
        dart.invoke("com.solnotor.tgapp.channel/activity", "startOutdoorActivity", mapOf("measurementSystem" to "Metric", "userId" to "u1", "weight" to 80.0))
        val launch = shadowOf(main).nextStartedActivityForResult
        assertEquals(1, launch.requestCode)
        // Built from the launched intent, so the screen receives those arguments.
        val screen = Robolectric.buildActivity(OutdoorActivity::class.java, launch.intent).setup().get()
        assertEquals("Walk tracking", screen.text(R.id.title_text))
        assertEquals("Outdoor workout", screen.supportActionBar!!.title)

        // The goal: distance, 2 km.
        screen.part(R.id.goal_picker).find<android.view.ViewGroup>(R.id.goal_picker).getChildAt(0).performClick()
        // The distance goal starts at 5 km.
        screen.part(R.id.distance_btn).performClick()
        val controls = screen.part(R.id.controls)
        assertEquals("5" to "Kilometers", controls.text(R.id.value_text) to controls.text(R.id.unit_label))
        controls.find<View>(R.id.goal_row).performClick()
        val goalDialog = screen.dialog("set_goal_value")
        // Typing 2 updates the dialog's label at once; the positive button then stores it, and
        // idling applies the posted update.
        goalDialog.findViewById<EditText>(R.id.input)!!.setText("2")
        assertEquals("2", goalDialog.findViewById<TextView>(R.id.value_label)!!.text.toString())
        goalDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("2", controls.text(R.id.value_text))

        // Play, the countdown, then tracking.
        screen.part(R.id.play_button).performClick()
        // Once the countdown has run out, the tracker is tracking and the service has been
        // started.
        device.pass(4)
        val tracker = GpsActivityTracker.instance!!
        assertTrue(tracker.isTracking())
        assertEquals(OutdoorService::class.java.name, shadowOf(screen).nextStartedService.component!!.className)
        // 0.009 degrees of latitude is about 1 km, so a minute later the walk has covered 1000 of
        // the 2000 m goal, leaving 1 km.
        device.fix(45.000, 9.0)
        device.pass(60)
        device.fix(45.009, 9.0)
        val progress = screen.part(R.id.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(1000 to 2000, progress.find<ProgressBar>(R.id.progress_bar).let { it.progress to it.max })
        assertEquals("1" to "km left", screen.text(R.id.value_text) to screen.text(R.id.goal_text))

        // Pause, then finish and save.
        screen.part(R.id.play_button).performClick()
        // Play while tracking pauses and opens the pause dialog.
        assertTrue(!tracker.isTracking())
        val pause = screen.dialog("pause_fragment")
        val stats = pause.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The stats start with the goal, then KM, TIME and BPM; BPM is a dash since no heart rate
        // was received.
        assertTrue(stats, stats.startsWith("Distance: 2\nKM: 1.0\nTIME: 01:00\nBPM: -"))
        // The positive button saves and finishes the screen with RESULT_FIRST_USER.
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
        assertEquals(false, tracker.isTracking())
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).resultCode)
        // Handed back to the main activity as its activity result, which puts true on the results
        // stream.
        shadowOf(main).receiveResult(launch.intent, Activity.RESULT_FIRST_USER, result)
        assertEquals(listOf(true), results)
    }

    @Test
    fun aPausedSessionIsResumedWhenTheScreenOpensAgain() {
        val tracker = GpsActivityTracker.getOrCreate(device.context)
        // Started and then paused before the screen opens, so the screen finds an open paused
        // session and resumes it.
        tracker.configure(70.0, GpsActivityType.RUNNING)
        tracker.start()
        tracker.pause()
        val screen = Robolectric.buildActivity(OutdoorActivity::class.java).setup().get()
        awaitTrue("the stored session is resumed") { tracker.isTracking() }
        assertEquals("Run tracking", screen.text(R.id.title_text))
        assertEquals(OutdoorService::class.java.name, shadowOf(screen).nextStartedService.component!!.className)

        // Paused again, then the app restarts: no tracker in memory, the session only in storage.
        tracker.pause()
        awaitTrue("the paused session is stored") {
            // The stored session is read on a separate thread and polled until its status is
            // PAUSED.
            Executors.newSingleThreadExecutor().submit<Any?> { GpsActivityTracker.loadOpenSession(device.context)?.state()?.status() }.get() == GpsActivityStatus.PAUSED
        }
        OutdoorDevice()  // the process restarts: the tracker and the other singletons are gone
        val restarted = Robolectric.buildActivity(OutdoorActivity::class.java).setup().get()
        awaitTrue("the stored session is resumed after the restart") { GpsActivityTracker.instance?.isTracking() == true }
        // The same session id after the restart shows the session was loaded from storage, not
        // created anew.
        assertEquals(tracker.currentSession()!!.id(), GpsActivityTracker.instance!!.currentSession()!!.id())
        assertEquals("Run tracking", restarted.text(R.id.title_text))
    }

    @Test
    fun theCountdownSpeaksEachSecondFromItsFirstNumber() {
        val countDown = OutdoorCountDownView(device.context)
        // The TextToSpeech instance created by the view reports a successful init before the
        // countdown starts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // A 3000 ms countdown with speech enabled.
        countDown.startCountDown(3000, true)
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))  // the first tick comes a moment after the start
        device.pass(3)
        // Each number is spoken once, then Go!.
        assertEquals(listOf("3", "2", "Go!"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun refusedLocationShowsTheSettingsDialog() {
        shadowOf(device.context as android.app.Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(OutdoorActivity::class.java).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Every requested permission is answered as denied.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Location needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }
}
