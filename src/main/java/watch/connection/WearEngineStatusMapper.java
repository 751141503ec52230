/*
 * Stateless singleton that turns Wear Engine outcomes into the short state and category strings
 * the plugin reports, and builds the maps sent back with them. Connection codes and collected
 * states are reduced to one of four state names. Errors become a category plus a detail map, and
 * buildStateReport wraps a state, its check time and its diagnostics into one ordered map.
 */
package watch.connection;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.common.WearEngineErrorCode;

import java.util.List;
import java.util.Map;

/** Maps Huawei Wear Engine errors and connection codes to app-level state strings. */
public final class WearEngineStatusMapper {
    public final static WearEngineStatusMapper INSTANCE = new WearEngineStatusMapper();

    /**
     * Scans the fixed order connected, watch_app_not_running, watch_app_not_installed,
     * p2p_unavailable and returns the first state in that order that appears in the list. For
     * example, ["p2p_unavailable", "connected"] yields connected. An empty list, or one that holds
     * only unknown strings, yields p2p_unavailable.
     */
    public String pickConnectionState(List<String> states) {
        Intrinsics.checkNotNullParameter(states, "states");
        String[] precedence = new String[]{"connected", "watch_app_not_running", "watch_app_not_installed", "p2p_unavailable"};
        // First state in precedence order that was reported
        for (Object candidate : CollectionsKt.listOf(precedence)) {
            String state = (String) candidate;
            if (states.contains(state)) {
                return state;
            }
        }
        return "p2p_unavailable";
    }

    public String errorCategory(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // An error that is not a WearEngineException has no code and falls through to
        // query_failed, as does any code not listed below.
        Integer code = error instanceof WearEngineException ? ((WearEngineException) error).getErrorCode() : null;
        if ((code != null && code == 2) || ((code != null && code == 3) || ((code !=null && code == 6) || ((code !=null && code == 14) || (code != null && code == 15)))))
            return "service_unavailable";
        if (code != null && code == 8)
            return "service_not_configured";
        if ((code != null && code == 7) || (code != null && code == 9))
            return "authorization_failed";
        return "query_failed";
    }

    public Map<String, Object> errorDetails(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Integer code = error instanceof WearEngineException ? ((WearEngineException) error).getErrorCode() : null;
        // The message is looked up only when there is a code; otherwise both the code and the
        // message are null in the returned map.
        String message = code != null ? WearEngineErrorCode.getErrorMsgFromCode(code) : null;
        return MapsKt.mapOf(
                TuplesKt.to("wearEngineErrorCode", code),
                TuplesKt.to("wearEngineErrorMessage", message),
                TuplesKt.to("exception", error.getClass().getSimpleName()),
                TuplesKt.to("exceptionMessage", error.getMessage()));
    }

    public String stateFromCode(int code) {
        if (code == 200) return "watch_app_not_installed";
        if (code == 201) return "watch_app_not_running";
        if (code == 202) return "connected";
        return "p2p_unavailable";
    }

    public Map<String, Object> buildStateReport(String state, long checkedAtMs, Map<String, Object> diagnostics) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(diagnostics, "diagnostics");

        // A linked map keeps the keys in the insertion order state, checkedAtMs, diagnostics when
        // it is iterated.
        return MapsKt.linkedMapOf(
                TuplesKt.to("state", state),
                TuplesKt.to("checkedAtMs", checkedAtMs),
                TuplesKt.to("diagnostics", diagnostics));
    }
}
