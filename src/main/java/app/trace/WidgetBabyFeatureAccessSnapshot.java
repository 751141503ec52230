/*
 * Captures whether a baby feature is allowed for the widget, together with an optional expiry
 * value that may be null. Equality and hashing cover both fields, and the mask constructor lets a
 * caller leave the expiry out.
 */
package app.trace;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Objects;

public final class WidgetBabyFeatureAccessSnapshot {
    public final boolean allowed;
    public final Long expiresAtMillis;

    public WidgetBabyFeatureAccessSnapshot(boolean allowed, Long expiresAtMillis) {
        super();
        this.allowed = allowed;
        this.expiresAtMillis = expiresAtMillis;
    }

    public final boolean getAllowed() {
        return this.allowed;
    }

    public final Long getExpiresAtMillis() {
        return this.expiresAtMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetBabyFeatureAccessSnapshot)) {
            return false;
        }
        WidgetBabyFeatureAccessSnapshot other = (WidgetBabyFeatureAccessSnapshot) o;
        if (allowed != other.allowed) {
            return false;
        }
        // Objects.equals counts two null expiries as equal, and a null expiry against a set one as
        // different.
        if (!Objects.equals(expiresAtMillis, other.expiresAtMillis)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so allowed=true with a null
        // expiry hashes to 1231*31 = 38161.
        int result = Boolean.hashCode(allowed) * 31;
        Long expiresAtMillis = this.expiresAtMillis;
        return result + (expiresAtMillis == null ? 0 : expiresAtMillis.hashCode());
    }

    @Override
    public String toString() {
        return "WidgetBabyFeatureAccessSnapshot(allowed=" + allowed + ", expiresAtMillis=" + expiresAtMillis + ")";
    }

    // Drops the expiry when bit 1 of the mask is set
    public WidgetBabyFeatureAccessSnapshot(boolean allowed, Long expiresAtMillis, int mask, DefaultConstructorMarker marker) {
        this(allowed, (mask & 2) != 0 ? null : expiresAtMillis);
    }
}
