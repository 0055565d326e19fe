package util.comparison

/**
 * Returns the larger of two values; returns [a] when they are equal.
 */
public inline fun <T : Comparable<T>> maxOf(a: T, b: T): T {
    // Ties keep a, so equal but distinct objects return the first argument.
    return if (a >= b) a else b
}

/**
 * Returns the smaller of two values; returns [a] when they are equal.
 */
public inline fun <T : Comparable<T>> minOf(a: T, b: T): T {
    return if (a <= b) a else b
}
