// Stand-in for the Flutter engine's BinaryMessenger (the engine can't be had here). Messages are plain Java
// objects (MethodCall, a reply envelope, an event), not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface TaskQueue {
    }

    final class TaskQueueOptions {
        private boolean isSerial = true;

        public TaskQueueOptions setIsSerial(boolean isSerial) {
            this.isSerial = isSerial;
            return this;
        }

        public boolean getIsSerial() {
            return isSerial;
        }
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    /** Registers the platform side's handler of a channel, run on the main thread or on the given queue. */
    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);

    /** Sends a message from the platform side to the Dart side of a channel. */
    void send(String channel, Object message, BinaryReply callback);
}
