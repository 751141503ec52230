/*
 * Connects the home-screen widget to the Flutter app's shared preferences. init runs once per
 * process: it seeds the player volume, subscribes to Flutter preference changes and writes a first
 * snapshot. saveSnapshot stores the player state as JSON for the widget and schedules a widget
 * refresh. Widget events queue in a JSON array in the widget's own preferences, where trackEvent
 * appends, getPendingEvents reads and removePendingEvents deletes by id. All three are
 * synchronized on this object, so their read-modify-write cycles do not interleave.
 */
package app.valteno;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import top.ralriria.apk.widget.ValteNoWidgetProvider;

public final class WidgetStore {
    public static final WidgetStore INSTANCE = new WidgetStore();
    /**
     * Set once by init to the application context; a non-null value makes later init calls return
     * at once.
     */
    public static Context appContext;
    /**
     * Kept in a static field because SharedPreferences holds its change listeners only weakly;
     * without this reference the listener could be collected and stop firing.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public final synchronized void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (appContext != null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        Intrinsics.checkNotNull(applicationContext);
        // The saved volume is applied before the first snapshot is written, so the widget shows it
        // right away.
        valteNoStore.setDefaultVolume(getSavedVolume(applicationContext));
        prefsListener = (sharedPreferences, key) -> onPreferenceChanged(applicationContext, sharedPreferences, key);
        WidgetStore.INSTANCE.flutterPrefs(applicationContext).registerOnSharedPreferenceChangeListener(prefsListener);
        saveSnapshot(applicationContext, ValteNoStore.INSTANCE.getState());
    }

    public final void saveSnapshot(Context context, ValteNoState valteNoState) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(valteNoState, "state");
            // Stores the state map plus lastTrackId, the recent track from Flutter preferences,
            // under "snapshot"; apply writes asynchronously, and a refresh is then scheduled.
            widgetPrefs(context).edit().putString("snapshot", new JSONObject(valteNoState.toMap()).put("lastTrackId", getRecentTrackId(context)).toString()).apply();
            ValteNoWidgetProvider.helper.scheduleRefresh(context);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final double getSavedVolume(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object parsed;
        try {
            // A stored 1.4 becomes 1.0 and -0.2 becomes 0.0; a missing key gives 0.6, and a read
            // failure, such as a value of another type raising ClassCastException, also falls back
            // to 0.6.
            parsed = RangesKt.coerceIn(flutterPrefs(context).getFloat("sleep_audio_volume_v1", 0.6F), 0.0, 1.0);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        Double fallback = 0.6d;
        return ((Number) (parsed instanceof Result.Failure ? fallback : parsed)).doubleValue();
    }

    public final synchronized void trackEvent(Context context, String name, Map params) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(params, "params");
            SharedPreferences widget = widgetPrefs(context);
            Object parsed;
            try {
                // An unreadable stored list is replaced by an empty one, so events queued earlier
                // are lost in that case.
                parsed = new JSONArray(widget.getString("pending_events", "[]"));
            } catch (Throwable e) {
                parsed = ResultKt.createFailure(e);
            }
            JSONArray fallback = new JSONArray();
            JSONArray array = (JSONArray) (parsed instanceof Result.Failure ? fallback : parsed);
            // Each event gets a random UUID as its id, and "source" is added to params, replacing
            // any "source" value the caller passed.
            array.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("params", new JSONObject(MapsKt.plus(params, TuplesKt.to("source", "sleep_audio_widget")))));
            // commit writes synchronously, so the events are stored before the Flutter side is
            // notified.
            widget.edit().putString("pending_events", array.toString()).commit();
            MethodChannel channel = ChannelRegistry.INSTANCE.getChannel();
            if (channel != null) {
                channel.invokeMethod("widgetEventsAvailable", (Object) null);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized List getPendingEvents(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Object parsed;
            try {
                parsed = new JSONArray(widgetPrefs(context).getString("pending_events", "[]"));
            } catch (Throwable e) {
                parsed = ResultKt.createFailure(e);
            }
            JSONArray fallback = new JSONArray();
            JSONArray array = (JSONArray) (parsed instanceof Result.Failure ? fallback : parsed);
            Iterable range = RangesKt.until(0, array.length());
            List result = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
                // Every element must be an object with string id and name and an object params;
                // otherwise the JSONException propagates to the caller.
                JSONObject jsonObject = array.getJSONObject(((IntIterator) iterator).nextInt());
                JSONObject jsonParams = jsonObject.getJSONObject("params");
                Pair keyValuePair = TuplesKt.to("id", jsonObject.getString("id"));
                Pair keyValuePair2 = TuplesKt.to("name", jsonObject.getString("name"));
                Iterator<String> keys = jsonParams.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                Sequence<String> sequence = SequencesKt.asSequence(keys);
                Map jsonObjectMap = new LinkedHashMap();
                Iterator<String> it2 = sequence.iterator();
                while (it2.hasNext()) {
                    String key = it2.next();
                    // LinkedHashMap keeps params in the order the JSON keys iterate.
                    jsonObjectMap.put(key, jsonParams.opt(key));
                }
                result.add(MapsKt.mapOf(keyValuePair, keyValuePair2, TuplesKt.to("params", jsonObjectMap)));
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized void removePendingEvents(Context context, List ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(ids, "ids");
        JSONArray jsonArray = new JSONArray();
        // This call takes the same monitor again, which Java allows because monitors are
        // reentrant. The remaining events are re-serialized from their maps, e.g. removing ["x"]
        // from events x and y leaves only y.
        Iterable pendingEvents = getPendingEvents(context);
        ArrayList arrayList = new ArrayList();
        for (Object o : pendingEvents) {
            Map map = (Map) o;
            if (!CollectionsKt.contains(ids, map.get("id"))) {
                arrayList.add(o);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            jsonArray.put(new JSONObject((Map<?, ?>) it.next()));
        }
        widgetPrefs(context).edit().putString("pending_events", jsonArray.toString()).commit();
    }

    public final void setReplayAccess(Context context, boolean canReplay, Long expiresAt) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null expiry is stored as 0.
        widgetPrefs(context).edit().putBoolean("can_replay", canReplay).putLong("access_expires_at", expiresAt != null ? expiresAt.longValue() : 0L).apply();
    }

    public final String getRecentTrackId(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return flutterPrefs(context).getString("sleep_audio_recent_track_id_v1", null);
    }

    public final void saveRecentTrack(Context context, String trackId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        // The played-at time is stored as current wall-clock milliseconds alongside the id.
        flutterPrefs(context).edit().putString("sleep_audio_recent_track_id_v1", trackId).putLong("sleep_audio_recent_played_at_v1", System.currentTimeMillis()).apply();
    }

    public final void reportInvalidTrack(Context context, String trackId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The recent track and its played-at time are cleared only when the invalid id is the one
        // stored as recent; a null id changes nothing.
        if (trackId != null && Intrinsics.areEqual(getRecentTrackId(context), trackId)) {
            flutterPrefs(context).edit().remove("sleep_audio_recent_track_id_v1").remove("sleep_audio_recent_played_at_v1").apply();
        }
    }

    public final SharedPreferences widgetPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("sleep_audio_widget_v1", 0);
    }

    public final SharedPreferences flutterPrefs(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    // A null key means the preferences were cleared, so the widget is refreshed as well.
    public static final void onPreferenceChanged(Context context, SharedPreferences sharedPreferences, String key) {
        // Changes to these keys, such as the recent track, theme or language, trigger a widget
        // refresh; other keys are ignored.
        boolean match = key == null || SetsKt.setOf(new String[]{"sleep_audio_recent_track_id_v1", "user_data", "default_baby_id", "app_language", "theme_mode", "theme_color", "font_scale_level", "custom_schedule_enabled", "light_start_minutes", "dark_start_minutes"}).contains(key);
        if (match) {
            Intrinsics.checkNotNull(context);
            ValteNoWidgetProvider.helper.scheduleRefresh(context);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
