package testing

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer

/** Plays the Dart side of the engine's message bus, as the Flutter app would. */
class Dart(engine: FlutterEngine) {
    private val messenger = engine.dartExecutor.dartSide

    /**
     * Calls method on a method channel and returns the result once it comes; an error reply throws
     * FlutterException, and an empty reply (not implemented, or no handler) returns NOT_IMPLEMENTED.
     */
    fun invoke(channel: String, method: String, arguments: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE): Any? {
        val envelope = awaitCallback<ByteBuffer?> { done ->
            messenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments)), done)
        }
        return if (envelope == null) NOT_IMPLEMENTED else codec.decodeEnvelope(envelope)
    }

    /** Listens to an event channel; the returned list fills with the events as they come. */
    fun listen(channel: String, codec: MethodCodec = StandardMethodCodec.INSTANCE): List<Any?> {
        val events = mutableListOf<Any?>()
        messenger.setMessageHandler(channel) { message, reply ->
            events.add(message?.let { codec.decodeEnvelope(it) })
            reply.reply(null)
        }
        invoke(channel, "listen", null, codec)
        return events
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
