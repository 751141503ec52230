/*
 * Lets the user configure one medium trace-board home-screen widget by choosing a baby, a
 * content-size level on a seek bar and a trace type for each of two slots, then stores the choices
 * and redraws that widget. onCreate resolves the widget id, binds the views, then setupBabySpinner
 * (which builds the seek bar first) loads the widget's saved settings into the controls. Picking a
 * different baby reruns populateSlotSpinners with the slot types currently chosen, so they are
 * kept wherever the new baby's option list still offers them. On confirm, getSelectedSlots and
 * getContentSize read the controls back, TraceBoardWidgetRenderer saves the config, and
 * TraceBoardMediumWidgetProvider redraws the widget.
 */
package top.ralriria.apk.widget;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import top.ralriria.apk.R;

import top.ralriria.apk.widget.FoodWidgetConfigureActivity.MemberChoice;
import app.trace.SiteAdapterFactory;
import app.trace.SlotItem;
import app.trace.TraceTypeOptionsProvider;
import app.trace.WidgetSize;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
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

public final class TraceBoardMediumWidgetConfigureActivity extends Activity {
    /**
     * Pairs a ContentSize level with its display label; toString yields the label, and equality
     * and hash combine both fields, with hash computed as level.hashCode() * 31 +
     * label.hashCode().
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
            ContentSizeOption contentSizeOption = (ContentSizeOption) other;
            return this.level == contentSizeOption.level && Intrinsics.areEqual(this.label, contentSizeOption.label);
        }

        @Override
        public int hashCode() {
            return (this.level.hashCode() * 31) + this.label.hashCode();
        }
    }

    /**
     * Id of the widget being configured; 0 means no id was supplied, and onCreate then finishes
     * before building any UI.
     */
    public int appWidgetId;
    public TextView titleText;
    public Spinner babySpinner;
    public SeekBar contentSizeSeekBar;
    public TextView contentSizeValueText;
    public View confirmButton;
    public View cancelButton;
    /**
     * Holds the two slot spinners in screen order; spinner i supplies entry i of the slot list
     * that is read back and saved.
     */
    public List<Spinner> slotSpinners;
    /**
     * True only when the activity was started with the standard widget-configure action; only then
     * does it set result codes for the host.
     */
    public boolean launchedFromConfigure;
    // Set while the saved baby is selected programmatically so the listener does not react.
    public boolean ignoringSelection;

    /**
     * Stays empty until setupBabySpinner loads it; its order matches the baby spinner's adapter,
     * so a spinner position indexes this list directly.
     */
    public List<MemberChoice> babies = CollectionsKt.emptyList();
    /**
     * Four options whose list index equals the seek bar progress value.
     */
    public List<ContentSizeOption> contentSizeOptions;
    /**
     * Default type ids for the medium size, consulted per slot position when no saved or matching
     * type is available.
     */
    public final List<String> defaultSlots = WidgetSize.MEDIUM.getDefaultTypes();

    /**
     * This static helper and the ones below let the anonymous listener classes reach instance
     * members and fields.
     */
    public static final void refreshSlotSpinners(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity, String str, List list) {
        traceBoardMediumWidgetConfigureActivity.populateSlotSpinners(str, list);
    }

    public static final List getSelectedSlotsOf(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity) {
        return traceBoardMediumWidgetConfigureActivity.getSelectedSlots();
    }

    public static final List getBabies$p(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity) {
        return traceBoardMediumWidgetConfigureActivity.babies;
    }

    public static final List getContentSizeOptions$p(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity) {
        return traceBoardMediumWidgetConfigureActivity.contentSizeOptions;
    }

    public static final boolean isIgnoringSelection$p(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity) {
        return traceBoardMediumWidgetConfigureActivity.ignoringSelection;
    }

    public static final void applyContentSize(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity, int i) {
        traceBoardMediumWidgetConfigureActivity.updateContentSizeLabel(i);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The id is read from the intent extra first, then from the extras bundle; if both yield 0
        // the activity closes without showing anything.
        this.appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
        if (this.appWidgetId == 0) {
            Bundle extras = getIntent().getExtras();
            this.appWidgetId = extras != null ? extras.getInt("appWidgetId", 0) : 0;
        }
        if (this.appWidgetId == 0) {
            finish();
            return;
        }
        this.launchedFromConfigure = Intrinsics.areEqual(getIntent().getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
        // RESULT_CANCELED (0) is set up front, so leaving by back or cancel reports cancellation
        // to the host; only a successful confirm replaces it with RESULT_OK.
        if (this.launchedFromConfigure) {
            setResult(0);
        }
        setContentView(R.layout.activity_trace_board_widget_configure);
        // Order matters: bindViews fills the view fields, and every later setup call dereferences
        // them and fails if they are still unset.
        bindViews();
        setupBabySpinner();
        setupClickListeners();
    }

    public final void bindViews() {
        this.titleText = (TextView) findViewById(R.id.title_text);
        this.babySpinner = (Spinner) findViewById(R.id.baby_spinner);
        this.contentSizeSeekBar = (SeekBar) findViewById(R.id.content_size_seek_bar);
        this.contentSizeValueText = (TextView) findViewById(R.id.content_size_value_text);
        this.confirmButton = findViewById(R.id.confirm_button);
        this.cancelButton = findViewById(R.id.cancel_button);
        this.slotSpinners = CollectionsKt.listOf(new Spinner[]{(Spinner) findViewById(R.id.slot_spinner_1), (Spinner) findViewById(R.id.slot_spinner_2)});
        TextView textView = this.titleText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleText");
            textView = null;
        }
        textView.setText(getString(R.string.trace_board_medium_configure_title));
    }

    /**
     * Builds the seek bar, loads the babies into the spinner, selects the widget's saved baby and
     * fills the slot spinners for it, then installs the listener that refreshes the slots when the
     * baby changes.
     */
    public final void setupBabySpinner() {
        TextView textView = null;
        setupContentSizeSeekBar();
        this.babies = TraceTypeOptionsProvider.INSTANCE.loadMembers(this);
        ArrayAdapter<MemberChoice> createAdapter = SiteAdapterFactory.INSTANCE.createAdapter(this, this.babies);
        Spinner spinner = this.babySpinner;
        Spinner spinner2 = null;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
            spinner = null;
        }
        spinner.setAdapter(createAdapter);
        // With no babies, confirm is disabled and the title shows the no-baby message; the slot
        // spinners stay empty and no selection listener is installed.
        if (this.babies.isEmpty()) {
            View view = this.confirmButton;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmButton");
                view = null;
            }
            view.setEnabled(false);
            TextView textView2 = this.titleText;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("titleText");
            } else {
                textView = textView2;
            }
            textView.setText(getString(R.string.widget_no_baby));
            return;
        }
        TraceBoardWidgetRenderer traceBoardWidgetRenderer = TraceBoardWidgetRenderer.INSTANCE;
        WidgetSize widgetSize = WidgetSize.MEDIUM;
        // Uses the baby saved for this widget, or the app's active baby id when the widget has
        // none.
        String strLoadWidgetBabyId = traceBoardWidgetRenderer.configuredBabyId(this, widgetSize, this.appWidgetId);
        if (strLoadWidgetBabyId == null) {
            strLoadWidgetBabyId = FeedingRecordWidgetProvider.companion.getActiveBabyId(this);
        }
        String str = strLoadWidgetBabyId;
        List<String> listLoadSlotTypes = traceBoardWidgetRenderer.slotTypes(this, widgetSize, this.appWidgetId);
        // Linear search for the baby's index, for example babies [A, B, C] with saved id B gives
        // 1; an id that is missing or null gives -1, which becomes 0 below so the first baby is
        // selected.
        Iterator<MemberChoice> it = this.babies.iterator();
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            } else if (Intrinsics.areEqual(it.next().getMemberId(), str)) {
                break;
            } else {
                i++;
            }
        }
        Integer numValueOf = Integer.valueOf(i);
        if (numValueOf.intValue() < 0) {
            numValueOf = null;
        }
        int iIntValue = numValueOf != null ? numValueOf.intValue() : 0;
        // The flag is raised only for the duration of this programmatic selection, so the
        // selection listener ignores any callback delivered during it.
        this.ignoringSelection = true;
        Spinner spinner3 = this.babySpinner;
        if (spinner3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
            spinner3 = null;
        }
        spinner3.setSelection(iIntValue, false);
        this.ignoringSelection = false;
        MemberChoice babyItem = (MemberChoice) CollectionsKt.getOrNull(this.babies, iIntValue);
        // Fills the slot spinners with this widget's saved slot types for the baby just selected.
        populateSlotSpinners(babyItem != null ? babyItem.getMemberId() : null, listLoadSlotTypes);
        Spinner spinner4 = this.babySpinner;
        if (spinner4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
        } else {
            spinner2 = spinner4;
        }
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view2, int position, long id) {
                if (TraceBoardMediumWidgetConfigureActivity.isIgnoringSelection$p(TraceBoardMediumWidgetConfigureActivity.this)) {
                    return;
                }
                List listBabies = TraceBoardMediumWidgetConfigureActivity.getBabies$p(TraceBoardMediumWidgetConfigureActivity.this);
                TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity = TraceBoardMediumWidgetConfigureActivity.this;
                MemberChoice babyItem2 = (MemberChoice) CollectionsKt.getOrNull(listBabies, position);
                // Passes the current slot selections rather than the saved ones, so choices made
                // before switching babies are carried over where the new option list contains
                // them.
                TraceBoardMediumWidgetConfigureActivity.refreshSlotSpinners(traceBoardMediumWidgetConfigureActivity, babyItem2 != null ? babyItem2.getMemberId() : null, TraceBoardMediumWidgetConfigureActivity.getSelectedSlotsOf(TraceBoardMediumWidgetConfigureActivity.this));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void setupContentSizeSeekBar() {
        // Options are listed in fixed order, ULTRA_COMPACT at 0, COMPACT at 1, STANDARD at 2 and
        // COMFORTABLE at 3, and that index is the seek bar progress.
        this.contentSizeOptions = CollectionsKt.listOf(new ContentSizeOption[]{new ContentSizeOption(ContentSize.ULTRA_COMPACT, getString(R.string.content_size_ultra_compact)), new ContentSizeOption(ContentSize.COMPACT, getString(R.string.content_size_compact)), new ContentSizeOption(ContentSize.STANDARD, getString(R.string.content_size_standard)), new ContentSizeOption(ContentSize.COMFORTABLE, getString(R.string.content_size_comfortable))});
        // Reads the level saved for this widget and finds its index in the list.
        ContentSize contentSizeLevel = TraceBoardWidgetRenderer.INSTANCE.contentSize(this, WidgetSize.MEDIUM, this.appWidgetId);
        List<ContentSizeOption> list = this.contentSizeOptions;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
            list = null;
        }
        Iterator<ContentSizeOption> it = list.iterator();
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            } else if (it.next().getLevel() == contentSizeLevel) {
                break;
            } else {
                i++;
            }
        }
        Integer numValueOf = Integer.valueOf(i);
        if (numValueOf.intValue() < 0) {
            numValueOf = null;
        }
        int iIntValue = numValueOf != null ? numValueOf.intValue() : -1;
        if (iIntValue < 0) {
            // Fall back to the standard level when the saved one is not offered.
            List<ContentSizeOption> list2 = this.contentSizeOptions;
            if (list2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
                list2 = null;
            }
            Iterator<ContentSizeOption> it2 = list2.iterator();
            int i2 = 0;
            while (true) {
                if (!it2.hasNext()) {
                    i2 = -1;
                    break;
                } else {
                    if (it2.next().getLevel() == ContentSize.STANDARD) {
                        break;
                    }
                    i2++;
                }
            }
            Integer numValueOf2 = Integer.valueOf(i2);
            Integer num = numValueOf2.intValue() >= 0 ? numValueOf2 : null;
            // The literal 2 is STANDARD's position in the list built above and is used only if
            // that search also fails.
            iIntValue = num != null ? num.intValue() : 2;
        }
        SeekBar seekBar = this.contentSizeSeekBar;
        if (seekBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
            seekBar = null;
        }
        List<ContentSizeOption> list3 = this.contentSizeOptions;
        if (list3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
            list3 = null;
        }
        // The maximum is the last index, 3, so progress values 0 to 3 map one to one onto the
        // options.
        seekBar.setMax(CollectionsKt.getLastIndex(list3));
        SeekBar seekBar2 = this.contentSizeSeekBar;
        if (seekBar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
            seekBar2 = null;
        }
        seekBar2.setProgress(iIntValue);
        // The label is set directly because the change listener is attached only after this, so
        // setProgress above does not reach it.
        updateContentSizeLabel(iIntValue);
        SeekBar seekBar3 = this.contentSizeSeekBar;
        if (seekBar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
            seekBar3 = null;
        }
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar4, int progress, boolean fromUser) {
                List listContentSizeOptions = TraceBoardMediumWidgetConfigureActivity.getContentSizeOptions$p(TraceBoardMediumWidgetConfigureActivity.this);
                if (listContentSizeOptions == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
                    listContentSizeOptions = null;
                }
                // Progress is clamped to 0..last index, and the bar is snapped back if it was
                // outside; for example progress 5 becomes 3.
                int iJ = RangesKt.coerceIn(progress, 0, CollectionsKt.getLastIndex(listContentSizeOptions));
                if (iJ != progress && seekBar4 != null) {
                    seekBar4.setProgress(iJ);
                }
                TraceBoardMediumWidgetConfigureActivity.applyContentSize(TraceBoardMediumWidgetConfigureActivity.this, iJ);
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar4) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar4) {
            }
        });
    }

    /**
     * Shows the label of the option at the given index; an index with no option, such as -1 or 4,
     * shows the standard label instead.
     */
    public final void updateContentSizeLabel(int targetProgress) {
        TextView textView = this.contentSizeValueText;
        List<ContentSizeOption> list = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeValueText");
            textView = null;
        }
        List<ContentSizeOption> list2 = this.contentSizeOptions;
        if (list2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
        } else {
            list = list2;
        }
        ContentSizeOption contentSizeOptionU = (ContentSizeOption) CollectionsKt.getOrNull(list, targetProgress);
        String label = contentSizeOptionU != null ? contentSizeOptionU.getLabel() : null;
        if (label == null) {
            label = getString(R.string.content_size_standard);
            Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
        }
        textView.setText(label);
    }

    /**
     * Reloads the trace-type options for the given baby (which may be null) and, for each slot
     * spinner, installs them and selects the best-matching type.
     */
    public final void populateSlotSpinners(String babyId, List<String> selectedSlots) {
        List<SlotItem> listSearchTraceTypeOptions = TraceTypeOptionsProvider.INSTANCE.searchTraceTypeOptions(this, babyId);
        List<Spinner> list = this.slotSpinners;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
            list = null;
        }
        int size = list.size();
        for (int i2 = 0; i2 < size; i2++) {
            List<Spinner> list2 = this.slotSpinners;
            if (list2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
                list2 = null;
            }
            Spinner spinner = list2.get(i2);
            // Each spinner gets its own adapter over the same option list; replacing the adapter
            // also discards the spinner's previous selection.
            spinner.setAdapter(SiteAdapterFactory.INSTANCE.createAdapter(this, listSearchTraceTypeOptions));
            // Use the saved slot type, else the default for this position, else the last default.
            String type = (String) CollectionsKt.getOrNull(selectedSlots, i2);
            if (type == null) {
                List<String> list3 = this.defaultSlots;
                type = (String) CollectionsKt.getOrNull(list3, i2);
                if (type == null) {
                    type = (String) CollectionsKt.last(list3);
                }
            }
            // Finds the position of the wanted type id; -1 when the new option list does not offer
            // it.
            Iterator<SlotItem> it = listSearchTraceTypeOptions.iterator();
            int i3 = 0;
            while (true) {
                if (!it.hasNext()) {
                    i3 = -1;
                    break;
                } else if (Intrinsics.areEqual(it.next().getId(), type)) {
                    break;
                } else {
                    i3++;
                }
            }
            Integer numValueOf2 = Integer.valueOf(i3);
            Integer num = numValueOf2.intValue() >= 0 ? numValueOf2 : null;
            if (num == null) {
                int i = 0;
                Iterator<SlotItem> it2 = listSearchTraceTypeOptions.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        i = -1;
                        break;
                    } else {
                        // This lookup indexes defaultSlots directly, so it relies on the medium
                        // defaults having an entry for every slot spinner.
                        if (Intrinsics.areEqual(it2.next().getId(), this.defaultSlots.get(i2))) {
                            break;
                        }
                        i++;
                    }
                }
                Integer numValueOf3 = Integer.valueOf(i);
                if (numValueOf3.intValue() < 0) {
                    numValueOf3 = null;
                }
                // When neither the wanted type nor the position's default is offered, the first
                // option is selected.
                num = numValueOf3 != null ? numValueOf3 : 0;
            }
            spinner.setSelection(num.intValue(), false);
        }
    }

    /**
     * Reads the two current selections and lets the options provider turn them, together with
     * defaultSlots, into the type-id list that is saved.
     */
    public final List<String> getSelectedSlots() {
        List<Spinner> list = this.slotSpinners;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
            list = null;
        }
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Spinner spinner : list) {
            Object selectedItem = spinner.getSelectedItem();
            // A spinner with no selection, or whose item is not a SlotItem, contributes null in
            // its position so the list keeps one entry per spinner.
            arrayList.add(selectedItem instanceof SlotItem ? (SlotItem) selectedItem : null);
        }
        return TraceTypeOptionsProvider.INSTANCE.mapSelectionToDefaults(arrayList, this.defaultSlots);
    }

    /**
     * Maps the seek bar progress, clamped to the valid index range, back to its level, returning
     * STANDARD if no option is found.
     */
    public final ContentSize getContentSize() {
        SeekBar seekBar = this.contentSizeSeekBar;
        List<ContentSizeOption> list = null;
        if (seekBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
            seekBar = null;
        }
        int progress = seekBar.getProgress();
        List<ContentSizeOption> list2 = this.contentSizeOptions;
        if (list2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
            list2 = null;
        }
        int iM = CollectionsKt.getLastIndex(list2);
        List<ContentSizeOption> list3 = this.contentSizeOptions;
        if (list3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
        } else {
            list = list3;
        }
        ContentSizeOption contentSizeOptionU = (ContentSizeOption) CollectionsKt.getOrNull(list, RangesKt.coerceIn(progress, 0, iM));
        if (contentSizeOptionU != null) {
            ContentSize level = contentSizeOptionU.getLevel();
            if (level != null) {
                return level;
            }
        }
        return ContentSize.STANDARD;
    }

    public final void setupClickListeners() {
        View view = this.confirmButton;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmButton");
            view = null;
        }
        view.setOnClickListener(clicked -> onConfirmClicked(this, clicked));
        View view2 = this.cancelButton;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
            view2 = null;
        }
        view2.setOnClickListener(clicked -> onCancelClicked(this, clicked));
    }

    /**
     * Saves the chosen baby, slot types and content size for this widget, redraws it, and closes.
     */
    public static final void onConfirmClicked(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity, View view) {
        // With no babies loaded there is nothing to save, so the activity just closes, leaving the
        // cancelled result in place.
        if (traceBoardMediumWidgetConfigureActivity.babies.isEmpty()) {
            traceBoardMediumWidgetConfigureActivity.finish();
            return;
        }
        List<MemberChoice> list = traceBoardMediumWidgetConfigureActivity.babies;
        Spinner spinner = traceBoardMediumWidgetConfigureActivity.babySpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
            spinner = null;
        }
        // getSelectedItemPosition returns -1 when nothing is selected; getOrNull then yields null
        // and the activity closes without saving.
        MemberChoice babyItem = (MemberChoice) CollectionsKt.getOrNull(list, spinner.getSelectedItemPosition());
        if (babyItem == null) {
            traceBoardMediumWidgetConfigureActivity.finish();
            return;
        }
        List<String> selectedSlots = traceBoardMediumWidgetConfigureActivity.getSelectedSlots();
        ContentSize contentSize = traceBoardMediumWidgetConfigureActivity.getContentSize();
        // The config is stored first, and only then is the widget redrawn through the provider's
        // companion.
        TraceBoardWidgetRenderer.INSTANCE.saveWidgetConfig(traceBoardMediumWidgetConfigureActivity, WidgetSize.MEDIUM, traceBoardMediumWidgetConfigureActivity.appWidgetId, babyItem.getMemberId(), selectedSlots, contentSize);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(traceBoardMediumWidgetConfigureActivity);
        TraceBoardMediumWidgetProvider.Companion companion = TraceBoardMediumWidgetProvider.companion;
        Intrinsics.checkNotNull(appWidgetManager);
        companion.updateWidget(traceBoardMediumWidgetConfigureActivity, appWidgetManager, traceBoardMediumWidgetConfigureActivity.appWidgetId);
        // RESULT_OK (-1) with the widget id tells the host that configuration finished, replacing
        // the cancelled result set in onCreate.
        if (traceBoardMediumWidgetConfigureActivity.launchedFromConfigure) {
            Intent intentPutExtra = new Intent().putExtra("appWidgetId", traceBoardMediumWidgetConfigureActivity.appWidgetId);
            Intrinsics.checkNotNullExpressionValue(intentPutExtra, "putExtra(...)");
            traceBoardMediumWidgetConfigureActivity.setResult(-1, intentPutExtra);
        }
        traceBoardMediumWidgetConfigureActivity.finish();
    }

    public static final void onCancelClicked(TraceBoardMediumWidgetConfigureActivity traceBoardMediumWidgetConfigureActivity, View view) {
        traceBoardMediumWidgetConfigureActivity.finish();
    }
}
