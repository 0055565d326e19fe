/*
 * Holds one measured sample. toList flattens it to an eight-element list, and fromList rebuilds it
 * from the same positions when ApiMessageCodec reads tag 134.
 */
package com.solnotor.health_dart

data class ApiQuantitySample (
  val id: String,
  val start: Long,
  val end: Long,
  val source: String,
  val device: ApiDevice? = null,
  val type: ApiSampleType,
  val value: Double,
  val isManual: Boolean

) {
  fun toList(): List<Any?> {
    return listOf(
      id,
      start,
      end,
      source,
      device,
      type,
      value,
      isManual
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ApiQuantitySample {
      val id = pigeonVar_list[0] as String
      val start = pigeonVar_list[1] as Long
      val end = pigeonVar_list[2] as Long
      val source = pigeonVar_list[3] as String
      // device and type arrive already decoded through the codec's own tags, so these casts only
      // check the class. A null in type, or in any other non-null field, throws.
      val device = pigeonVar_list[4] as ApiDevice?
      val type = pigeonVar_list[5] as ApiSampleType
      val value = pigeonVar_list[6] as Double
      val isManual = pigeonVar_list[7] as Boolean
      return ApiQuantitySample(id, start, end, source, device, type, value, isManual)
    }
  }
}
