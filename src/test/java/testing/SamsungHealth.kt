/*
 * Builds a HealthDataStore whose listener ignores every event, then inserts one step-count row
 * through a HealthDataResolver. The row holds start time, count, distance and speed. The insert's
 * result is not checked.
 */
package testing

import android.content.Context
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthConstants.StepCount
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore

/** Puts a step row into the Samsung Health stand-in, as its app would hold it (0: not measured). */
fun Context.insertSamsungSteps(start: Long, steps: Int, distance: Float = 0f, speed: Float = 0f) {
    // Nothing here connects the store, and every connection event is ignored.
    val store = HealthDataStore(this, object : HealthDataStore.ConnectionListener {
        override fun onConnected() {}
        override fun onConnectionFailed(error: HealthConnectionErrorResult?) {}
        override fun onDisconnected() {}
    })
    val request = HealthDataResolver.InsertRequest.Builder().setDataType(StepCount.HEALTH_DATA_TYPE).build()
    request.addHealthData(HealthData().apply {
        putLong(StepCount.START_TIME, start)
        putInt(StepCount.COUNT, steps)
        putFloat(StepCount.DISTANCE, distance)
        putFloat(StepCount.SPEED, speed)
    })
    // The handler is null.
    HealthDataResolver(store, null).insert(request)
}
