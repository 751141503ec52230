/*
 * Checks the timer arithmetic and timer-state JSON, the draft JSON round trip, jaundice site
 * editing and record summaries, site ordering and temperature colouring, all through the app's
 * singletons under Robolectric. The jaundice tests first seed a per-baby site list into the
 * "FlutterSharedPreferences" file. JaundiceSites then reads that list under an upper-cased baby
 * key, so "b1" reads "jaundice.sites.B1". Each test builds its own state, but the preferences
 * written by one test use a different key from the others, so their seeded site lists cannot mix.
 */
package app.trace;

import top.ralriria.apk.R;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import kotlin.Pair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerAndDraftRulesTest {
    /**
     * A custom site id for the seeded list; like the custom ids in siteOrdering it starts with
     * "custom_" and is shown by its stored name rather than a built-in label.
     */
    private static final String CUSTOM = "custom_0a1b2c3d-0000-4000-8000-000000000001";
    private Context context;

    @Before
    public void setUp() {
        // Pinning the locale and the UTC zone keeps formatted times such as "1970-01-01T00:00:05"
        // the same on every machine running the suite.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void timerMath() throws Exception {
        TimerUtils u = TimerUtils.INSTANCE;
        // 3,500 − 1,000 = 2,500 ms is truncated to 2 whole seconds.
        assertEquals(2, u.elapsedSeconds(1_000L, 3_500L));
        // An end before the start gives 0 instead of a negative count.
        assertEquals(0, u.elapsedSeconds(5_000L, 1_000L));
        // A null start never times out, however late "now" is.
        assertFalse(u.isTimeoutReached(null, 1_000_000L));
        // The limit is 600,000 ms and the boundary counts as reached: 599,999 is false and 600,000
        // on the next line is true.
        assertFalse(u.isTimeoutReached(0L, 599_999L));
        assertTrue(u.isTimeoutReached(0L, 600_000L));
        // Sleep end: now while running, else wake-up, else start + duration, never before the start.
        assertEquals(50_000L, u.resolveWakeupTime(true, 1_000L, 50_000L, 20_000L, null, 5));
        // Not running and no wake-up time, so the result is the start 1,000 plus 30 s = 31,000.
        assertEquals(31_000L, u.resolveWakeupTime(false, 1_000L, 50_000L, null, null, 30));
        // The wake-up 20,000 lies before the start 100,000, so the result is clamped up to the
        // start.
        assertEquals(100_000L, u.resolveWakeupTime(false, 100_000L, 50_000L, 20_000L, null, 0));
        // The server id is trimmed and wins when it is not blank; a blank one falls back to the
        // local id on the next line.
        assertEquals("srv", u.resolveTimerId("123", " srv "));
        assertEquals("123", u.resolveTimerId("123", "  "));

        // A running timer started at 10,000 ms with 5 seconds already counted.
        TimerState running = new TimerState("id", "b", "t", 10_000L, null, 10_000L, 5, true, null, null);
        // At 13,999 ms that gives 5 + (13,999 − 10,000) / 1,000 truncated = 5 + 3 = 8.
        assertEquals(8, running.durationSeconds(13_999L));
        assertEquals(13_999L, running.endTime(13_999L));
        // At 20,000 ms the duration is 5 + 10 = 15, and createTime is now minus the duration:
        // 20,000 − 15,000 = 5,000 ms, that is 00:00:05 in UTC.
        JSONObject json = running.toJson(20_000L);
        assertEquals(15, json.getInt("duration"));
        assertEquals("1970-01-01T00:00:05", json.getString("createTime"));
        assertTrue(json.isNull("wakeupTime"));
        // Pause (mask 783) sets end, run start, count and flag; resume (mask 847) keeps the count.
        TimerState paused = TimerState.copyDefault(running, null, null, null, 0L, 40_000L, null, 30, false, null, null, 783, null);
        // Paused, the duration is the stored 30 whatever "now" is, and the end stays the stored
        // 40,000.
        assertEquals(30, paused.durationSeconds(99_000L));
        assertEquals(40_000L, paused.endTime(99_000L));
        JSONObject pausedJson = paused.toJson(99_000L);
        // createTime again equals end minus duration: 40,000 − 30,000 = 10,000 ms, that is
        // 00:00:10.
        assertEquals("1970-01-01T00:00:10", pausedJson.getString("createTime"));
        assertEquals("1970-01-01T00:00:40", pausedJson.getString("pauseTime"));
        // Resumed at 50,000 with the kept count of 30, so at 53,000 the duration is 30 + 3 = 33.
        assertEquals(33, TimerState.copyDefault(paused, null, null, null, 0L, null, 50_000L, 0, true, null, null, 847, null).durationSeconds(53_000L));
    }

    @Test
    public void draftRoundTripAndJaundiceEditing() throws Exception {
        DraftState empty = new DraftState(0, null, null, null, 0, 0, 0, 0.0, false, 0, null, null, 0.0, null, null, null, 65535, null);
        // toJson followed by fromJson must give an equal draft even when every optional field is
        // null or zero.
        assertEquals(empty, DraftState.Companion.fromJson(empty.toJson()));

        JaundiceSites js = JaundiceSites.INSTANCE;
        // Seeds a custom "Back" site with sortOrder 3 and disables cheek, which the cycling below
        // must skip.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("jaundice.sites.B1",
                "[{\"id\":\"" + CUSTOM + "\",\"name\":\"Back\",\"sortOrder\":3},{\"id\":\"cheek\",\"sortOrder\":2,\"isEnabled\":false}]").apply();
        // Two increments from an empty draft pick forehead as the location and step 0 → 0.1 → 0.2
        // mg/dL, and they set the value-entered flag.
        DraftState d = js.applyAction(context, "b1", empty, "jaundice_inc_value");
        d = js.applyAction(context, "b1", d, "jaundice_inc_value");
        assertEquals("forehead", d.getJaundiceMeasurementLocation());
        assertEquals(0.2, d.getJaundiceMgdlValue(), 1e-9);
        assertTrue(d.getJaundiceValueEntered());
        // Cycling moves forehead to chest and stores the choice under "jaundice.lastSite.B1", as
        // the next assertion reads back.
        d = js.applyAction(context, "b1", d, "jaundice_cycle_location");
        assertEquals("chest", d.getJaundiceMeasurementLocation());
        assertEquals("chest", context.getSharedPreferences("FlutterSharedPreferences", 0).getString("jaundice.lastSite.B1", null));
        // Chest has no value of its own yet, so the decrement stays at 0.0 rather than going
        // negative; the result is thrown away and d keeps no change.
        assertEquals(0.0, js.applyAction(context, "b1", d, "jaundice_dec_value").getJaundiceMgdlValue(), 0.0);
        d = js.applyAction(context, "b1", d, "jaundice_cycle_location"); // disabled cheek is skipped
        assertEquals("Back", d.getJaundiceSiteName());
        // Back gets its own 0.1 while forehead keeps 0.2, as the summary at the end shows.
        d = js.applyAction(context, "b1", d, "jaundice_inc_value");

        // The payload's headline values are forehead's 0.2 rather than the 0.1 of the selected
        // Back site; umolL is 0.2 × 17.1 = 3.42.
        JSONObject payload = js.buildMeasurementPayload(d);
        assertEquals(0.2, payload.getDouble("mgdl"), 1e-9);
        assertEquals(3.42, payload.getDouble("umolL"), 1e-9);
        assertEquals("前额", payload.getString("locationString"));
        // Only the traceData string is needed for a summary, so a record holding just that field
        // is enough.
        JSONObject record = new JSONObject().put("traceData", payload.getString("traceData"));
        // Each site with a value is listed in site order with one decimal, joined by " · "; the
        // custom site appears under its stored name.
        assertEquals("前额 0.2 mg/dL · Back 0.1 mg/dL", js.summarizeRecord(record, context, "b1"));
    }

    @Test
    public void jaundiceRecordSummaryRules() throws Exception {
        JaundiceSites js = JaundiceSites.INSTANCE;
        String unreadable = context.getString(R.string.jaundice_unreadable_record);
        // An empty traceData object has nothing to summarize and gives null, while malformed JSON
        // on the next line gives the unreadable text instead.
        assertNull(js.summarizeRecord(new JSONObject().put("traceData", "{}"), context, "b1"));
        assertEquals(unreadable, js.summarizeRecord(new JSONObject().put("traceData", "{bad"), context, "b1"));
        String v3 = "{\"jaundiceData\":{\"version\":3,\"valuesMgdl\":{\"forehead\":1}}}";
        // Version 3 data is reported as unreadable rather than guessed at.
        assertEquals(unreadable, js.summarizeRecord(new JSONObject().put("traceData", v3), context, "b1"));
        String blood = "{\"jaundiceData\":{\"version\":2,\"measurementMethod\":\"blood\",\"valuesMgdl\":{\"forehead\":1}}}";
        // Version 2 data with the "blood" measurement method is also reported as unreadable.
        assertEquals(unreadable, js.summarizeRecord(new JSONObject().put("traceData", blood), context, "b1"));
        String unspecified = "{\"jaundiceData\":{\"version\":2,\"valuesMgdl\":{\"unspecified\":12.34},\"siteNameSnapshots\":{}}}";
        // 12.34 is shown rounded to one decimal as 12.3, under the label for the unspecified site.
        assertEquals("未注明部位 12.3 mg/dL", js.summarizeRecord(new JSONObject().put("traceData", unspecified), context, "b1"));
    }

    @Test
    public void siteOrdering() {
        List<String> ids = Arrays.asList("unspecified", "custom_b", "cheek", "custom_a", "forehead", "chest");
        // Built-in sites come first in the fixed order forehead, chest, cheek, then custom ids
        // alphabetically, and "unspecified" comes last.
        ids.sort(new FallbackSiteComparator(new SiteOrderComparator()));
        assertEquals(Arrays.asList("forehead", "chest", "cheek", "custom_a", "custom_b", "unspecified"), ids);

        // Two custom sites tie on sortOrder 1, and forehead is disabled with a stored name that
        // must not be shown.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("jaundice.sites.B2",
                "[{\"id\":\"custom_z\",\"name\":\"Z\",\"sortOrder\":1},{\"id\":\"custom_y\",\"name\":\"Y\",\"sortOrder\":1},"
                        + "{\"id\":\"forehead\",\"name\":\"ignored\",\"sortOrder\":5,\"isEnabled\":false}]").apply();
        List<Pair<String, String>> all = JaundiceSites.INSTANCE.loadSiteOptions(context, "b2", false);
        // The tie is broken by id, so custom_y comes before custom_z; forehead still appears under
        // its built-in label, placed last by its sortOrder 5.
        assertEquals(Arrays.asList(new Pair<>("chest", "前胸"), new Pair<>("custom_y", "Y"), new Pair<>("custom_z", "Z"),
                new Pair<>("cheek", "脸颊"), new Pair<>("forehead", "前额")), all);
        // Passing true drops the disabled forehead, so 5 options become 4.
        assertEquals(4, JaundiceSites.INSTANCE.loadSiteOptions(context, "b2", true).size());

        ArrayAdapter<String> adapter = SiteAdapterFactory.INSTANCE.createAdapter(context, Arrays.asList("Baby A"));
        // The adapter renders a row as a plain TextView holding the given label.
        assertEquals("Baby A", ((TextView) adapter.getView(0, null, null)).getText().toString());
    }

    @Test
    public void temperatureColour() throws Exception {
        TemperatureColorResolver r = TemperatureColorResolver.INSTANCE;
        int fallback = Color.GREEN;
        String t = "trace_type_temperature";
        // 35.9 falls in the blue band.
        assertEquals(Color.parseColor("#2196F3"), r.resolveColorFromJson(t, new JSONObject().put("temperature", 35.9), fallback));
        // 37.4 is in the normal range and gets the caller's fallback colour.
        assertEquals(fallback, r.resolveColorFromJson(t, new JSONObject().put("temperature", 37.4), fallback));
        // A numeric string is trimmed and parsed, and 37.5 begins the yellow band.
        assertEquals(Color.parseColor("#FFEB3B"), r.resolveColorFromJson(t, new JSONObject().put("temperature", " 37.5 "), fallback));
        // 39.4 is the top of the orange band and 39.5 on the next line begins red.
        assertEquals(Color.parseColor("#FF9800"), r.resolveColorFromJson(t, new JSONObject().put("temperature", 39.4), fallback));
        assertEquals(Color.parseColor("#F44336"), r.resolveColorFromJson(t, new JSONObject().put("temperature", 39.5), fallback));
        // Unparsable text and a zero reading both give the fallback.
        assertEquals(fallback, r.resolveColorFromJson(t, new JSONObject().put("temperature", "abc"), fallback));
        assertEquals(fallback, r.resolveColorFromJson(t, new JSONObject().put("temperature", 0), fallback));
        // A type other than temperature gets the fallback even at 40.
        assertEquals(fallback, r.resolveColorFromJson("trace_type_sleep", new JSONObject().put("temperature", 40), fallback));
    }
}
