package com.example.technogymapp.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import lifestyle.ActivityRecord
import lifestyle.LifestyleTypeProvider

/**
 * Counts its runs in the preferences MainActivity logs, and reads the last day's steps from each
 * installed lifestyle provider. Its output is the step total of each provider, under the
 * provider's key ("googlefit", "shealth").
 */
class LifestyleSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences(PREFERENCES, 0)
        preferences.edit().putInt(COUNT_KEY, preferences.getInt(COUNT_KEY, 0) + 1).apply()

        val to = Date()
        val from = Date(to.time - TimeUnit.DAYS.toMillis(1))
        val output = Data.Builder()
        LifestyleTypeProvider.getSupportedTypes(applicationContext).forEach { type ->
            val records = suspendCancellableCoroutine<List<ActivityRecord>> { continuation ->
                // A provider that can't read here (Google Fit asks for a missing permission through
                // an Activity) yields no steps; the other providers are still read.
                try {
                    type.worker.fetchSteps(applicationContext, from, to) { continuation.resume(it) }
                } catch (e: RuntimeException) {
                    continuation.resume(emptyList())
                }
            }
            output.putInt(type.toString(), records.sumOf { it.steps })
        }
        return Result.success(output.build())
    }

    companion object {
        const val NAME = "lifestyleSync"
        private const val PREFERENCES = "com.solnotor.tgapp.lifestylebgsync"
        private const val COUNT_KEY = "worker.execution.count"
    }
}
