/*
 * Drives the food widgets end to end under Robolectric. seed() builds the data: two babies, with
 * the first as default, plus one of today's meals and four observed foods, all for the second
 * baby. place() binds a widget id to a provider, runs the configure screen and returns the
 * rendered view. tap() clicks inside the rendered widget and drains the main looper, so the
 * provider's update is applied before the view is read again. Each test then compares widget
 * texts, saved preferences or the started intent against the seeded data.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import app.database.DatabaseHandler;
import app.trace.FoodTestDatabase;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import top.ralriria.apk.R;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FoodWidgetTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void seed() {
        // Reset comes first because later assertions count exact rows, such as two allergy pages
        // and one record, so rows left by an earlier test would skew them.
        FoodTestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        // Each triple holds an id, a nickname and an is_default flag as text. The first baby is
        // the default, which the deletion test falls back to.
        for (String[] b : new String[][] {{"baby-ada", "Ada", "1"}, {"baby-ben", "Ben", "0"}}) {
            Map<String, Object> baby = new HashMap<>();
            baby.put("id", b[0]);
            baby.put("nick_name", b[1]);
            baby.put("is_default", Integer.valueOf(b[2]));
            db.insertBaby(baby);
        }
        Map<String, Object> meal = new HashMap<>();
        meal.put("record_id", "meal-1");
        meal.put("baby_id", "baby-ben");
        meal.put("trace_type", "trace_type_food");
        // Today's date joined with a fixed time keeps the meal inside the today widget's day
        // whenever the test runs, and yields the "08:30" shown.
        meal.put("created_at", LocalDate.now() + "T08:30:00");
        // The meal has two items: one with a name and typeString, one with only customName. The
        // foods text shows both, each behind its own marker, two spaces apart.
        meal.put("record_data", "{\"items\":[{\"name\":\"Carrot\",\"typeString\":\"vegetable\"},{\"customName\":\"Oats\"}]}");
        db.insertTrace(meal);
        // update_ts runs 9, 8, 7, 6 for Food 1 to Food 4. The allergy assertions expect Food 1 on
        // page 1 of 2 and Food 4 on page 2.
        for (int i = 1; i <= 4; i++) {
            ContentValues food = new ContentValues();
            food.put("id", "bf-" + i);
            food.put("baby_id", "baby-ben");
            food.put("food_id", "food-" + i);
            food.put("name", "Food " + i);
            food.put("allergy_state", "observing");
            food.put("update_ts", 10 - i);
            db.getWritableDatabase().insert("baby_foods", null, food);
        }
    }

    /** The launcher binds the widget to its provider and starts the configure screen, where Ben is chosen. */
    private View place(int widgetId, Class<?> provider) {
        // The shadow manager records updates only for ids bound to a provider, so getViewFor works
        // after configuring.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        widgets.addBoundWidget(widgetId, info);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, FoodWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity screen = Robolectric.buildActivity(FoodWidgetConfigureActivity.class, configure).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner_member)).setSelection(1);
        screen.findViewById(R.id.btn_confirm).performClick();
        // RESULT_OK shows the screen accepted the choice. The view returned is what the provider
        // last pushed for this id.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return widgets.getViewFor(widgetId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Idling runs the broadcast sent by the click's PendingIntent, so the fetched view
        // reflects the new page or period.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void eachFoodWidgetShowsTheChosenBabysFoodsAndPages() {
        View today = place(1, FoodTodayWidgetProvider.class);
        assertEquals("Ben", text(today, R.id.baby_name_text));
        assertEquals("08:30", text(today, R.id.record_time_text));
        assertEquals("\ud83e\udd6cCarrot  \ud83c\udf7d\ufe0fOats", text(today, R.id.record_foods_text));

        View allergy = place(2, FoodAllergyWidgetProvider.class);
        assertEquals("Food 1", text(allergy, R.id.allergy_name_text));
        assertEquals("1/2", text(allergy, R.id.footer_text));
        allergy = tap(2, R.id.next_button);
        assertEquals("Food 4", text(allergy, R.id.allergy_name_text));
        assertEquals("2/2", text(allergy, R.id.footer_text));

        View week = place(3, FoodWeekWidgetProvider.class);
        // with(MONDAY) stays within the Monday-to-Sunday week: on a Wednesday it goes back two
        // days, on a Sunday back six.
        LocalDate monday = LocalDate.now().with(java.time.DayOfWeek.MONDAY);
        // Only the first space-separated token is compared, an unpadded month/day such as 3/4.
        assertEquals(monday.getMonthValue() + "/" + monday.getDayOfMonth(), text(week, R.id.period_text).split(" ")[0]);
        week = tap(3, R.id.previous_button);
        LocalDate before = monday.minusWeeks(1);
        assertEquals(before.getMonthValue() + "/" + before.getDayOfMonth(), text(week, R.id.period_text).split(" ")[0]);

        View month = place(4, FoodMonthWidgetProvider.class);
        assertEquals(6, ((ViewGroup) month.findViewById(R.id.content_container)).getChildCount());
        // The footer must match the record_count string formatted with 1, the single seeded meal.
        assertEquals(context.getString(R.string.record_count, 1), text(month, R.id.footer_text));

        // Removing a widget clears its configuration.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, FoodAllergyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
        // Idle so the provider handles the deletion before its preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FoodWidgetCore.INSTANCE.loadBabyId(context, 2));
        // This page key was written by the earlier next tap, so its absence shows the deletion
        // removed it.
        assertFalse(context.getSharedPreferences("food_widget_prefs", 0).contains("widget_2_allergy_page"));
    }

    @Test
    public void tappingARecordOpensTheAppOnItsEditor() {
        place(5, FoodTodayWidgetProvider.class);
        // The row click fires its PendingIntent, and the started activity is then read back from
        // the application shadow.
        tap(5, R.id.record_row);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("open_food_from_widget", open.getStringExtra("action"));
        assertEquals("recordEditor", open.getStringExtra("food_page"));
        assertEquals("meal-1", open.getStringExtra("record_id"));
        assertEquals("baby-ben", open.getStringExtra("baby_id"));
        assertEquals(5, open.getIntExtra("widget_id", 0));

        tap(5, R.id.add_record_button);
        open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The add button carries the start of today in the device's zone as epoch milliseconds.
        assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), open.getLongExtra("initial_date_ms", 0));
    }

    @Test
    public void deletingABabyUnbindsItsWidgetsWhichFallBackToTheDefaultBaby() {
        place(6, FoodTodayWidgetProvider.class);
        // The id is passed padded with spaces, and the widget bound to the second baby must still
        // be cleared.
        FoodWidgetCore.INSTANCE.clearBabyWidgets(context, " baby-ben ");
        assertNull(FoodWidgetCore.INSTANCE.loadBabyId(context, 6));
        View view = widgets.getViewFor(6);
        // With no binding, the widget shows the default baby, who has no meal today, so the
        // today_empty message appears.
        assertEquals("Ada", text(view, R.id.baby_name_text));
        assertEquals(context.getString(R.string.today_empty), text(view, R.id.message_text));
    }
}
