/*
 * Configures one home-screen widget: the user picks a baby, three top and four bottom event types,
 * and a content size, and confirming saves these through FeedingStripWidgetProvider's companion
 * and redraws that widget. onCreate resolves the widget id, binds views, fills the baby spinner
 * and wires the buttons, in that order, because the later steps read the bound views.
 * loadBabySpinner also initialises the size seek bar, restores any saved choices and fills the
 * type spinners. Top and bottom spinners share one option list: the built-in types followed by the
 * selected baby's custom types from the database. Changing the baby rebuilds that list and keeps
 * the current picks where they still exist.
 */
package top.ralriria.apk.widget;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import top.ralriria.apk.R;

import app.database.DatabaseHandler;

import app.trace.SiteAdapterFactory;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 配置 Activity：选择宝宝、上行 3 个和下行 4 个事件类型，以及内容尺寸
 */
public final class FeedingStripWidgetConfigureActivity extends Activity {
    /**
     * Widget instance being configured, read from the launching intent; every load and save is
     * keyed by it.
     */
    public int appWidgetId;
    /**
     * True only when launched with the widget configure action; only then are CANCELED and OK
     * results returned to the host.
     */
    public boolean configureAction;
    /**
     * Set while the baby spinner is positioned from code, so the listener does not rebuild the
     * type spinners for that selection.
     */
    public boolean ignoreSelection;
    public TextView titleText;
    public Spinner babySpinner;
    public SeekBar contentSizeSeekBar;
    public TextView contentSizeValueText;
    /**
     * Starts empty so handleConfirm can tell that no baby was loaded; replaced in loadBabySpinner.
     */
    public List babyOptions = CollectionsKt.emptyList();
    /**
     * Ordered from smallest to largest; a seek bar progress value is an index into this list.
     */
    public List contentSizeOptions;
    /**
     * Position i in the top and bottom spinner lists pairs with index i of the matching default
     * and saved type lists.
     */
    public List topSpinners;
    public List bottomSpinners;
    public View confirmButton;
    public View cancelButton;
    /**
     * Built on the first call to defaultTypeOptions, after onCreate, because its labels come from
     * getString; the same list is reused afterwards.
     */
    public final Lazy typeOptionsLazy = LazyKt.lazy(() -> buildTypeOptions(this));
    /**
     * One default per top spinner, by position, used when no saved or current value exists.
     */
    public final List defaultTopTypes = CollectionsKt.listOf("trace_type_breast_feeding", "trace_type_bottle_feeding", "trace_type_sleep");
    /**
     * One default per bottom spinner, by position; it has four entries to match the four bottom
     * spinners.
     */
    public final List defaultBottomTypes = CollectionsKt.listOf("trace_type_breast_feeding", "trace_type_bottle_feeding", "trace_type_diaper", "trace_type_sleep");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntExtra falls back to 0, which is the value of INVALID_APPWIDGET_ID, so a missing
        // extra leads to the second lookup below.
        appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Second lookup through the extras bundle; a null bundle keeps the invalid id.
            Bundle extras = getIntent().getExtras();
            appWidgetId = extras == null ? AppWidgetManager.INVALID_APPWIDGET_ID : extras.getInt("appWidgetId", 0);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Nothing can be saved without a widget id, so the screen closes without showing a
            // layout.
            finish();
            return;
        }
        this.configureAction = Intrinsics.areEqual(getIntent().getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
        // The host treats a canceled result as an abort, so it is set first; backing out or
        // finishing early then does not add the widget.
        if (this.configureAction) setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_feeding_strip_widget_configure);
        bindViews();
        loadBabySpinner();
        bindButtons();
    }

    public final void bindViews() {
        titleText = findViewById(R.id.title_text);
        babySpinner = findViewById(R.id.baby_spinner);
        contentSizeSeekBar = findViewById(R.id.content_size_seek_bar);
        contentSizeValueText = findViewById(R.id.content_size_value_text);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        // List order defines spinner positions: index 0 is the first top slot, matching
        // defaultTopTypes index 0.
        topSpinners = CollectionsKt.listOf((Spinner) findViewById(R.id.top_spinner_1), (Spinner) findViewById(R.id.top_spinner_2), (Spinner) findViewById(R.id.top_spinner_3));
        bottomSpinners = CollectionsKt.listOf((Spinner) findViewById(R.id.bottom_spinner_1), (Spinner) findViewById(R.id.bottom_spinner_2), (Spinner) findViewById(R.id.bottom_spinner_3), (Spinner) findViewById(R.id.bottom_spinner_4));
    }

    public final void bindButtons() {
        confirmButton.setOnClickListener(view -> handleConfirm(view));
        cancelButton.setOnClickListener(view -> handleCancel(view));
    }

    private void handleCancel(View view) {
        finish();
    }

    private void handleConfirm(View view) {
        // With no babies there is nothing to attach the widget to, so it closes without saving; in
        // configure mode the result stays CANCELED.
        if (babyOptions.isEmpty()) {
            finish();
            return;
        }
        // getOrNull returns null for the spinner's invalid position of -1 or any index past the
        // list, and that case closes without saving.
        BabyOption selectedBaby = (BabyOption) CollectionsKt.getOrNull(babyOptions, babySpinner.getSelectedItemPosition());
        if (selectedBaby == null) {
            finish();
            return;
        }
        // Reads each spinner's current value, with positional defaults filling any empty slot; the
        // lists keep spinner order.
        List topSelections = collectSelectedTypes(topSpinners, defaultTopTypes);
        List bottomSelections = collectSelectedTypes(bottomSpinners, defaultBottomTypes);
        ContentSize contentSize = currentContentSize();
        FeedingStripWidgetProvider.Companion appWidgetCompanion = FeedingStripWidgetProvider.companion;
        // Config is stored before refreshWidget is called for the same id.
        appWidgetCompanion.saveConfig(this, appWidgetId, selectedBaby.getId(), topSelections, bottomSelections, contentSize);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetCompanion.refreshWidget(this, appWidgetManager, appWidgetId);
        if (this.configureAction) {
            // The host expects the widget id back with RESULT_OK to complete placement.
            Intent intent = new Intent().putExtra("appWidgetId", appWidgetId);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    public final void loadBabySpinner() {
        // Run before the database read so the seek bar and its label are set even when the early
        // return for no babies is taken.
        setupContentSizeOptions();
        DatabaseHandler database = DatabaseHandler.getInstance(this);
        database.initDatabase();
        List babyOptionsList = new ArrayList();
        // Rows with no String id are skipped; a missing or blank nick name falls back to the id,
        // so {id:"b1", nick_name:"  "} appears as "b1".
        for (Object rowObject : database.getAllBabies()) {
            Map row = (Map) rowObject;
            Object idValue = row.get("id");
            String babyId = idValue instanceof String ? (String) idValue : null;
            if (babyId == null) continue;
            Object nickNameValue = row.get("nick_name");
            String babyName = nickNameValue instanceof String ? StringsKt.trim((String) nickNameValue).toString() : null;
            if (babyName == null || babyName.length() == 0) babyName = babyId;
            babyOptionsList.add(new BabyOption(babyId, babyName));
        }
        this.babyOptions = babyOptionsList;
        babySpinner.setAdapter(SiteAdapterFactory.INSTANCE.createAdapter(this, babyOptionsList));
        if (babyOptions.isEmpty()) {
            // Confirm is disabled and the title shows a no-baby message; the type spinners stay
            // unfilled and no selection listener is attached.
            confirmButton.setEnabled(false);
            titleText.setText((CharSequence) getString(R.string.widget_no_baby));
            return;
        }
        // Prefers the baby already saved for this widget, then the active baby from the record
        // widget provider; null when neither exists.
        String existingBabyId = FeedingStripWidgetProvider.companion.getBabyId(this, appWidgetId);
        if (existingBabyId == null) {
            existingBabyId = FeedingRecordWidgetProvider.companion.getActiveBabyId(this);
        }
        int selectedBabyIndex = -1;
        for (int index = 0; index < babyOptions.size(); index++) {
            if (Intrinsics.areEqual(((BabyOption) babyOptions.get(index)).getId(), existingBabyId)) {
                selectedBabyIndex = index;
                break;
            }
        }
        // An unknown or missing id falls back to the first baby, so a selection always exists
        // here.
        if (selectedBabyIndex < 0) selectedBabyIndex = 0;
        FeedingStripWidgetProvider.Companion appWidgetCompanion = FeedingStripWidgetProvider.companion;
        // Saved type lists for this widget; the setupSpinners fallbacks cover missing or short
        // lists.
        List topTypes = appWidgetCompanion.loadTopTypes(this, appWidgetId);
        List bottomTypes = appWidgetCompanion.loadBottomTypes(this, appWidgetId);
        // 初始化选中项时不触发监听
        this.ignoreSelection = true;
        babySpinner.setSelection(selectedBabyIndex, false);
        this.ignoreSelection = false;
        BabyOption selectedBaby = (BabyOption) CollectionsKt.getOrNull(babyOptions, selectedBabyIndex);
        // Fills both rows using the saved types for the initially selected baby.
        refreshSpinners(selectedBaby == null ? null : selectedBaby.getId(), topTypes, bottomTypes);
        babySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView adapterView, View view, int selectedIndex, long id) {
                if (ignoreSelection) return;
                BabyOption selectedBaby = (BabyOption) CollectionsKt.getOrNull(babyOptions, selectedIndex);
                String selectedId = selectedBaby == null ? null : selectedBaby.getId();
                // Current picks are read before refreshSpinners replaces the adapters, because a
                // new adapter drops the old selection; picks still offered by the new baby's list
                // are restored.
                List selectedTopTypes = collectSelectedTypes(topSpinners, defaultTopTypes);
                List selectedBottomTypes = collectSelectedTypes(bottomSpinners, defaultBottomTypes);
                refreshSpinners(selectedId, selectedTopTypes, selectedBottomTypes);
            }

            public void onNothingSelected(AdapterView adapterView) {
            }
        });
    }

    public final void refreshSpinners(String babyId, List topSelectedValues, List bottomSelectedValues) {
        // Top and bottom rows get the same option list, so any type can be chosen in either row.
        List typeOptions = getTypeOptionsFor(babyId);
        setupSpinners(topSpinners, typeOptions, topSelectedValues, defaultTopTypes);
        setupSpinners(bottomSpinners, typeOptions, bottomSelectedValues, defaultBottomTypes);
    }

    /**
     * Gives each spinner a fresh adapter over options, then selects a value by a chain of
     * fallbacks; options is expected to start with the built-in types.
     */
    public final void setupSpinners(List spinners, List options, List selectedValues, List defaultValues) {
        int size = spinners.size();
        for (int index = 0; index < size; index++) {
            Spinner spinner = (Spinner) spinners.get(index);
            spinner.setAdapter(SiteAdapterFactory.INSTANCE.createAdapter(this, options));
            // Target is the caller's value at this position, else the default at this position,
            // else the last default when there are more spinners than defaults.
            String targetValue = (String) CollectionsKt.getOrNull(selectedValues, index);
            if (targetValue == null) {
                targetValue = (String) CollectionsKt.getOrNull(defaultValues, index);
                if (targetValue == null) targetValue = (String) CollectionsKt.last(defaultValues);
            }
            int selection = -1;
            for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                if (Intrinsics.areEqual(((TypeOption) options.get(optionIndex)).getValue(), targetValue)) {
                    selection = optionIndex;
                    break;
                }
            }
            // The target can be missing, for example a custom type of the previously chosen baby;
            // the positional default is then looked up. Bottom slot 2 would fall back to
            // "trace_type_diaper", index 3 of the built-in list.
            if (selection < 0) {
                String fallbackValue = (String) CollectionsKt.getOrNull(defaultValues, index);
                int fallbackIndex = -1;
                for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                    if (Intrinsics.areEqual(((TypeOption) options.get(optionIndex)).getValue(), fallbackValue)) {
                        fallbackIndex = optionIndex;
                        break;
                    }
                }
                // If even the default is absent, the first option is selected, so each spinner
                // always ends up with a selection.
                selection = fallbackIndex < 0 ? 0 : fallbackIndex;
            }
            // false turns off the selection animation; the position is still applied at once.
            spinner.setSelection(selection, false);
        }
    }

    /**
     * Returns exactly one value per spinner in spinner order; a spinner without a TypeOption
     * selected gets the positional default, or the last default past the end of that list.
     */
    public final List collectSelectedTypes(List spinners, List defaultValues) {
        List selectedValues = new ArrayList();
        int size = spinners.size();
        for (int index = 0; index < size; index++) {
            Spinner spinner = (Spinner) spinners.get(index);
            TypeOption selectedOption = spinner.getSelectedItem() instanceof TypeOption ? (TypeOption) spinner.getSelectedItem() : null;
            String chosenValue = selectedOption == null ? null : selectedOption.getValue();
            if (chosenValue == null) {
                chosenValue = (String) CollectionsKt.getOrNull(defaultValues, index);
                if (chosenValue == null) chosenValue = (String) CollectionsKt.last(defaultValues);
            }
            selectedValues.add(chosenValue);
        }
        return selectedValues;
    }

    /**
     * Returns only the built-in list for a null or blank baby id; otherwise it appends the baby's
     * custom types after it, so built-in positions are the same for every baby.
     */
    public final List getTypeOptionsFor(String babyId) {
        List defaultOptions = defaultTypeOptions();
        if (babyId == null || StringsKt.isBlank(babyId)) return defaultOptions;
        DatabaseHandler database = DatabaseHandler.getInstance(this);
        database.initDatabase();
        // 后两个参数为 false：不含已删除、不限待上传
        Iterable rows = database.queryCustomTraceTypes(babyId, false, false);
        List customOptions = new ArrayList();
        for (Object rowObject : rows) {
            Map row = (Map) rowObject;
            Object idValue = row.get("id");
            String typeId = idValue instanceof String ? StringsKt.trim((String) idValue).toString() : null;
            // Rows without a non-blank id or name are dropped; a blank emoji gets a fixed default
            // marker.
            if (typeId == null || typeId.length() <= 0) continue;
            Object nameValue = row.get("name");
            String typeName = nameValue instanceof String ? StringsKt.trim((String) nameValue).toString() : null;
            if (typeName == null || typeName.length() <= 0) continue;
            Object emojiValue = row.get("emoji");
            String typeEmoji = emojiValue instanceof String ? StringsKt.trim((String) emojiValue).toString() : null;
            if (typeEmoji == null || typeEmoji.length() <= 0) typeEmoji = "\ud83d\udcdd";
            // Values are prefixed to separate them from built-in types: trimmed id " 42 " with
            // name "Bath" becomes "trace_type_custom_42".
            customOptions.add(new TypeOption("trace_type_custom_" + typeId, typeEmoji + " " + typeName));
        }
        // Returns a new combined list; the lazily built default list is left unchanged.
        return CollectionsKt.plus(defaultOptions, customOptions);
    }

    public final List defaultTypeOptions() {
        // Always the same list instance, built once by buildTypeOptions.
        return (List) typeOptionsLazy.getValue();
    }

    /**
     * Static and given the activity because the lazy initializer calls it; the 13 entries, in this
     * order, are the leading positions of every type spinner.
     */
    private static List buildTypeOptions(FeedingStripWidgetConfigureActivity activity) {
        return CollectionsKt.listOf(
                new TypeOption("trace_type_feeding_group", "\ud83e\udd63 " + activity.getString(R.string.trace_type_feeding_group)),
                new TypeOption("trace_type_breast_feeding", "\ud83e\udd31 " + activity.getString(R.string.trace_type_breast_feeding)),
                new TypeOption("trace_type_bottle_feeding", "\ud83c\udf7c " + activity.getString(R.string.trace_type_bottle_feeding)),
                new TypeOption("trace_type_diaper", "\ud83e\ude72 " + activity.getString(R.string.trace_type_diaper)),
                new TypeOption("trace_type_suck", "\ud83e\uddf4 " + activity.getString(R.string.trace_type_suck)),
                new TypeOption("trace_type_sleep", "\ud83d\udca4 " + activity.getString(R.string.trace_type_sleep)),
                new TypeOption("trace_type_tonic", "\ud83e\uddc3 " + activity.getString(R.string.trace_type_tonic)),
                new TypeOption("trace_type_medicine", "\ud83d\udc8a " + activity.getString(R.string.trace_type_medicine)),
                new TypeOption("trace_type_food", "\ud83c\udf7d\ufe0f " + activity.getString(R.string.trace_type_food)),
                new TypeOption("trace_type_temperature", "\ud83c\udf21\ufe0f " + activity.getString(R.string.trace_type_temperature)),
                new TypeOption("trace_type_jaundice", "\u2600\ufe0f " + activity.getString(R.string.trace_type_jaundice)),
                new TypeOption("trace_type_growup", "\ud83d\udccf " + activity.getString(R.string.trace_type_growup)),
                new TypeOption("trace_type_note", "\ud83d\udcdd " + activity.getString(R.string.trace_type_note))
        );
    }

    public final void setupContentSizeOptions() {
        // List order is the seek bar scale: progress 0 is ULTRA_COMPACT and progress 3 is
        // COMFORTABLE.
        contentSizeOptions = CollectionsKt.listOf(
                new ContentSizeOption(ContentSize.ULTRA_COMPACT, getString(R.string.content_size_ultra_compact)),
                new ContentSizeOption(ContentSize.COMPACT, getString(R.string.content_size_compact)),
                new ContentSizeOption(ContentSize.STANDARD, getString(R.string.content_size_standard)),
                new ContentSizeOption(ContentSize.COMFORTABLE, getString(R.string.content_size_comfortable))
        );
        // Saved level for this widget; if it matches no option, the index of STANDARD is used,
        // which is 2 in the list above.
        ContentSize currentSize = FeedingStripWidgetProvider.companion.loadContentSizeLevel(this, appWidgetId);
        int selectedSizeIndex = -1;
        for (int index = 0; index < contentSizeOptions.size(); index++) {
            if (((ContentSizeOption) contentSizeOptions.get(index)).getLevel() == currentSize) {
                selectedSizeIndex = index;
                break;
            }
        }
        if (selectedSizeIndex < 0) {
            int defaultSizeIndex = -1;
            for (int index = 0; index < contentSizeOptions.size(); index++) {
                if (((ContentSizeOption) contentSizeOptions.get(index)).getLevel() == ContentSize.STANDARD) {
                    defaultSizeIndex = index;
                    break;
                }
            }
            selectedSizeIndex = defaultSizeIndex < 0 ? 2 : defaultSizeIndex;
        }
        // The maximum is the last index, 3 here, so each progress value maps to exactly one
        // option.
        contentSizeSeekBar.setMax(CollectionsKt.getLastIndex(contentSizeOptions));
        contentSizeSeekBar.setProgress(selectedSizeIndex);
        updateContentSizeLabel(selectedSizeIndex);
        contentSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps progress within the list's indices and writes back any corrected value
                // before updating the label.
                int clampedProgress = RangesKt.coerceIn(progress, 0, CollectionsKt.getLastIndex(contentSizeOptions));
                if (clampedProgress != progress && seekBar != null) seekBar.setProgress(clampedProgress);
                updateContentSizeLabel(clampedProgress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public final void updateContentSizeLabel(int progress) {
        // An out-of-range progress falls back to the standard label rather than leaving the text
        // stale.
        ContentSizeOption currentOption = (ContentSizeOption) CollectionsKt.getOrNull(contentSizeOptions, progress);
        String currentLabel = currentOption == null ? null : currentOption.getLabel();
        if (currentLabel == null) currentLabel = getString(R.string.content_size_standard);
        contentSizeValueText.setText((CharSequence) currentLabel);
    }

    public final ContentSize currentContentSize() {
        // Clamps the current progress to valid indices before mapping it to a level; STANDARD is
        // used if no option is found.
        int progress = RangesKt.coerceIn(contentSizeSeekBar.getProgress(), 0, CollectionsKt.getLastIndex(contentSizeOptions));
        ContentSizeOption selectedOption = (ContentSizeOption) CollectionsKt.getOrNull(contentSizeOptions, progress);
        ContentSize contentSize = selectedOption == null ? null : selectedOption.getLevel();
        if (contentSize == null) contentSize = ContentSize.STANDARD;
        return contentSize;
    }

    /**
     * Baby entry for the spinner: toString gives the display name, and equality and hashing
     * compare both the id and the name.
     */
    public static final class BabyOption {
        public final String id;
        public final String name;

        public String toString() {
            return name;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof BabyOption)) return false;
            BabyOption other = (BabyOption) obj;
            return Intrinsics.areEqual(id, other.id) && Intrinsics.areEqual(name, other.name);
        }

        public int hashCode() {
            return (id.hashCode() * 31) + name.hashCode();
        }

        public BabyOption(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public final String getId() {
            return id;
        }
    }

    /**
     * Event type entry: value is the stored key, label is the text shown, and toString returns the
     * label.
     */
    public static final class TypeOption {
        public final String value;
        public final String label;

        public String toString() {
            return label;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof TypeOption)) return false;
            TypeOption other = (TypeOption) obj;
            return Intrinsics.areEqual(value, other.value) && Intrinsics.areEqual(label, other.label);
        }

        public int hashCode() {
            return (value.hashCode() * 31) + label.hashCode();
        }

        public TypeOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Pairs a content size level with its localized label; toString returns the label and equality
     * compares both fields.
     */
    public static final class ContentSizeOption {
        public final ContentSize level;
        public final String label;

        public String toString() {
            return label;
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ContentSizeOption)) return false;
            ContentSizeOption other = (ContentSizeOption) obj;
            return level == other.level && Intrinsics.areEqual(label, other.label);
        }

        public int hashCode() {
            return (level.hashCode() * 31) + label.hashCode();
        }

        public ContentSizeOption(ContentSize level, String label) {
            this.level = level;
            this.label = label;
        }

        public final ContentSize getLevel() {
            return level;
        }

        public final String getLabel() {
            return label;
        }
    }
}
