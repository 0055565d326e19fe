package com.solnotor.health_dart

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

open class ApiMessageCodec : StandardMessageCodec() {
  /**
   * Each tag here must match the byte writeValue writes for the same type, or values decode as the wrong
   * class. Tags above 127 become negative bytes through toByte, matching the low 8 bits
   * stream.write emits.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A null payload yields null; an unknown raw also yields null via fromRaw. A non-number
        // payload throws here, unlike the list branches.
        return (readValue(buffer) as Number?)?.let {
          ApiSampleType.fromRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          AuthorizationStatus.fromRaw(it.toInt())
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          WorkoutActityType.fromRaw(it.toInt())
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          BackgroundFrequency.fromRaw(it.toInt())
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          Gender.fromRaw(it.toInt())
        }
      }
      134.toByte() -> {
        // as? turns a non-list payload into null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiQuantitySample.fromList(it)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiDevice.fromList(it)
        }
      }
      136.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiWorkoutSample.fromList(it)
        }
      }
      137.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiWorkoutStatistics.fromList(it)
        }
      }
      138.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiWorkoutLocation.fromList(it)
        }
      }
      139.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiWorkoutHrSample.fromList(it)
        }
      }
      140.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ApiUserCharacteristics.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * The tag byte goes first so readValueOfType can pick the decoder before reading the payload; enums travel as
   * their raw number, classes as their toList.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is ApiSampleType -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is AuthorizationStatus -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is WorkoutActityType -> {
        stream.write(131)
        writeValue(stream, value.raw)
      }
      is BackgroundFrequency -> {
        stream.write(132)
        writeValue(stream, value.raw)
      }
      is Gender -> {
        stream.write(133)
        writeValue(stream, value.raw)
      }
      is ApiQuantitySample -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is ApiDevice -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is ApiWorkoutSample -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      is ApiWorkoutStatistics -> {
        stream.write(137)
        writeValue(stream, value.toList())
      }
      is ApiWorkoutLocation -> {
        stream.write(138)
        writeValue(stream, value.toList())
      }
      is ApiWorkoutHrSample -> {
        stream.write(139)
        writeValue(stream, value.toList())
      }
      is ApiUserCharacteristics -> {
        stream.write(140)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
