/*
 * Writes outgoing UART frames one byte at a time and reassembles incoming response frames.
 * startProcedure sets currentProcedure and writes its first byte. Each successful onWriteCompleted
 * pulls the next byte, and when none remain the procedure reports success and calls the completion
 * hook. A write error aborts the procedure instead. Notification chunks build a buffer between an
 * unescaped "!" and "#", which is then unescaped, trimmed, split and checksum-checked into a
 * UartMessage.
 */
package com.solnotor.android.sdk.tgbtlekit.endpoints.uart

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartEndpoint.UartSendProcedure

class UartProcedureManager(
    private val writeHandler: (Context, ByteArray) -> Unit,
    private val receivedResponse: (Context, UartMessage) -> Unit,
    private val requestSentHandler: (Context, UartMessage) -> Unit,
    private val processCompletionHandler: () -> Unit
) {
    @VisibleForTesting
    var buffer: String? = null

    @VisibleForTesting
    var currentProcedure: UartSendProcedure? = null

    companion object {
        /**
         * Prefixes @, #, !, | and backslash with a backslash, e.g. "a#b" becomes "a\#b"; unescape
         * drops that prefix again.
         */
        fun escape(string: String): String =
            string.replace("([@#!|\\\\])".toRegex(), "\\\\$1")

        fun unescape(string: String): String =
            string.replace("\\\\([@#!|\\\\])".toRegex(), "$1")
    }

    /**
     * Reports false and still releases the endpoint's write lock; the comparison below uses data
     * class equality over message and completion.
     */
    fun abort(procedure: UartSendProcedure, error: Error?) {
        Log.d("UartProcedureManager", "abort")

        procedure.completion?.invoke(false)

        if (procedure == currentProcedure) {
            currentProcedure = null
        }

        processCompletionHandler()
    }

    fun onBytesReceived(context: Context, gatt: BluetoothGatt?, value: ByteArray) {
        val s = value.decodeToString()

        // An unescaped starting character begins a new response, so the buffer is reset
        if (s == UartMessage.Response.startingCharacter.rawValue) {
            // A null buffer has no last character, so a "!" always opens a frame when none is
            // open.
            if (buffer?.lastOrNull() != UartMessage.escapeChar) {
                buffer = ""
                return
            }
        }

        if (s == UartMessage.Response.terminationCharacter.rawValue) {
            if (buffer?.lastOrNull() != UartMessage.escapeChar) {
                buffer?.let {
                    parseResponse(it)?.let { message ->
                        Log.d("UartProcedureManager", "onResponseReceived ${message.toJson()}" )
                        receivedResponse.invoke(context, message)
                    }
                }

                buffer = null
                return
            }
        }

        // Characters that arrive with no open frame are dropped, because appending to a null
        // buffer keeps it null.
        buffer = buffer?.plus(s)
    }

    fun onWriteCompleted(context: Context, error: Error?) {
        currentProcedure?.let {
            // With no current procedure, e.g. a delayed no-response completion after an abort,
            // this does nothing.
            error?.let { error -> abort(it, error) } ?: processRequest(it, context)
        }
    }

    @VisibleForTesting
    fun trimLine(s: String): String =
        s.run(Companion::unescape)
            .let { line -> line.indexOfLast { it == '\n' }.let { if (it < 0) line else line.removeRange(it, it + 1) } }
            .let { line -> line.indexOfLast { it == '\r' }.let { if (it < 0) line else line.removeRange(it, it + 1) } }

    @VisibleForTesting
    fun parseResponse(s: String): UartMessage? {
        val response = trimLine(s)

        // The first three characters must parse as an integer, such as "189"; otherwise null is
        // returned.
        val checksum = response.take(3)
        val payload = response.drop(3)

        checksum.toIntOrNull()?.let { checksum ->
            payload.split(UartMessage.Response.separationCharacter.rawValue).toMutableList().let { parts ->
                parts.removeFirst()
                parts.firstOrNull()?.let { cmd ->
                    UartMessage(cmd, parts).takeIf { checksum == it.checksum() }?.let {
                        Log.d("UartProcedureManager", "parseResponse OK -> $it")
                        return it
                    }

                    Log.d("UartProcedureManager", "parseResponse command error checksum! ${checksum} - ${UartMessage(cmd, parts).checksum()}")
                }
            }
        }

        return null
    }

    @VisibleForTesting
    fun processRequest(procedure: UartSendProcedure, context: Context) {
        val command = procedure.message.command
        val parameters = procedure.message.parameters
        val hasCompletion = procedure.completion != null

        Log.d(
            "UartProcedureManager",
            "process cmd: " + command + " params: " + parameters + " hasCompletion: " + hasCompletion
        )

        // One byte is sent per call, and the next call comes from onWriteCompleted, so a frame of
        // n bytes takes n writes plus one final call that finishes it.
        procedure.bytes.firstOrNull()?.run {
            procedure.bytes = procedure.bytes.copyOfRange(1, procedure.bytes.size)

            writeHandler.invoke(context, byteArrayOf(this))
        } ?: run {
            // Completion is reported before the write lock is released, so the next queued
            // procedure starts only after the caller's completion returns.
            currentProcedure = null

            procedure.completion?.invoke(true)
            requestSentHandler.invoke(context, procedure.message)

            processCompletionHandler()
        }
    }

    @VisibleForTesting
    fun startProcedure(context: Context, procedure: UartSendProcedure) {
        // Replaces any current procedure; the endpoint's write lock is what keeps only one
        // running.
        currentProcedure = procedure
        processRequest(procedure, context)
    }
}
