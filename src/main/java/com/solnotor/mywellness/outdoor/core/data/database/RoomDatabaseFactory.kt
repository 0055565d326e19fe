/*
 * Builds a Room database and opens it at once, so open errors are caught and logged here and the
 * caller gets null.
 */
package com.solnotor.mywellness.outdoor.core.data.database

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase

object RoomDatabaseFactory {

    /** Builds and opens the database; null when that fails. */
    fun <T : RoomDatabase> build(context: Context, klass: Class<T>, databaseName: String, attemptAfterDelete: Boolean = false): T? =
        try {
            // Room opens lazily, so reading writableDatabase forces the open, and any failure in
            // it, to happen inside the try.
            Room.databaseBuilder(context.applicationContext, klass, databaseName).build().also { it.openHelper.writableDatabase }
        } catch (e: Exception) {
            Log.e("RoomDatabaseFactory", "$databaseName (after delete: $attemptAfterDelete)", e)
            null
        }
}
