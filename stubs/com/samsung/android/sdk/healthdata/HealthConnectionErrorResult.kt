// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata, not served here).
package com.samsung.android.sdk.healthdata

class HealthConnectionErrorResult(val errorCode: Int) {
    override fun toString() = "HealthConnectionErrorResult($errorCode)"

    companion object {
        const val PLATFORM_NOT_INSTALLED = 2
    }
}
