package com.example.technogymapp.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object LifestyleSyncLauncher {
    /** Enqueues the lifestyle sync unless one is already waiting or running. */
    fun start(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            LifestyleSyncWorker.NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<LifestyleSyncWorker>().build()
        )
    }
}
