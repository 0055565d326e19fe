package reflect

/**
 * Casts [value] to {T} or throw {ClassCastException}.
 *
 * @receiver [TypedClassRef] of type {T} used for casting.
 * @param T The class type of the cast.
 * @param value The value to cast.
 * @return [value] cast to {T}.
 */
inline fun <T> TypedClassRef<T>.castTo(value: Any?): T {
      if (!isInstance(value)) {
      throw ClassCastException("Value cannot be cast to ${getTypeName()}")
    }

  // Unchecked cast; it holds only because the isInstance check above threw otherwise.
  return value as T
}
