/*
 * Single-method callback that maps a raw Map to an int result.
 */
package app.trace;

import java.util.Map;

public interface TraceMapResolver {
    int resolve(Map map);
}
