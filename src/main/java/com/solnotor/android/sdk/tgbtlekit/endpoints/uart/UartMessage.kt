/*
 * Models a UART command with its parameters and holds the framing characters for requests and
 * responses. It computes the checksum used to verify a response, encodes a request frame as bytes
 * and converts to and from JSON with Gson.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.uart

import com.google.gson.Gson

data class UartMessage(val command: String, val parameters: List<String>) {

    companion object Factory {
        /**
         * onBytesReceived checks for this character to tell an escaped framing character from a
         * real one.
         */
        val escapeChar = '\\'

        /**
         * JSON deserialization
         */
        fun fromJson(jsonString: String): UartMessage {
            val gson = Gson()
            return gson.fromJson(jsonString, UartMessage::class.java)
        }
    }

    enum class Request(val rawValue: String) {
        startingCharacter("@"),
        separationCharacter(" "),
        terminationCharacter("#"),
    }

    enum class Response(val rawValue: String) {
        startingCharacter("!"),
        separationCharacter(":"),
        terminationCharacter("#"),
    }

    // Sum of the bytes of the joined parameters, modulo 256
    fun checksum(): Int {
        // Joins with ":" as a response does, e.g. ["A","B"] gives "A:B", and 65+58+66 = 189.
        var sum = 0
        parameters.joinToString(separator = Response.separationCharacter.rawValue).toByteArray().forEach { sum += it }
        return sum % 256
    }

    fun encode(): ByteArray {
        var message = this.command
        if (this.parameters.isNotEmpty()) {
            message += Request.separationCharacter.rawValue
            message += this.parameters.joinToString(Request.separationCharacter.rawValue)
        }

        return listOf(
            Request.startingCharacter.rawValue,
            UartProcedureManager.escape(message),
            Request.terminationCharacter.rawValue
        ).joinToString("").toByteArray()
    }

    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
