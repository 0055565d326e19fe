// Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart.DartExecutor): the host end of
// the engine's message bus. Dart can't run here, so its end is getDartSide(), another messenger
// joined to this one: what one end sends reaches the handler the other end set for that channel,
// and the reply comes back (null where no handler is set).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart end of the bus, which the example and the tests play. */
    public BinaryMessenger getDartSide() {
        return peer;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (peer.handlers) {
            handler = peer.handlers.get(channel);
        }
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message, answer -> {
            if (answer != null) {
                answer.rewind();
            }
            reply.reply(answer);
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
