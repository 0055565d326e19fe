package reflect

/**
 * Represents a property without a receiver, read with [get].
 *
 * @param V The type of value that the getter returns.
 */
interface PropertyGetter<V> : PropertyRef<V>, () -> V {
  /**
   * Reads the value with no receiver, like the inherited no-argument invoke.
   */
  fun get(): V
}
