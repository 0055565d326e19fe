/*
 * The errors HeartRateDevicesManager reports to onScanError.
 */
package com.solnotor.sdk.btlescanner.model

enum class ScanError {
    ERROR_SCANNING,
    BLUETOOH_NOT_AVAIBLE,
    DUPLICATED_DEVICE,
}
