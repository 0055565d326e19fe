package app.serial

import descriptors.SerialDescriptor
import encoding.Encoder

/**
 * Encoding side of a serializer.
 */
interface SerialSaver<T> {
    /**
     * Descriptor of the serialized form.
     */
    val descriptor: SerialDescriptor

    /**
     * Encodes [value] with [encoder].
     */
    fun serialize(encoder: Encoder, value: T)
}
