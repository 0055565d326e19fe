package app.serial

import descriptors.SerialDescriptor
import polymorphic.AbstractPolymorphicSerializer

/**
 * Serializer without a usable descriptor: reading [descriptor] throws
 * [NullPointerException].
 */
class PlaceholderSerializer<T> : AbstractPolymorphicSerializer<T>() {
    /**
     * Any caller that reads descriptor fails here, even just to inspect it.
     */
    override val descriptor: SerialDescriptor
        get() = throw NullPointerException()
}
