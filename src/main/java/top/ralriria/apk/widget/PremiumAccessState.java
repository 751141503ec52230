/*
 * Models premium access as a closed set of states. The private constructor lets only the nested
 * classes extend it; four of them are stateless singletons reached through INSTANCE, and
 * TrialActive alone carries data. Callers branch on isUnlocked, or on the concrete class when they
 * must tell a spent trial from one on offer.
 */
package top.ralriria.apk.widget;

/**
 * What a widget may do with a premium feature: premium, a running or spent trial, a trial still on offer, or
 * locked (no access to the baby). Premium and a running trial unlock the feature.
 */
public abstract class PremiumAccessState {
    private PremiumAccessState() {
    }

    public abstract boolean isUnlocked();

    public static final class Premium extends PremiumAccessState {
        public static final Premium INSTANCE = new Premium();

        @Override
        public boolean isUnlocked() {
            return true;
        }
    }

    public static final class TrialAvailable extends PremiumAccessState {
        public static final TrialAvailable INSTANCE = new TrialAvailable();

        @Override
        public boolean isUnlocked() {
            return false;
        }
    }

    public static final class Locked extends PremiumAccessState {
        public static final Locked INSTANCE = new Locked();

        @Override
        public boolean isUnlocked() {
            return false;
        }
    }

    public static final class TrialExpired extends PremiumAccessState {
        public static final TrialExpired INSTANCE = new TrialExpired();

        @Override
        public boolean isUnlocked() {
            return false;
        }
    }

    public static final class TrialActive extends PremiumAccessState {
        /**
         * isUnlocked returns true whatever this holds; nothing in this class checks it against the
         * clock.
         */
        private final long expiresAt;

        public TrialActive(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        public final long getExpiresAt() {
            return this.expiresAt;
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }
    }
}
