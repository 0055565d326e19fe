/*
 * Holds an optional date of birth and gender, packed into a two-element list for ApiMessageCodec
 * tag 140. Either entry may be null.
 */
package com.solnotor.health_dart

data class ApiUserCharacteristics (
  val dateOfBirth: Long? = null,
  val gender: Gender? = null

) {
  fun toList(): List<Any?> {
    return listOf(
      dateOfBirth,
      gender
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ApiUserCharacteristics {
      val dateOfBirth = pigeonVar_list[0] as Long?
      val gender = pigeonVar_list[1] as Gender?
      return ApiUserCharacteristics(dateOfBirth, gender)
    }
  }
}
