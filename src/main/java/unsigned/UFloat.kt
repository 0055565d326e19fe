/*
 * Wraps a Float in an inline value class ordered by Float.compareTo, which ranks NAN above
 * POS_INFINITY and -0.0 below ZERO.
 */
package unsigned

@JvmInline
value class UFloat(val value: Float) : Comparable<UFloat> {
  override fun compareTo(other: UFloat): Int = value.compareTo(other.value)

  companion object {
    val ZERO: UFloat = UFloat(+0.0f)
    val POS_INFINITY: UFloat = UFloat(Float.POSITIVE_INFINITY)
    val NAN: UFloat = UFloat(Float.NaN)
  }
}
