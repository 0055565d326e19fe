// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here): a result
// that is ready when the request returns, handed to the listener as soon as one is set.
package com.samsung.android.sdk.healthdata

class HealthResultHolder<T>(private val result: T) {
    fun setResultListener(listener: ResultListener<T>) = listener.onResult(result)

    fun interface ResultListener<T> {
        fun onResult(result: T)
    }

    open class BaseResult(val status: Int) {
        companion object {
            const val STATUS_SUCCESSFUL = 1
        }
    }
}
