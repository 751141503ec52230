// Stand-in for the Flutter engine's messenger (DartExecutor). It carries calls both ways: a caller playing the
// Dart side sends with dartSend and reads what the plugins sent to Dart with messagesToDart.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DartExecutor implements BinaryMessenger {
    private static final class Queue implements TaskQueue {
        final ExecutorService executor;

        Queue(boolean serial) {
            executor = serial ? Executors.newSingleThreadExecutor() : Executors.newCachedThreadPool();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> toDart = new ConcurrentHashMap<>();

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new Queue(options.getIsSerial());
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
            queues.remove(channel);
            return;
        }
        handlers.put(channel, handler);
        if (taskQueue != null) {
            queues.put(channel, (Queue) taskQueue);
        } else {
            queues.remove(channel);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        // Calls to Dart are only recorded here and the callback gets null at once; the real
        // executor passes the message to Dart and replies later with Dart's answer.
        toDart.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(message);
        if (callback != null) {
            callback.reply(null);
        }
    }

    /** The Dart side sends a message to the platform handler of a channel; no handler replies null. */
    public void dartSend(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        Runnable run = () -> handler.onMessage(message, reply);
        Queue queue = queues.get(channel);
        if (queue != null) {
            queue.executor.execute(run);
        } else {
            mainHandler.post(run);
        }
    }

    /** What the platform side has sent to the Dart side of a channel, oldest first. */
    public List<Object> messagesToDart(String channel) {
        List<Object> messages = toDart.get(channel);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    /** The channels that have a platform handler. */
    public Set<String> channels() {
        return new TreeSet<>(handlers.keySet());
    }
}
