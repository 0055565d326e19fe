package app.serial

import descriptors.SerialDescriptor

/**
 * Serializer that can both encode and decode values of type `T`.
 */
interface SerialCodec<T> : SerialSaver<T>, SerialLoader<T> {
    /**
     * Descriptor of the serialized form.
     */
    override val descriptor: SerialDescriptor
}
