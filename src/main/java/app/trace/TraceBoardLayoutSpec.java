/*
 * Immutable bundle of seven integer resource and view ids for a trace board layout. It holds a
 * regular and a compact layout, the root, header and rows-container view ids, and a regular and a
 * compact row layout. In three places the getter names differ from the field names:
 * getBackgroundId returns rootViewId, getHeaderId returns headerViewId and getRowContainerId
 * returns rowsContainerViewId. Equality and hashing cover all seven ints.
 */
package app.trace;

public final class TraceBoardLayoutSpec {
    public final int layoutResId;
    public final int compactLayoutResId;
    public final int rootViewId;
    public final int headerViewId;
    public final int rowsContainerViewId;
    public final int rowLayoutResId;
    public final int compactRowLayoutResId;

    /**
     * Values are stored as given with no validation, so any int, including 0, is accepted.
     */
    public TraceBoardLayoutSpec(int layoutResId, int compactLayoutResId, int rootViewId, int headerViewId, int rowsContainerViewId, int rowLayoutResId, int compactRowLayoutResId) {
        this.layoutResId = layoutResId;
        this.compactLayoutResId = compactLayoutResId;
        this.rootViewId = rootViewId;
        this.headerViewId = headerViewId;
        this.rowsContainerViewId = rowsContainerViewId;
        this.rowLayoutResId = rowLayoutResId;
        this.compactRowLayoutResId = compactRowLayoutResId;
    }

    public final int getLayoutResId() {
        return this.layoutResId;
    }

    public final int getCompactLayoutResId() {
        return this.compactLayoutResId;
    }

    /**
     * Returns the root view id, so callers asking for the background get the root view.
     */
    public final int getBackgroundId() {
        return this.rootViewId;
    }

    public final int getHeaderId() {
        return this.headerViewId;
    }

    public final int getRowContainerId() {
        return this.rowsContainerViewId;
    }

    public final int getRowLayoutResId() {
        return this.rowLayoutResId;
    }

    public final int getCompactRowLayoutResId() {
        return this.compactRowLayoutResId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardLayoutSpec)) return false;
        TraceBoardLayoutSpec that = (TraceBoardLayoutSpec) other;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (this.layoutResId != that.layoutResId) return false;
        if (this.compactLayoutResId != that.compactLayoutResId) return false;
        if (this.rootViewId != that.rootViewId) return false;
        if (this.headerViewId != that.headerViewId) return false;
        if (this.rowsContainerViewId != that.rowsContainerViewId) return false;
        if (this.rowLayoutResId != that.rowLayoutResId) return false;
        return this.compactRowLayoutResId == that.compactRowLayoutResId;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so the result is a base-31 polynomial over
        // the seven ids in declaration order.
        int result = Integer.hashCode(this.layoutResId);
        result = 31 * result + Integer.hashCode(this.compactLayoutResId);
        result = 31 * result + Integer.hashCode(this.rootViewId);
        result = 31 * result + Integer.hashCode(this.headerViewId);
        result = 31 * result + Integer.hashCode(this.rowsContainerViewId);
        result = 31 * result + Integer.hashCode(this.rowLayoutResId);
        return 31 * result + Integer.hashCode(this.compactRowLayoutResId);
    }

    @Override
    public String toString() {
        return "TraceBoardLayoutSpec(layoutResId=" + this.layoutResId + ", compactLayoutResId=" + this.compactLayoutResId + ", rootViewId=" + this.rootViewId + ", headerViewId=" + this.headerViewId + ", rowsContainerViewId=" + this.rowsContainerViewId + ", rowLayoutResId=" + this.rowLayoutResId + ", compactRowLayoutResId=" + this.compactRowLayoutResId + ")";
    }
}
