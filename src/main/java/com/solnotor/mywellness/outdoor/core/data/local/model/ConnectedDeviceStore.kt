/*
 * Stores a device address in a private SharedPreferences file. The private constructor leaves
 * getInstance as the only way to reach the one shared instance.
 */
package com.solnotor.mywellness.outdoor.core.data.local.model

import android.content.Context

/** The address of the last heart-rate strap the user connected. */
class ConnectedDeviceStore private constructor() {

    fun saveDevice(context: Context, address: String) {
        // apply updates memory at once and writes to disk in the background.
        preferences(context).edit().putString("address", address).apply()
    }

    private fun preferences(context: Context) = context.getSharedPreferences("connected_device", Context.MODE_PRIVATE)

    companion object {
        private val instance = ConnectedDeviceStore()

        fun getInstance(): ConnectedDeviceStore? = instance
    }
}
