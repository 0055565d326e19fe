package com.solnotor.mywellness.sdk.android.common.model

/** The user's units, by the names the platform support plugin answers ("Metric", "UsStandard"). */
enum class MeasurementSystemTypes {
    Metric,
    UsStandard,
}
