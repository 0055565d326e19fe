/*
 * Holds fixed UUIDs for the dumbbells' service and five characteristics as companion-object
 * values, read without an instance, such as DumbbellsUuids.Characteristics.statusUuid.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import java.util.UUID

class DumbbellsUuids {
    companion object {
        val serviceUuid: UUID = UUID.fromString("9660ab73-7b23-4e12-9412-27a2e175d170")
    }

    /**
     * A nested, not inner, class, so its UUIDs need no DumbbellsUuids instance.
     */
    class Characteristics {
        companion object {
            /**
             * The UUIDs share one prefix and differ in the last two hex digits.
             */
            val statusUuid: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3c")
            val weightLoadUuid: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3d")
            val repetitionUuid: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3b")
            val controlPointUuid: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3e")
            val movementUuid: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3f")
        }
    }
}
