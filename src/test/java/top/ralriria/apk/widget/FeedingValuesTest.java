/*
 * Checks the feeding widget's value helpers one by one, each called directly without a placed
 * widget: building and normalizing record JSON, mapping content-size keys, formatting temperatures
 * and growth, scaling widget text on RemoteViews, and ordering food records by time.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.trace.FoodWidgetRecord;
import app.trace.RecordJsonBuilder;
import app.trace.WidgetTextSizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralriria.apk.R;
import trace.MeasurementFormatter;

/** The value rules of the feeding widget that stand without the widget cycle. */
@RunWith(RobolectricTestRunner.class)
public class FeedingValuesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordJsonTakesTraceDataThenExistingDataAndSetsTheIdentity() throws Exception {
        RecordJsonBuilder builder = RecordJsonBuilder.INSTANCE;
        // The first JSON is the trace data and the second the existing data; the trace value 90
        // beats the existing 1, and the blank source " " comes out as "widget".
        JSONObject fromTrace = builder.buildRecord("{\"amount\":90,\"babyId\":\"x\",\"serverTs\":5,\"lastServerTs\":4}",
                "{\"amount\":1}", "R1", "B1", "2026-01-01T08:00:00", "2026-01-01T08:00:00", " ");
        assertEquals(90, fromTrace.getInt("amount"));
        assertEquals("R1", fromTrace.getString("id"));
        assertEquals("B1", fromTrace.getString("baobaoId"));
        assertEquals("widget", fromTrace.getString("from"));
        // Server and transport keys of the trace data are dropped, and the baby id is stored under
        // baobaoId instead.
        assertFalse(fromTrace.has("babyId") || fromTrace.has("serverTs") || fromTrace.has("lastServerTs"));
        // Trace data that fails to parse falls back to the existing data, so amount is 1.
        assertEquals(1, builder.buildRecord("not json", "{\"amount\":1}", "R", "B", "t", "t", "push").getInt("amount"));
        // With no trace data and empty existing data, a record is still built, carrying the given
        // source.
        assertEquals("push", builder.buildRecord(null, "", "R", "B", "t", "t", "push").getString("from"));
        JSONObject input = new JSONObject("{\"a\":1}");
        builder.normalizeRecord(input, "R", "B", "t", "u", "widget");
        // The object passed to normalizeRecord is not given an id.
        assertFalse(input.has("id"));
        // A whitespace-only string counts as no JSON and yields null instead of throwing.
        assertNull(builder.parseJsonOrNull("  "));
    }

    @Test
    public void contentSizeKeysRoundTripAndUnknownReadsStandard() {
        for (ContentSize size : ContentSize.values()) {
            assertEquals(size, ContentSize.Companion.fromKey(size.getKey()));
        }
        // Both a null key and an unknown key read as STANDARD, so a missing or stale saved size
        // never breaks rendering.
        assertEquals(ContentSize.STANDARD, ContentSize.Companion.fromKey(null));
        assertEquals(ContentSize.STANDARD, ContentSize.Companion.fromKey("huge"));
        assertTrue(ContentSize.COMPACT.usesCompactLayout() && !ContentSize.STANDARD.usesCompactLayout());
        assertTrue(ContentSize.COMFORTABLE.isExpanded() && !ContentSize.STANDARD.isExpanded());
    }

    @Test
    public void measurementsTrimZerosAndLeaveOutMissingOnes() {
        assertEquals("36.5℃", MeasurementFormatter.INSTANCE.formatTemperature(context, 36.5));
        // Trailing zeros are trimmed, so 37.0 prints as "37℃" while 36.5 keeps its decimal.
        assertEquals("37℃", MeasurementFormatter.INSTANCE.formatTemperature(context, 37.0));
        // Null values are left out with their label, and the rest are joined by " · ", so weight
        // disappears here between height and head.
        assertEquals("身高 70cm · 头围 42.5cm", MeasurementFormatter.INSTANCE.formatGrowth(context, 70.0, null, 42.5));
        assertEquals("体重 8.25kg", MeasurementFormatter.INSTANCE.formatGrowth(context, null, 8.25, null));
    }

    @Test
    public void textSizerScalesTheWidgetText() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_feeding);
        WidgetTextSizer.INSTANCE.applyTextSize(views, context, 1.1f);
        View root = views.apply(context, new FrameLayout(context));
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        // The expected size is the layout's base sp times the factor times scaledDensity: name 14
        // × 1.1 = 15.4 sp and detail 13 × 1.1 = 14.3 sp.
        assertEquals(14 * 1.1f * density, ((TextView) root.findViewById(R.id.tv_baby_name)).getTextSize(), 0.01f);
        assertEquals(13 * 1.1f * density, ((TextView) root.findViewById(R.id.tv_record_detail)).getTextSize(), 0.01f);
    }

    @Test
    public void foodRecordsSortEarliestFirst() {
        List<FoodWidgetRecord> records = new ArrayList<>();
        records.add(new FoodWidgetRecord("late", 2000L, Collections.emptyList()));
        records.add(new FoodWidgetRecord("early", 1000L, Collections.emptyList()));
        // Records are added latest first; TimeComparator puts 1000 before 2000, so "early" ends up
        // first.
        records.sort(new TimeComparator());
        assertEquals("early", records.get(0).getRecordId());
    }
}
