// Stand-in for Flutter's EventChannel: the Dart side listens with a "listen" MethodCall and receives each event
// as a message sent on the channel.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // Any method but listen reaches onCancel, and a repeated listen doesn't cancel the
            // first one, unlike Flutter.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, event, null);
                    }

                    @Override
                    public void error(String code, String message1, Object details) {
                        messenger.send(name, new MethodChannel.Envelope(false, false, null, code, message1, details), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            // Always replies null, where Flutter can reply with an error.
            reply.reply(null);
        }, null);
    }
}
