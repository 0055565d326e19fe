package reflect

/**
 * Defines a property with a receiver type.
 *
 * @param T The type of receiver of the callable.
 * @param V Value returned by [get].
 */
interface ReceiverProperty<T, V> : PropertyRef<V>, (T) -> V {
  /** Returns the property getter. */
  fun getGetter(): ReceiverGetter<T, V>
  /**
   * Gets the property value.
   *
   * @param receiver the receiver.
   */
  fun get(receiver: T): V

  /**
   * Defines a function that gets its property from a receiver.
   *
   * @param T Indicates that this is a property factory for a type T.
   * @param V The function's return type.
   */
  interface ReceiverGetter<T, V> : FunctionModifiers<V>, (T) -> V
}
