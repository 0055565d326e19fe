/*
 * Lists the states a firmware update can report, including progress.
 */
package com.solnotor.sdk.fitnessmachineservice.firmware.thread

/**
 * Firmware update status
 *
 */
enum class FirmwareUpdateStatus {
    ReadyToStart,
    Started,
    ReadyToEnd,
    Ended,
    Progress
}
