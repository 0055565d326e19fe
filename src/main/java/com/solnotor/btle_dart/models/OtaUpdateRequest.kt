/*
 * Holds a path and a chunk delay read from a JSON object. Equality and hashing use both fields, so
 * two requests with the same pair compare and hash alike.
 */
package com.solnotor.btle_dart.models

import org.json.JSONObject

class OtaUpdateRequest(val path: String, val chunkDelay: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OtaUpdateRequest) {
            return false
        }
        if (path != other.path) {
            return false
        }
        if (chunkDelay != other.chunkDelay) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        // Mixes the fields with the usual 31 multiplier, which keeps the hash consistent with
        // equals. For path "a" (hash 97) and chunkDelay 5, the result is 31*97+5 = 3012.
        result = 31 * result + chunkDelay.hashCode()
        return result
    }

    override fun toString(): String {
        return "OtaUpdateRequest(path=$path, chunkDelay=$chunkDelay)"
    }

    companion object {
        fun fromJson(envelope: JSONObject): OtaUpdateRequest {

            // Missing keys do not throw: optString falls back to an empty string and optInt to 0.
            val path = envelope.optString("path")
            val chunkDelay = envelope.optInt("chunkDelay")

            return OtaUpdateRequest(
                path,
                chunkDelay
            )
        }


    }

}
