/*
 * Lists three phone event kinds, with lower-case constant names as declared.
 */
package com.example.technogymapp.flutter_channels

enum class PhoneEventType {
    inbound,
    connected,
    disconnected
}
