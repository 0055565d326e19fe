package app.serial

import encoding.CompositeDecoder
import encoding.Encoder
import polymorphic.AbstractPolymorphicSerializer
import polymorphic.throwUnknownSerialName
import polymorphic.throwUnregisteredClass

/**
 * Returns the deserializer found for [serialName]; throws when none is found.
 */
fun <T> AbstractPolymorphicSerializer<T>.findDeserializer(decoder: CompositeDecoder, serialName: String?): SerialLoader<T> {
    // A null serialName is passed through, and the throw helper receives it for reporting.
    return findDeserializerOrNull(decoder, serialName)
        ?: throwUnknownSerialName(serialName, baseClass)
}

/**
 * Returns the serializer found for the runtime class of [value]; throws when
 * none is found.
 */
fun <T : Any> AbstractPolymorphicSerializer<T>.findSerializer(encoder: Encoder, value: T): SerialSaver<T> {
    // Lookup uses the runtime class of value, not the static type T.
    return findSerializerOrNull(encoder, value)
        ?: throwUnregisteredClass(value::class, baseClass)
}
