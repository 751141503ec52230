package app.contract;

import core.FunctionMarker;

/**
 * Joins Invocable and FunctionMarker and declares nothing of its own.
 */
public interface Subject extends Invocable, FunctionMarker {
}
