/*
 * Single-method callback that delivers three string values as one result.
 */
package app.trace;

public interface RecordCallback {
    void onResult(String first, String second, String third);
}
