package reflect

/**
 * Defines a property with two receiver types.
 *
 * @param D The receiver type of first receiver object for the property.
 * @param E The receiver type of second receiver object for the property.
 * @param V Value returned by [callWith].
 */
interface TwoReceiverProperty<D, E, V> : PropertyRef<V>, (D, E) -> V {
  /**
   * The returned getter is itself callable with the same two receivers, in order.
   */
  fun getGetter(): TwoReceiverGetter<D, E, V>
  /**
   * receiver1 is of type D and receiver2 of type E, in that order.
   */
  fun callWith(receiver1: D, receiver2: E): V
  
  /**
   * Defines a function that gets its reference from two receiver objects.
   *
   * @param D  Indicates where the property is accessed for a type D.
   * @param E  Indicates where the property is accessed for a type E.
   * @param V The function's return type.
   */
  interface TwoReceiverGetter<D, E, V> : FunctionModifiers<V>, (D, E) -> V
}
