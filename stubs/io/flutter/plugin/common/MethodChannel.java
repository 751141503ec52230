// Stand-in for Flutter's MethodChannel over the stand-in messenger. A reply reaches the Dart side as an Envelope.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** What the Dart side receives for a call: a success value, an error, or "not implemented". */
    public static final class Envelope {
        public final boolean success;
        public final boolean notImplemented;
        public final Object result;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        Envelope(boolean success, boolean notImplemented, Object result, String code, String message, Object details) {
            this.success = success;
            this.notImplemented = notImplemented;
            this.result = result;
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
        }

        @Override
        public String toString() {
            return success ? "success(" + result + ")" : notImplemented ? "notImplemented" : "error(" + errorCode + ", " + errorMessage + ")";
        }
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    /**
     * The codec argument is ignored here.
     */
    public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(new Envelope(true, false, value, null, null, null));
                }

                @Override
                public void error(String code, String message1, Object details) {
                    reply.reply(new Envelope(false, false, null, code, message1, details));
                }

                @Override
                public void notImplemented() {
                    // Flutter replies null for notImplemented, which Dart reads as a missing
                    // plugin; here it is an Envelope.
                    reply.reply(new Envelope(false, true, null, null, null, null));
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // The details stay null here, where Flutter puts the exception's stack trace in
                // them.
                result.error("error", e.getMessage(), null);
            }
        }, taskQueue);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }
}
