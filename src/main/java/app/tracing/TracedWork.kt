/*
 * Runs a block on an executor and reports the outcome through both a LiveData state and a
 * ListenableFuture, returned together as a TracedWorkHandle. startTracedWork builds both,
 * getFuture calls runOnExecutor, and runTraced does the work on the executor thread. When tracing
 * is enabled, runTraced wraps the block in a trace section.
 */
package app.tracing

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/**
 * Start work on the executor that emits trace sections when tracing is enabled and publishes state transitions.
 */
fun startTracedWork(
        tracer: Tracer,
        label: String,
        executor: Executor,
        block: () -> Unit
): Work {
    // Observers see loading until the block finishes.
    val state = MutableLiveData<Work.State>(Work.loading)

    // getFuture calls this lambda right away, so the work is queued before startTracedWork
    // returns.
    val future: ListenableFuture<Work.State.Success> =
            CallbackToFutureAdapter.getFuture { completer ->
                runOnExecutor(executor, tracer, label, block, state, completer)
            }

    return TracedWorkHandle(state, future)
}

fun runOnExecutor(
        executor: Executor,
        tracer: Tracer,
        label: String,
        block: () -> Unit,
        state: MutableLiveData<Work.State>,
        completer: CallbackToFutureAdapter.Completer<Work.State.Success>
) {
    executor.execute { runTraced(tracer, label, block, state, completer) }
}

fun runTraced(
        tracer: Tracer,
        label: String,
        block: () -> Unit,
        state: MutableLiveData<Work.State>,
        completer: CallbackToFutureAdapter.Completer<Work.State.Success>
) {
    // Snapshot once to avoid partial start/end mismatches if flag flips mid-call
    val enabled = tracer.isEnabled()
    try {
        if (enabled) tracer.beginSection(label)
        try {
            block()
            val success = Work.success
            // postValue is used because this runs off the main thread; observers get the value
            // later.
            state.postValue(success)
            completer.set(success)
        } catch (throwable: Throwable) {
            // Catching Throwable means errors also fail both the state and the future, and nothing
            // is rethrown to the executor.
            state.postValue(Work.State.Failure(throwable))
            completer.setException(throwable)
        }
    } finally {
        // Uses the snapshot so endSection runs exactly when beginSection was attempted, even if
        // the block or beginSection threw.
        if (enabled) tracer.endSection()
    }
}
