package com.example.technogymapp

import android.content.Context

/** The backend environment the app talks to: the one Dart last chose, Prod until then. */
object TGEnvironmentResolver {
    private const val PREFERENCES = "com.solnotor.tgapp.environment"
    private const val KEY = "environment"

    fun resolve(context: Context): TGEnvironment =
        context.getSharedPreferences(PREFERENCES, 0).getString(KEY, null)?.let { TGEnvironment.valueOf(it) } ?: TGEnvironment.Prod

    fun store(context: Context, environment: TGEnvironment) {
        context.getSharedPreferences(PREFERENCES, 0).edit().putString(KEY, environment.name).apply()
    }
}
