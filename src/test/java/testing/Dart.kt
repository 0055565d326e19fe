package testing

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMessageCodec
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
        val reply = AtomicReference<List<ByteBuffer?>>(emptyList())
        messenger.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { answer -> reply.updateAndGet { it + listOf(answer) } }
        return {
            awaitTrue("$channel $method replies") { reply.get().isNotEmpty() }
            // A call is answered once, as Flutter's messenger requires.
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

    /** Sends a message on a basic message channel (Pigeon) and returns the decoded reply once it comes. */
    fun send(channel: String, message: Any?, codec: MessageCodec<Any?> = StandardMessageCodec.INSTANCE): Any? =
        startSend(channel, message, codec)()

    /** Sends the message now; the returned function waits for its reply as send does. */
    fun startSend(channel: String, message: Any?, codec: MessageCodec<Any?> = StandardMessageCodec.INSTANCE): () -> Any? {
        val reply = AtomicReference<List<Any?>>()
        messenger.send(channel, codec.encodeMessage(message)) { reply.set(listOf(codec.decodeMessage(it))) }
        return {
            awaitTrue("$channel replies") { reply.get() != null }
            reply.get().single()
        }
    }

    /** Answers the host's messages on a basic message channel; the returned list fills with them. */
    fun receive(channel: String, codec: MessageCodec<Any?> = StandardMessageCodec.INSTANCE, answer: Any? = emptyList<Any?>()): List<Any?> {
        val messages = mutableListOf<Any?>()
        messenger.setMessageHandler(channel) { message, reply ->
            messages.add(codec.decodeMessage(message))
            reply.reply(codec.encodeMessage(answer))
        }
        return messages
    }

    fun cancel(channel: String, codec: MethodCodec = StandardMethodCodec.INSTANCE) {
        invoke(channel, "cancel", null, codec)
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
