package app.contract;

/**
 * The invocable side of a Subject. Subject and its callers use no member of it.
 */
public interface Invocable {
}
