/*
 * Tests GoogleFitHelper.fetchSteps against the Google Fit history client of a signed-in account.
 * Before each test three step deltas are inserted: two in the first hour and one from a user_input
 * source in the second. awaitCallback blocks until fetchSteps hands its records to the callback.
 * The tests check hourly buckets turned into records with derived duration and calories, and empty
 * answers when permission or data is missing.
 */
package googlefit

import android.Manifest
import android.app.Activity
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.awaitCallback
import testing.signInToGoogleFit

@RunWith(RobolectricTestRunner::class)
class GoogleFitHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = GoogleFitHelper()
    private val hour = TimeUnit.HOURS.toMillis(1)

    @Before
    fun signInWithStepAccess() {
        val account = context.signInToGoogleFit()
        // The two phone deltas lie in the first hour and sum to 5000; the 200 manual steps start
        // at one hour and fall in the second.
        val points = listOf(
            DataPoint(DataSource(DataType.TYPE_STEP_COUNT_DELTA, "phone"), 0, 600_000, TimeUnit.MILLISECONDS, mapOf(Field.FIELD_STEPS to 3_000)),
            DataPoint(DataSource(DataType.TYPE_STEP_COUNT_DELTA, "phone"), 1_800_000, 2_400_000, TimeUnit.MILLISECONDS, mapOf(Field.FIELD_STEPS to 2_000)),
            DataPoint(DataSource(DataType.TYPE_STEP_COUNT_DELTA, "user_input"), hour, hour + 60_000, TimeUnit.MILLISECONDS, mapOf(Field.FIELD_STEPS to 200)),
        )
        Fitness.getHistoryClient(context, account).insertData(DataSet(points))
    }

    @Test
    fun convertsHourlyStepBucketsToRecords() {
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

        val records = awaitCallback { done -> helper.fetchSteps(context, Date(0), Date(2 * hour), done) }

        assertEquals(listOf(5_000, 200), records.map { it.steps })
        val first = records[0]
        // 5000 steps of 0.78 m at 1.39 m/s: 3900 m in 2805 s; MET 3.38 of 70 kg is 236.8 kcal/h.
        assertEquals(2_805, first.durationSeconds)
        // 3900 m / 0.78 m gives back 5000 steps.
        assertEquals(5_000, first.stepsFromDistance)
        assertEquals(236.8, first.kcalPerHour, 1e-3)
        // 236.8 kcal/h over 2805 s is 184.5 kcal, reported as 184.
        assertEquals(184, first.activityKcal)
        // Only the bucket holding the user_input point is flagged manual.
        assertEquals(listOf(false, true), records.map { it.isManual })
    }

    @Test
    fun answersEmptyWhenActivityRecognitionIsMissingOrNoStepsCame() {
        // ACTIVITY_RECOGNITION isn't granted yet, so the answer is empty even though steps exist.
        assertTrue(awaitCallback { done -> helper.fetchSteps(activity, Date(0), Date(2 * hour), done) }.isEmpty())

        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // With the permission granted, an hour holding no points still gives an empty list.
        assertTrue(awaitCallback { done -> helper.fetchSteps(context, Date(3 * hour), Date(4 * hour), done) }.isEmpty())
    }
}
