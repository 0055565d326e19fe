/*
 * Carries a phone event type, serialised as one "type" entry holding its name.
 */
package app.channels

import com.example.technogymapp.flutter_channels.PhoneEventType

data class PhoneCallEvent(
    val type: PhoneEventType
) {
    fun toMap(): Map<String, String> = mutableMapOf(
        "type" to type.name
    )
}
