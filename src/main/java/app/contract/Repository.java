/*
 * Keyed ValueSource that is also a DiagnosticSink and exposes a Delegate.
 */
package app.contract;

import diagnostics.DiagnosticSink;

public interface Repository extends ValueSource, DiagnosticSink {
   Delegate delegate();

   Object get(Object key);

   public interface Delegate extends Subject, DiagnosticSink {
   }
}
