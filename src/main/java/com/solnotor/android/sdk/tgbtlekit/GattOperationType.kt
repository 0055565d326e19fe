/*
 * Names five GATT operation kinds, from characteristic reads to MTU requests.
 */
package com.solnotor.android.sdk.tgbtlekit

enum class GattOperationType {
    READ_CHARACTERISTIC,
    WRITE_CHARACTERISTIC,
    WRITE_DESCRIPTOR,
    DISCOVER_SERVICES,
    REQUEST_MTU,
}
