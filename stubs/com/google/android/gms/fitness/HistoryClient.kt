// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): the device's fitness
// history, kept per application, with the data sets inserted into it and aggregate reads in time
// buckets over them.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

class HistoryClient internal constructor(context: Context) {
    /**
     * History lives in memory per application context here, unlike Google Fit, which keeps it in
     * Google Play services.
     */
    private val points = synchronized(histories) { histories.getOrPut(context.applicationContext) { mutableListOf() } }

    fun insertData(dataSet: DataSet): Task<Void?> {
        synchronized(points) { points.addAll(dataSet.dataPoints) }
        return Tasks.forResult(null)
    }

    fun readData(request: DataReadRequest): Task<DataReadResponse?> {
        val matching = synchronized(points) {
            points.filter { it.dataType == request.dataType && it.startNanos >= request.startNanos && it.startNanos < request.endNanos }
        }
        val buckets = matching.groupBy { (it.startNanos - request.startNanos) / request.bucketNanos }.toSortedMap().map { (index, inBucket) ->
            val start = request.startNanos + index * request.bucketNanos
            val end = minOf(start + request.bucketNanos, request.endNanos)
            val source = inBucket.map { it.originalDataSource }.distinct().singleOrNull()
                ?: DataSource(request.aggregateType, "aggregated")
            // Only the steps field is summed, unlike Google Fit, which aggregates other fields
            // too.
            val total = DataPoint(source, request.aggregateType, start, end, mapOf(Field.FIELD_STEPS to inBucket.sumOf { it.getValue(Field.FIELD_STEPS).asInt() }))
            Bucket(listOf(DataSet(listOf(total))))
        }
        return Tasks.forResult(DataReadResponse(buckets, emptyList()))
    }

    private companion object {
        val histories = WeakHashMap<Context, MutableList<DataPoint>>()
    }
}

