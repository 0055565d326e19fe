/*
 * Holds an optional device name and manufacturer, converted to and from a two-element list whose
 * order ApiMessageCodec relies on under tag 135.
 */
package com.solnotor.health_dart

data class ApiDevice (
  val name: String? = null,
  val manufacturer: String? = null

) {
  fun toList(): List<Any?> {
    return listOf(
      name,
      manufacturer
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ApiDevice {
      val name = pigeonVar_list[0] as String?
      val manufacturer = pigeonVar_list[1] as String?
      return ApiDevice(name, manufacturer)
    }
  }
}
