/*
 * Tests SamsungHealthHelper.fetchSteps on a Robolectric app with step rows inserted into a
 * simulated Samsung Health store. One test installs the app and reads from an activity. Another
 * shows that nothing is read when the app is missing or only a plain context is given. Records
 * keep each row's start. Duration, calories and steps from distance come from the row's own
 * distance and speed, or are derived from the step count when those are absent.
 */
package googlefit

import android.app.Activity
import com.solnotor.sdk.lifestyle.LifestyleType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.awaitCallback
import testing.insertSamsungSteps
import testing.installPackage

@RunWith(RobolectricTestRunner::class)
class SamsungHealthHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = SamsungHealthHelper()

    @Test
    fun convertsEachStepRowInTheRangeToARecord() {
        context.installPackage("com.sec.android.app.shealth")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A row starting at 3000 with 2000 steps and its own distance and speed; the other two
        // rows carry only a start and a step count.
        context.insertSamsungSteps(3_000, 2_000, 1_000f, 2f)
        context.insertSamsungSteps(1_000, 100)
        context.insertSamsungSteps(9_000, 50)

        // awaitCallback blocks until the helper delivers its list.
        val records = awaitCallback { done -> helper.fetchSteps(activity, Date(1_000), Date(3_000), done) }

        // Ascending by start; both bounds inclusive; the row at 9000 is outside.
        assertEquals(listOf(Date(1_000), Date(3_000)), records.map { it.start })
        // No distance or speed: 100 steps of 0.7 m at 1.4 m/s is 70 m in 50 s, MET 3.4, 238 kcal/h.
        val derived = records[0]
        assertEquals(LifestyleType.SamsungHealth, derived.source)
        assertEquals(100, derived.steps)
        assertEquals(50, derived.durationSeconds)
        assertEquals(238.0, derived.kcalPerHour, 1e-3)
        // 238 kcal/h over 50 s is 3.3 kcal, reported as 3.
        assertEquals(3, derived.activityKcal)
        // This count comes from the 70 m derived for the row, so it differs from the 100 counted
        // steps.
        assertEquals(90, derived.stepsFromDistance)
        // Measured 1000 m at 2 m/s: 500 s.
        assertEquals(500, records[1].durationSeconds)
    }

    @Test
    fun readsNothingWithoutAuthorizationOrWithoutTheApp() {
        // The row exists but the app isn't installed, so nothing is read.
        context.insertSamsungSteps(1_000, 100)
        assertTrue(awaitCallback { done -> helper.fetchSteps(context, Date(0), Date(5_000), done) }.isEmpty())

        context.installPackage("com.sec.android.app.shealth")
        // A plain context can't show the permission dialog.
        assertTrue(awaitCallback { done -> helper.fetchSteps(context, Date(0), Date(5_000), done) }.isEmpty())
    }
}
