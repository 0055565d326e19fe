package app.tracing

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

// Handle that bundles state updates + a future completion signal.
class TracedWorkHandle(
        val state: LiveData<Work.State>,
        val future: ListenableFuture<Work.State.Success>
) : Work
