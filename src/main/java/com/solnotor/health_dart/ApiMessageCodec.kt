package com.solnotor.health_dart

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import xh.o_2

open class ApiMessageCodec : o_2() {
  /**
   * Each tag here must match the byte p writes for the same type, or values decode as the wrong
   * class. Tags above 127 become negative bytes through toByte, matching the low 8 bits
   * stream.write emits.
   */
  override fun g(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A null payload yields null; an unknown raw also yields null via fromRaw. A non-Long
        // payload throws here, unlike the list branches.
        return (f(buffer) as Long?)?.let {
          ApiSampleType.fromRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (f(buffer) as Long?)?.let {
          AuthorizationStatus.fromRaw(it.toInt())
        }
      }
      131.toByte() -> {
        return (f(buffer) as Long?)?.let {
          WorkoutActityType.fromRaw(it.toInt())
        }
      }
      132.toByte() -> {
        return (f(buffer) as Long?)?.let {
          BackgroundFrequency.fromRaw(it.toInt())
        }
      }
      133.toByte() -> {
        return (f(buffer) as Long?)?.let {
          Gender.fromRaw(it.toInt())
        }
      }
      134.toByte() -> {
        // as? turns a non-list payload into null instead of throwing.
        return (f(buffer) as? List<Any?>)?.let {
          ApiQuantitySample.fromList(it)
        }
      }
      135.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiDevice.fromList(it)
        }
      }
      136.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiWorkoutSample.fromList(it)
        }
      }
      137.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiWorkoutStatistics.fromList(it)
        }
      }
      138.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiWorkoutLocation.fromList(it)
        }
      }
      139.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiWorkoutHrSample.fromList(it)
        }
      }
      140.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ApiUserCharacteristics.fromList(it)
        }
      }
      else -> super.g(type, buffer)
    }
  }
  /**
   * The tag byte goes first so g can pick the decoder before reading the payload; enums travel as
   * their raw number, classes as their toList.
   */
  override fun p(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is ApiSampleType -> {
        stream.write(129)
        p(stream, value.raw)
      }
      is AuthorizationStatus -> {
        stream.write(130)
        p(stream, value.raw)
      }
      is WorkoutActityType -> {
        stream.write(131)
        p(stream, value.raw)
      }
      is BackgroundFrequency -> {
        stream.write(132)
        p(stream, value.raw)
      }
      is Gender -> {
        stream.write(133)
        p(stream, value.raw)
      }
      is ApiQuantitySample -> {
        stream.write(134)
        p(stream, value.toList())
      }
      is ApiDevice -> {
        stream.write(135)
        p(stream, value.toList())
      }
      is ApiWorkoutSample -> {
        stream.write(136)
        p(stream, value.toList())
      }
      is ApiWorkoutStatistics -> {
        stream.write(137)
        p(stream, value.toList())
      }
      is ApiWorkoutLocation -> {
        stream.write(138)
        p(stream, value.toList())
      }
      is ApiWorkoutHrSample -> {
        stream.write(139)
        p(stream, value.toList())
      }
      is ApiUserCharacteristics -> {
        stream.write(140)
        p(stream, value.toList())
      }
      else -> super.p(stream, value)
    }
  }
}
