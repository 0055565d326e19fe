/*
 * Looks up a TypedClassRef's name in dataTypeNames and wraps that name in an r_2 built through a0
 * and E.
 */
package norvorix

import androidx.health.platform.client.proto.r_2
import reflect.TypedClassRef
import y3.q0_2

internal fun TypedClassRef<out q0_2>.toProtoDataType(): r_2 =
  r_2.a0().E(this.toDataTypeName()).build()

/**
 * Any type missing from dataTypeNames throws UnsupportedOperationException.
 */
internal fun TypedClassRef<out q0_2>.toDataTypeName(): String {
    return dataTypeNames[this] ?: throw UnsupportedOperationException("Not supported yet: $this")
}
