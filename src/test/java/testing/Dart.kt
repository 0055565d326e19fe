package testing

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/** Plays the Dart side of the engine's message bus, as the Flutter app would. */
class Dart(engine: FlutterEngine) {
    private val messenger = engine.dartExecutor.dartSide

    /**
     * Calls method on a method channel and returns the result once it comes; an error reply throws
     * FlutterException, and an empty reply (not implemented, or no handler) returns NOT_IMPLEMENTED.
     */
    fun invoke(channel: String, method: String, arguments: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE): Any? =
        start(channel, method, arguments, codec)()

    /** Sends the call now; the returned function waits for its result as invoke does. */
    fun start(channel: String, method: String, arguments: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE): () -> Any? {
        val reply = AtomicReference<List<ByteBuffer?>>()
        messenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { reply.set(listOf(it)) }
        return {
            awaitTrue("$channel $method replies") { reply.get() != null }
            val envelope = reply.get().single()
            if (envelope == null) NOT_IMPLEMENTED else codec.decodeEnvelope(envelope)
        }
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

    fun cancel(channel: String, codec: MethodCodec = StandardMethodCodec.INSTANCE) {
        invoke(channel, "cancel", null, codec)
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
