package app.contract;

import kotlin.Function;

/**
 * Joins Invocable and Function and declares nothing of its own.
 */
public interface Subject extends Invocable, Function {
}
