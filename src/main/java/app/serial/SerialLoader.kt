package app.serial

import descriptors.SerialDescriptor
import encoding.Decoder

/**
 * Decoding side of a serializer.
 */
interface SerialLoader<T> {
    /**
     * Descriptor of the serialized form.
     */
    val descriptor: SerialDescriptor

    /**
     * Decodes a value from [decoder].
     */
    fun deserialize(decoder: Decoder): T
}
