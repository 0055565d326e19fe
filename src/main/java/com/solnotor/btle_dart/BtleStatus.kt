/*
 * Lists five BTLE status values, with lower-camel-case constant names.
 */
package com.solnotor.btle_dart

enum class BtleStatus {
    unknown,
    idle,
    scanning,
    notAuthorized,
    poweredOff,
}
