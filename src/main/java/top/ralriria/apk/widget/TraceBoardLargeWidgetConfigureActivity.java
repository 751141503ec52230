/*
 * Runs the setup screen for a large trace-board home-screen widget. The user picks a member, five
 * slot types and a content density, and confirming saves these through TraceBoardWidgetRenderer
 * and redraws the widget at once. onCreate must run findViews before populateBabies, and
 * populateBabies before bindClickListeners, because each later step dereferences views and lists
 * that the earlier ones assign. The member spinner, the five slot spinners and the seek bar share
 * the babies, defaultSlots and contentSizeOptions lists; the selectionSuppressed flag controls
 * when a member change rebuilds the slot spinners.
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
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class TraceBoardLargeWidgetConfigureActivity extends Activity {
   /**
    * Id of the widget being configured, read from the "appWidgetId" extra; 0 means no id was
    * supplied, and the activity then closes.
    */
   public int widgetId;
   /**
    * True only when launched with the APPWIDGET_CONFIGURE action; only then does the activity
    * report a result back to the launcher.
    */
   public boolean isConfigureAction;
   /**
    * Members loaded in populateBabies, in the same order as the member spinner's adapter, so a
    * spinner position indexes this list directly. It starts empty, so a confirm before loading
    * just closes the activity.
    */
   public List babies;
   /**
    * While true, the member spinner's item listener ignores selection events; it is set only
    * around the programmatic restore of the saved member.
    */
   public boolean selectionSuppressed;
   /**
    * The four density choices, indexed by seek bar progress; assigned in setupContentSizeSeekBar,
    * and every reader throws until then.
    */
   public List contentSizeOptions;
   public TextView titleText;
   public Spinner babySpinner;
   /**
    * The five slot spinners in on-screen order; index i lines up with index i of defaultSlots and
    * of any saved slot list.
    */
   public List slotSpinners;
   public SeekBar contentSizeSeekBar;
   public TextView contentSizeValueText;
   public View confirmButton;
   public View cancelButton;
   /**
    * Default slot type ids for the large size, used per position when a saved or current choice is
    * missing.
    */
   public final List defaultSlots;

   public TraceBoardLargeWidgetConfigureActivity() {
      this.babies = CollectionsKt.emptyList();
      this.defaultSlots = WidgetSize.LARGE.getDefaultTypes();
   }

   /**
    * Gives every slot spinner a fresh adapter over the options available for babyId, then selects
    * one option per slot. For slot i it prefers slotTypes[i], then defaultSlots[i], then the last
    * default id. If that id is not among the options, it looks for defaultSlots[i]; failing both,
    * it selects position 0. For example, with three saved types, slot 4 is matched against
    * defaultSlots[3] directly.
    */
   public final void applySlotSelections(String babyId, List slotTypes) {
      // Options are fetched once per call and shared by all five adapters, so changing member
      // re-queries them only once.
      List options = TraceTypeOptionsProvider.INSTANCE.searchTraceTypeOptions((Context)this, babyId);
      List spinners = this.slotSpinners;
      if (spinners == null) {
         Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
         spinners = null;
      }

      int spinnerCount = spinners.size();

      for(int i = 0; i < spinnerCount; ++i) {
         List currentSpinners = this.slotSpinners;
         if (currentSpinners == null) {
            Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
            currentSpinners = null;
         }

         Spinner spinner = (Spinner)currentSpinners.get(i);
         AbsSpinner slotSpinner = (AbsSpinner)spinner;
         slotSpinner.setAdapter(SiteAdapterFactory.INSTANCE.createAdapter((Context)this, options));
         // getOrNull yields null both past the end of slotTypes and for a null entry, so short or
         // partial saved lists fall through to the defaults.
         String slotType = (String)CollectionsKt.getOrNull(slotTypes, i);
         if (slotType == null) {
            slotType = (String)CollectionsKt.getOrNull(this.defaultSlots, i);
            if (slotType == null) {
               slotType = (String)CollectionsKt.last(this.defaultSlots);
            }
         }

         String desired = slotType;
         Iterator optionIterator = options.iterator();
         int position = 0;
         int matchIndex;

         while(true) {
            if (!optionIterator.hasNext()) {
               matchIndex = -1;
               break;
            }

            if (Intrinsics.areEqual(((SlotItem)optionIterator.next()).getId(), desired)) {
               matchIndex = position;
               break;
            }

            ++position;
         }

         // The -1 "not found" marker becomes null, so the fallback search below runs only on a
         // miss.
         Integer index = matchIndex >= 0 ? matchIndex : null;
         if (index == null) {
            // Fall back to the default slot type for this position
            int defaultPosition = 0;
            Iterator defaultIterator = options.iterator();

            int defaultIndex;
            while(true) {
               if (!defaultIterator.hasNext()) {
                  defaultIndex = -1;
                  break;
               }

               SlotItem item = (SlotItem)defaultIterator.next();
               String itemId = item.getId();
               List defaults = this.defaultSlots;
               if (Intrinsics.areEqual(itemId, (String)defaults.get(i))) {
                  defaultIndex = defaultPosition;
                  break;
               }

               ++defaultPosition;
            }

            index = defaultIndex;
            if (defaultIndex < 0) {
               index = null;
            }
         }

         // Position 0 is used when neither the wanted id nor the slot's default id is offered for
         // this member.
         int desiredIndex = index != null ? index : 0;
         // Passing false selects without animation.
         spinner.setSelection(desiredIndex, false);
      }

   }

   /**
    * Reads each slot spinner's current choice, with null where no SlotItem is selected, and passes
    * that list with defaultSlots to mapSelectionToDefaults. The result is what confirm saves, and
    * what a member change passes back into applySlotSelections so current choices survive where
    * the new member still offers them.
    */
   public final List getSelectedSlots() {
      List spinners = this.slotSpinners;
      if (spinners == null) {
         Intrinsics.throwUninitializedPropertyAccessException("slotSpinners");
         spinners = null;
      }

      // Capacity is the spinner count, since exactly one entry is added per spinner.
      Collection selected = new ArrayList(CollectionsKt.collectionSizeOrDefault(spinners, 10));
      Iterator spinnerIterator = spinners.iterator();

      while(spinnerIterator.hasNext()) {
         Spinner spinner = (Spinner)spinnerIterator.next();
         Object item = spinner.getSelectedItem();
         SlotItem slotItem = item instanceof SlotItem ? (SlotItem)item : null;
         selected.add(slotItem);
      }

      return TraceTypeOptionsProvider.INSTANCE.mapSelectionToDefaults((List)selected, this.defaultSlots);
   }

   /**
    * Caches every view the other methods use; it must run after setContentView or the lookups find
    * nothing.
    */
   public final void findViews() {
      View view = this.findViewById(R.id.title_text);
      this.titleText = (TextView)view;
      view = this.findViewById(R.id.baby_spinner);
      this.babySpinner = (Spinner)view;
      view = this.findViewById(R.id.content_size_seek_bar);
      this.contentSizeSeekBar = (SeekBar)view;
      view = this.findViewById(R.id.content_size_value_text);
      this.contentSizeValueText = (TextView)view;
      this.confirmButton = this.findViewById(R.id.confirm_button);
      this.cancelButton = this.findViewById(R.id.cancel_button);
      // The order of this list defines slot numbering, so slot_spinner_1 is index 0 everywhere.
      this.slotSpinners = CollectionsKt.listOf(new Spinner[]{(Spinner)this.findViewById(R.id.slot_spinner_1), (Spinner)this.findViewById(R.id.slot_spinner_2), (Spinner)this.findViewById(R.id.slot_spinner_3), (Spinner)this.findViewById(R.id.slot_spinner_4), (Spinner)this.findViewById(R.id.slot_spinner_5)});
      TextView title = this.titleText;
      if (title == null) {
         Intrinsics.throwUninitializedPropertyAccessException("titleText");
         title = null;
      }

      title.setText((CharSequence)this.getString(R.string.trace_board_large_configure_title));
   }

   /**
    * Maps seek bar progress to a density level. Progress is clamped to the valid indexes first;
    * with four options, a progress of 5 becomes 3 and gives COMFORTABLE. STANDARD is returned when
    * no option exists at the clamped index.
    */
   public final ContentSize getContentSize() {
      SeekBar seekBar = this.contentSizeSeekBar;
      if (seekBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
         seekBar = null;
      }

      int progress = seekBar.getProgress();
      List options = this.contentSizeOptions;
      if (options == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
         options = null;
      }

      int maxIndex = CollectionsKt.getLastIndex(options);
      int safeProgress = RangesKt.coerceIn(progress, 0, maxIndex);
      List currentOptions = this.contentSizeOptions;
      if (currentOptions == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
         currentOptions = null;
      }

      ContentSizeOption option = (ContentSizeOption)CollectionsKt.getOrNull(currentOptions, safeProgress);
      ContentSize level;
      if (option != null) {
         level = option.getLevel();
         if (level != null) {
            return level;
         }
      }

      level = ContentSize.STANDARD;
      return level;
   }

   /**
    * Wires the two buttons. Confirm saves the configuration and refreshes the widget, or just
    * closes when there is nothing to save; cancel always closes.
    */
   public final void bindClickListeners() {
      View button = this.confirmButton;
      if (button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("confirmButton");
         button = null;
      }

      button.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View view) {
            // With no members there is no member id to save, so confirm only closes
            // (populateBabies also disables the button in that case).
            if (TraceBoardLargeWidgetConfigureActivity.this.babies.isEmpty()) {
               TraceBoardLargeWidgetConfigureActivity.this.finish();
            } else {
               List babyList = TraceBoardLargeWidgetConfigureActivity.this.babies;
               AbsSpinner spinner = (AbsSpinner)TraceBoardLargeWidgetConfigureActivity.this.babySpinner;
               if (spinner == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
                  spinner = null;
               }

               // getOrNull turns an out-of-range position, such as -1 when nothing is selected,
               // into null, and the activity then closes without saving.
               MemberChoice baby = (MemberChoice)CollectionsKt.getOrNull(babyList, spinner.getSelectedItemPosition());
               if (baby == null) {
                  TraceBoardLargeWidgetConfigureActivity.this.finish();
               } else {
                  List slotSelections = TraceBoardLargeWidgetConfigureActivity.this.getSelectedSlots();
                  ContentSize contentSize = TraceBoardLargeWidgetConfigureActivity.this.getContentSize();
                  // The configuration is saved before updateWidget runs, so the render reads the
                  // new member, slots and density.
                  TraceBoardWidgetRenderer.INSTANCE.saveWidgetConfig((Context)TraceBoardLargeWidgetConfigureActivity.this, WidgetSize.LARGE, TraceBoardLargeWidgetConfigureActivity.this.widgetId, baby.getMemberId(), slotSelections, contentSize);
                  AppWidgetManager manager = AppWidgetManager.getInstance((Context)TraceBoardLargeWidgetConfigureActivity.this);
                  TraceBoardLargeWidgetProvider.Companion companion = TraceBoardLargeWidgetProvider.Companion;
                  Intrinsics.checkNotNull(manager);
                  companion.updateWidget((Context)TraceBoardLargeWidgetConfigureActivity.this, manager, TraceBoardLargeWidgetConfigureActivity.this.widgetId);
                  // Result -1 is RESULT_OK carrying the widget id; it tells the host that
                  // configuration succeeded and the widget should be kept.
                  if (TraceBoardLargeWidgetConfigureActivity.this.isConfigureAction) {
                     Intent resultIntent = (new Intent()).putExtra("appWidgetId", TraceBoardLargeWidgetConfigureActivity.this.widgetId);
                     Intrinsics.checkNotNullExpressionValue(resultIntent, "putExtra(...)");
                     TraceBoardLargeWidgetConfigureActivity.this.setResult(-1, resultIntent);
                  }

                  TraceBoardLargeWidgetConfigureActivity.this.finish();
               }
            }
         }
      }));
      button = this.cancelButton;
      if (button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cancelButton");
         button = null;
      }

      button.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View view) {
            // Cancel leaves any result set in onCreate untouched, so a configure launch still
            // reports cancellation.
            TraceBoardLargeWidgetConfigureActivity.this.finish();
         }
      }));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The id is read as a direct int extra first, then from the extras bundle, with 0 as the
      // "none" default in both reads.
      this.widgetId = this.getIntent().getIntExtra("appWidgetId", 0);
      if (this.widgetId == 0) {
         Bundle extras = this.getIntent().getExtras();
         this.widgetId = extras != null ? extras.getInt("appWidgetId", 0) : 0;
      }

      // 0 is AppWidgetManager.INVALID_APPWIDGET_ID; without a real id there is nothing to
      // configure.
      if (this.widgetId == 0) {
         this.finish();
      } else {
         this.isConfigureAction = Intrinsics.areEqual(this.getIntent().getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
         if (this.isConfigureAction) {
            // Result 0 is RESULT_CANCELED, set up front so that back, cancel or any early finish
            // reports cancellation until confirm replaces it with OK.
            this.setResult(0);
         }

         this.setContentView(R.layout.activity_trace_board_large_widget_configure);
         this.findViews();
         this.populateBabies();
         this.bindClickListeners();
      }
   }

   /**
    * Sets up the density bar, then fills the member spinner. With no members it disables confirm
    * and shows the no-member title. Otherwise it preselects the member saved for this widget, or
    * else the app's active member, or else position 0. It then loads that member's saved slots,
    * and only afterwards attaches the listener that handles later member changes.
    */
   public final void populateBabies() {
      this.setupContentSizeSeekBar();
      this.babies = TraceTypeOptionsProvider.INSTANCE.loadMembers((Context)this);
      ArrayAdapter adapter = SiteAdapterFactory.INSTANCE.createAdapter((Context)this, this.babies);
      Spinner spinner = this.babySpinner;
      if (spinner == null) {
         Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
         spinner = null;
      }

      spinner.setAdapter(adapter);
      if (this.babies.isEmpty()) {
         View button = this.confirmButton;
         if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmButton");
            button = null;
         }

         button.setEnabled(false);
         TextView title = this.titleText;
         if (title == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleText");
            title = null;
         }

         title.setText((CharSequence)this.getString(R.string.widget_no_baby));
      } else {
         TraceBoardWidgetRenderer renderer = TraceBoardWidgetRenderer.INSTANCE;
         WidgetSize size = WidgetSize.LARGE;
         // Returns null when this widget has no saved member, which triggers the fallback on the
         // next line.
         String selectedId = renderer.configuredBabyId((Context)this, size, this.widgetId);
         if (selectedId == null) {
            selectedId = FeedingRecordWidgetProvider.companion.getActiveBabyId((Context)this);
         }

         // Saved slot types are read once here and applied only to the initially selected member.
         List initialSlots = renderer.slotTypes((Context)this, size, this.widgetId);
         Iterator babyIterator = this.babies.iterator();
         int position = 0;
         int matchIndex;

         while(true) {
            if (!babyIterator.hasNext()) {
               matchIndex = -1;
               break;
            }

            if (Intrinsics.areEqual(((MemberChoice)babyIterator.next()).getMemberId(), selectedId)) {
               matchIndex = position;
               break;
            }

            ++position;
         }

         Integer index = matchIndex < 0 ? null : matchIndex;
         // An id that is absent from the list, including a null one, selects the first member.
         int safeIndex = index != null ? index : 0;
         // Keep the item listener from reapplying slots while the saved baby is restored
         this.selectionSuppressed = true;
         AbsSpinner absSpinner = (AbsSpinner)this.babySpinner;
         if (absSpinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
            absSpinner = null;
         }

         absSpinner.setSelection(safeIndex, false);
         this.selectionSuppressed = false;
         MemberChoice baby = (MemberChoice)CollectionsKt.getOrNull(this.babies, safeIndex);
         // The slots are applied explicitly because the suppressed selection above does not
         // trigger a rebuild.
         this.applySlotSelections(baby != null ? baby.getMemberId() : null, initialSlots);
         absSpinner = (AbsSpinner)this.babySpinner;
         if (absSpinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("babySpinner");
            absSpinner = null;
         }

         // Attached only after the initial state is in place; later member changes rebuild the
         // slot spinners for the new member while carrying the current slot choices across.
         absSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener)(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
               if (!TraceBoardLargeWidgetConfigureActivity.this.selectionSuppressed) {
                  MemberChoice selected = (MemberChoice)CollectionsKt.getOrNull(TraceBoardLargeWidgetConfigureActivity.this.babies, position);
                  String babyId = selected != null ? selected.getMemberId() : null;
                  TraceBoardLargeWidgetConfigureActivity.this.applySlotSelections(babyId, TraceBoardLargeWidgetConfigureActivity.this.getSelectedSlots());
               }
            }

            public void onNothingSelected(AdapterView parent) {
            }
         }));
      }
   }

   /**
    * Builds the four density options in order ULTRA_COMPACT, COMPACT, STANDARD, COMFORTABLE, so
    * seek bar progress 0 to 3 maps straight onto them. The start position is the saved size, else
    * the STANDARD entry, else index 2. For example, a saved COMPACT gives progress 1 and the
    * compact label.
    */
   public final void setupContentSizeSeekBar() {
      ContentSizeOption[] sizeOptions = new ContentSizeOption[4];
      ContentSize level = ContentSize.ULTRA_COMPACT;
      String label = this.getString(R.string.content_size_ultra_compact);
      Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
      sizeOptions[0] = new ContentSizeOption(level, label);
      level = ContentSize.COMPACT;
      label = this.getString(R.string.content_size_compact);
      Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
      sizeOptions[1] = new ContentSizeOption(level, label);
      level = ContentSize.STANDARD;
      label = this.getString(R.string.content_size_standard);
      Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
      sizeOptions[2] = new ContentSizeOption(level, label);
      level = ContentSize.COMFORTABLE;
      label = this.getString(R.string.content_size_comfortable);
      Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
      sizeOptions[3] = new ContentSizeOption(level, label);
      this.contentSizeOptions = CollectionsKt.listOf(sizeOptions);
      // Reads the density saved for this widget id; a value with no matching entry falls to the
      // STANDARD lookup below.
      ContentSize savedSize = TraceBoardWidgetRenderer.INSTANCE.contentSize((Context)this, WidgetSize.LARGE, this.widgetId);
      List options = this.contentSizeOptions;
      if (options == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
         options = null;
      }

      Iterator optionIterator = options.iterator();
      int position = 0;
      int matchIndex;

      while(true) {
         if (!optionIterator.hasNext()) {
            matchIndex = -1;
            break;
         }

         if (((ContentSizeOption)optionIterator.next()).getLevel() == savedSize) {
            matchIndex = position;
            break;
         }

         ++position;
      }

      Integer index = matchIndex >= 0 ? matchIndex : null;
      if (index == null) {
         int standardPosition = 0;
         List fallbackOptions = this.contentSizeOptions;
         if (fallbackOptions == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
            fallbackOptions = null;
         }

         Iterator fallbackIterator = fallbackOptions.iterator();

         int standardIndex;
         while(true) {
            if (!fallbackIterator.hasNext()) {
               standardIndex = -1;
               break;
            }

            ContentSizeOption option = (ContentSizeOption)fallbackIterator.next();
            if (option.getLevel() == ContentSize.STANDARD) {
               standardIndex = standardPosition;
               break;
            }

            ++standardPosition;
         }

         index = standardIndex;
         if (standardIndex < 0) {
            index = null;
         }

         // Index 2 is the STANDARD entry in the list built above; this literal applies only if
         // that search fails.
         index = index == null ? 2 : index;
      }

      int initialIndex = index;
      ProgressBar seekBar = this.contentSizeSeekBar;
      if (seekBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
         seekBar = null;
      }

      List maxOptions = this.contentSizeOptions;
      if (maxOptions == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
         maxOptions = null;
      }

      // With four options the maximum is 3, keeping every progress value a valid index.
      seekBar.setMax(CollectionsKt.getLastIndex(maxOptions));
      seekBar = this.contentSizeSeekBar;
      if (seekBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
         seekBar = null;
      }

      seekBar.setProgress(initialIndex);
      // The label is set by hand here because the change listener is attached only after this
      // initial setProgress.
      this.updateContentSizeText(initialIndex);
      SeekBar listenerBar = this.contentSizeSeekBar;
      if (listenerBar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeSeekBar");
         listenerBar = null;
      }

      listenerBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)(new SeekBar.OnSeekBarChangeListener() {
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            List sizeOptions = TraceBoardLargeWidgetConfigureActivity.this.contentSizeOptions;
            if (sizeOptions == null) {
               Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
               sizeOptions = null;
            }

            int maxIndex = CollectionsKt.getLastIndex(sizeOptions);
            // Clamping guards against progress outside the option range; the bar is pushed back
            // into range so the bar and label agree.
            int safeProgress = RangesKt.coerceIn(progress, 0, maxIndex);
            if (safeProgress != progress && seekBar != null) {
               seekBar.setProgress(safeProgress);
            }

            TraceBoardLargeWidgetConfigureActivity.this.updateContentSizeText(safeProgress);
         }

         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      }));
   }

   /**
    * Shows the label of the option at index progress, or the standard label when that index has no
    * option.
    */
   public final void updateContentSizeText(int progress) {
      TextView valueText = this.contentSizeValueText;
      if (valueText == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeValueText");
         valueText = null;
      }

      List options = this.contentSizeOptions;
      if (options == null) {
         Intrinsics.throwUninitializedPropertyAccessException("contentSizeOptions");
         options = null;
      }

      ContentSizeOption option = (ContentSizeOption)CollectionsKt.getOrNull(options, progress);
      String label;
      if (option != null) {
         label = option.getLabel();
         if (label != null) {
            valueText.setText((CharSequence)label);
            return;
         }
      }

      label = this.getString(R.string.content_size_standard);
      Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
      valueText.setText((CharSequence)label);
   }

   /**
    * An immutable pairing of a density level with its display label; it is the element type of
    * contentSizeOptions.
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
         // The label doubles as the text form, so any view that renders the option as text shows
         // its label.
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
         ContentSizeOption option = (ContentSizeOption)other;
         if (this.level != option.level) {
            return false;
         }
         if (!Intrinsics.areEqual(this.label, option.label)) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         // Combines both fields with the usual 31 multiplier, consistent with equals.
         return this.level.hashCode() * 31 + this.label.hashCode();
      }
   }
}
