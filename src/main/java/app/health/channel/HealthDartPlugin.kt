/*
 * Bridges Flutter host API calls to Android Health Connect, handing every answer back through the
 * callback each method receives. The data and permission methods run on an IO coroutine and turn
 * any exception into Result.failure. Reads go through the reader's executeQuery and aggregate
 * calls and are converted into Api types by extension functions. The permission screen and the
 * route consent screen are started through launchers registered when an activity attaches. The
 * waiting coroutine suspends on a CompletableDeferred until the launcher's result callback
 * completes it, so onAttachedToEngine and onAttachedToActivity must both have run before a
 * permission request or a route lookup.
 */
package app.health.channel

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import com.solnotor.health_dart.ApiQuantitySample
import com.solnotor.health_dart.ApiSampleType
import com.solnotor.health_dart.ApiUserCharacteristics
import com.solnotor.health_dart.ApiWorkoutHrSample
import com.solnotor.health_dart.ApiWorkoutSample
import com.solnotor.health_dart.ApiWorkoutStatistics
import com.solnotor.health_dart.AuthorizationStatus
import com.solnotor.health_dart.BackgroundFrequency
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Added to the requested permission set only when askUserAuthorizationFor is called with
 * inBackground true.
 */
private const val BACKGROUND_READ_PERMISSION =
    "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

class HealthDartPlugin : FlutterPlugin, HealthHostApi, ActivityAware {
  private lateinit var context: Context
  private lateinit var requestPermission: ActivityResultLauncher<Set<String>>
  private lateinit var requestPermissionRoutes: ActivityResultLauncher<String>
  // Completed when the permission request activity returns.
  private var permissionChannel: CompletableDeferred<Unit>? = null
  // Completed with the route returned by the route request activity.
  private var locationsChannel: CompletableDeferred<List<ExerciseRoute.Location>>? = null
  /**
   * Runs every record query and aggregate, for both sample fetches and workout statistics.
   */
  private val reader: HealthDataManager = HealthDataManager()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    // Registers this instance as the handler for host API messages; onDetachedFromEngine removes
    // it by passing null.
    HealthHostApi.setUp(flutterPluginBinding.binaryMessenger, this)
    // Every Health Connect call in this class uses this application context, which outlives any
    // single activity.
    this.context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    HealthHostApi.setUp(binding.binaryMessenger, null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val permissionContract = PermissionController.createRequestPermissionResultContract()
    requestPermission =
        (binding.activity as ComponentActivity).registerForActivityResult(
            permissionContract) {
                // The granted set in the result is ignored: completing the deferred only signals
                // that the screen closed. With no pending request, the safe call does nothing.
                permissionChannel?.complete(Unit)
            }
    requestPermissionRoutes =
        (binding.activity as ComponentActivity).registerForActivityResult(
            ExerciseRouteRequestContract()) {
                // A null result or a null route becomes an empty list, so the suspended
                // fetchLocations always resumes with a list.
                locationsChannel?.complete(it?.route ?: emptyList())
            }
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Registers fresh launchers on the recreated activity, so later launches go through the
    // current activity.
    this.onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {}

  override fun isHealthSupported(): Boolean {
    // Any status other than SDK_AVAILABLE, such as one needing a provider update, is reported as
    // false.
    return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
  }

  override fun fetchUserCharacteristics(
      callback: (Result<ApiUserCharacteristics>) -> Unit
  ) {
    // Reports both characteristics as null.
    callback(Result.success(ApiUserCharacteristics(null, null)))
  }

  override fun getAuthorizationStatusFor(
      writeTypes: List<ApiSampleType>,
      callback: (Result<Map<ApiSampleType, AuthorizationStatus>>) -> Unit
  ) {
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val healthConnectClient = HealthConnectClient.getOrCreate(context)
        // Pairs each type with its permission. Types whose record type lookup returns null are
        // dropped, so they are absent from the returned map rather than mapped to a status.
        val writeTypesPermissions =
            writeTypes.mapNotNull {
              it.getReadRecordType()?.let { writePermission ->
                it to HealthPermission.getWritePermission(writePermission)
              }
            }

        val grantedPermissions =
            healthConnectClient.permissionController.getGrantedPermissions()

        val statuses = mutableMapOf<ApiSampleType, AuthorizationStatus>()
        writeTypesPermissions.forEach {
          // A type is GRANTED only if its exact permission string is in the granted set; every
          // other type reports NOT_DETERMINED.
          statuses[it.first] =
              when {
                grantedPermissions.contains(it.second) -> {
                  AuthorizationStatus.GRANTED
                }
                else -> {
                  AuthorizationStatus.NOT_DETERMINED
                }
              }
        }

        callback(Result.success(statuses))
      } catch (e: Exception) {
        callback(Result.failure(e))
      }
    }
  }

  override fun askUserAuthorizationFor(
      readTypes: List<ApiSampleType>,
      writeTypes: List<ApiSampleType>,
      inBackground: Boolean,
      callback: (Result<Boolean>) -> Unit
  ) {
    CoroutineScope(Dispatchers.IO).launch {
      try {
        // A request is refused while the previous one is still waiting for the permission screen.
        if (permissionChannel?.isCompleted == false) throw Exception()

        val readPermissions =
            readTypes.mapNotNull {
              it.getReadRecordType()?.let { readRecordType ->
                HealthPermission.getReadPermission(readRecordType)
              }
            }
        val writePermissions =
            writeTypes.mapNotNull {
              it.getReadRecordType()?.let { writeRecordType ->
                HealthPermission.getWritePermission(writeRecordType)
              }
            }
        val backgroundPermission =
            if (inBackground) listOf(BACKGROUND_READ_PERMISSION) else emptyList()
        permissionChannel = CompletableDeferred()
        requestPermission.launch(
            (readPermissions + writePermissions + backgroundPermission).toSet())
        // Suspends until the permission screen returns, then reports true whatever the user chose;
        // the outcome is only visible through getAuthorizationStatusFor.
        permissionChannel!!.await()

        callback(Result.success(true))
      } catch (e: Exception) {
        callback(Result.failure(e))
      }
    }
  }

  override fun fetchQuantitySamples(
      types: List<ApiSampleType>,
      start: Long?,
      end: Long?,
      limit: Long?,
      includeManual: Boolean,
      includeDevices: Boolean,
      callback: (Result<List<ApiQuantitySample>>) -> Unit
  ) {
    CoroutineScope(Dispatchers.IO).launch {
      try {
        // One record can expand into several samples, for the requested types, and flatten merges
        // these per-record lists into a single list.
        val sampleRecords =
            readSamples(types, start, end, limit, includeManual, includeDevices)
                .map { r -> r.toSamples(types) }
                .flatten()

        callback(
            Result.success(
                sampleRecords,
            ))
      } catch (e: Exception) {
        callback(Result.failure(e))
      }
    }
  }

  override fun fetchWorkouts(
      start: Long?,
      end: Long?,
      limit: Long?,
      includeManual: Boolean,
      includeDevices: Boolean,
      callback: (Result<List<ApiWorkoutSample>>) -> Unit
  ) {
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val workoutSessions =
            reader
                .executeQuery(
                    context,
                    setOf(ExerciseSessionRecord::class),
                    start,
                    end,
                    limit,
                    includeManual,
                    includeDevices)
                .filterIsInstance<ExerciseSessionRecord>()
                .mapNotNull {
                  // Sessions without a workout type are dropped by returning null from mapNotNull.
                  if (it.hasWorkoutType()) {
                    // Statistics, heart rate and route are fetched one after another for each
                    // session; the route step may open the consent screen and hold the whole fetch
                    // until the user answers.
                    it.toWorkoutSession(
                        fetchWorkoutStatistics(it),
                        fetchWorkoutHrSamples(it),
                        fetchLocations(it))
                  } else {
                    null
                  }
                }

        callback(Result.success(workoutSessions))
      } catch (e: Exception) {
        callback(Result.failure(e))
      }
    }
  }

  override fun observeSampleTypeChanges(
      type: ApiSampleType,
      frequency: BackgroundFrequency,
      callback: (Result<Boolean>) -> Unit
  ) {
    // Reports false, and no observation is started.
    callback(Result.success(false))
  }

  override fun stopObservingSampleTypeChanges(
      type: ApiSampleType,
      callback: (Result<Unit>) -> Unit
  ) {
    // Reports success without any other effect.
    callback(Result.success(Unit))
  }

  private suspend fun fetchLocations(workout: ExerciseSessionRecord): List<ExerciseRoute.Location> {
    val id = workout.metadata.id
    // Data returns the stored route directly, ConsentRequired asks the user, and every other
    // result yields an empty list.
    return when (val res = workout.exerciseRouteResult) {
      is ExerciseRouteResult.Data -> res.exerciseRoute.route
      is ExerciseRouteResult.ConsentRequired -> {
        // Ask the user for access to the route, then wait for the result.
        locationsChannel = CompletableDeferred()
        // The session's metadata id tells the consent screen which route is asked for.
        requestPermissionRoutes.launch(id)
        locationsChannel!!.await()
      }
      is ExerciseRouteResult.NoData -> emptyList()
      else -> emptyList()
    }
  }

  private suspend fun readSamples(
      types: List<ApiSampleType>,
      start: Long?,
      end: Long?,
      limit: Long?,
      includeManual: Boolean,
      includeDevices: Boolean
  ): List<androidx.health.connect.client.records.Record> {
    // Types without a record type are skipped, and the set collapses duplicates, so two requested
    // types sharing one record type are queried once.
    val recordTypes = types.mapNotNull { it.getRecordTypeFor() }.toSet()
    return reader.executeQuery(
        context,
        recordTypes,
        start,
        end,
        limit,
        includeManual,
        includeDevices)
  }

  private suspend fun fetchWorkoutHrSamples(
      workout: ExerciseSessionRecord
  ): List<ApiWorkoutHrSample> {
    // Queries heart rate over exactly the session window with no limit, and includes both manual
    // and device entries whatever the caller of fetchWorkouts chose.
    return readSamples(
            listOf(ApiSampleType.HEART_RATE),
            workout.startTime.toEpochMilli(),
            workout.endTime.toEpochMilli(),
            null,
            includeManual = true,
            includeDevices = true)
        .mapNotNull { (it as? HeartRateRecord)?.toHeartRateSamples() }
        .flatten()
  }

  private suspend fun fetchWorkoutStatistics(
      workout: ExerciseSessionRecord
  ): List<ApiWorkoutStatistics> {
    val healthConnectClient = HealthConnectClient.getOrCreate(context)

    val grantedPermissions =
        healthConnectClient.permissionController.getGrantedPermissions()

    // Only the record types the user allowed to read.
    val types =
        ApiSampleType.entries
            .mapNotNull {
              // Keeps a record type only if its read permission is granted, so aggregating never
              // asks for data the user has not allowed.
              it.getRecordTypeFor()?.takeIf { recordType ->
                grantedPermissions.contains(HealthPermission.getReadPermission(recordType))
              }
            }
            .toSet()

    // Merges every kept type's metrics into one set, so metrics shared by two types are requested
    // once.
    val metrics = types.map { it.aggregateMetricsFor() }.flatten().toSet()
    val start = workout.startTime.toEpochMilli()
    val end = workout.endTime.toEpochMilli()

    // The same start and end used for aggregating are passed on, so the summaries cover exactly
    // the session span.
    return reader.aggregate(context, metrics, start, end).toSampleSummaries(types, start, end)
  }
}
