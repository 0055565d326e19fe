// Stand-in for Google Fit (com.google.android.gms.fitness, not served here): one reading over a time
// interval.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataPoint internal constructor(
    val originalDataSource: DataSource,
    internal val dataType: DataType,
    internal val startNanos: Long,
    internal val endNanos: Long,
    private val values: Map<Field, Int>,
) {
    /** A point of the source's type over [start, end) in unit, with its field values. */
    constructor(source: DataSource, start: Long, end: Long, unit: TimeUnit, values: Map<Field, Int>) :
        this(source, source.dataType, unit.toNanos(start), unit.toNanos(end), values)

    fun getStartTime(unit: TimeUnit) = unit.convert(startNanos, TimeUnit.NANOSECONDS)

    fun getEndTime(unit: TimeUnit) = unit.convert(endNanos, TimeUnit.NANOSECONDS)

    fun getValue(field: Field) = Value(values[field] ?: 0)

    class Value(private val value: Int) {
        fun asInt() = value
    }
}
