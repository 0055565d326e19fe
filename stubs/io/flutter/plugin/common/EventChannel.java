// Stand-in for Flutter's embedding (io.flutter.plugin.common.EventChannel): Dart's "listen" and
// "cancel" calls reach the stream handler, and each event goes back to Dart on the channel name as
// a success or error envelope.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if (call.method.equals("listen")) {
                    // Unlike Flutter, a second listen does not cancel the first stream, and the
                    // sink keeps sending after cancel. This sink also has no endOfStream.
                    handler.onListen(call.arguments, new EventSink() {
                        @Override
                        public void success(Object event) {
                            messenger.send(name, codec.encodeSuccessEnvelope(event));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                        }
                    });
                } else if (call.method.equals("cancel")) {
                    // This calls onCancel and succeeds even with no stream listening, where
                    // Flutter replies an error and leaves the handler alone.
                    handler.onCancel(call.arguments);
                } else {
                    reply.reply(null);
                    return;
                }
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
