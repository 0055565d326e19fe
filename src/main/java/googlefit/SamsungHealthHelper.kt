/*
 * Reads step-count rows from Samsung Health and turns each into an activity record with an
 * estimated duration and calorie burn, behind the ActivitySource interface. Each public entry
 * point builds its own HealthDataStore, connects, and does its work inside that store's connection
 * listener: it checks the step-count read permission, asks for it through a dialog when an
 * Activity is at hand, and for fetchSteps queries the rows. The store is disconnected once the
 * answer has reached the caller, and a failed connection yields a negative or empty answer. Rows
 * from a successful read are parsed in a coroutine on the IO dispatcher, which also invokes the
 * fetchSteps callback.
 */
package googlefit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.util.Log
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionResult
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType
import com.samsung.android.sdk.healthdata.HealthResultHolder
import com.solnotor.sdk.lifestyle.LifestyleType
import kotlinx.coroutines.CoroutineExceptionHandler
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

class SamsungHealthHelper : ActivitySource {

    /**
     * This is replaced by each public entry point before connectService; the calls' listeners use
     * their own. Reading it before any of those calls throws.
     */
    lateinit var store: HealthDataStore

    /**
     * Only reports whether step-count read permission is already held and never shows a dialog;
     * the second value of the status is 0 in both outcomes.
     */
    override fun checkAuthorization(activity: Context, callback: (ActivitySource.PermissionStatus) -> Unit) {
        // Each call keeps its own store, so its listener never reads another call's.
        lateinit var store: HealthDataStore
        // The local is lateinit because the listener passed to the constructor refers to the store
        // it is being built into.
        store = HealthDataStore(activity, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {
                Log.d(TAG, "connect, onConnected")
                // hasPermissions also returns false when the check throws, so an error is reported
                // as not granted.
                if (!hasPermissions(store)) {
                    callback.invoke(ActivitySource.PermissionStatus(false, 0))
                } else {
                    callback.invoke(ActivitySource.PermissionStatus(true, 0))
                }

                // The store is disconnected only after the callback has run.
                store.disconnectService()
            }

            override fun onConnectionFailed(error: HealthConnectionErrorResult?) {
                Log.d(TAG, "connect, onConnectionFailed $error")
                callback.invoke(ActivitySource.PermissionStatus(false, 0))
                store.disconnectService()
            }

            override fun onDisconnected() {
                Log.d(TAG, "connect, onDisconnected")
                store.disconnectService()
            }
        })
        // This only publishes the newest store; a later call on this helper replaces it.
        this.store = store
        store.connectService()
    }

    /**
     * Like checkAuthorization, but when permission is missing it asks the user through the given
     * Activity and reports the user's answer.
     */
    override fun requestAuthorization(
        activity: Activity,
        callback: (Boolean) -> Unit
    ) {
        lateinit var store: HealthDataStore
        // The store stays connected until the answer is handed back, after the user's if asked.
        val done: (Boolean) -> Unit = { granted -> callback.invoke(granted); store.disconnectService() }
        store = HealthDataStore(activity, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {
                Log.d(TAG, "connect, onConnected")
                if (!hasPermissions(store)) {
                    // A false return means the request could not be started, so the caller is
                    // answered at once; otherwise the listener answers after the dialog closes.
                    if (!requestPermission(activity, store, HealthResultHolder.ResultListener<PermissionResult> { result ->
                        Log.d(TAG, "HealthResultHolder.ResultListener $result")
                        // Any denied key counts as refusal; with the single step-count key this is
                        // whether reading steps was granted.
                        if (result.resultMap.values.contains(false)) {
                            done(false)
                        } else {
                            done(true)
                        }
                    })) {
                        done(false)
                    }
                } else {
                    // success
                    done(true)
                }
            }

            override fun onConnectionFailed(error: HealthConnectionErrorResult?) {
                Log.d(TAG, "connect, onConnectionFailed $error")
                // Calling the callback and disconnecting here does the same as done(false).
                callback.invoke(false)
                store.disconnectService()
            }

            override fun onDisconnected() {
                Log.d(TAG, "connect, onDisconnected")
                store.disconnectService()
            }
        })
        this.store = store
        store.connectService()
    }

    /**
     * Permission answers come back through the result listener set in requestPermission, so this
     * hook does nothing.
     */
    override fun onActivityResult(
        activity: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
    }

    /**
     * Delivers one record per step-count row whose start time lies between from and to, both
     * inclusive, or an empty list on any failure or refusal.
     */
    override fun fetchSteps(
        activity: Context,
        from: Date,
        to: Date,
        callback: (List<ActivityRecord>) -> Unit
    ) {
        lateinit var store: HealthDataStore
        // The store stays connected until the steps are handed back, after the read and any
        // permission dialog.
        val done: (List<ActivityRecord>) -> Unit = { records -> callback.invoke(records); store.disconnectService() }
        store = HealthDataStore(activity, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {
                Log.d(TAG, "connect, onConnected")
                if (!hasPermissions(store)) {
                    // A dialog needs an Activity; with a plain Context, missing permission gives
                    // an empty list without asking.
                    if (activity is Activity) {
                        if (!requestPermission(activity, store, HealthResultHolder.ResultListener<PermissionResult> { result ->
                            Log.d(TAG, "HealthResultHolder.ResultListener $result")
                            if (result.resultMap.values.contains(false)) {
                                done(emptyList())
                            } else {
                                // Steps are read only after the user grants every requested key,
                                // and done still disconnects after they are delivered.
                                queryStepCount(store, from, to, done)
                            }
                        })) {
                            done(emptyList())
                        }
                    } else {
                        done(emptyList())
                    }
                } else {
                    queryStepCount(store, from, to, done)
                }
            }

            override fun onConnectionFailed(error: HealthConnectionErrorResult?) {
                Log.d(TAG, "connect, onConnectionFailed $error")
                callback.invoke(emptyList())
                store.disconnectService()
            }

            override fun onDisconnected() {
                Log.d(TAG, "connect, onDisconnected")
                store.disconnectService()
            }
        })
        this.store = store
        store.connectService(5000)
    }

    companion object {
        private const val TAG = "SamsungHealthHelper"
    }

    /**
     * Reads are asynchronous: the listener passes the result to onStepsRead, which calls onResult;
     * if setting up the read throws, onResult is called here instead, so each path answers exactly
     * once.
     */
    private fun queryStepCount(
        store: HealthDataStore,
        from: Date,
        to: Date,
        onResult: (List<ActivityRecord>) -> Unit
    ) {
        // Both bounds compare START_TIME against epoch milliseconds, so a row starting exactly at
        // from or at to is included.
        val filter = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals(HealthConstants.StepCount.START_TIME, from.time),
            HealthDataResolver.Filter.lessThanEquals(HealthConstants.StepCount.START_TIME, to.time)
        )
        val readRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType(HealthConstants.StepCount.HEALTH_DATA_TYPE)
            .setFilter(filter)
            .setSort(HealthConstants.StepCount.START_TIME, HealthDataResolver.SortOrder.ASC)
            .build()

        try {
            HealthDataResolver(store, null)
                .read(readRequest)
                .setResultListener {
                    onStepsRead(onResult, it)
                }

        } catch (e: Exception) {
            Log.e(TAG, "fetchData error init HealthDataResolver", e)
            onResult.invoke(emptyList())
        }
    }

    /**
     * Both the check and the request use this one key, so they always agree on what is needed.
     */
    private fun stepPermissionKeys(): Set<PermissionKey> {
        return HashSet<PermissionKey>().apply {
            // health data permission keys
            add(
                PermissionKey(
                    HealthConstants.StepCount.HEALTH_DATA_TYPE,
                    PermissionType.READ
                )
            )
        }
    }

    private fun hasPermissions(store: HealthDataStore): Boolean {
        return try {
            // check whether the permissions that app needs are acquired
            val pmsManager = HealthPermissionManager(store)
            val resultMap: Map<PermissionKey, Boolean> = pmsManager.isPermissionAcquired(stepPermissionKeys())
            // A missing key is treated as denied; an empty map would count as granted, since it
            // holds no false value.
            !resultMap.values.contains(false)
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "isPermissionAcquired fails", e)
            false
        }
    }

    /**
     * Returns true once the listener is attached; the actual grant arrives later through that
     * listener.
     */
    private fun requestPermission(
        activity: Activity,
        store: HealthDataStore,
        listener: HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>
    ): Boolean {
        return try {
            val pmsManager = HealthPermissionManager(store)
            val result = pmsManager.requestPermissions(stepPermissionKeys(), activity)
            result.setResultListener(listener)
            true
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "requestPermission fails", e)
            false
        }
    }

    /**
     * Runs on the IO dispatcher so reading the cursor stays off the caller's thread; the handler
     * only prints errors that escape the inner try.
     */
    private fun onStepsRead(onResult: (List<ActivityRecord>) -> Unit, readResult: HealthDataResolver.ReadResult) = CoroutineScope(Dispatchers.IO).launch(
        CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
    ) {
        Log.d(TAG, "fetchData, success ${readResult.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL}")

        // return empty if status is not success
        if (readResult.status != HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
            onResult.invoke(emptyList())
            return@launch
        }

        var cursor: Cursor? = null
        try {
            // A null cursor gives an empty list; the finally block then has nothing to close.
            cursor = readResult.resultCursor ?: return@launch onResult.invoke(emptyList())
            val stepDataList = ArrayList<ActivityRecord>()
            // Reading data from the result cursor
            cursor.moveToFirst()
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            while (!cursor.isAfterLast) {
                val steps = cursor.getInt(cursor.getColumnIndex(HealthConstants.StepCount.COUNT))
                var distance = cursor.getFloat(cursor.getColumnIndex(HealthConstants.StepCount.DISTANCE))
                var speed = cursor.getFloat(cursor.getColumnIndex(HealthConstants.StepCount.SPEED))
                val startTime = cursor.getLong(cursor.getColumnIndex(HealthConstants.StepCount.START_TIME))

                // Rows with no usable speed fall back to 1.4, read like distance per second.
                if (speed <= 0) {
                    speed = 1.4f
                }
                if (distance <= 0) {
                    // Example: 1000 steps with no distance becomes 700 m, and with the 1.4
                    // fallback the duration below is 700 / 1.4 * 1000 = 500000 ms.
                    distance = steps * 0.7f // assumed the step length as 0.7 meters
                }

                // Distance over speed gives seconds, scaled to milliseconds; the fallbacks above
                // keep the speed positive, so this never divides by zero.
                val duration = (distance / speed * 1000).toLong()
                val met = CalorieMath.metFromSpeed(speed)
                // The MET is clamped at zero before the hourly rate is worked out, so a negative
                // MET never yields negative energy.
                val calorie = CalorieMath.kcalPerHour(MathUtil.clampMin(met, 0.0))
                // Integer division truncates to whole seconds, so 500999 ms counts as 500 s, and
                // the energy total is truncated to an Int.
                val activityCalorie = CalorieMath.kcalForDuration(calorie, (duration / 1000).toInt()).toInt()
                // Each record gets a fresh random id, so the same row read twice yields different
                // ids; the raw row count is passed alongside a step figure derived from distance.
                stepDataList.add(
                    ActivityRecord(
                        UUID.randomUUID().toString(),
                        Date(startTime),
                        LifestyleType.SamsungHealth,
                        MotionUtil.stepsFromDistance(distance),
                        activityCalorie,
                        calorie,
                        TimeUnit.MILLISECONDS.toSeconds(duration).toInt(),
                        steps,
                        false
                    )
                )

                // move to next position
                cursor.moveToNext()
            }

            // The full list is handed over in one call once every row is parsed.
            onResult.invoke(stepDataList)
        } catch (e: Exception) {
            Log.e(TAG, "fetchData while parsing the data", e)
            // Any parse error discards the rows already built and answers with an empty list.
            onResult.invoke(emptyList())
        } finally {
            // Runs on every path, including errors, so the cursor is always released.
            cursor?.close()
        }
    }
}
