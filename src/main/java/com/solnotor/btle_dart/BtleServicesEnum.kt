/*
 * Lists three BTLE services, with lower-camel-case names like BtleServiceEvent.
 */
package com.solnotor.btle_dart

enum class BtleServicesEnum {
    unityLogin,
    fitnessMachine,
    heartRate,
}
