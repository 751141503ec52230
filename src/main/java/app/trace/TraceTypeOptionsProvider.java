/*
 * Builds the option lists for trace-type and member pickers from the shared DatabaseHandler and
 * localized strings. defaultTraceTypeOptions supplies the fixed built-in types, and
 * searchTraceTypeOptions appends custom types matching a query after them. loadMembers reads
 * member rows, and mapSelectionToDefaults turns a picked list into ids slot by slot. The provider
 * keeps no state, so the single INSTANCE can be called in any order, and each database method
 * calls initDatabase before querying.
 */
package app.trace;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;

import app.database.DatabaseHandler;
import top.ralriria.apk.R;

import top.ralriria.apk.widget.FoodWidgetConfigureActivity.MemberChoice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class TraceTypeOptionsProvider {

    public static final TraceTypeOptionsProvider INSTANCE = new TraceTypeOptionsProvider();

    /**
     * The defaults are built first. When query is null or accepted by StringsKt.isBlank, they are returned
     * alone and the database is never opened. Otherwise the result combines the defaults with one
     * entry per usable search row.
     */
    public final java.util.List<SlotItem> searchTraceTypeOptions(Context context, String query) {
        Intrinsics.checkNotNullParameter(context, "context");
        java.util.List<SlotItem> defaultOptions = defaultTraceTypeOptions(context);
        if (query == null || StringsKt.isBlank(query)) {
            return defaultOptions;
        }
        DatabaseHandler instance = DatabaseHandler.getInstance(context);
        instance.initDatabase();
        java.util.Collection that = new ArrayList();
        // Each returned row is read as a Map looked up by the keys id, name and emoji; the raw
        // query is passed untrimmed.
        Iterator<?> it = instance.queryCustomTraceTypes(query, false, false).iterator();
        while (it.hasNext()) {
            // A row yields nothing when its id or name is missing, is not a String, or is empty
            // after StringsKt.trim. A missing or empty emoji falls back to "📝". For example, name N with
            // no emoji gives the label "📝 N".
            Map map = (Map) it.next();
            SlotItem slotItem = null;
            Object it2 = map.get("id");
            String id = it2 instanceof String ? (String) it2 : null;
            if (id != null) {
                // The trimmed id, not the raw one, goes into the slot id, so a stored id of " 7 "
                // yields trace_type_custom_7.
                String trimmedId = StringsKt.trim(id).toString();
                String value = trimmedId.length() > 0 ? trimmedId : null;
                if (value != null) {
                    Object it3 = map.get("name");
                    String name = it3 instanceof String ? (String) it3 : null;
                    if (name != null) {
                        String trimmedName = StringsKt.trim(name).toString();
                        String value2 = trimmedName.length() > 0 ? trimmedName : null;
                        if (value2 != null) {
                            Object it4 = map.get("emoji");
                            String emoji = it4 instanceof String ? (String) it4 : null;
                            String value3;
                            if (emoji != null) {
                                String trimmedEmoji = StringsKt.trim(emoji).toString();
                                value3 = trimmedEmoji.length() > 0 ? trimmedEmoji : null;
                                if (value3 == null) {
                                    value3 = "📝";
                                }
                            } else {
                                value3 = "📝";
                            }
                            // Custom ids share the trace_type_custom_ prefix, which keeps them
                            // apart from the fixed ids in defaultTraceTypeOptions.
                            slotItem = new SlotItem("trace_type_custom_" + value, value3 + " " + value2);
                        }
                    }
                }
            }
            if (slotItem != null) {
                that.add(slotItem);
            }
        }
        // Returns a new list with the defaults first and the custom entries after them in query
        // order; duplicates are not removed.
        return CollectionsKt.plus(defaultOptions, that);
    }

    /**
     * Always returns exactly defaults.size() ids. Slot i takes the id of selectedOptions[i] when
     * that item exists and its id is non-null, and otherwise defaults[i]; selections past the end
     * of defaults are ignored. For example, one selection with id a against defaults [x, y] gives
     * [a, y].
     */
    public final java.util.List<String> mapSelectionToDefaults(java.util.List<SlotItem> selectedOptions, java.util.List<String> defaults) {
        Intrinsics.checkNotNullParameter(selectedOptions, "selectedOptions");
        Intrinsics.checkNotNullParameter(defaults, "defaults");
        java.util.List<String> mapped = new ArrayList<>();
        int il = defaults.size();
        for (int i = 0; i < il; i++) {
            // getOrNull returns null past the end instead of throwing, which is how a short
            // selection list falls back.
            SlotItem item = (SlotItem) CollectionsKt.getOrNull(selectedOptions, i);
            String id = item != null ? item.getId() : null;
            if (id == null) {
                id = defaults.get(i);
            }
            mapped.add(id);
        }
        return mapped;
    }

    /**
     * Rows without a String id are dropped. The label is nick_name when it is non-empty after
     * StringsKt.trim, and otherwise the id itself. Row order follows getAllBabies.
     */
    public final java.util.List<MemberChoice> loadMembers(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        DatabaseHandler instance = DatabaseHandler.getInstance(context);
        instance.initDatabase();
        Iterator<?> it = instance.getAllBabies().iterator();
        java.util.Collection that = new ArrayList();
        while (it.hasNext()) {
            Map p = (Map) it.next();
            MemberChoice memberChoice = null;
            Object it2 = p.get("id");
            // Unlike the search rows, the id is neither trimmed nor checked for emptiness, so any
            // String id yields an entry keyed exactly as stored.
            String id = it2 instanceof String ? (String) it2 : null;
            if (id != null) {
                Object it3 = p.get("nick_name");
                String nickName = it3 instanceof String ? (String) it3 : null;
                String trimmedNick = nickName != null ? StringsKt.trim(nickName).toString() : null;
                String value = (trimmedNick == null || trimmedNick.length() == 0) ? null : trimmedNick;
                if (value == null) {
                    value = id;
                }
                memberChoice = new MemberChoice(id, value);
            }
            if (memberChoice != null) {
                that.add(memberChoice);
            }
        }
        return (java.util.List) that;
    }

    /**
     * Returns 13 fixed entries in this order. Each id is a constant, while each label is an emoji,
     * a space and the string resolved through context, so ids stay stable across locales. No
     * database access happens here, which is why searchTraceTypeOptions can return this list alone
     * for a blank query.
     */
    public final java.util.List<SlotItem> defaultTraceTypeOptions(Context context) {
        return CollectionsKt.listOf(new SlotItem("trace_type_feeding_group", "🥣 " + context.getString(R.string.trace_type_feeding_group)), new SlotItem("trace_type_breast_feeding", "🤱 " + context.getString(R.string.trace_type_breast_feeding)), new SlotItem("trace_type_bottle_feeding", "🍼 " + context.getString(R.string.trace_type_bottle_feeding)), new SlotItem("trace_type_diaper", "🩲 " + context.getString(R.string.trace_type_diaper)), new SlotItem("trace_type_suck", "🧴 " + context.getString(R.string.trace_type_suck)), new SlotItem("trace_type_sleep", "💤 " + context.getString(R.string.trace_type_sleep)), new SlotItem("trace_type_tonic", "🧃 " + context.getString(R.string.trace_type_tonic)), new SlotItem("trace_type_medicine", "💊 " + context.getString(R.string.trace_type_medicine)), new SlotItem("trace_type_food", "🍽️ " + context.getString(R.string.trace_type_food)), new SlotItem("trace_type_temperature", "🌡️ " + context.getString(R.string.trace_type_temperature)), new SlotItem("trace_type_jaundice", "☀️ " + context.getString(R.string.trace_type_jaundice)), new SlotItem("trace_type_growup", "📏 " + context.getString(R.string.trace_type_growup)), new SlotItem("trace_type_note", "📝 " + context.getString(R.string.trace_type_note)));
    }
}
