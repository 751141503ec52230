package app.contract;

/**
 * The value-source side of a Repository. Repository and its callers use no member of it.
 */
public interface ValueSource {
}
