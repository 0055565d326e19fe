/*
 * Pairs each supported health app's package name with an ActivitySource worker, and gives each a
 * short lowercase tag through toString.
 */
package com.solnotor.sdk.lifestyle

import googlefit.GoogleFitHelper
import googlefit.SamsungHealthHelper
import lifestyle.ActivitySource

enum class LifestyleType(val packageName: String, val worker: ActivitySource) {
    /**
     * Each worker is created once, when the enum initializes, and shared by every use of the
     * constant.
     */
    GoogleFit("com.google.android.apps.fitness", GoogleFitHelper()),
    SamsungHealth("com.sec.android.app.shealth", SamsungHealthHelper()),
    ;

    override fun toString(): String {
        return when (this) {
            SamsungHealth -> "shealth"
            GoogleFit -> "googlefit"
        }
    }
}
