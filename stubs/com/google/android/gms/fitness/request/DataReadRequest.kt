// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): an aggregate read of one
// data type in a time range, in buckets of equal time.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    internal val dataType: DataType,
    internal val aggregateType: DataType,
    internal val bucketNanos: Long,
    internal val startNanos: Long,
    internal val endNanos: Long,
) {
    class Builder {
        private var dataType: DataType? = null
        private var aggregateType: DataType? = null
        private var bucketNanos = Long.MAX_VALUE
        private var startNanos = 0L
        private var endNanos = 0L

        fun aggregate(inputType: DataType, outputType: DataType) = apply {
            dataType = inputType
            aggregateType = outputType
        }

        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketNanos = unit.toNanos(duration.toLong()) }

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startNanos = unit.toNanos(start)
            endNanos = unit.toNanos(end)
        }

        fun build(): DataReadRequest {
            // Google Fit rejects an aggregate with no bucketing. Here a missing bucketByTime
            // passes, and the whole range reads as one bucket.
            check(dataType != null && endNanos > startNanos) { "An aggregate and a time range are needed" }
            return DataReadRequest(dataType!!, aggregateType!!, bucketNanos, startNanos, endNanos)
        }
    }
}
