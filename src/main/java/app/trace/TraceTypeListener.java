/*
 * Callback receiving a key and its newly changed string value.
 */
package app.trace;

public interface TraceTypeListener {
    void onValueChanged(String key, String value);
}
