package com.solnotor.android.sdk.tgbtlekit.endpoints.dumbbells

import java.util.UUID

class DumbbellsUuids {
    companion object {
        /**
         * UUID.fromString throws on a malformed string, failing class initialization.
         */
        val serviceUuid: UUID = UUID.fromString("9660ab73-7b23-4e12-9412-27a2e175d170")
    }

    class Characteristics {
        companion object {
            /**
             * Names carry the last two hex digits; the UUIDs otherwise share one prefix.
             */
            val uuid3c: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3c")
            val uuid3d: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3d")
            val uuid3b: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3b")
            val uuid3e: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3e")
            val uuid3f: UUID = UUID.fromString("04d05b73-e46e-4dad-86c4-467ee8209e3f")
        }
    }
}
