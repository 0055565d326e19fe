package app.health.platform

import androidx.health.platform.client.proto.a1_2

/**
 * Wraps a protocol buffer message; two wrappers of the same class are equal when their messages are.
 */
internal abstract class ProtoWrapper<T : a1_2> {
  abstract val proto: T

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Equality needs the same concrete class, so two different subclasses holding equal messages
    // are not equal.
    if (other == null || javaClass != other.javaClass) return false

    other as ProtoWrapper<*>

    if (proto != other.proto) return false

    return true
  }

  /**
   * Hashes only the message, which keeps the hash consistent with equals.
   */
  override fun hashCode(): Int {
    return proto.hashCode()
  }
}
