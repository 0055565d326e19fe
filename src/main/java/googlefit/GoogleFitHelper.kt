/*
 * Reads hourly step totals from the Google Fit history client and turns each data point into an
 * ActivityRecord with estimated distance, duration and calories. requestAuthorization stores the
 * caller's callback, and onActivityResult completes it when the REQ_SYNC_GOOGLE_FIT result
 * arrives, so the hosting activity must forward its results there. fetchSteps needs both the Fit
 * permissions, checked through getSignedInAccount, and runtime activity recognition. A missing
 * account, a missing permission, or a failed or empty read reports an empty list.
 */
package googlefit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.solnotor.sdk.lifestyle.LifestyleType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lifestyle.ActivityRecord
import lifestyle.ActivitySource
import lifestyle.CalorieMath
import lifestyle.MathUtil
import lifestyle.MotionUtil
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

class GoogleFitHelper: ActivitySource {

  /**
   * Holds the callback from the latest requestAuthorization call, and each new request replaces
   * it. It is invoked immediately when permissions already exist, or later from onActivityResult.
   */
  private var permissionCallback: ((Boolean) -> Unit)? = null
  /**
   * These options gate both getSignedInAccount and the permission request, so changing the data
   * types here changes which accounts count as authorized.
   */
  private val fitnessOptions = FitnessOptions.builder()
    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
    .build()

  /**
   * Reports authorized only when the last account holds every fitnessOptions permission. The
   * second PermissionStatus value is always 0 here.
   */
  override fun checkAuthorization(activity: Context, callback: (ActivitySource.PermissionStatus) -> Unit) {
    val account = getSignedInAccount(activity)
    callback.invoke(ActivitySource.PermissionStatus(account != null, 0))
  }

  override fun requestAuthorization(activity: Activity, callback: (Boolean) -> Unit) {
    permissionCallback = callback
    val account = GoogleSignIn.getLastSignedInAccount(activity)
    // When permissions are missing, the stored callback stays pending until onActivityResult sees
    // REQ_SYNC_GOOGLE_FIT.
    if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
      GoogleSignIn.requestPermissions(
        activity,
        REQ_SYNC_GOOGLE_FIT,
        GoogleSignIn.getLastSignedInAccount(activity),
        fitnessOptions,
      )
    } else {
      permissionCallback?.invoke(true)
    }
  }

  override fun fetchSteps(
    activity: Context,
    from: Date,
    to: Date,
    callback: (List<ActivityRecord>) -> Unit
  ) {
    val account = getSignedInAccount(activity)
    if (account == null) {
      callback(emptyList())
      return
    }

    // Without activity recognition a runtime request is started, and this call yields an empty list.
    if (!ensureActivityPermission(activity)) {
      callback(emptyList())
    } else {
      // One-hour buckets mean a three-hour range yields up to three buckets, each holding the step
      // totals for its hour.
      val readRequest = DataReadRequest.Builder()
        .aggregate(DataType.TYPE_STEP_COUNT_DELTA,DataType.AGGREGATE_STEP_COUNT_DELTA)
        .bucketByTime(1, TimeUnit.HOURS)
        .setTimeRange(from.time, to.time,  TimeUnit.MILLISECONDS)
        .build()

      // Non-null results invoke the callback on a Dispatchers.IO thread. Every other outcome
      // invokes it on the listener's thread.
      Fitness.getHistoryClient(activity, account)
        .readData(readRequest)
        .addOnCompleteListener{ task: Task<DataReadResponse?> ->
          if (task.isSuccessful) {
            Log.d("GoogleFitHelper", "task successful")
            // A null result, an empty response or a failed task yields an empty list. Conversion
            // and callback run inside the launched coroutine.
            task.result?.let { readResponse: DataReadResponse ->
              CoroutineScope(Dispatchers.IO).launch {
                // Bucketed data takes precedence, and flat dataSets are used only when the
                // response holds no buckets.
                if (readResponse.buckets.size > 0) {
                  Log.d("GoogleFitHelper", "Number of returned buckets of DataSets is: ${readResponse.buckets.size}")
                  callback(readResponse.buckets.flatMap { bucket -> convertDataSets(bucket.dataSets) })
                } else if (readResponse.dataSets.size > 0) {
                  Log.d("GoogleFitHelper", "Number of returned DataSets is: ${readResponse.dataSets.size}")
                  callback(convertDataSets(readResponse.dataSets))
                } else {
                  Log.d("GoogleFitHelper", "No Data to sync")
                  callback(emptyList())
                }
              }
            } ?: callback(emptyList())
          } else {
            Log.e("GoogleFitHelper", "task error or canceled", task.exception)
            callback(emptyList())
          }
        }
    }
  }

  /**
   * Success is judged only by whether a signed-in account exists, not by resultCode or the granted
   * Fit permissions.
   */
  override fun onActivityResult(activity: Context, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQ_SYNC_GOOGLE_FIT) {
      val account = GoogleSignIn.getLastSignedInAccount(activity)
      if (account != null) {
        permissionCallback?.invoke(true)
        // Starts the activity recognition request after reporting success, so that a later
        // fetchSteps can read data.
        ensureActivityPermission(activity)
      } else {
        permissionCallback?.invoke(false)
      }
    }
  }

  /**
   * Returns the last account only when it holds the fitnessOptions permissions, and otherwise
   * returns null.
   */
  private fun getSignedInAccount(context: Context): GoogleSignInAccount? {
    val account = GoogleSignIn.getLastSignedInAccount(context)
    return if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
      GoogleSignIn.getLastSignedInAccount(context)
    } else {
      null
    }
  }

  /**
   * Each data point becomes one record, so a bucket with several points yields several records.
   */
  private fun convertDataSets(dataSets: List<DataSet>): List<ActivityRecord> {
    val result = mutableListOf<ActivityRecord>()
    dataSets.forEach { ds: DataSet ->
      ds.dataPoints.forEach { dataPoint: DataPoint ->
        val steps = dataPoint.getValue(Field.FIELD_STEPS).asInt()
        // For a one-hour point the cap is 3600 * 2 = 7200, so 9000 reported steps become 7200.
        val cappedSteps = Math.min(((dataPoint.getEndTime(TimeUnit.SECONDS) - dataPoint.getStartTime(
          TimeUnit.SECONDS
        ))*(2f)).toInt(),steps)    // at most 2 steps per second
        // For example, 5000 capped steps give 3900 meters.
        var distance = .78f*cappedSteps       // .78 meters per step
        var speed = 1.39f
        val walkingSpeedMps: Double = (1.39f).toDouble()    // avg walking speed is 1.39m/s
        // The MET value comes from the fixed walking speed and is floored at 0.0.
        val walkingMet: Double = (MathUtil.clampMin(CalorieMath.metFromSpeed(walkingSpeedMps), 0.0))
        // walkingSpeedMps is fixed at 1.39, so speed stays 1.39 unless that constant is changed to
        // zero or less.
        if (walkingSpeedMps <= 0.0) speed = 1.4f
        // Distance is zero or negative only when cappedSteps is, for example for a point with zero
        // steps.
        if (distance <= 0f) distance = 0.7f*cappedSteps
        val startTime = Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS))
        // With 5000 steps, distance is 3900, so this is 3900 / 1.39, truncated to 2805.
        val durationSeconds = (distance/speed).toInt()
        val kcalPerHour = CalorieMath.kcalPerHour(walkingMet)
        // The hourly rate is applied over durationSeconds, and the resulting calories are
        // truncated to an Int.
        val activityKcal = (CalorieMath.kcalForDuration(kcalPerHour, durationSeconds)).toInt()
        // Points whose origin stream name is "user_input" are flagged through the record's last
        // argument.
        val dataOrigin = dataPoint.originalDataSource.streamName
        val hourRecord = ActivityRecord(
          UUID.randomUUID().toString(),
          startTime,
          LifestyleType.GoogleFit,
          MotionUtil.stepsFromDistance(distance),
          activityKcal,
          kcalPerHour,
          durationSeconds,
          cappedSteps,
          dataOrigin == "user_input"
        )
        result.add(hourRecord)
      }
    }
    return result
  }

  /**
   * Returns true if activity recognition is already granted. Otherwise it starts a runtime request
   * with code 4 and returns false without waiting for the answer. It throws ClassCastException if
   * context is not an Activity.
   */
  private fun ensureActivityPermission(context: Context): Boolean {
    val permission = Manifest.permission.ACTIVITY_RECOGNITION
    val permissionGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    if (!permissionGranted) {
      val REQ_ACTIVITY_RECOGNITION = 4
      ActivityCompat.requestPermissions(context as Activity, arrayOf(permission), REQ_ACTIVITY_RECOGNITION)
      return false
    }
    return true
  }

  companion object {
    /**
     * onActivityResult matches this request code to recognize the Fit permission result.
     */
    private const val REQ_SYNC_GOOGLE_FIT = 498
  }
}
