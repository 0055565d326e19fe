package health.metrics

import java.time.temporal.Temporal

/**
 * Marker for values bound to a [Temporal] type.
 */
interface TemporalValue<T : Temporal>
