package com.solnotor.android.sdk.tgbtlekit.endpoints

import com.google.gson.Gson

/**
 * This is the messages used to build the UART stream
 */
data class UartMessage(val command:String, val parameters:List<String>) {

    enum class Request(val rawValue: String) {
        startingCharacter("@"),
        separationCharacter(" "),
        terminationCharacter("#")
    }

    enum class Response(val rawValue: String) {
        startingCharacter("!"),
        separationCharacter(":"),
        terminationCharacter("#")
    }

    /**
     * Returns the sum of each byte contained in the parameter's value converted into string, modulo 256
     */
    fun checksum(): Int {
        // Joins parameters with the response separator ':' and excludes the command; for
        // ["1","2"], "1:2" gives 49+58+50 = 157.
        return parameters.joinToString(Response.separationCharacter.rawValue).toByteArray().sum() % 256
    }

    /**
     * Returns the payload as byte array to be sent to the UART module
     */
    fun toBytes(): ByteArray {
        // For command "SET" and parameters ["1","2"], this builds "@SET 1 2#"; with no parameters,
        // "@SET#".
        var content = Request.startingCharacter.rawValue + command
        if (parameters.isNotEmpty())
            content += Request.separationCharacter.rawValue + parameters.joinToString(Request.separationCharacter.rawValue)

        content += Request.terminationCharacter.rawValue

        return content.toByteArray()
    }

    fun toJson(): String = Gson().toJson(this)

    companion object {
        fun fromJson(jsonString: String): UartMessage =
            Gson().fromJson(jsonString, UartMessage::class.java)
    }
}
