/*
 * Holds one echo request that has been sent and is waiting for its answer: its id, the echoed
 * value, its start time, the send result code, a timeout task and the Flutter result to complete.
 * Only the send result code can change after construction. Equality and hashing cover all six
 * fields, and the Runnable and result are compared with their own equals.
 */
package watch.connection;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

/** An echo request that is still waiting for its result. */
public final class PendingEchoRequest {
    public final String requestId;
    public final int value;
    public final long startedAtMs;
    /**
     * Can be updated through setSendResultCode after construction; doing so changes equals and
     * hashCode, so the request should not be changed while it is held in a hash-based collection.
     */
    public int sendResultCode;
    /**
     * Stored only; this class never schedules, runs or cancels the task.
     */
    public final Runnable timeout;
    public final MethodChannel.Result result;

    public PendingEchoRequest(String requestId, int value, long startedAtMs, int sendResultCode, Runnable timeout, MethodChannel.Result result) {
        // A null id, timeout or result throws here, before any field is set.
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(timeout, "timeout");
        Intrinsics.checkNotNullParameter(result, "result");
        this.requestId = requestId;
        this.value = value;
        this.startedAtMs = startedAtMs;
        this.sendResultCode = sendResultCode;
        this.timeout = timeout;
        this.result = result;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final int getValue() {
        return value;
    }

    public final MethodChannel.Result getResult() {
        return result;
    }

    public final int getSendResultCode() {
        return sendResultCode;
    }

    public final long getStartedAtMs() {
        return startedAtMs;
    }

    public final Runnable getTimeout() {
        return timeout;
    }

    public final void setSendResultCode(int sendResultCode) {
        this.sendResultCode = sendResultCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PendingEchoRequest)) return false;
        PendingEchoRequest pendingEchoRequest = (PendingEchoRequest) o;
        if (!Intrinsics.areEqual(requestId, pendingEchoRequest.requestId)) return false;
        if (value != pendingEchoRequest.value) return false;
        if (startedAtMs != pendingEchoRequest.startedAtMs) return false;
        if (sendResultCode != pendingEchoRequest.sendResultCode) return false;
        if (!Intrinsics.areEqual(timeout, pendingEchoRequest.timeout)) return false;
        if (!Intrinsics.areEqual(result, pendingEchoRequest.result)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // requestId, timeout and result are non-null because of the constructor checks, so hashing
        // them needs no null guard.
        int result1 = requestId.hashCode();
        result1 = 31 * result1 + Integer.hashCode(value);
        result1 = 31 * result1 + Long.hashCode(startedAtMs);
        result1 = 31 * result1 + Integer.hashCode(sendResultCode);
        result1 = 31 * result1 + timeout.hashCode();
        result1 = 31 * result1 + result.hashCode();
        return result1;
    }

    @Override
    public String toString(){
        return "PendingEchoRequest(requestId=" + requestId + ", value=" + value + ", startedAtMs=" + startedAtMs  + ", sendResultCode=" + sendResultCode  + ", timeout=" + timeout  + ", result=" + result + ")";
    }
}
