/*
 * Forwards b to the wrapped tracker. addListener passes the tracker's result for an activity,
 * together with the executor and consumer, to collector.a, and removeListener passes the consumer
 * to collector.b.
 */
package activity.tracking

import android.app.Activity
import java.util.concurrent.Executor
import t8.f_2
import t8.j_2

class TrackerWrapper(
    private val tracker: f_2,
    private val collector: r8.a_2
) : f_2 {

    constructor(tracker: f_2) : this(tracker, r8.a_2())

    override fun b(activity: Activity): tj.e_2<j_2> {
        return tracker.b(activity)
    }

    fun addListener(activity: Activity,  executor: Executor, consumer: f2.a_2<j_2>) {
        val flow = tracker.b(activity)
        collector.a(executor, consumer, flow)
    }

    fun removeListener(consumer: f2.a_2<j_2>) {
        collector.b(consumer)
    }
}
