/*
 * Runs serialized layout requests as WorkManager background work. enqueue stores a request as
 * bytes under the "request" input key, the worker parses those bytes when it is constructed, and
 * doWork runs the branch of the first check that passes. Most branches load an action class by
 * name and call it with the widget ids or arguments carried by the request. The companion's
 * helpers convert Bundles to and from byte arrays through a Parcel.
 */
package androidx.glance.appwidget

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import androidx.core.os.bundleOf
import androidx.glance.appwidget.action.ActionCallbackBroadcastReceiver
import androidx.glance.appwidget.proto.LayoutProto
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import actions.ActionParameters
import constraints.Constraints
import widgets.ActionArgs
import widgets.AppWidgetUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.TimeUnit

/**
 * A Worker that executes the [LayoutProto.AsyncRequest] passed in its input data.
 */
internal class AsyncRequestWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Runs doWork on the Default dispatcher instead of the CoroutineWorker default.
     */
    override val coroutineContext = Dispatchers.Default

    /**
     * Parsed once per worker instance from the bytes that enqueue wrote under "request".
     */
    private val request = LayoutProto.AsyncRequest.parseFrom(params.inputData.getByteArray("request"))

    override suspend fun doWork(): Result = coroutineScope {
        // The checks are tried in order and only the first match runs; if none match, the worker
        // still returns success.
        if (request.k0()) {
            val name = request.e0().a0()
            // If the class is not an a_2, the worker returns success without running anything, so
            // the work is not retried.
            val action = instantiateAction(name) ?: return@coroutineScope Result.success()
            val appWidgetIds = request.e0().Y().toIntArray()
            action.h(this, applicationContext, appWidgetIds)
        } else if (request.f0()) {
            val name = request.a0().a0()
            val action = instantiateAction(name) ?: return@coroutineScope Result.success()
            val appWidgetIds = request.a0().Y().toIntArray()
            action.e(this, applicationContext, appWidgetIds)
        } else if (request.g0()) {
            val name = request.b0().a0()
            val action = instantiateAction(name) ?: return@coroutineScope Result.success()
            action.f(
                this,
                applicationContext,
                request.b0().Y(),
                request.b0().X()
            )
        } else if (request.j0()) {
            val actionCallback = request.d0()
            // This branch needs no class lookup; the parameters are rebuilt from bytes through
            // toActionParameters.
            androidx.glance.appwidget.action.a_2.a.a(
                applicationContext,
                actionCallback.Z(),
                ActionArgs(actionCallback.Y()),
                actionCallback.X().v().toActionParameters()
            )
        } else if (request.h0()) {
            val updater = AppWidgetUpdater(applicationContext)
            updater.update()
        } else if (request.i0()) {
            val name = request.c0().a0()
            val action = instantiateAction(name) ?: return@coroutineScope Result.success()
            action.g(
                this,
                applicationContext,
                request.c0().X(),
                request.c0().Y().v().unmarshallBundle()
            )
        }
        // Every path that completes reports success.
        Result.success()
    }

    internal companion object Helpers {

        fun ByteArray.toActionParameters(): ActionParameters {
            // The bytes are first rebuilt into a Bundle, then handed to the receiver's converter.
            return ActionCallbackBroadcastReceiver.a.a(unmarshallBundle())
        }

        /**
         * Unmarshall a serialized bundle
         */
        fun ByteArray.unmarshallBundle(): Bundle {
            val parcel = Parcel.obtain()
            parcel.unmarshall(this, 0, this.size)
            // unmarshall leaves the read position at the end of the data, so it must be rewound or
            // createFromParcel would read from the end.
            parcel.setDataPosition(0)
            val copy = Bundle.CREATOR.createFromParcel(parcel)
            // The Parcel is recycled only after the Bundle has been read out of it.
            parcel.recycle()
            return copy
        }

        /**
         * Instantiate the action class with the given class [name], or null if it is of another type.
         */
        private fun instantiateAction(name: String): a_2? {
            // Class.forName throws for an unknown name, and the class needs a no-argument
            // constructor; as? yields null for any other type.
            return Class.forName(name).getDeclaredConstructor().newInstance() as? a_2
        }

        /**
         * Enqueue a unique, long-delayed [AsyncRequestWorker] with the given [WorkManager].
         */
        fun scheduleUpdates(workManager: WorkManager) {
            // KEEP ignores this request while unique work with the same name is pending, so
            // repeated calls do not stack; the delay is 10 * 365 = 3650 days.
            workManager
                .enqueueUniqueWork(
                    "updateRequestWorkerKeepEnabled",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<AsyncRequestWorker>()
                        .setInitialDelay(10 * 365, TimeUnit.DAYS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiresBatteryNotLow(true)
                                .build()
                        )
                        .build()
                )
        }

        /**
         * Enqueue a [LayoutProto.AsyncRequest] to have a corresponding [AsyncRequestWorker] run.
         */
        fun enqueue(context: Context, request: LayoutProto.AsyncRequest) {
            val workManager = WorkManager.getInstance(context)
            val workRequest = OneTimeWorkRequestBuilder<AsyncRequestWorker>()
                .setInputData(Data.Builder().putByteArray("request", request.toByteArray()).build())
            // Each request is enqueued as separate, non-unique work.
            workManager.enqueue(workRequest.build())
            // Called after every enqueue; under KEEP this has no effect while the earlier delayed
            // work is still pending.
            scheduleUpdates(workManager)
        }

        /**
         * Marshall a Bundle into a ByteArray
         */
        fun Bundle.marshallBundle(): ByteArray {
            val parcel = Parcel.obtain()
            this.writeToParcel(parcel, 0)
            // Reads back the bytes that writeToParcel just wrote; unmarshallBundle reverses this.
            val bytes = parcel.marshall()
            parcel.recycle()
            return bytes
        }

        /**
         * Marshall the parameters, keyed by name, into a nested bundle.
         */
        internal fun ActionParameters.marshalParameters(): ByteArray {
            val parameters =
                this.asMap().map { (key, value) -> key.name to value }
            // For example, a parameter named count with value 3 becomes an inner bundle {count=3}
            // stored under "ActionCallbackBroadcastReceiver:parameters".
            val bundle = bundleOf(
                "ActionCallbackBroadcastReceiver:parameters" to bundleOf(*parameters.toTypedArray())
            )
            return bundle.marshallBundle()
        }
    }
}
