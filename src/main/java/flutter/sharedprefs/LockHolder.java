package flutter.sharedprefs;

public final class LockHolder {
    public static final LockHolder instance = new LockHolder();
    /**
     * This field is static, so every LockHolder hands out the same lock object.
     */
    public static final Object lock = new Object();

    /**
     * Static, so both LockHolder.getLock() and LockHolder.instance.getLock() hand out the same lock.
     */
    public static Object getLock() {
        return lock;
    }
}
