package diagnostics;

/**
 * The sink side of app.contract.Repository and its Delegate. They and their callers use no member of it.
 */
public interface DiagnosticSink {
}
