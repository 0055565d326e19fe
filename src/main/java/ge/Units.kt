package ge

/** Metres to miles. */
fun Double.toMiles(): Double = this / 1609.344
