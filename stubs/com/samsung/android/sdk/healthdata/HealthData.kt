// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here): one row
// of a data type, its values by property name.
package com.samsung.android.sdk.healthdata

class HealthData {
    internal val values = mutableMapOf<String, Any>()

    fun putInt(key: String, value: Int) = values.put(key, value)

    fun putLong(key: String, value: Long) = values.put(key, value)

    fun putFloat(key: String, value: Float) = values.put(key, value)
}
