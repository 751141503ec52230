/*
 * Value holder pairing an attribute id with a list of option strings. Equality, hashing and the
 * text form are all built from both fields. The list is stored as passed in, so later changes to
 * it by the caller change this object's equality and hash.
 */
package app.trace;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TraceBoardCustomLabelMeta {
   public final String attributeId;
   public final List<String> options;

   public TraceBoardCustomLabelMeta(String attributeId, List<String> options) {
      Intrinsics.checkNotNullParameter(attributeId, "attributeId");
      Intrinsics.checkNotNullParameter(options, "options");
      this.attributeId = attributeId;
      this.options = options;
   }

   public final String getAttributeId() {
      return this.attributeId;
   }

   public final List<String> getOptions() {
      return this.options;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof TraceBoardCustomLabelMeta)) {
         return false;
      }
      TraceBoardCustomLabelMeta meta = (TraceBoardCustomLabelMeta)other;
      if (!Intrinsics.areEqual(this.attributeId, meta.attributeId)) {
         return false;
      }
      // List equality is element by element and depends on order. For example, ["a","b"] and
      // ["b","a"] are not equal.
      if (!Intrinsics.areEqual(this.options, meta.options)) {
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      // Computed as 31 times the attributeId hash plus the options hash, so equal objects always
      // hash alike.
      return this.attributeId.hashCode() * 31 + this.options.hashCode();
   }

   @Override
   public String toString() {
      return "TraceBoardCustomLabelMeta(attributeId=" + this.attributeId + ", options=" + this.options + ")";
   }
}
