/*
 * Carries a user access priority string and a package name parsed from JSON. Instances are
 * compared and hashed by both fields together, so they behave correctly as set members or map
 * keys.
 */
package com.solnotor.btle_dart.models

import org.json.JSONObject

class SolnotorMenuUnlockerData(val userAccessPriority: String, val packageName: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SolnotorMenuUnlockerData) {
            return false
        }
        if (userAccessPriority != other.userAccessPriority) {
            return false
        }
        if (packageName != other.packageName) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = userAccessPriority.hashCode()
        // Combines the fields in declaration order, so swapping the two string values generally
        // changes the hash.
        result = 31 * result + packageName.hashCode()
        return result
    }

    override fun toString(): String {
        return "SolnotorMenuUnlockerData(userAccessPriority=$userAccessPriority, packageName=$packageName)"
    }

    companion object {
        fun fromJson(envelope: JSONObject): SolnotorMenuUnlockerData {

            // optString never hands back null here, so both properties stay non-null as the
            // constructor requires, even when a key is absent.
            val userAccessPriority = envelope.optString("userAccessPriority")
            val packageName = envelope.optString("packageName")

            return SolnotorMenuUnlockerData(
                userAccessPriority, packageName
            )
        }

    }

}
