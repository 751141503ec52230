package flutter.sharedprefs;

public final class LockHolder {
    public static final LockHolder instance = new LockHolder();
    /**
     * This field is static, so every LockHolder hands out the same lock object.
     */
    public static final Object lock = new Object();

    public final Object getLock() {
        return lock;
    }
}
