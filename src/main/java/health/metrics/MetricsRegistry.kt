/*
 * Maps each of three record classes to a MetricTriple built from three members read from that
 * class, so callers can look up a type's metrics by its KClass.
 */
package health.metrics

import kotlin.reflect.KClass
import y3.l_2
import y3.t0_2
import y3.y0_2
import y3.z0_2

/**
 * Aggregate metrics for each supported series record type.
 */
object MetricsRegistry {

    val metricsByType: Map<KClass<out t0_2<Any>>, MetricTriple<out Comparable<*>>> = mapOf(
        l_2::class to MetricTriple(l_2.i, l_2.j, l_2.k),
        y0_2::class to MetricTriple(y0_2.i, y0_2.j, y0_2.k),
        z0_2::class to MetricTriple(z0_2.h, z0_2.i, z0_2.j),
    )
}
