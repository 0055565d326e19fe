/*
 * Runs the lifestyle sync once through its launcher on a synchronous WorkManager and checks what
 * the finished work reports. Two providers are installed, but only one is authorized and fed step
 * samples. The output therefore holds a step sum for the readable provider and zero for the other,
 * and a shared-preferences counter records the single run.
 */
package com.example.technogymapp.sync

import android.app.Activity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.solnotor.sdk.lifestyle.LifestyleType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.awaitCallback
import testing.awaitTrue
import testing.insertSamsungSteps
import testing.installPackage
import testing.signInToGoogleFit

@RunWith(RobolectricTestRunner::class)
class LifestyleSyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun awaitFinished(): WorkInfo {
        // The sync is unique work, so exactly one WorkInfo is expected under its name; it is read
        // again on each poll.
        val workInfo = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(LifestyleSyncWorker.NAME).get().single() }
        awaitTrue("sync finishes") { workInfo().state.isFinished }
        return workInfo()
    }

    @Test
    fun theLaunchedSyncCountsItsRunAndSumsTheLastDaysStepsOfEachProviderThatCanRead() {
        context.installPackage("com.sec.android.app.shealth")
        // Google Fit is signed in, but activity recognition is refused: it can't read from here.
        context.installPackage("com.google.android.apps.fitness")
        context.signInToGoogleFit()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        awaitCallback { done -> LifestyleType.SamsungHealth.worker.requestAuthorization(activity, done) }
        val now = System.currentTimeMillis()
        // The samples from one and two hours ago sum to 1200 + 300 = 1500; the one from three days
        // ago falls outside the last day and is left out.
        context.insertSamsungSteps(now - 3_600_000, 1_200)
        context.insertSamsungSteps(now - 7_200_000, 300)
        context.insertSamsungSteps(now - 3 * 86_400_000L, 5_000)
        // The synchronous executor runs work on the enqueuing thread, and it must be in place
        // before the launcher enqueues.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        LifestyleSyncLauncher.start(context)

        val info = awaitFinished()
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(1_500, info.outputData.getInt("shealth", -1))
        // The "googlefit" key holds 0 rather than the -1 default, so a provider that can't read
        // still writes its key.
        assertEquals(0, info.outputData.getInt("googlefit", -1))
        assertEquals(1, context.getSharedPreferences("com.solnotor.tgapp.lifestylebgsync", 0).getInt("worker.execution.count", 0))
    }
}
