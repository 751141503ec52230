package top.ralriria.apk.widget;

import app.trace.FoodWidgetRecord;

import comparisons.ComparisonsKt__ComparisonsKt;

import java.util.Comparator;

/**
 * Orders food records by occurrence time, earliest first.
 */
public final class TimeComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return ComparisonsKt__ComparisonsKt.compareValues(((FoodWidgetRecord)a).getOccurredAtMillis(), ((FoodWidgetRecord)b).getOccurredAtMillis());
   }
}
