/*
 * Drives the health plugin's host API from the Dart side, as pigeon messages, against a shadowed
 * Health Connect service that holds test records. The tests cover authorization status and runtime
 * permission requests, quantity samples read in a time window and filtered, and workouts with the
 * steps, heart rate and route that fall inside them. Records go into the shadow's list before the
 * call that reads them.
 */
package app.health.channel

import android.content.pm.PackageInfo
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseRoute
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import com.solnotor.health_dart.ApiQuantitySample
import com.solnotor.health_dart.ApiSampleType
import com.solnotor.health_dart.ApiWorkoutLocation
import com.solnotor.health_dart.ApiWorkoutSample
import com.solnotor.health_dart.AuthorizationStatus
import com.solnotor.health_dart.WorkoutActityType
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Dart
import testing.ShadowHealthConnectManager
import testing.awaitTrue
import testing.startMainActivity

/** The health plugin over the real Health Connect client, the platform service played by the shadow. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectManager::class])
class HealthConnectTest {
    /**
     * This init block comes before the activity property, and Kotlin runs initializers in order,
     * so the shadow is installed before the activity starts.
     */
    init {
        ShadowHealthConnectManager.install()
    }

    private val activity = startMainActivity()
    private val dart = Dart(activity.flutterEngine)
    private val minute = 60_000L

    /**
     * Sends the call on the pigeon channel named after the method and returns a function that
     * yields the reply. Replies are lists whose first element is the result.
     */
    private fun call(method: String, vararg arguments: Any?) =
        dart.startSend("dev.flutter.pigeon.com.solnotor.health_dart.HealthHostApi.$method", arguments.toList(), HealthHostApi.codec)

    /**
     * Every record gets the same source package, which comes back as the sample's source;
     * recording is automatic unless another method is passed.
     */
    private fun metadata(id: String, method: Int = Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED) =
        Metadata.Builder().setId(id).setRecordingMethod(method).setDataOrigin(DataOrigin.Builder().setPackageName("com.example.watch").build()).build()

    private fun grant(vararg permissions: String) {
        shadowOf(activity.application).grantPermissions(*permissions)
        // The client reads the grant from the package's requested-permission flags.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).run {
            // The flags line up by index with the declared permissions: granted ones get the
            // granted flag and all the others get 0.
            requestedPermissionsFlags = IntArray(requestedPermissions!!.size) { i ->
                if (requestedPermissions!![i] in permissions) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
            }
        }
    }

    /**
     * Minutes since the epoch, so at(10) is 600 000 ms.
     */
    private fun at(minutes: Long) = Instant.ofEpochMilli(minutes * minute)

    @Test
    fun reportsSupportAndAuthorizationBeforeAndAfterTheUserGrantsIt() {
        assertEquals(listOf(true), call("isHealthSupported")())
        // Before any request, the status for steps is not determined.
        assertEquals(listOf(mapOf(ApiSampleType.STEPS to AuthorizationStatus.NOT_DETERMINED)), call("getAuthorizationStatusFor", listOf(ApiSampleType.STEPS))())

        val asked = call("askUserAuthorizationFor", listOf(ApiSampleType.STEPS), listOf(ApiSampleType.STEPS), false)
        // On Android 14 the health permissions are runtime permissions, which the user grants.
        awaitTrue("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Asking for steps as both a read and a write type gives the read and the write
        // permission.
        assertEquals(setOf("android.permission.health.READ_STEPS", "android.permission.health.WRITE_STEPS"), request.requestedPermissions.toSet())
        grant(*request.requestedPermissions)
        // Zero result codes mean granted, and grant() above has already set the flags the client
        // reads.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertEquals(listOf(true), asked())

        assertEquals(listOf(mapOf(ApiSampleType.STEPS to AuthorizationStatus.GRANTED)), call("getAuthorizationStatusFor", listOf(ApiSampleType.STEPS))())

        // A later request, once the first has returned, opens the screen again.
        val again = call("askUserAuthorizationFor", listOf(ApiSampleType.WEIGHT), emptyList<ApiSampleType>(), false)
        // The wait checks the permission content rather than non-null, because the first request
        // still stands as the last one. A read-only weight request asks only for read.
        awaitTrue("the second request") { shadowOf(activity).lastRequestedPermission.requestedPermissions.contentEquals(arrayOf("android.permission.health.READ_WEIGHT")) }
        val second = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, IntArray(1))
        assertEquals(listOf(true), again())
    }

    @Test
    fun readsQuantitySamplesInTheWindowWithTheLimitAndTheManualFilter() {
        // Minutes 1 to 2 fall before the window of minutes 5 to 60, so steps-old is left out.
        ShadowHealthConnectManager.records += listOf(
            StepsRecord.Builder(metadata("steps-1"), at(10), at(20), 1200).build(),
            StepsRecord.Builder(metadata("steps-2", Metadata.RECORDING_METHOD_MANUAL_ENTRY), at(30), at(40), 500).build(),
            StepsRecord.Builder(metadata("steps-old"), at(1), at(2), 99).build(),
            WeightRecord.Builder(metadata("weight"), at(15), Mass.fromGrams(72_500.0)).build(),
            HeartRateRecord.Builder(metadata("hr"), at(10), at(12), listOf(HeartRateRecord.HeartRateSample(90, at(11)), HeartRateRecord.HeartRateSample(95, at(12)))).build(),
            DistanceRecord.Builder(metadata("distance"), at(10), at(20), Length.fromMeters(1500.0)).build(),
        )
        // The arguments are the types, the window start and end in ms, the limit, manual and
        // automatic; [0] takes the result out of the reply.
        fun samples(types: List<ApiSampleType>, limit: Long?, manual: Boolean, automatic: Boolean) =
            (call("fetchQuantitySamples", types, at(5).toEpochMilli(), at(60).toEpochMilli(), limit, manual, automatic)() as List<*>)[0] as List<ApiQuantitySample>

        val all = samples(listOf(ApiSampleType.STEPS, ApiSampleType.WEIGHT, ApiSampleType.HEART_RATE, ApiSampleType.DISTANCE), null, manual = true, automatic = true)
        // Weight comes in kilograms (72 500 g gives 72.5). Each heart-rate sample becomes its own
        // sample, with the record id and its index as its id.
        assertEquals(
            setOf("steps-1" to 1200.0, "steps-2" to 500.0, "weight" to 72.5, "hr_0" to 90.0, "hr_1" to 95.0, "distance" to 1500.0),
            all.map { it.id to it.value }.toSet()
        )
        val steps = all.first { it.id == "steps-1" }
        // A steps sample keeps the record's start and end, and an automatic record is not manual.
        assertEquals(listOf(at(10).toEpochMilli(), at(20).toEpochMilli(), false), listOf(steps.start, steps.end, steps.isManual))
        assertEquals("com.example.watch", steps.source)

        // Automatic only keeps steps-1, manual only keeps the manually entered steps-2, and a
        // limit of 1 returns one of the two.
        assertEquals(listOf("steps-1"), samples(listOf(ApiSampleType.STEPS), null, manual = false, automatic = true).map { it.id })
        assertEquals(listOf("steps-2"), samples(listOf(ApiSampleType.STEPS), null, manual = true, automatic = false).map { it.id })
        assertEquals(1, samples(listOf(ApiSampleType.STEPS), 1, manual = true, automatic = true).size)
    }

    @Test
    fun readsWorkoutsWithTheirStepTotalHeartRateAndRouteAndSkipsUnmappedTypes() {
        grant("android.permission.health.READ_STEPS")
        ShadowHealthConnectManager.records += listOf(
            ExerciseSessionRecord.Builder(metadata("run"), at(10), at(40), ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING).setRoute(
                ExerciseRoute(listOf(
                    ExerciseRoute.Location.Builder(at(11), 45.5, 9.2).setAltitude(Length.fromMeters(120.0)).build(),
                    // A location whose horizontal accuracy is zero is dropped.
                    ExerciseRoute.Location.Builder(at(12), 45.6, 9.3).setHorizontalAccuracy(Length.fromMeters(0.0)).build(),
                ))
            ).build(),
            ExerciseSessionRecord.Builder(metadata("unknown"), at(10), at(40), ExerciseSessionType.EXERCISE_SESSION_TYPE_UNKNOWN).build(),
            StepsRecord.Builder(metadata("in-1"), at(12), at(20), 800).build(),
            StepsRecord.Builder(metadata("in-2"), at(25), at(35), 700).build(),
            StepsRecord.Builder(metadata("after"), at(45), at(50), 300).build(),
            HeartRateRecord.Builder(metadata("hr"), at(14), at(16), listOf(HeartRateRecord.HeartRateSample(140, at(15)))).build(),
        )
        // The window covers minutes 0 to 60, so every record lies inside it.
        val workouts = (call("fetchWorkouts", at(0).toEpochMilli(), at(60).toEpochMilli(), null, true, true)() as List<*>)[0] as List<ApiWorkoutSample>

        // The session of unknown type is skipped, which leaves only the run.
        val run = workouts.single()
        assertEquals(listOf("run", WorkoutActityType.OUTDOOR_RUNNING), listOf(run.id, run.activityType))
        // Only the first location stays, with its altitude of 120 m.
        assertEquals(listOf(ApiWorkoutLocation(at(11).toEpochMilli(), 45.5, 9.2, 120.0)), run.locations)
        // in-1 (minutes 12 to 20) and in-2 (25 to 35) lie inside the run's minutes 10 to 40, and
        // after (45 to 50) does not, so the sum is 800 + 700 = 1500.
        assertEquals(listOf(ApiSampleType.STEPS to 1500.0), run.statistics.map { it.quantityType to it.sum })
        // The sample at minute 15 falls inside the run and comes back with its time in ms and its
        // value of 140.
        assertEquals(listOf(at(15).toEpochMilli() to 140L), run.hrSamples.map { it.time to it.value })
    }
}
