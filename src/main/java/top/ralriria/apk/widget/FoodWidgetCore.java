/*
 * Builds the home-screen food widgets as RemoteViews and pushes them through AppWidgetManager.
 * There are four kinds: an allergy list, today's records, a one-week row and a six-week month
 * grid. updateWidget resolves the baby for a widget and calls the builder for its kind. Each
 * builder starts from createBaseViews, fills content_container with data from
 * FoodWidgetRepository, and wires taps to activity or navigation PendingIntents. Per-widget state
 * lives in the food_widget_prefs SharedPreferences: the chosen baby id and, for allergy, week and
 * month, a page number. advancePage changes that number and the builders read it on the next
 * update.
 */
package top.ralriria.apk.widget;

import kotlin.collections.CollectionsKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import top.ralriria.apk.R;

import app.trace.FoodWidgetFood;
import app.trace.FoodWidgetAllergyItem;
import app.trace.FoodWidgetRecord;
import app.trace.FoodWidgetRepository;
import app.trace.WidgetKind;

import logging.AppLogger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.text.StringsKt;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import top.ralriria.apk.MainActivity;

public final class FoodWidgetCore {
   public static final FoodWidgetCore INSTANCE = new FoodWidgetCore();
   // day cells of a week row, Monday first
   public static final int[] dayCellIds = new int[]{R.id.monday_cell, R.id.tuesday_cell, R.id.wednesday_cell, R.id.thursday_cell, R.id.friday_cell, R.id.saturday_cell, R.id.sunday_cell};

   /**
    * Puts the food's resolved emoji directly in front of its name, with no separator. Today's rows
    * use it for each food they list.
    */
   public static final CharSequence foodLabel(FoodWidgetFood food) {
      return food.resolveEmoji() + food.getName();
   }

   /**
    * Resolves the baby before choosing a builder, so every builder gets the same babyId (possibly
    * null) and nickname. Any exception while loading data or building views is caught and logged
    * with the kind key and widget id. updateAppWidget is then skipped, so the widget keeps
    * whatever it showed last.
    */
   public final void updateWidget(Context context, AppWidgetManager manager, int widgetId, WidgetKind kind) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(manager, "manager");
      Intrinsics.checkNotNullParameter(kind, "kind");

      try {
         String babyId = this.resolveBabyId(context, widgetId);
         String babyName = FeedingRecordWidgetProvider.companion.getBabyNickname(context, babyId);
         RemoteViews views;
         switch(kind) {
            case ALLERGY:
               views = this.buildAllergyViews(context, widgetId, babyId, babyName);
               break;
            case TODAY:
               views = this.buildTodayViews(context, widgetId, babyId, babyName);
               break;
            case WEEK:
               views = this.buildWeekViews(context, widgetId, babyId, babyName);
               break;
            case MONTH:
               views = this.buildMonthViews(context, widgetId, babyId, babyName);
               break;
            default:
               throw new NoWhenBranchMatchedException();
         }

         manager.updateAppWidget(widgetId, views);
      } catch (Exception exception) {
         AppLogger.INSTANCE.error("FoodWidgetCore", "Update " + kind.getKey() + " widget=" + widgetId + " failed", exception);
      }

   }

   /**
    * Returns the stored baby id for this widget, trimmed. A missing key, or a value that is empty
    * after trimming, gives null, and resolveBabyId then falls back to the active baby.
    */
   public final String loadBabyId(Context context, int widgetId) {
      Intrinsics.checkNotNullParameter(context, "context");
      SharedPreferences prefs = context.getSharedPreferences("food_widget_prefs", 0);
      String key = this.babyIdKey(widgetId);
      String babyId = null;
      String stored = prefs.getString(key, (String)null);
      if (stored != null) {
         String trimmed = StringsKt.trim((CharSequence) stored).toString();
         if (trimmed.length() > 0) {
            babyId = trimmed;
         }
      }

      return babyId;
   }

   /**
    * Stores the id exactly as given, without trimming; loadBabyId trims on read. apply() writes
    * asynchronously.
    */
   public final void saveBabyId(Context context, int widgetId, String babyId) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(babyId, "babyId");
      context.getSharedPreferences("food_widget_prefs", 0).edit().putString(this.babyIdKey(widgetId), babyId).apply();
   }

   /**
    * Removes the widget's baby id and its allergy, week and month page numbers together, with a
    * single apply().
    */
   public final void clearWidgetPrefs(Context context, int widgetId) {
      Intrinsics.checkNotNullParameter(context, "context");
      context.getSharedPreferences("food_widget_prefs", 0).edit().remove(this.babyIdKey(widgetId)).remove(this.pageKey(widgetId, WidgetKind.ALLERGY)).remove(this.pageKey(widgetId, WidgetKind.WEEK)).remove(this.pageKey(widgetId, WidgetKind.MONTH)).apply();
   }

   /**
    * Unbinds every widget whose stored baby id, trimmed, equals the trimmed argument; for example,
    * an argument of " b1 " matches a stored "b1". A blank argument returns at once. Removals are
    * collected in one editor and applied only when at least one key matched. refreshAll then
    * redraws every food widget, and the unbound ones fall back to the active baby.
    */
   public final void clearBabyWidgets(Context context, String babyId) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(babyId, "babyId");
      String targetBabyId = StringsKt.trim((CharSequence) babyId).toString();
      if (targetBabyId.length() == 0) {
         return;
      }

      SharedPreferences sharedPreferences = context.getSharedPreferences("food_widget_prefs", 0);
      boolean changed = false;
      SharedPreferences.Editor prefs = sharedPreferences.edit();
      Map all = sharedPreferences.getAll();
      Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");

      // Removals are only queued on the editor, which is applied after the loop, so the map being
      // walked stays as read.
      for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
         String key = (String)entry.getKey();
         Object value = entry.getValue();
         Intrinsics.checkNotNull(key);
         // Only baby-id keys are examined; page keys end in "_page" and are skipped. A value that
         // is not a String compares as null and never matches.
         if (StringsKt.endsWith(key, "_baby_id", false)) {
            String storedBabyId = value instanceof String ? (String)value : null;
            String storedTrimmed = storedBabyId != null ? StringsKt.trim((CharSequence) storedBabyId).toString() : null;
            if (!Intrinsics.areEqual(storedTrimmed, targetBabyId)) {
               continue;
            }

            prefs.remove(key);
            // Recovers the widget id from the key shape that babyIdKey builds, e.g.
            // "widget_12_baby_id" → "12" → 12, so that widget's page keys can be removed as well.
            // If the id part does not parse, only the baby-id key is removed.
            Integer widgetId = StringsKt.toIntOrNull(StringsKt.removeSuffix(StringsKt.removePrefix(key, "widget_"), "_baby_id"));
            if (widgetId != null) {
               prefs.remove(this.pageKey(widgetId, WidgetKind.ALLERGY));
               prefs.remove(this.pageKey(widgetId, WidgetKind.WEEK));
               prefs.remove(this.pageKey(widgetId, WidgetKind.MONTH));
            }

            changed = true;
         }
      }

      if (!changed) {
         return;
      }

      prefs.apply();
      this.refreshAll(context);
   }

   /**
    * Moves a widget's stored page by delta; the nav buttons send −1 or +1. Allergy pages stop at 0
    * but have no upper limit here; buildAllergyViews clamps the value and writes it back. Week and
    * month offsets are unbounded in both directions and count weeks or months from now, e.g. month
    * page −2 is two months back. TODAY always stores 0.
    */
   public final void advancePage(Context context, int widgetId, WidgetKind kind, int delta) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(kind, "kind");
      SharedPreferences prefs = context.getSharedPreferences("food_widget_prefs", 0);
      String key = this.pageKey(widgetId, kind);
      int current = prefs.getInt(key, 0);
      int next;
      switch(kind) {
         case ALLERGY:
            next = RangesKt.coerceAtLeast(current + delta, 0);
            break;
         case TODAY:
            next = 0;
            break;
         case WEEK:
         case MONTH:
            next = current + delta;
            break;
         default:
            throw new NoWhenBranchMatchedException();
      }

      prefs.edit().putInt(key, next).apply();
   }

   /**
    * Lists today's records in ascending time, limited to the latest four. For example, with seven
    * records the last four are shown, while the footer still counts all seven. The no-baby message
    * comes before the empty message, because a null babyId also yields no records.
    */
   public final RemoteViews buildTodayViews(Context context, int widgetId, String babyId, String babyName) {
      LocalDate today = LocalDate.now();
      RemoteViews views = this.createBaseViews(context, R.layout.widget_food_today, widgetId, babyId, babyName, context.getString(R.string.today_title));
      // Records are requested from today to the start of tomorrow. With no baby nothing is loaded
      // and an empty list is used instead, so the sort and the footer count still work.
      List<FoodWidgetRecord> records = babyId != null ? FoodWidgetRepository.INSTANCE.loadFoodRecords(context, babyId, today, today.plusDays(1L)) : null;
      List<FoodWidgetRecord> sortedRecords = CollectionsKt.sortedWith(records != null ? records : CollectionsKt.emptyList(), new TimeComparator());
      views.removeAllViews(R.id.content_container);
      if (babyId == null) {
         views.addView(R.id.content_container, this.buildMessageViews(context, context.getString(R.string.no_baby_selected)));
      } else if (sortedRecords.isEmpty()) {
         views.addView(R.id.content_container, this.buildMessageViews(context, context.getString(R.string.today_empty)));
      } else {
         // only the four latest records fit
         for (FoodWidgetRecord it : (List<FoodWidgetRecord>) CollectionsKt.takeLast(sortedRecords, 4)) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_food_record);
            // Shows the time as 24-hour HH:mm in the device's current time zone.
            String time = Instant.ofEpochMilli(it.getOccurredAtMillis()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
            row.setTextViewText(R.id.record_time_text, (CharSequence)time);
            // Joins at most four foods, separated by two spaces. The limit of -1 turns off
            // joinToString's truncation, so "..." is never appended.
            String foodText = CollectionsKt.joinToString(CollectionsKt.take(it.getFoods(), 4), (CharSequence)"  ", "", "", -1, "...", food -> foodLabel((FoodWidgetFood)food));
            // A record with no foods produces a blank string, and the row then shows a fixed emoji
            // prefix and the generic meal text.
            if (StringsKt.isBlank(foodText)) {
               foodText = "\ud83c\udf7d\ufe0f " + context.getString(R.string.meal_fallback);
            }

            row.setTextViewText(R.id.record_foods_text, (CharSequence)foodText);
            row.setTextColor(R.id.record_time_text, this.accentColor(context));
            row.setTextColor(R.id.record_foods_text, this.textColor(context));
            // A row tap opens the record editor for that record's id, with no food id and no date.
            row.setOnClickPendingIntent(R.id.record_row, INSTANCE.openActivityIntent(context, widgetId, babyId, "recordEditor", it.getRecordId(), (String)null, (LocalDate)null));
            views.addView(R.id.content_container, row);
         }
      }

      views.setTextViewText(R.id.footer_text, (CharSequence)context.getString(R.string.record_count, new Object[]{sortedRecords.size()}));
      // Today has no paging, so both arrows are removed with GONE instead of being kept invisible.
      views.setViewVisibility(R.id.previous_button, View.GONE);
      views.setViewVisibility(R.id.next_button, View.GONE);
      // Mask 48 (bits 16 and 32) clears recordId and foodId but keeps today as the date, so a tap
      // on the root opens the editor for today.
      views.setOnClickPendingIntent(R.id.widget_root, openActivityIntentDefault(INSTANCE, context, widgetId, babyId, "recordEditor", (String)null, (String)null, today, 48, (Object)null));
      return views;
   }

   /**
    * Lists allergy foods three per page. Example: 7 items give maxPage (7−1)/3 = 2, so pages 0 to
    * 2 show items 0–2, 3–5 and 6, and the footer reads "1/3" to "3/3". With no items maxPage is 0
    * and the footer is empty.
    */
   public final RemoteViews buildAllergyViews(Context context, int widgetId, String babyId, String babyName) {
      RemoteViews views = this.createBaseViews(context, R.layout.widget_food_allergy, widgetId, babyId, babyName, context.getString(R.string.allergy_title));
      List<FoodWidgetAllergyItem> items = babyId != null ? FoodWidgetRepository.INSTANCE.loadAllergyFoods(context, babyId) : null;
      items = items != null ? items : CollectionsKt.emptyList();
      SharedPreferences prefs = context.getSharedPreferences("food_widget_prefs", 0);
      WidgetKind kind = WidgetKind.ALLERGY;
      int page = prefs.getInt(this.pageKey(widgetId, kind), 0);
      // three foods per page
      int maxPage = RangesKt.coerceAtLeast(items.size() - 1, 0) / 3;
      int currentPage = RangesKt.coerceIn(page, 0, maxPage);
      // A stored page past the end is clamped, and the clamped value is written back so the next
      // advancePage starts from a valid page. advancePage can push it past the end, or items can
      // drop away.
      if (currentPage != page) {
         prefs.edit().putInt(this.pageKey(widgetId, kind), currentPage).apply();
      }

      views.removeAllViews(R.id.content_container);
      List<FoodWidgetAllergyItem> pageItems = CollectionsKt.take(CollectionsKt.drop(items, currentPage * 3), 3);
      if (babyId == null) {
         views.addView(R.id.content_container, this.buildMessageViews(context, context.getString(R.string.no_baby_selected)));
      } else if (pageItems.isEmpty()) {
         views.addView(R.id.content_container, this.buildMessageViews(context, context.getString(R.string.allergy_empty)));
      } else {
         for (FoodWidgetAllergyItem item : pageItems) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_food_allergy);
            row.setTextViewText(R.id.allergy_emoji_text, (CharSequence)item.toSummary().resolveEmoji());
            row.setTextViewText(R.id.allergy_name_text, (CharSequence)item.getName());
            String desc;
            // State "abnormal" selects the warning text and the red status colour. Any other state
            // shows how many times the food was confirmed normal.
            if (Intrinsics.areEqual(item.getState(), "abnormal")) {
               desc = context.getString(R.string.allergy_abnormal);
            } else {
               desc = context.getString(R.string.allergy_normal_count, new Object[]{item.getConfirmedNormalCount()});
            }

            Intrinsics.checkNotNull(desc);
            row.setTextViewText(R.id.allergy_status_text, (CharSequence)desc);
            row.setTextColor(R.id.allergy_name_text, this.textColor(context));
            row.setTextColor(R.id.allergy_status_text, Color.parseColor(Intrinsics.areEqual(item.getState(), "abnormal") ? "#E55757" : "#D6809A"));
            // A row tap opens the food detail page for that food id.
            row.setOnClickPendingIntent(R.id.allergy_row, INSTANCE.openActivityIntent(context, widgetId, babyId, "foodDetail", (String)null, item.getFoodId(), (LocalDate)null));
            views.addView(R.id.content_container, row);
         }
      }

      // Each arrow appears only when a neighbouring page exists.
      this.bindNavButtons(context, views, widgetId, WidgetKind.ALLERGY, currentPage > 0, currentPage < maxPage);
      views.setTextViewText(R.id.footer_text, (CharSequence)(items.isEmpty() ? "" : (currentPage + 1) + "/" + (maxPage + 1)));
      // Mask 112 (bits 16, 32 and 64) clears the date as well, so the root opens the allergy
      // summary with only the widget id and baby id.
      views.setOnClickPendingIntent(R.id.widget_root, openActivityIntentDefault(INSTANCE, context, widgetId, babyId, "allergySummary", (String)null, (String)null, (LocalDate)null, 112, (Object)null));
      return views;
   }

   /**
    * Shows one Monday-to-Sunday row. with(DayOfWeek.MONDAY) moves to the Monday of the current ISO
    * week, and the page offset then moves whole weeks. For example, on a Wednesday with offset −1,
    * start is the Monday nine days earlier, and end is the exclusive Monday seven days after
    * start.
    */
   public final RemoteViews buildWeekViews(Context context, int widgetId, String babyId, String babyName) {
      SharedPreferences prefs = context.getSharedPreferences("food_widget_prefs", 0);
      int pageOffset = prefs.getInt(this.pageKey(widgetId, WidgetKind.WEEK), 0);
      LocalDate start = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks((long)pageOffset);
      LocalDate end = start.plusDays(7L);
      RemoteViews views = this.createBaseViews(context, R.layout.widget_food_week, widgetId, babyId, babyName, context.getString(R.string.week_title));
      List<FoodWidgetRecord> records = babyId != null ? FoodWidgetRepository.INSTANCE.loadFoodRecords(context, babyId, start, end) : null;
      records = records != null ? records : CollectionsKt.emptyList();
      // Groups records by local date. Each day cell looks up its own date, and a day with no entry
      // gets an empty list.
      Map itemsByDate = new LinkedHashMap();

      for (FoodWidgetRecord record : records) {
         LocalDate key = FoodWidgetRecord.toLocalDate2$default(record, (ZoneId)null, 1, (Object)null);
         Object group = itemsByDate.get(key);
         if (group == null) {
            group = new ArrayList();
            itemsByDate.put(key, group);
         }

         ((List)group).add(record);
      }

      // The label uses end minus one day because end is the exclusive next Monday, so it reads
      // from Monday's month/day to Sunday's month/day.
      views.setTextViewText(R.id.period_text, (CharSequence)(start.getMonthValue() + "/" + start.getDayOfMonth() + " \u2013 " + end.minusDays(1L).getMonthValue() + "/" + end.minusDays(1L).getDayOfMonth()));
      views.setTextColor(R.id.period_text, this.accentColor(context));
      views.removeAllViews(R.id.content_container);
      RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.row_food_week);
      int columnIndex = 0;

      // Cells are filled in dayCellIds order, so column i shows start plus i days. Passing false
      // means no cell is greyed.
      for (int cellId : dayCellIds) {
         LocalDate date = start.plusDays((long)columnIndex);
         Intrinsics.checkNotNull(date);
         List dayRecords = (List)itemsByDate.get(date);
         INSTANCE.addDayCell(context, weekRow, cellId, widgetId, babyId, date, dayRecords != null ? dayRecords : CollectionsKt.emptyList(), false);
         ++columnIndex;
      }

      views.addView(R.id.content_container, weekRow);
      ArrayList<FoodWidgetFood> foods = new ArrayList<>();
      for (FoodWidgetRecord record : records) {
         CollectionsKt.addAll(foods, record.getFoods());
      }

      // distinct foods by id, or by name when there is no id
      Collection<String> foodKeys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(foods, 10));
      for (FoodWidgetFood food : foods) {
         String foodKey = food.getFoodId();
         if (foodKey == null) {
            foodKey = food.getName();
         }

         foodKeys.add(foodKey);
      }

      // The footer shows the week's record count and its number of distinct foods. For example,
      // two records that both contain the same food id give 2 records and 1 food.
      views.setTextViewText(R.id.footer_text, (CharSequence)context.getString(R.string.week_summary, new Object[]{records.size(), CollectionsKt.distinct(foodKeys).size()}));
      // Week paging has no limit, so both arrows are always shown.
      this.bindNavButtons(context, views, widgetId, WidgetKind.WEEK, true, true);
      // A tap on the root opens the record editor dated to the Monday of the shown week.
      views.setOnClickPendingIntent(R.id.widget_root, openActivityIntentDefault(INSTANCE, context, widgetId, babyId, "recordEditor", (String)null, (String)null, start, 48, (Object)null));
      return views;
   }

   /**
    * Draws six week rows starting from the Monday on or before the 1st. For example, when the 1st
    * is a Wednesday (value 3), the grid starts two days earlier and covers 42 days. Records are
    * loaded for the whole grid, so the leading and trailing days from neighbouring months show
    * their foods too.
    */
   public final RemoteViews buildMonthViews(Context context, int widgetId, String babyId, String babyName) {
      SharedPreferences prefs = context.getSharedPreferences("food_widget_prefs", 0);
      int pageOffset = prefs.getInt(this.pageKey(widgetId, WidgetKind.MONTH), 0);
      // The page offset moves whole months away from the current month.
      YearMonth month = YearMonth.now().plusMonths((long)pageOffset);
      LocalDate first = month.atDay(1);
      // grid starts on the Monday on or before the first day and spans six weeks
      LocalDate start = first.minusDays((long)(first.getDayOfWeek().getValue() - 1));
      LocalDate end = start.plusDays(42L);
      RemoteViews views = this.createBaseViews(context, R.layout.widget_food_month, widgetId, babyId, babyName, context.getString(R.string.month_title));
      List<FoodWidgetRecord> records = babyId != null ? FoodWidgetRepository.INSTANCE.loadFoodRecords(context, babyId, start, end) : null;
      records = records != null ? records : CollectionsKt.emptyList();
      Map itemsByDate = new LinkedHashMap();

      for (FoodWidgetRecord record : records) {
         LocalDate key = FoodWidgetRecord.toLocalDate2$default(record, (ZoneId)null, 1, (Object)null);
         Object group = itemsByDate.get(key);
         if (group == null) {
            group = new ArrayList();
            itemsByDate.put(key, group);
         }

         ((List)group).add(record);
      }

      // The title is the full month name in the default locale, followed by the year.
      views.setTextViewText(R.id.period_text, (CharSequence)(month.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + month.getYear()));
      views.setTextColor(R.id.period_text, this.accentColor(context));
      views.removeAllViews(R.id.content_container);

      for (int row = 0; row < 6; ++row) {
         RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.row_food_week);
         int columnIndex = 0;

         for (int cellId : dayCellIds) {
            // The cell date is start plus row*7 + column, e.g. row 2, column 3 is start plus 17
            // days. Days outside the shown month are greyed and labelled month/day.
            LocalDate date = start.plusDays((long)(row * 7 + columnIndex));
            Intrinsics.checkNotNull(date);
            List dayRecords = (List)itemsByDate.get(date);
            if (dayRecords == null) {
               dayRecords = CollectionsKt.emptyList();
            }

            INSTANCE.addDayCell(context, weekRow, cellId, widgetId, babyId, date, dayRecords, date.getMonth() != month.getMonth());
            ++columnIndex;
         }

         views.addView(R.id.content_container, weekRow);
      }

      // Only records whose local date falls in the shown month are counted, so the
      // neighbouring-month days in the grid do not add to the footer.
      ArrayList<FoodWidgetRecord> monthRecords = new ArrayList<>();
      for (FoodWidgetRecord record : records) {
         if (Intrinsics.areEqual(YearMonth.from(FoodWidgetRecord.toLocalDate2$default(record, (ZoneId)null, 1, (Object)null)), month)) {
            monthRecords.add(record);
         }
      }

      views.setTextViewText(R.id.footer_text, (CharSequence)context.getString(R.string.record_count, new Object[]{monthRecords.size()}));
      this.bindNavButtons(context, views, widgetId, WidgetKind.MONTH, true, true);
      // A tap on the root opens the record editor dated to the 1st of the shown month.
      views.setOnClickPendingIntent(R.id.widget_root, openActivityIntentDefault(INSTANCE, context, widgetId, babyId, "recordEditor", (String)null, (String)null, first, 48, (Object)null));
      return views;
   }

   /**
    * Provides the frame shared by every kind. Background and text colours follow the system night
    * mode. The baby name is hidden with GONE when it is null or blank. The add button opens the
    * record editor for today, whatever page is shown.
    */
   public final RemoteViews createBaseViews(Context context, int layoutId, int widgetId, String babyId, String babyName, String title) {
      RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
      views.setInt(R.id.widget_root, "setBackgroundResource", this.isDarkTheme(context) ? R.drawable.widget_background_dark : R.drawable.widget_background_light);
      views.setTextViewText(R.id.title_text, (CharSequence)title);
      views.setTextColor(R.id.title_text, this.textColor(context));
      views.setTextViewText(R.id.baby_name_text, (CharSequence)(babyName != null ? babyName : ""));
      views.setTextColor(R.id.baby_name_text, this.accentColor(context));
      views.setViewVisibility(R.id.baby_name_text, babyName != null && !StringsKt.isBlank(babyName) ? View.VISIBLE : View.GONE);
      views.setTextColor(R.id.footer_text, this.accentColor(context));
      views.setOnClickPendingIntent(R.id.add_record_button, openActivityIntentDefault(INSTANCE, context, widgetId, babyId, "recordEditor", (String)null, (String)null, LocalDate.now(), 48, (Object)null));
      return views;
   }

   /**
    * Renders one day: the day number (month/day when outsideMonth is true), up to two distinct
    * emojis taken from all foods of all that day's records, and the record count, which is empty
    * when there are none. Example: foods A, B, A give the emojis of A and B, and any third
    * distinct emoji is dropped. A tap opens the record editor for that date.
    */
   public final void addDayCell(Context context, RemoteViews views, int cellId, int widgetId, String babyId, LocalDate date, List records, boolean outsideMonth) {
      RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.item_food_day);
      cell.setTextViewText(R.id.day_number_text, (CharSequence)(outsideMonth ? date.getMonthValue() + "/" + date.getDayOfMonth() : String.valueOf(date.getDayOfMonth())));
      ArrayList<FoodWidgetFood> foods = new ArrayList<>();
      for (Object record : records) {
         CollectionsKt.addAll(foods, ((FoodWidgetRecord)record).getFoods());
      }

      Collection<String> emojis = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(foods, 10));
      for (FoodWidgetFood food : foods) {
         emojis.add(food.resolveEmoji());
      }

      // at most two distinct food emojis per day
      String emojiText = CollectionsKt.joinToString(CollectionsKt.take(CollectionsKt.distinct(emojis), 2), (CharSequence)"", "", "", -1, "...", null);
      // A day without foods gets a single space instead of empty text.
      cell.setTextViewText(R.id.day_foods_text, StringsKt.isBlank(emojiText) ? (CharSequence)" " : (CharSequence)emojiText);
      cell.setTextViewText(R.id.day_count_text, (CharSequence)(records.isEmpty() ? "" : String.valueOf(records.size())));
      cell.setTextColor(R.id.day_number_text, outsideMonth ? Color.parseColor("#9E9E9E") : this.textColor(context));
      cell.setOnClickPendingIntent(R.id.day_cell_root, openActivityIntentDefault(this, context, widgetId, babyId, "recordEditor", (String)null, (String)null, date, 48, (Object)null));
      views.addView(cellId, cell);
   }

   /**
    * Builds the broadcast for a nav arrow, sent to the provider class of the kind with the widget
    * id and delta as extras. The data URI differs per kind, widget and direction, so the previous
    * and next intents are not matched as one PendingIntent. The request code widgetId*31+delta
    * also differs, e.g. widget 5 gives 154 for −1 and 156 for +1.
    */
   public final PendingIntent navigationIntent(Context context, int widgetId, WidgetKind kind, int delta) {
      Class providerClass;
      switch(kind) {
         case ALLERGY:
            providerClass = FoodAllergyWidgetProvider.class;
            break;
         case TODAY:
            providerClass = FoodTodayWidgetProvider.class;
            break;
         case WEEK:
            providerClass = FoodWeekWidgetProvider.class;
            break;
         case MONTH:
            providerClass = FoodMonthWidgetProvider.class;
            break;
         default:
            throw new NoWhenBranchMatchedException();
      }

      Intent intent = new Intent(context, providerClass);
      intent.setAction("top.ralriria.apk.widget.FOOD_NAVIGATE");
      intent.putExtra("appWidgetId", widgetId);
      intent.putExtra("food_widget_direction", delta);
      intent.setData(Uri.parse("ralriria://food-widget/nav/" + kind.getKey() + "/" + widgetId + "/" + delta));
      PendingIntent broadcast = PendingIntent.getBroadcast(context, widgetId * 31 + delta, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
      return broadcast;
   }

   /**
    * Applies defaults by bitmask before delegating: bit 16 clears recordId, bit 32 clears foodId
    * and bit 64 clears date. Callers pass 48 to keep only the date, or 112 to clear all three.
    */
   public static PendingIntent openActivityIntentDefault(FoodWidgetCore core, Context context, int widgetId, String babyId, String page, String recordId, String foodId, LocalDate date, int defaultsMask, Object marker) {
      if ((defaultsMask & 16) != 0) {
         recordId = null;
      }

      if ((defaultsMask & 32) != 0) {
         foodId = null;
      }

      if ((defaultsMask & 64) != 0) {
         date = null;
      }

      return core.openActivityIntent(context, widgetId, babyId, page, recordId, foodId, date);
   }

   /**
    * Opens MainActivity at the target page, with an optional record, food or day. The date becomes
    * the epoch millis of that day's start in the system zone, and the extra is added only when a
    * date is given.
    */
   public final PendingIntent openActivityIntent(Context context, int widgetId, String babyId, String page, String recordId, String foodId, LocalDate date) {
      ChronoZonedDateTime startOfDay;
      Instant instant;
      Long dateMillis;
      if (date != null && (startOfDay = date.atStartOfDay(ZoneId.systemDefault())) != null && (instant = startOfDay.toInstant()) != null) {
         dateMillis = instant.toEpochMilli();
      } else {
         dateMillis = null;
      }

      Intent intent = new Intent(context, MainActivity.class);
      intent.setAction("android.intent.action.VIEW");
      intent.putExtra("action", "open_food_from_widget");
      intent.putExtra("widget_id", widgetId);
      intent.putExtra("baby_id", babyId);
      intent.putExtra("food_page", page);
      intent.putExtra("record_id", recordId);
      intent.putExtra("food_id", foodId);
      if (dateMillis != null) {
         intent.putExtra("initial_date_ms", dateMillis.longValue());
      }

      // NEW_TASK is required to start an activity from outside an activity context. CLEAR_TOP with
      // SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // unique data so that each target gets its own PendingIntent
      intent.setData(Uri.parse("ralriria://food-widget/open/" + widgetId + "/" + page + "/" + String.valueOf(recordId != null ? (Object)recordId : foodId != null ? (Object)foodId : dateMillis != null ? (Object)dateMillis : (Object)Integer.valueOf(0))));
      // The request code is a hash of every target field, so different targets also tend to differ
      // here. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent on each redraw.
      PendingIntent activity = PendingIntent.getActivity(context, (widgetId + ":" + page + ":" + recordId + ":" + foodId + ":" + dateMillis).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
      return activity;
   }

   /**
    * A hidden arrow uses INVISIBLE, so it keeps its space in the layout, and it gets no click
    * intent. The click intents carry a delta of −1 for previous and +1 for next.
    */
   public final void bindNavButtons(Context context, RemoteViews views, int widgetId, WidgetKind kind, boolean hasPres, boolean hasNext) {
      views.setViewVisibility(R.id.previous_button, hasPres ? View.VISIBLE : View.INVISIBLE);
      views.setViewVisibility(R.id.next_button, hasNext ? View.VISIBLE : View.INVISIBLE);
      if (hasPres) {
         views.setOnClickPendingIntent(R.id.previous_button, this.navigationIntent(context, widgetId, kind, -1));
      }

      if (hasNext) {
         views.setOnClickPendingIntent(R.id.next_button, this.navigationIntent(context, widgetId, kind, 1));
      }

   }

   public final RemoteViews buildMessageViews(Context context, String text) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_food_message);
      views.setTextViewText(R.id.message_text, (CharSequence)text);
      views.setTextColor(R.id.message_text, this.accentColor(context));
      return views;
   }

   /**
    * A widget with no stored baby falls back to the app's active baby, which can itself be null;
    * the builders then show the no-baby message.
    */
   public final String resolveBabyId(Context context, int widgetId) {
      String babyId = this.loadBabyId(context, widgetId);
      if (babyId != null && !StringsKt.isBlank(babyId)) {
         return babyId;
      }

      return FeedingRecordWidgetProvider.companion.getActiveBabyId(context);
   }

   /**
    * clearBabyWidgets parses this key shape back into a widget id, so any change here must also be
    * made there.
    */
   public final String babyIdKey(int widgetId) {
      return "widget_" + widgetId + "_baby_id";
   }

   /**
    * There is one page key per widget and kind, built from the kind's key. It ends in "_page", so
    * clearBabyWidgets' "_baby_id" suffix check never matches it.
    */
   public final String pageKey(int widgetId, WidgetKind kind) {
      return "widget_" + widgetId + "_" + kind.getKey() + "_page";
   }

   /**
    * The accent colour for names, times, footers, period labels and messages, with separate shades
    * for dark and light themes.
    */
   public final int accentColor(Context context) {
      return Color.parseColor(this.isDarkTheme(context) ? "#FFD2B8C1" : "#FFA66E7E");
   }

   public final int textColor(Context context) {
      return Color.parseColor(this.isDarkTheme(context) ? "#FFF5F5F5" : "#FF2B2528");
   }

   /**
    * Masks uiMode with UI_MODE_NIGHT_MASK (48) and compares the result with UI_MODE_NIGHT_YES
    * (32), so an undefined night mode counts as light.
    */
   public final boolean isDarkTheme(Context context) {
      return (context.getResources().getConfiguration().uiMode & 48) == 32;
   }

   /**
    * Redraws every placed food widget of all four kinds, pairing each provider's widget ids with
    * the kind to build.
    */
   public final void refreshAll(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      AppWidgetManager manager = AppWidgetManager.getInstance(context);

      for (Pair pair : (List<Pair>) this.widgetProviders()) {
         Class providerClass = (Class)pair.component1();
         WidgetKind kind = (WidgetKind)pair.component2();
         int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
         Intrinsics.checkNotNullExpressionValue(ids, "getAppWidgetIds(...)");

         for (int widgetId : ids) {
            Intrinsics.checkNotNull(manager);
            INSTANCE.updateWidget(context, manager, widgetId, kind);
         }
      }

   }

   /**
    * Maps each provider class to its kind for refreshAll. navigationIntent maps kinds to the same
    * classes in its own switch, so a new kind needs an entry in both.
    */
   public final List widgetProviders() {
      return CollectionsKt.listOf(new Pair[]{TuplesKt.to(FoodAllergyWidgetProvider.class, WidgetKind.ALLERGY), TuplesKt.to(FoodTodayWidgetProvider.class, WidgetKind.TODAY), TuplesKt.to(FoodWeekWidgetProvider.class, WidgetKind.WEEK), TuplesKt.to(FoodMonthWidgetProvider.class, WidgetKind.MONTH)});
   }
}
