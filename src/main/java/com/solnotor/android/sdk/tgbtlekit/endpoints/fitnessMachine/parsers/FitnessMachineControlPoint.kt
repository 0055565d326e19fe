package com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers

import com.google.gson.Gson

/**
 * Class for the Fitness Machine Control Point.
 */
open class FitnessMachineControlPoint {

    /**
     * Enum class for the result of the Fitness Machine Control Point.
     *
     * @property value: The value of the result.
     */
    enum class Result(val value: Byte) {
        /** The operation was successful */
        success(0x01.toByte()),
        /** The operation is not supported */
        unsupported(0x02.toByte()),
        /** The operation has a wrong parameter */
        invalidParameter(0x03.toByte()),
        /** The operation has failed */
        failed(0x04.toByte()),
        /** The operation is not permitted */
        notPermitted(0x05.toByte()),
        /** Unknown operation */
        unknown(0xFF.toByte());

        /**
         * Gson writes the enum name, such as "success", not the byte value.
         */
        fun toJson(): String {
            return Gson().toJson(this)
        }

        companion object {
            /**
             * A name that matches no entry gives null, not unknown.
             */
            fun fromJson(jsonString: String): Result {
                return Gson().fromJson(jsonString, Result::class.java)
            }
        }
    }

}
