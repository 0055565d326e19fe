/*
 * Lists four BTLE service event kinds, with lower-camel-case constant names.
 */
package com.solnotor.btle_dart

enum class BtleServiceEvent {
    unityLogin,
    fitnessMachineData,
    fitnessMachineStatus,
    heartRateMeasurement,
}
