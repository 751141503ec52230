/*
 * Immutable value describing whether a package is installed and, when known, its version name and
 * version code. Both version fields may be null. equals, hashCode and toString use all three
 * fields, and two nulls count as equal.
 */
package watch.connection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Installation state and version information of a package. */
public final class PackageDiagnostics {
    public final boolean installed;
    public final String versionName;
    /**
     * Boxed so that an unknown version code can be null rather than a sentinel number.
     */
    public final Long versionCode;

    public PackageDiagnostics(boolean installed, String versionName, Long versionCode) {
        this.installed = installed;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public PackageDiagnostics(boolean installed, String versionName, Long versionCode, int i, DefaultConstructorMarker marker) {
        // Bit 2 of the mask replaces the given version name with null, and bit 4 does the same for
        // the version code.
        this(installed, (i & 2) != 0 ? null : versionName,
                (i & 4) != 0 ? null : versionCode);
    }

    public final boolean isInstalled() {
        return installed;
    }

    public final Long getVersionCode() {
        return versionCode;
    }

    public final String getVersionName() {
        return versionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PackageDiagnostics)) return false;
        PackageDiagnostics packageDiagnostics = (PackageDiagnostics) o;
        if (installed != packageDiagnostics.installed) return false;
        if (!Intrinsics.areEqual(versionName, packageDiagnostics.versionName)) return false;
        if (!Intrinsics.areEqual(versionCode, packageDiagnostics.versionCode)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(installed);
        // Null fields hash as 0, which matches equals treating two nulls as equal.
        result = 31 * result + (versionName == null ? 0 : versionName.hashCode());
        result = 31 * result + (versionCode == null ? 0 : versionCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PackageDiagnostics(installed=" + installed + ", versionName=" + versionName + ", versionCode=" + versionCode + ")";
    }
}
