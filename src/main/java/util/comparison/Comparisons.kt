package util.comparison

/**
 * Compares two nullable values using their natural order, treating `null` as less than any
 * non-null value.
 */
public inline fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    // Identical references, including two nulls, compare equal before any null check.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    // Throws ClassCastException when the two types cannot compare.
    return (a as Comparable<Any>).compareTo(b)
}

public fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
    return NaturalOrderComparator as Comparator<T>
}
