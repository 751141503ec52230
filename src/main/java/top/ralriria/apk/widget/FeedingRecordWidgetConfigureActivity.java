/*
 * Lets the user configure a single home-screen feeding widget: which baby it follows, which record
 * type it shows and how large its content is drawn. onCreate resolves the widget id, builds the
 * content-size seek bar, loads babies from the database, then restores the widget's saved baby and
 * type before wiring the listeners. The type list depends on the chosen baby, because that baby's
 * custom trace types are appended after the built-in ones, so changing the baby rebuilds the type
 * spinner and keeps the current type where possible. Confirm hands the choices to
 * FeedingRecordWidgetProvider's companion, refreshes the widget and, for a configure launch,
 * returns RESULT_OK.
 */
package top.ralriria.apk.widget;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import top.ralriria.apk.R;

import app.database.DatabaseHandler;

import app.trace.SiteAdapterFactory;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FeedingRecordWidgetConfigureActivity extends Activity {

    /**
     * Id of the widget being configured; set once at the start of onCreate and read by every later
     * step, including initContentSizeOptions and the confirm handler.
     */
    public int appWidgetId;
    /**
     * True only when the activity was started with the standard widget-configure action, in which
     * case a result code must be returned to the host.
     */
    public boolean isConfigureAction;
    public Spinner babySpinner;
    public Spinner typeSpinner;
    public TextView titleText;
    public View confirmButton;
    public View cancelButton;
    public SeekBar contentSizeSeekBar;
    public TextView contentSizeValueText;

    /**
     * Starts empty and is replaced in onCreate; its order matches the baby spinner's positions, so
     * a spinner position indexes straight into this list.
     */
    public List<BabyOption> babies = CollectionsKt.emptyList();
    /**
     * Assigned in initContentSizeOptions; list index equals seek bar progress, so the order here
     * is the order along the bar.
     */
    public List<ContentSizeOption> contentSizeOptions;
    /**
     * Read by the baby spinner listener; while true, that listener returns without rebuilding the
     * type spinner.
     */
    public boolean suppressSelection;
    /**
     * Built on first access rather than at construction, since the labels need getString and
     * therefore a created activity; built once per activity instance.
     */
    public final Lazy traceTypes =
            LazyKt.lazy(() -> createTraceTypes(FeedingRecordWidgetConfigureActivity.this));

    /**
     * A selectable baby; equality and hash use both id and name, and toString returns the name, so
     * adapters that render items by toString show the display name.
     */
    public static final class BabyOption {
        public final String id;
        public final String name;

        public BabyOption(String id, String name) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(name, "name");
            this.id = id;
            this.name = name;
        }

        public final String getId() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.name;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof BabyOption)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.id, ((BabyOption) other).id)) {
                return false;
            }
            return Intrinsics.areEqual(this.name, ((BabyOption) other).name);
        }

        @Override
        public int hashCode() {
            return (this.id.hashCode() * 31) + this.name.hashCode();
        }
    }

    /**
     * A selectable record type: value is the key saved in the widget config, label is the text
     * shown; toString returns the label.
     */
    public static final class TraceTypeOption {
        public final String value;
        public final String label;

        public TraceTypeOption(String value, String label) {
            Intrinsics.checkNotNullParameter(value, "value");
            Intrinsics.checkNotNullParameter(label, "label");
            this.value = value;
            this.label = label;
        }

        public final String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TraceTypeOption)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.value, ((TraceTypeOption) other).value)) {
                return false;
            }
            return Intrinsics.areEqual(this.label, ((TraceTypeOption) other).label);
        }

        @Override
        public int hashCode() {
            return (this.value.hashCode() * 31) + this.label.hashCode();
        }
    }

    /**
     * Pairs a ContentSize level with its localized label; toString returns the label for display.
     */
    public static final class ContentSizeOption {
        public final ContentSize level;
        public final String label;

        public ContentSizeOption(ContentSize level, String label) {
            Intrinsics.checkNotNullParameter(level, "level");
            Intrinsics.checkNotNullParameter(label, "label");
            this.level = level;
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        public final ContentSize getLevel() {
            return this.level;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ContentSizeOption)) {
                return false;
            }
            if (this.level != ((ContentSizeOption) other).level) {
                return false;
            }
            return Intrinsics.areEqual(this.label, ((ContentSizeOption) other).label);
        }

        @Override
        public int hashCode() {
            return (this.level.hashCode() * 31) + this.label.hashCode();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // The id is read as a direct extra first; a 0 result leads to a second lookup in the
        // extras bundle, and with no bundle at all the id becomes INVALID_APPWIDGET_ID.
        this.appWidgetId = intent.getIntExtra("appWidgetId", 0);
        if (this.appWidgetId == 0) {
            Bundle extras = intent.getExtras();
            this.appWidgetId =
                    extras != null ? extras.getInt("appWidgetId", 0) : AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        // Without a valid id there is no widget to configure, so the activity closes before
        // inflating any views.
        if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        this.isConfigureAction =
                Intrinsics.areEqual(intent.getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
        if (this.isConfigureAction) {
            // A canceled result is set up front so that leaving by back or cancel tells the host
            // the widget was not configured; confirm replaces it with RESULT_OK.
            setResult(RESULT_CANCELED);
        }
        setContentView(R.layout.activity_feeding_record_widget_configure);
        babySpinner = findViewById(R.id.baby_spinner);
        contentSizeSeekBar = findViewById(R.id.content_size_seek_bar);
        contentSizeValueText = findViewById(R.id.content_size_value_text);
        typeSpinner = findViewById(R.id.typeSpinner);
        titleText = findViewById(R.id.title_text);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        titleText.setText(getString(R.string.widgetTitle));
        // Must follow the findViewById calls and the appWidgetId lookup, because it configures the
        // seek bar and reads this widget's stored size.
        initContentSizeOptions();
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
        databaseHandler.initDatabase();
        Iterable<Map<String, Object>> babyRows = databaseHandler.getAllBabies();
        Iterator<Map<String, Object>> it = babyRows.iterator();
        ArrayList<BabyOption> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            // Rows whose id is not a String are dropped entirely, so they never appear in the
            // spinner.
            Object idValue = row.get("id");
            String babyId;
            if (idValue instanceof String) {
                babyId = (String) idValue;
            } else {
                babyId = null;
            }
            BabyOption babyOption = null;
            if (babyId != null) {
                Object nickNameValue = row.get("nick_name");
                String nickName;
                if (nickNameValue instanceof String) {
                    nickName = (String) nickNameValue;
                } else {
                    nickName = null;
                }
                // Nicknames are trimmed, so a name of only spaces counts as empty and the id is
                // shown instead.
                String trimmedNickName = nickName != null ? StringsKt.trim(nickName).toString() : null;
                // Babies without a nickname are shown by their id
                if (trimmedNickName == null || trimmedNickName.length() == 0) {
                    trimmedNickName = babyId;
                }
                babyOption = new BabyOption(babyId, trimmedNickName);
            }
            if (babyOption != null) {
                arrayList.add(babyOption);
            }
        }
        babies = arrayList;
        ArrayAdapter adapter =
                SiteAdapterFactory.INSTANCE.createAdapter(this, arrayList);
        babySpinner.setAdapter(adapter);
        SharedPreferences sharedPreferences =
                getSharedPreferences("feeding_widget_prefs", 0);
        FeedingRecordWidgetProvider.Companion companion = FeedingRecordWidgetProvider.companion;
        // The baby saved for this widget wins; if none is saved, the app's active baby is
        // preselected instead.
        String savedBabyId =
                companion.getConfiguredBabyId(this, this.appWidgetId);
        if (savedBabyId == null) {
            savedBabyId = companion.getActiveBabyId(this);
        }
        String typeKey = companion.widgetTypeKey(this.appWidgetId);
        String typeName = "trace_type_bottle_feeding";
        // The stored type name for this widget defaults to bottle feeding when nothing was saved.
        String storedTypeName = sharedPreferences.getString(typeKey, "trace_type_bottle_feeding");
        if (storedTypeName != null) {
            typeName = storedTypeName;
        }
        // Linear search for the saved baby's position; i ends as its index, or -1 when the id is
        // absent or null. Example: babies [a, b, c] with saved id b gives i = 1.
        Iterator<BabyOption> babyIterator = babies.iterator();
        int i = 0;
        while (true) {
            if (babyIterator.hasNext()) {
                if (Intrinsics.areEqual(
                        babyIterator.next().getId(), savedBabyId)) {
                    break;
                } else {
                    i++;
                }
            } else {
                i = -1;
                break;
            }
        }
        // When no saved baby matches, the spinner keeps its default selection, which is the first
        // baby if any exist.
        if (i >= 0) {
            // Keep the selection listener from rebuilding the type list while restoring
            suppressSelection = true;
            babySpinner.setSelection(i, false);
            suppressSelection = false;
        }
        // With no babies the spinner reports an invalid position, getOrNull yields null and the
        // type spinner gets only the built-in types.
        BabyOption babyOption = CollectionsKt.getOrNull(
                babies,
                babySpinner.getSelectedItemPosition());
        populateTypeSpinner(babyOption == null ? null : babyOption.getId(), typeName);
        // With no babies nothing can be saved, so confirm is disabled, the title becomes a notice
        // and no baby listener is attached.
        if (babies.isEmpty()) {
            confirmButton.setEnabled(false);
            titleText.setText(getString(R.string.widget_no_baby));
        } else {
            babySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public void onItemSelected(
                        AdapterView<?> adapterView, View view, int position, long id) {
                    if (suppressSelection) {
                        return;
                    }
                    // The currently selected type is carried over to the new baby's list; if it is
                    // a custom type the new baby lacks, populateTypeSpinner falls back to bottle
                    // feeding.
                    Object selectedItem = typeSpinner.getSelectedItem();
                    String str = "trace_type_bottle_feeding";
                    if (!(selectedItem instanceof TraceTypeOption)) {
                        selectedItem = null;
                    }
                    TraceTypeOption traceTypeOption = (TraceTypeOption) selectedItem;
                    String value = traceTypeOption != null ? traceTypeOption.getValue() : null;
                    if (value != null) {
                        str = value;
                    }
                    BabyOption babyOption =
                            CollectionsKt.getOrNull(babies, position);
                    populateTypeSpinner(babyOption != null ? babyOption.getId() : null, str);
                }
            });
        }
        confirmButton.setOnClickListener(view -> {
            // Guards duplicate the disabled state and the spinner state: with nothing to save,
            // confirm just closes.
            if (babies.isEmpty()) {
                finish();
                return;
            }
            BabyOption selectedBaby = CollectionsKt.getOrNull(
                    babies,
                    babySpinner.getSelectedItemPosition());
            if (selectedBaby == null) {
                finish();
                return;
            }
            Object selectedItem = typeSpinner.getSelectedItem();
            // Same fallback as elsewhere: a missing or non-option selection is saved as bottle
            // feeding.
            String value = "trace_type_bottle_feeding";
            if (!(selectedItem instanceof TraceTypeOption)) {
                selectedItem = null;
            }
            TraceTypeOption traceTypeOption = (TraceTypeOption) selectedItem;
            if (traceTypeOption != null) {
                String selectedValue = traceTypeOption.getValue();
                if (selectedValue != null) {
                    value = selectedValue;
                }
            }
            ContentSize selectedContentSize = getSelectedContentSize();
            FeedingRecordWidgetProvider.Companion widgetCompanion =
                    FeedingRecordWidgetProvider.companion;
            // Saving must happen before refreshWidget so the refresh draws with the new baby, type
            // and content size.
            widgetCompanion.saveWidgetConfig(
                    this, appWidgetId, value, selectedBaby.getId(), selectedContentSize);
            AppWidgetManager instance = AppWidgetManager.getInstance(this);
            Intrinsics.checkNotNull(instance);
            widgetCompanion.refreshWidget(this, instance, appWidgetId);
            // The result intent carries the widget id back to the host, which is what lets a newly
            // placed widget be kept.
            if (isConfigureAction) {
                Intent resultIntent =
                        new Intent().putExtra("appWidgetId", appWidgetId);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        });
        cancelButton.setOnClickListener(view -> finish());
    }

    /**
     * Returns the lazily built built-in type list; every call after the first returns the same
     * list.
     */
    public final List<TraceTypeOption> getTraceTypes() {
        return (List<TraceTypeOption>) traceTypes.getValue();
    }

    /**
     * Defines the fourteen built-in types in spinner order; each label is a fixed prefix, a space
     * and the localized name. Bottle feeding sits at index 2, the index populateTypeSpinner falls
     * back to.
     */
    public static final List<TraceTypeOption> createTraceTypes(FeedingRecordWidgetConfigureActivity activity) {
        return CollectionsKt.listOf(
                new TraceTypeOption("trace_type_feeding_group",
                        "\ud83e\udd63 " + activity.getString(R.string.trace_type_feeding_group)),
                new TraceTypeOption("trace_type_breast_feeding",
                        "\ud83e\udd31 " + activity.getString(R.string.trace_type_breast_feeding)),
                new TraceTypeOption("trace_type_bottle_feeding",
                        "\ud83c\udf7c " + activity.getString(R.string.trace_type_bottle_feeding)),
                new TraceTypeOption("trace_type_diaper",
                        "\ud83e\ude72 " + activity.getString(R.string.trace_type_diaper)),
                new TraceTypeOption("trace_type_suck",
                        "\ud83e\uddf4 " + activity.getString(R.string.trace_type_suck)),
                new TraceTypeOption("trace_type_breast_milk_inventory",
                        "\ud83e\uddca " + activity.getString(R.string.trace_type_breast_milk_inventory)),
                new TraceTypeOption("trace_type_sleep",
                        "\ud83d\udca4 " + activity.getString(R.string.trace_type_sleep)),
                new TraceTypeOption("trace_type_tonic",
                        "\ud83e\uddc3 " + activity.getString(R.string.trace_type_tonic)),
                new TraceTypeOption("trace_type_medicine",
                        "\ud83d\udc8a " + activity.getString(R.string.trace_type_medicine)),
                new TraceTypeOption("trace_type_food",
                        "\ud83c\udf7d\ufe0f " + activity.getString(R.string.trace_type_food)),
                new TraceTypeOption("trace_type_temperature",
                        "\ud83c\udf21\ufe0f " + activity.getString(R.string.trace_type_temperature)),
                new TraceTypeOption("trace_type_jaundice",
                        "\u2600\ufe0f " + activity.getString(R.string.trace_type_jaundice)),
                new TraceTypeOption("trace_type_growup",
                        "\ud83d\udccf " + activity.getString(R.string.trace_type_growup)),
                new TraceTypeOption("trace_type_note",
                        "\ud83d\udcdd " + activity.getString(R.string.trace_type_note)));
    }

    /**
     * Replaces the type spinner's adapter with the options for babyId, then selects
     * selectedTypeName; the selection is set without animation.
     */
    public final void populateTypeSpinner(String babyId, String selectedTypeName) {
        List<TraceTypeOption> list = buildTypeOptions(babyId);
        ArrayAdapter adapter =
                SiteAdapterFactory.INSTANCE.createAdapter(this, list);
        typeSpinner.setAdapter(adapter);
        Iterator<TraceTypeOption> it = list.iterator();
        int i = 0;
        while (true) {
            if (it.hasNext()) {
                if (Intrinsics.areEqual(
                        it.next().getValue(), selectedTypeName)) {
                    break;
                } else {
                    i++;
                }
            } else {
                i = -1;
                break;
            }
        }
        // Example: a saved custom type such as trace_type_custom_x that the current baby lacks is
        // not found, so bottle feeding at index 2 is selected; if bottle feeding were also absent,
        // index 0 would be used.
        Integer selectedIndex = i >= 0 ? Integer.valueOf(i) : null;
        // Unknown type names fall back to bottle feeding, then to the first entry
        if (selectedIndex == null) {
            Iterator<TraceTypeOption> fallbackIterator = list.iterator();
            int i2 = 0;
            while (true) {
                if (fallbackIterator.hasNext()) {
                    if (Intrinsics.areEqual(
                            fallbackIterator.next().getValue(), "trace_type_bottle_feeding")) {
                        break;
                    } else {
                        i2++;
                    }
                } else {
                    i2 = -1;
                    break;
                }
            }
            Integer fallbackIndex = i2 >= 0 ? Integer.valueOf(i2) : null;
            selectedIndex = Integer.valueOf(fallbackIndex != null ? fallbackIndex.intValue() : 0);
        }
        typeSpinner.setSelection(selectedIndex.intValue(), false);
    }

    /**
     * Returns the built-in types followed by the baby's custom types; a null or blank baby id gets
     * built-in types only, without touching the database.
     */
    public final List<TraceTypeOption> buildTypeOptions(String babyId) {
        if (babyId == null
                || StringsKt.isBlank(babyId)) {
            return getTraceTypes();
        }
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
        databaseHandler.initDatabase();
        Iterable<Map<String, Object>> customTypes =
                databaseHandler.queryCustomTraceTypes(babyId, false, false);
        Iterator<Map<String, Object>> it = customTypes.iterator();
        ArrayList<TraceTypeOption> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            // A custom row becomes an option only if both its trimmed id and trimmed name are
            // non-empty; other rows are skipped.
            Map<String, Object> next = it.next();
            TraceTypeOption option = null;
            Object idValue = next.get("id");
            String id = idValue instanceof String ? StringsKt.trim((String) idValue).toString() : null;
            if (id != null && id.length() > 0) {
                Object nameValue = next.get("name");
                String name = nameValue instanceof String ? StringsKt.trim((String) nameValue).toString() : null;
                if (name != null && name.length() > 0) {
                    Object emojiValue = next.get("emoji");
                    String emoji = emojiValue instanceof String
                            ? StringsKt.trim((String) emojiValue).toString()
                            : null;
                    // Used as the label prefix when the row has no emoji or only whitespace.
                    String str = "\uD83D\uDCDD";
                    if (emoji != null && emoji.length() > 0) {
                        str = emoji;
                    }
                    // Custom values are namespaced by prefixing the row id, so an id of 7 becomes
                    // trace_type_custom_7 and cannot collide with a built-in key.
                    option = new TraceTypeOption("trace_type_custom_" + id, str + " " + name);
                }
            }
            if (option != null) {
                arrayList.add(option);
            }
        }
        // Custom types are appended, so built-in types keep the same positions whichever baby is
        // selected.
        return CollectionsKt.plus(getTraceTypes(), arrayList);
    }

    /**
     * Builds the four size options, maps this widget's stored level to a seek bar position and
     * keeps the value label in step with the bar.
     */
    public final void initContentSizeOptions() {
        this.contentSizeOptions =
                CollectionsKt.listOf(
                        new ContentSizeOption(
                                ContentSize.ULTRA_COMPACT, getString(R.string.content_size_ultra_compact)),
                        new ContentSizeOption(
                                ContentSize.COMPACT, getString(R.string.content_size_compact)),
                        new ContentSizeOption(
                                ContentSize.STANDARD, getString(R.string.content_size_standard)),
                        new ContentSizeOption(
                                ContentSize.COMFORTABLE, getString(R.string.content_size_comfortable)));
        ContentSize storedContentSizeLevel =
                FeedingRecordWidgetProvider.companion.getContentSizeLevel(
                        this, this.appWidgetId);
        // Finds the stored level's index; with the order above, COMPACT gives 1 and COMFORTABLE
        // gives 3.
        Iterator<ContentSizeOption> it = contentSizeOptions.iterator();
        int i = 0;
        while (true) {
            if (it.hasNext()) {
                if (it.next().getLevel() == storedContentSizeLevel) {
                    break;
                } else {
                    i++;
                }
            } else {
                i = -1;
                break;
            }
        }
        int progress;
        if (i < 0) {
            // Unknown stored level: use the standard option, or index 2 if it is missing
            Iterator<ContentSizeOption> standardIterator = contentSizeOptions.iterator();
            int i2 = 0;
            while (true) {
                if (standardIterator.hasNext()) {
                    if (standardIterator.next().getLevel() == ContentSize.STANDARD) {
                        break;
                    } else {
                        i2++;
                    }
                } else {
                    i2 = -1;
                    break;
                }
            }
            // With the list above, STANDARD is found at index 2, so an unmatched stored level
            // starts the bar at 2.
            progress = i2 < 0 ? 2 : i2;
        } else {
            progress = i;
        }
        // Max is the last index, 3 for four options, so each bar position maps to exactly one
        // option.
        contentSizeSeekBar.setMax(
                CollectionsKt.getLastIndex(contentSizeOptions));
        contentSizeSeekBar.setProgress(progress);
        updateContentSizeLabel(progress);
        contentSizeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onProgressChanged(
                            SeekBar sb, int value, boolean fromUser) {
                        // Out-of-range progress is pushed back into 0..lastIndex; the setProgress
                        // call fires this listener again with the clamped value.
                        int clamped = RangesKt.coerceIn(value, 0, CollectionsKt.getLastIndex(contentSizeOptions));
                        if (clamped != value && sb != null) {
                            sb.setProgress(clamped);
                        }
                        updateContentSizeLabel(clamped);
                    }
                });
    }

    /**
     * Shows the label of the option at progress; an index with no option shows the standard label
     * instead.
     */
    public final void updateContentSizeLabel(int progress) {
        String string;
        TextView textView = contentSizeValueText;
        ContentSizeOption option = CollectionsKt.getOrNull(contentSizeOptions, progress);
        if (option == null
                || (string = option.getLabel()) == null) {
            string = getString(R.string.content_size_standard);
        }
        textView.setText(string);
    }

    /**
     * Reads the bar position, clamps it to the option range and returns that level, or STANDARD if
     * no option is found; confirm saves this value.
     */
    public final ContentSize getSelectedContentSize() {
        int index = RangesKt.coerceIn(
                contentSizeSeekBar.getProgress(),
                0,
                CollectionsKt.getLastIndex(contentSizeOptions));
        ContentSizeOption option = CollectionsKt.getOrNull(contentSizeOptions, index);
        if (option != null) {
            ContentSize level = option.getLevel();
            if (level != null) {
                return level;
            }
        }
        return ContentSize.STANDARD;
    }
}
