// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here): inserts
// rows into the Samsung Health app's data and reads them back filtered and sorted, as a cursor.
package com.samsung.android.sdk.healthdata

import android.database.Cursor
import android.database.MatrixCursor
import android.os.Handler

/**
 * Rows are kept in memory in the store's data, not in the Samsung Health app, and the handler is
 * ignored.
 */
class HealthDataResolver(private val store: HealthDataStore, handler: Handler?) {
    fun insert(request: InsertRequest): HealthResultHolder<HealthResultHolder.BaseResult> {
        val rows = store.data.rows
        synchronized(rows) { rows.getOrPut(request.dataType) { mutableListOf() }.addAll(request.data.map { it.values.toMap() }) }
        return HealthResultHolder(HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL))
    }

    fun read(request: ReadRequest): HealthResultHolder<ReadResult> {
        val rows = store.data.rows
        val found = synchronized(rows) { rows[request.dataType].orEmpty().filter(request.filter.test) }
        val sorted = found.sortedBy { it[request.sortKey] as Comparable<Any>? }
        val columns = sorted.flatMap { it.keys }.distinct()
        val cursor = MatrixCursor(columns.toTypedArray())
        sorted.let { if (request.sortOrder == SortOrder.DESC) it.reversed() else it }
            .forEach { row -> cursor.addRow(columns.map { row[it] }.toTypedArray()) }
        return HealthResultHolder(ReadResult(cursor))
    }

    class ReadResult(val resultCursor: Cursor?) : HealthResultHolder.BaseResult(STATUS_SUCCESSFUL)

    enum class SortOrder { ASC, DESC }

    class Filter internal constructor(internal val test: (Map<String, Any>) -> Boolean) {
        companion object {
            @JvmStatic
            fun and(first: Filter, vararg others: Filter) = Filter { row -> (listOf(first) + others).all { it.test(row) } }

            @JvmStatic
            fun greaterThanEquals(key: String, value: Long) = Filter { ((it[key] as? Number)?.toLong() ?: Long.MIN_VALUE) >= value }

            @JvmStatic
            fun lessThanEquals(key: String, value: Long) = Filter { ((it[key] as? Number)?.toLong() ?: Long.MAX_VALUE) <= value }
        }
    }

    class InsertRequest private constructor(internal val dataType: String) {
        internal val data = mutableListOf<HealthData>()

        fun addHealthData(data: HealthData) = this.data.add(data)

        class Builder {
            private var dataType = ""

            fun setDataType(dataType: String) = apply { this.dataType = dataType }

            fun build() = InsertRequest(dataType)
        }
    }

    class ReadRequest private constructor(
        internal val dataType: String,
        internal val filter: Filter,
        internal val sortKey: String?,
        internal val sortOrder: SortOrder,
    ) {
        class Builder {
            private var dataType = ""
            private var filter = Filter { true }
            private var sortKey: String? = null
            private var sortOrder = SortOrder.ASC

            fun setDataType(dataType: String) = apply { this.dataType = dataType }

            fun setFilter(filter: Filter) = apply { this.filter = filter }

            fun setSort(key: String, order: SortOrder) = apply {
                sortKey = key
                sortOrder = order
            }

            fun build() = ReadRequest(dataType, filter, sortKey, sortOrder)
        }
    }
}
