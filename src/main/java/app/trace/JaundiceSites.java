/*
 * Manages jaundice measurement drafts stored as JSON inside a DraftState, with values in mg/dL
 * keyed by site id. Site options combine built-in sites with per-baby custom sites kept in the
 * "FlutterSharedPreferences" file. resolveSelectedSite picks and remembers a site,
 * adjustMeasurement steps the value for that site, and applyAction chains the two.
 * adjustMeasurement, selectSite and buildMeasurementPayload all start from normalizeDraftJson,
 * which parses a stored draft or migrates legacy single-value fields. buildMeasurementPayload
 * turns a draft into saved record fields, and summarizeRecord validates a saved record and renders
 * a one-line summary of it.
 */
package app.trace;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import top.ralriria.apk.R;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JaundiceSites {

    /**
     * Single shared instance; the class keeps no mutable fields of its own.
     */
    public static final JaundiceSites INSTANCE = new JaundiceSites();

    /**
     * Insertion order forehead, chest, cheek matters: loadSiteOptions uses each id's index here as
     * its built-in sortOrder (0, 1, 2). These Chinese names are the labels written into payloads
     * and are also a fallback label in summaries.
     */
    public static final LinkedHashMap<String, String> SITE_LABELS = MapsKt.linkedMapOf(TuplesKt.to("forehead", "前额"), TuplesKt.to("chest", "前胸"), TuplesKt.to("cheek", "脸颊"));

    /**
     * Steps the stored mg/dL value of the currently selected site by 0.1 up or down and returns a
     * copy of state built from the rewritten draft JSON and the new value. Any other action, or an
     * empty location, returns state unchanged. Checked JSON exceptions are rethrown unchecked
     * through sneakyThrow.
     */
    public final DraftState adjustMeasurement(DraftState state, String action) {
        try {
            Intrinsics.checkNotNullParameter(state, "state");
            Intrinsics.checkNotNullParameter(action, "action");
            if (!Intrinsics.areEqual(action, "jaundice_inc_value") && !Intrinsics.areEqual(action, "jaundice_dec_value")) {
                return state;
            }
            String location = state.getJaundiceMeasurementLocation();
            if (location.length() == 0) {
                return state;
            }
            JSONObject draftJson = normalizeDraftJson(state);
            JSONObject valuesMgdl = draftJson.getJSONObject("valuesMgdl");
            // A site with no value yet starts from 0.0, so its first increment gives 0.1.
            double adjusted = valuesMgdl.optDouble(location, 0.0d) + (Intrinsics.areEqual(action, "jaundice_inc_value") ? 0.1d : -0.1d);
            // Values never go below zero: 0.0 decremented gives -0.1, which becomes 0.0.
            double clamped = RangesKt.coerceAtLeast(adjusted, 0.0d);
            // Rounding to one decimal removes drift from repeated 0.1 steps: 0.1 + 0.2 gives
            // 0.30000000000000004, times 10 is 3.0000000000000004, rint gives 3.0, and the result
            // is 0.3.
            double rounded = Math.rint(clamped * ((double) 10)) / ((double) 10);
            valuesMgdl.put(location, rounded);
            // summarizeRecord rejects custom values that lack a non-blank snapshot name, so the
            // current name is stored each time such a value changes.
            if (StringsKt.startsWith(location, "custom_", false)) {
                draftJson.getJSONObject("siteNameSnapshots").put(location, state.getJaundiceSiteName());
            }
            return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, true, 3, draftJson.toString(), null, rounded, null, null, null, 59647, null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Handles one UI action. It first resolves the selected site, advancing to the next enabled
     * site only for "jaundice_cycle_location", then lets adjustMeasurement apply an increment or
     * decrement; the cycle action itself passes through adjustMeasurement unchanged. Resolving the
     * site also saves it to preferences as the baby's last site.
     */
    public final DraftState applyAction(Context context, String babyId, DraftState state, String action) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(action, "action");
        return adjustMeasurement(resolveSelectedSite(context, babyId, state, Intrinsics.areEqual(action, "jaundice_cycle_location")), action);
    }

    /**
     * Returns the draft as a mutable JSONObject. A stored draft string is parsed and given the
     * transcutaneous method; a draft naming another method throws IllegalArgumentException, and
     * malformed JSON throws JSONException. Callers read valuesMgdl and siteNameSnapshots with
     * getJSONObject, so a stored draft must contain both objects. Without a stored draft a fresh
     * empty draft is returned, seeded from the legacy fields unless the draft version is 3.
     */
    public final JSONObject normalizeDraftJson(DraftState state) throws JSONException {
        if (state.getJaundiceData() != null) {
            JSONObject draftJson = new JSONObject(state.getJaundiceData());
            if (draftJson.has("measurementMethod") && !Intrinsics.areEqual(draftJson.opt("measurementMethod"), "transcutaneous")) {
                throw new IllegalArgumentException("Unsupported jaundice draft method");
            }
            JSONObject normalized = draftJson.put("measurementMethod", "transcutaneous");
            Intrinsics.checkNotNullExpressionValue(normalized, "put(...)");
            return normalized;
        }
        JSONObject emptyDraft = createEmptyDraft();
        // At draft version 3 the legacy location and value fields are not migrated, so an absent
        // draft means an empty one.
        if (state.getJaundiceDraftVersion() == 3) {
            return emptyDraft;
        }
        // Map older location labels (including Chinese ones) to site ids; unknown non-custom ids become "unspecified".
        String location = state.getJaundiceMeasurementLocation();
        switch (location) {
            case "unspecified":
                break;
            case "前胸":
                location = "chest";
                break;
            case "前额":
                location = "forehead";
                break;
            case "胸部":
                location = "chest";
                break;
            case "脸颊":
                location = "cheek";
                break;
            case "额头":
                location = "forehead";
                break;
            case "face":
                location = "cheek";
                break;
            case "cheek":
                break;
            case "chest":
                break;
            case "forehead":
                break;
            default:
                if (!StringsKt.startsWith(location, "custom_", false)) {
                    location = "unspecified";
                }
                break;
        }
        double mgdl = state.getJaundiceMgdlValue();
        // The legacy value is migrated only if it was marked entered or is positive, and only if
        // it is finite, non-negative and small enough that its 17.1 multiple stays finite; NaN
        // fails the abs comparison. For example an entered 0.0 at legacy location "额头" becomes
        // valuesMgdl {"forehead": 0.0}.
        if ((state.getJaundiceValueEntered() || mgdl > 0.0d) && Math.abs(mgdl) <= Double.MAX_VALUE && mgdl >= 0.0d && Math.abs(17.1d * mgdl) <= Double.MAX_VALUE) {
            emptyDraft.getJSONObject("valuesMgdl").put(location, mgdl);
            if (StringsKt.startsWith(location, "custom_", false)) {
                emptyDraft.getJSONObject("siteNameSnapshots").put(location, state.getJaundiceSiteName());
            }
        }
        return emptyDraft;
    }

    /**
     * Builds a new version-2 draft in mg/dL with empty valuesMgdl and siteNameSnapshots objects;
     * each call returns a separate object that callers then mutate. Version 2 and these units are
     * what summarizeRecord accepts.
     */
    public final JSONObject createEmptyDraft() {
        try {
            JSONObject draft = new JSONObject().put("version", 2).put("inputUnit", "mg/dL").put("measurementMethod", "transcutaneous").put("valuesMgdl", new JSONObject()).put("siteNameSnapshots", new JSONObject());
            Intrinsics.checkNotNullExpressionValue(draft, "put(...)");
            return draft;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Produces the fields saved for a measurement; a null state yields a payload built from an
     * empty draft. The whole draft is nested as jaundiceData inside a JSON string under traceData,
     * and one site, the legacySiteId, supplies the flat mgdl, umolL, value and location fields.
     */
    public final JSONObject buildMeasurementPayload(DraftState state) throws JSONException {
        JSONObject draftJson = state != null ? normalizeDraftJson(state) : null;
        if (draftJson == null) {
            draftJson = createEmptyDraft();
        }
        JSONObject valuesMgdl = draftJson.getJSONObject("valuesMgdl");
        // Ids sort as forehead, chest, cheek, then custom or other ids, then unspecified, with
        // ties broken by natural string order.
        List<String> siteIds = SequencesKt.toList(SequencesKt.asSequence(valuesMgdl.keys()));
        SiteOrderComparator siteOrder = new SiteOrderComparator();
        List<String> sortedSiteIds = CollectionsKt.sortedWith(siteIds, new FallbackSiteComparator(siteOrder));
        // A stored legacySiteId is kept only while it still has a value; otherwise the first
        // sorted site is used, and with no values the key is removed and mgdl is 0.0. Example:
        // values {cheek: 5.0, chest: 2.0} with no legacySiteId pick chest, giving mgdl 2.0, umolL
        // 34.2 and label 前胸.
        String legacySiteId = draftJson.optString("legacySiteId");
        if (!valuesMgdl.has(legacySiteId)) {
            legacySiteId = null;
        }
        if (legacySiteId == null) {
            legacySiteId = CollectionsKt.firstOrNull(sortedSiteIds);
        }
        if (legacySiteId != null) {
            draftJson.put("legacySiteId", legacySiteId);
        } else {
            draftJson.remove("legacySiteId");
        }
        double mgdl = legacySiteId != null ? valuesMgdl.getDouble(legacySiteId) : 0.0d;
        // Only the three built-in ids have labels here, so custom and unspecified sites give an
        // empty location string.
        String label = legacySiteId != null ? SITE_LABELS.get(legacySiteId) : null;
        if (label == null) {
            label = "";
        }
        // 17.1 converts bilirubin from mg/dL to umol/L.
        JSONObject payload = new JSONObject().put("traceData", new JSONObject().put("jaundiceData", draftJson).toString()).put("mgdl", mgdl).put("umolL", 17.1d * mgdl).put("value", mgdl).put("locationString", label).put("measurementLocation", label);
        Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
        return payload;
    }

    /**
     * Picks the site to show for this baby. The remembered site is read from "jaundice.lastSite."
     * plus the upper-cased baby id, defaulting to forehead, and is consulted only when the state's
     * own location is not an enabled site. A non-empty result is written back asynchronously with
     * apply(), so later calls start from it.
     */
    public final DraftState resolveSelectedSite(Context context, String babyId, DraftState state, boolean cycleSite) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(state, "state");
        // All sites, including disabled ones, are loaded so custom values keep fresh name
        // snapshots; only enabled sites are candidates for selection.
        List<Pair<String, String>> allSites = loadSiteOptions(context, babyId, false);
        List<Pair<String, String>> enabledSites = loadSiteOptions(context, babyId, true);
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
        // Locale.US keeps the preference key the same whatever the device locale.
        String upperCase = babyId.toUpperCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        String lastSiteKey = "jaundice.lastSite." + upperCase;
        DraftState selected = selectSite(enabledSites, state, sharedPreferences.getString(lastSiteKey, "forehead"), cycleSite, allSites);
        if (selected.getJaundiceMeasurementLocation().length() > 0) {
            sharedPreferences.edit().putString(lastSiteKey, selected.getJaundiceMeasurementLocation()).apply();
        }
        return selected;
    }

    // Default-argument bridge: cycleSite defaults to false.
    public static DraftState resolveSelectedSiteDefault(JaundiceSites sites, Context context, String babyId, DraftState state, boolean cycleSite, int mask, Object marker) {
        // Bit 8 of the mask marks cycleSite as omitted; marker is ignored.
        return sites.resolveSelectedSite(context, babyId, state, (mask & 8) != 0 ? false : cycleSite);
    }

    /**
     * Chooses a site from the candidate list and returns a copy of state carrying the draft JSON,
     * site id, site name, that site's value (0.0 if none) and a flag telling whether the site
     * already had a value. Choice order: the state's current location if it is a candidate, else
     * lastSite (forehead when null), else the first candidate.
     */
    public final DraftState selectSite(List<Pair<String, String>> sites, DraftState state, String lastSite, boolean cycleSite, List<Pair<String, String>> allSites) {
        try {
            Intrinsics.checkNotNullParameter(sites, "sites");
            Intrinsics.checkNotNullParameter(state, "state");
            Intrinsics.checkNotNullParameter(allSites, "allSites");
            JSONObject draftJson = normalizeDraftJson(state);
            JSONObject valuesMgdl = draftJson.getJSONObject("valuesMgdl");
            JSONObject siteNameSnapshots = draftJson.getJSONObject("siteNameSnapshots");
            ArrayList<Pair<String, String>> customWithValues = new ArrayList<>();
            // Custom sites with stored values get their snapshot name refreshed from the current
            // site list before the draft is serialized.
            for (Pair<String, String> site : allSites) {
                if (StringsKt.startsWith(site.getFirst(), "custom_", false) && valuesMgdl.has(site.getFirst())) {
                    customWithValues.add(site);
                }
            }
            for (Pair<String, String> site : customWithValues) {
                siteNameSnapshots.put(site.getFirst(), site.getSecond());
            }
            Pair<String, String> selected = null;
            for (Pair<String, String> site : sites) {
                if (Intrinsics.areEqual(site.getFirst(), state.getJaundiceMeasurementLocation())) {
                    selected = site;
                    break;
                }
            }
            if (selected == null) {
                for (Pair<String, String> site : sites) {
                    if (Intrinsics.areEqual(site.getFirst(), lastSite == null ? "forehead" : lastSite)) {
                        selected = site;
                        break;
                    }
                }
                if (selected == null) {
                    selected = CollectionsKt.firstOrNull(sites);
                }
            }
            // Cycling moves one place forward and wraps: in [forehead, chest, cheek] a pick of
            // cheek at index 2 becomes (2 + 1) % 3 = 0, forehead. An empty list leaves selected
            // null, so the modulo by zero is never reached.
            if (cycleSite && selected != null) {
                selected = sites.get((sites.indexOf(selected) + 1) % sites.size());
            }
            // With no candidates the result has an empty id and name and value 0.0.
            boolean hasValue = selected != null && valuesMgdl.has(selected.getFirst());
            String siteId = selected != null ? selected.getFirst() : null;
            if (siteId == null) {
                siteId = "";
            }
            String siteName = selected != null ? selected.getSecond() : null;
            if (siteName == null) {
                siteName = "";
            }
            double value = hasValue ? valuesMgdl.getDouble(selected.getFirst()) : 0.0d;
            return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, hasValue, 3, draftJson.toString(), siteName, value, siteId, null, null, 49407, null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Turns a saved record into a one-line summary, or null when it holds no jaundice data (blank
     * trace data or no jaundiceData key). Structural problems return the unreadable message
     * instead of throwing. Trace data is read from traceData, then trace_data, defaulting to "{}",
     * which parses to an object without jaundiceData and so yields null.
     */
    public final String summarizeRecord(JSONObject record, Context context, String babyId) {
        Intrinsics.checkNotNullParameter(record, "record");
        String unreadable;
        // Without a context the English fallback message is used.
        if (context == null || (unreadable = context.getString(R.string.jaundice_unreadable_record)) == null) {
            unreadable = "Unable to read jaundice data. Update the app or review this record.";
        }
        String traceData = record.optString("traceData", record.optString("trace_data", "{}"));
        Intrinsics.checkNotNull(traceData);
        if (StringsKt.isBlank(traceData)) {
            return null;
        }
        Object parsed;
        try {
            parsed = new JSONObject(traceData);
        } catch (Throwable th) {
            parsed = ResultKt.createFailure(th);
        }
        // A parse failure is captured as a Result failure and mapped to null, so invalid JSON
        // reads as unreadable rather than throwing.
        JSONObject trace = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
        if (trace == null) {
            return unreadable;
        }
        if (!trace.has("jaundiceData")) {
            return null;
        }
        JSONObject jaundiceData = trace.optJSONObject("jaundiceData");
        if (jaundiceData == null) {
            return unreadable;
        }
        // A missing method counts as transcutaneous; only transcutaneous and blood are accepted.
        Object method = jaundiceData.has("measurementMethod") ? jaundiceData.opt("measurementMethod") : "transcutaneous";
        if (!Intrinsics.areEqual(method, "transcutaneous") && !Intrinsics.areEqual(method, "blood")) {
            return unreadable;
        }
        Object versionValue = jaundiceData.opt("version");
        // The version must be numeric and equal to 2, so 2 and 2.0 pass while the string "2"
        // fails; a missing inputUnit counts as mg/dL.
        Double version = versionValue instanceof Number ? Double.valueOf(((Number) versionValue).doubleValue()) : null;
        if (!Intrinsics.areEqual(version, 2.0d) || !CollectionsKt.listOf("mg/dL", "\u03bcmol/L").contains(jaundiceData.optString("inputUnit", "mg/dL"))) {
            return unreadable;
        }
        JSONObject valuesMgdl = jaundiceData.optJSONObject("valuesMgdl");
        if (valuesMgdl == null) {
            return unreadable;
        }
        JSONObject siteNameSnapshots = jaundiceData.optJSONObject("siteNameSnapshots");
        List<String> siteIds = SequencesKt.toList(SequencesKt.asSequence(valuesMgdl.keys()));
        // Blood records may only carry the unspecified site.
        if (Intrinsics.areEqual(method, "blood")) {
            for (String siteId : siteIds) {
                if (!Intrinsics.areEqual(siteId, "unspecified")) {
                    return unreadable;
                }
            }
        }
        // Custom site ids are "custom_" followed by a UUID.
        Regex customSiteId = new Regex("^custom_[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
        // Each value must be numeric, finite and non-negative, and each id must be a built-in id,
        // unspecified, or custom_ followed by a UUID; custom ids also need a non-blank snapshot
        // name. The first failing entry makes the whole record unreadable.
        Iterator<String> iterator = siteIds.iterator();
        while (iterator.hasNext()) {
            String siteId = iterator.next();
            Object rawValue = valuesMgdl.opt(siteId);
            Double value = rawValue instanceof Number ? Double.valueOf(((Number) rawValue).doubleValue()) : null;
            if (value == null) {
                return unreadable;
            }
            double mgdl = value.doubleValue();
            if (!SITE_LABELS.containsKey(siteId) && !Intrinsics.areEqual(siteId, "unspecified")) {
                Intrinsics.checkNotNull(siteId);
                if (!customSiteId.matches(siteId)) {
                    return unreadable;
                }
            }
            // The same finiteness test as in normalizeDraftJson: NaN, infinities, negatives and
            // values whose 17.1 multiple overflows all fail.
            if (Math.abs(mgdl) <= Double.MAX_VALUE && mgdl >= 0.0d && Math.abs(mgdl * 17.1d) <= Double.MAX_VALUE) {
                if (StringsKt.startsWith(siteId, "custom_", false)) {
                    Object snapshot = siteNameSnapshots != null ? siteNameSnapshots.opt(siteId) : null;
                    String snapshotName = snapshot instanceof String ? (String) snapshot : null;
                    if (snapshotName == null || StringsKt.isBlank(snapshotName)) {
                        return unreadable;
                    }
                }
            } else {
                return unreadable;
            }
        }
        // Current site names are loaded only with a context and a non-blank baby id; otherwise
        // labels come from built-in names and snapshots.
        final Map<String, String> labels = (context == null || babyId == null || StringsKt.isBlank(babyId)) ? MapsKt.emptyMap() : MapsKt.toMap(loadSiteOptions(context, babyId, false));
        final Object summaryMethod = method;
        // Entries keep valuesMgdl key order and are joined by " · " with no count limit, e.g.
        // "<label> 12.3 mg/dL · <label> 10.0 mg/dL".
        return CollectionsKt.joinToString(siteIds, " \u00b7 ", "", "", -1, "...",
                key -> formatSiteSummary(summaryMethod, context, labels, siteNameSnapshots, valuesMgdl, key));
    }

    /**
     * Formats one site as "<label> <value> mg/dL". Blood records always use the blood-test label.
     * Otherwise the label is the first one found among the current site name, the built-in Chinese
     * name, the stored snapshot, and a fixed fallback for sites such as unspecified.
     */
    public static final CharSequence formatSiteSummary(Object method, Context context, Map<String, String> labels, JSONObject siteNameSnapshots, JSONObject valuesMgdl, String siteId) {
        String label;
        if (Intrinsics.areEqual(method, "blood")) {
            label = context != null ? context.getString(R.string.jaundice_blood_test) : null;
            if (label == null) {
                label = "Blood test";
            }
        } else {
            label = labels.get(siteId);
            if (label == null) {
                label = SITE_LABELS.get(siteId);
                if (label == null) {
                    label = siteNameSnapshots != null ? siteNameSnapshots.optString(siteId, null) : null;
                    if (label == null) {
                        label = "未注明部位";
                    }
                }
            }
        }
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // Locale.US keeps a dot as the decimal separator, and one decimal place turns 12.34 into
        // 12.3.
        String formatted = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(valuesMgdl.optDouble(siteId))}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return label + " " + formatted + " mg/dL";
    }

    /**
     * Lists a baby's site options as (id, display name) pairs in display order. Built-in forehead,
     * chest and cheek start enabled with sortOrder 0, 1, 2; custom sites come from a JSON array
     * under "jaundice.sites." plus the upper-cased baby id. With enabledOnly, sites whose
     * isEnabled is false are dropped, and a missing flag counts as enabled.
     */
    public final List<Pair<String, String>> loadSiteOptions(Context context, String babyId, boolean enabledOnly) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
            Map<String, String> map = SITE_LABELS;
            Map<String, JSONObject> builtInSites = new LinkedHashMap<>(MapsKt.mapCapacity(map.size()));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String id = entry.getKey();
                String value = entry.getValue();
                JSONObject site = new JSONObject().put("id", id).put("name", value);
                Set<String> builtInIds = SITE_LABELS.keySet();
                builtInSites.put(key, site.put("sortOrder", CollectionsKt.indexOf(builtInIds, id)).put("isEnabled", true));
            }
            Map<String, JSONObject> sites = MapsKt.toMutableMap(builtInSites);
            Object parsed;
            try {
                String upperCase = babyId.toUpperCase(Locale.US);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                String stored = sharedPreferences.getString("jaundice.sites." + upperCase, "[]");
                parsed = new JSONArray(stored);
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            // Unparseable stored JSON is ignored, leaving only the built-in sites.
            JSONArray customSites = (JSONArray) (parsed instanceof Result.Failure ? null : parsed);
            if (customSites != null) {
                int length = customSites.length();
                for (int i = 0; i < length; i++) {
                    // Non-object entries are skipped. Entries are keyed by id, so a stored entry
                    // with a built-in id replaces the built-in one, for instance to disable it or
                    // change its sortOrder, and later duplicates replace earlier ones.
                    JSONObject site = customSites.optJSONObject(i);
                    if (site != null) {
                        sites.put(site.optString("id"), site);
                    }
                }
            }
            Collection<JSONObject> siteValues = sites.values();
            ArrayList<JSONObject> visibleSites = new ArrayList<>();
            for (JSONObject site : siteValues) {
                if (!enabledOnly || site.optBoolean("isEnabled", true)) {
                    visibleSites.add(site);
                }
            }
            SortOrderComparator sortOrder = new SortOrderComparator();
            // Sorted by sortOrder, then by id: a custom site without sortOrder counts as 0 and,
            // since "custom_..." sorts before "forehead", is listed first.
            List<JSONObject> sortedSites = CollectionsKt.sortedWith(visibleSites, new SiteIdComparator(sortOrder));
            ArrayList<Pair<String, String>> options = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedSites, 10));
            for (JSONObject site : sortedSites) {
                String id = site.optString("id");
                // Built-in ids always show the localized resource name, whatever name is stored
                // for them.
                String name = Intrinsics.areEqual(id, "forehead") ? context.getString(R.string.jaundice_site_forehead) : Intrinsics.areEqual(id, "chest") ? context.getString(R.string.jaundice_site_chest) : Intrinsics.areEqual(id, "cheek") ? context.getString(R.string.jaundice_site_cheek) : site.optString("name");
                options.add(TuplesKt.to(id, name));
            }
            return options;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Default-argument bridge: enabledOnly defaults to true.
    public static List<Pair<String, String>> loadSiteOptions$default(JaundiceSites sites, Context context, String babyId, boolean enabledOnly, int mask, Object marker) {
        // Bit 4 of the mask marks enabledOnly as omitted; marker is ignored.
        return sites.loadSiteOptions(context, babyId, (mask & 4) != 0 ? true : enabledOnly);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original Throwable propagates unchanged; the method never returns, and the throw at call
        // sites only satisfies the compiler.
        throw (T) thrown;
    }
}
