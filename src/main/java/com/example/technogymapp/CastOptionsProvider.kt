/*
 * Supplies the Cast framework's options: a fixed receiver application and no extra session
 * providers.
 */
package com.example.technogymapp

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** Cast's options, named in the manifest: the default media receiver (CC1AD845). */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder().setReceiverApplicationId("CC1AD845").build()

    /**
     * Null adds no session providers beyond Cast's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
