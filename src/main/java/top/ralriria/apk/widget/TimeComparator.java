/*
 * Orders food widget records by occurredAtMillis in ascending order, so earlier records come first
 * when today's list is sorted.
 */
package top.ralriria.apk.widget;

import app.trace.FoodWidgetRecord;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TimeComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return ComparisonsKt.compareValues(((FoodWidgetRecord)a).getOccurredAtMillis(), ((FoodWidgetRecord)b).getOccurredAtMillis());
   }
}
