/*
 * Shows live previews of several home-screen widgets and lets the user ask the launcher to pin any
 * of them. onCreate reads an optional traceType extra, themes the status bar and header from the
 * Flutter shared preferences, sizes every preview frame and add button from the screen width, then
 * creates one FlutterWidgetPreview per frame and mounts its view under an overlay that absorbs
 * taps. Dark mode is computed once through a lazy value that the header, the system bars and any
 * later caller share. Each preview is disposed and its field cleared in onDestroy.
 */
package top.ralriria.apk.widget;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import top.ralriria.apk.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.text.StringsKt;

import top.ralriria.apk.valteno.ValteNoCatalog;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Every add button leads to requestPinWidget with a provider class and a toast message; the
 * preview fields are created in onCreate and released in onDestroy.
 */
public final class WidgetPreviewActivity extends Activity {
    public static final Companion Companion = new Companion(null);

    /**
     * Holds a Boolean that is computed by computeDarkTheme on the first isDarkMode call and then
     * cached, so preference or clock changes made while the activity is open do not change its
     * colours until it is recreated.
     */
    public final Lazy darkModeLazy;
    /**
     * Each preview field stays null until onCreate assigns it and is set back to null in onDestroy
     * after dispose, so code that runs outside that span must check for null.
     */
    public FlutterWidgetPreview babyPreview;
    public FlutterWidgetPreview typePreview;
    public FlutterWidgetPreview sleepPreview;
    public FlutterWidgetPreview valteNoPreview;
    public FlutterWidgetPreview breastFeedingPreview;
    public FlutterWidgetPreview feedingStripPreview;
    public FlutterWidgetPreview traceBoardMediumPreview;
    public FlutterWidgetPreview traceBoardLargePreview;

    /**
     * The lambda only captures the activity; no preferences or resources are read at construction
     * time, which matters because getSharedPreferences and getResources need the activity to be
     * attached first.
     */
    public WidgetPreviewActivity() {
        WidgetPreviewActivity activity = this;
        darkModeLazy = LazyKt.lazy(() -> WidgetPreviewActivity.lazyIsDarkMode(activity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and is the first caller of isDarkMode, so the dark-mode
        // decision is made here and reused by setupHeader.
        applySystemBars();
        setContentView(R.layout.activity_widget_preview);
        Intent intent = getIntent();
        // The default covers both a missing Intent and a missing or blank extra, so typePreview
        // always gets a non-empty type, for example "trace_type_bottle_feeding" when the extra is
        // "   ".
        String traceType = "trace_type_bottle_feeding";
        if (intent != null) {
            traceType = intent.getStringExtra("traceType");
            if (traceType == null || StringsKt.isBlank(traceType)) {
                traceType = "trace_type_bottle_feeding";
            }
        }

        // Needs the inflated layout, so it must stay after setContentView.
        setupHeader();

        FrameLayout babyLayout = findViewById(R.id.preview_baby);
        FrameLayout typeLayout = findViewById(R.id.preview_type);
        FrameLayout sleepLayout = findViewById(R.id.preview_sleep);
        FrameLayout valteNoLayout = findViewById(R.id.preview_sleep_audio);
        FrameLayout breastLayout = findViewById(R.id.preview_breast);
        FrameLayout stripLayout = findViewById(R.id.preview_feeding_strip);
        FrameLayout mediumBoardLayout = findViewById(R.id.preview_trace_board_medium);
        FrameLayout largeBoardLayout = findViewById(R.id.preview_trace_board_large);

        Button babyAddButton = findViewById(R.id.btn_baby_add);
        Button feedingRecordAddButton = findViewById(R.id.btn_feeding_record_add);
        Button feedingRecordWidgetAddButton = findViewById(R.id.btn_feeding_record_widget_add);
        Button valteNoAddButton = findViewById(R.id.btn_sleep_audio_add);
        Button traceFeedingRecordAddButton = findViewById(R.id.btn_trace_feeding_record_add);
        Button feedingStripAddButton = findViewById(R.id.btn_feeding_strip_add);
        Button traceBoardMediumAddButton = findViewById(R.id.btn_trace_board_medium_add);
        Button traceBoardLargeAddButton = findViewById(R.id.btn_trace_board_large_add);
        View autoAddRow = findViewById(R.id.row_auto_add);
        Switch autoAddSwitch = findViewById(R.id.switch_auto_add);

        // Each check throws a NullPointerException if the layout lacks the matching id, so
        // renaming an id in the layout fails here at startup rather than later inside layoutCards
        // or styleButtons.
        Intrinsics.checkNotNull(babyLayout);
        Intrinsics.checkNotNull(typeLayout);
        Intrinsics.checkNotNull(sleepLayout);
        Intrinsics.checkNotNull(valteNoLayout);
        Intrinsics.checkNotNull(breastLayout);
        Intrinsics.checkNotNull(stripLayout);
        Intrinsics.checkNotNull(mediumBoardLayout);
        Intrinsics.checkNotNull(largeBoardLayout);
        Intrinsics.checkNotNull(babyAddButton);
        Intrinsics.checkNotNull(feedingRecordAddButton);
        Intrinsics.checkNotNull(feedingRecordWidgetAddButton);
        Intrinsics.checkNotNull(valteNoAddButton);
        Intrinsics.checkNotNull(traceFeedingRecordAddButton);
        Intrinsics.checkNotNull(feedingStripAddButton);
        Intrinsics.checkNotNull(traceBoardMediumAddButton);
        Intrinsics.checkNotNull(traceBoardLargeAddButton);

        // Sizes are applied before the previews are created, so each preview view is attached to a
        // frame that already has its final pixel size.
        layoutCards(
                babyLayout,
                typeLayout,
                sleepLayout,
                valteNoLayout,
                breastLayout,
                stripLayout,
                mediumBoardLayout,
                largeBoardLayout,
                babyAddButton,
                feedingRecordAddButton,
                feedingRecordWidgetAddButton,
                valteNoAddButton,
                traceFeedingRecordAddButton,
                feedingStripAddButton,
                traceBoardMediumAddButton,
                traceBoardLargeAddButton
        );
        styleButtons(
                babyAddButton,
                feedingRecordAddButton,
                feedingRecordWidgetAddButton,
                valteNoAddButton,
                traceFeedingRecordAddButton,
                feedingStripAddButton,
                traceBoardMediumAddButton,
                traceBoardLargeAddButton
        );

        // The second argument differs for each preview (0 to 7) and the map gives the widget type;
        // only typePreview takes its type from the intent extra.
        babyPreview = new FlutterWidgetPreview(this, 0, MapsKt.mapOf(TuplesKt.to("type", "baby")));
        typePreview = new FlutterWidgetPreview(this, 1, MapsKt.mapOf(TuplesKt.to("type", traceType)));
        sleepPreview = new FlutterWidgetPreview(this, 2, MapsKt.mapOf(TuplesKt.to("type", "trace_type_sleep")));
        valteNoPreview = new FlutterWidgetPreview(this, 7, MapsKt.mapOf(TuplesKt.to("type", "sleep_audio")));
        breastFeedingPreview = new FlutterWidgetPreview(this, 3, MapsKt.mapOf(TuplesKt.to("type", "trace_type_breast_feeding")));
        feedingStripPreview = new FlutterWidgetPreview(this, 4, MapsKt.mapOf(TuplesKt.to("type", "feeding_strip")));
        traceBoardMediumPreview = new FlutterWidgetPreview(this, 5, MapsKt.mapOf(TuplesKt.to("type", "trace_board_medium")));
        traceBoardLargePreview = new FlutterWidgetPreview(this, 6, MapsKt.mapOf(TuplesKt.to("type", "trace_board_large")));

        // Frames whose preview has no view are left as the layout defines them.
        attachPreview(babyLayout, babyPreview);
        attachPreview(typeLayout, typePreview);
        attachPreview(sleepLayout, sleepPreview);
        attachPreview(valteNoLayout, valteNoPreview);
        ((TextView) findViewById(R.id.text_sleep_audio_label)).setText(
                ValteNoCatalog.INSTANCE.createLocalizedContext(this).getString(R.string.sleep_audio_widget_title)
        );
        attachPreview(breastLayout, breastFeedingPreview);
        attachPreview(stripLayout, feedingStripPreview);
        attachPreview(mediumBoardLayout, traceBoardMediumPreview);
        attachPreview(largeBoardLayout, traceBoardLargePreview);

        // Each listener is a static method that receives the activity explicitly, so the handlers
        // below can be changed without touching this wiring.
        WidgetPreviewActivity activity = this;
        babyAddButton.setOnClickListener(v -> WidgetPreviewActivity.onBabyClick(activity, v));
        feedingRecordAddButton.setOnClickListener(v -> WidgetPreviewActivity.onFeedingRecordClick(activity, v));
        feedingRecordWidgetAddButton.setOnClickListener(v -> WidgetPreviewActivity.onFeedingRecordWidgetClick(activity, v));
        valteNoAddButton.setOnClickListener(v -> WidgetPreviewActivity.onValteNoClick(activity, v));
        traceFeedingRecordAddButton.setOnClickListener(v -> WidgetPreviewActivity.onTraceFeedingRecordClick(activity, v));
        feedingStripAddButton.setOnClickListener(v -> WidgetPreviewActivity.onFeedingStripClick(activity, v));
        traceBoardMediumAddButton.setOnClickListener(v -> WidgetPreviewActivity.onTraceBoardMediumClick(activity, v));
        traceBoardLargeAddButton.setOnClickListener(v -> WidgetPreviewActivity.onTraceBoardLargeClick(activity, v));

        // The add buttons are laid out, styled and wired above, but they end up hidden, and the
        // saved "show_add_buttons" flag is written as false on every launch.
        autoAddRow.setVisibility(View.GONE);
        saveShowAddButtons(false);
        setButtonsVisible(false,
                babyAddButton,
                feedingRecordAddButton,
                feedingRecordWidgetAddButton,
                valteNoAddButton,
                traceFeedingRecordAddButton,
                feedingStripAddButton,
                traceBoardMediumAddButton,
                traceBoardLargeAddButton
        );
    }

    @Override
    public void onDestroy() {
        // Each preview is disposed, then its field is cleared, in the same order they were
        // created; super.onDestroy runs last so the previews are released while the activity is
        // still valid.
        FlutterWidgetPreview preview = babyPreview;
        if (preview != null) {
            preview.dispose();
        }
        babyPreview = null;
        preview = typePreview;
        if (preview != null) {
            preview.dispose();
        }
        typePreview = null;
        preview = sleepPreview;
        if (preview != null) {
            preview.dispose();
        }
        sleepPreview = null;
        preview = valteNoPreview;
        if (preview != null) {
            preview.dispose();
        }
        valteNoPreview = null;
        preview = breastFeedingPreview;
        if (preview != null) {
            preview.dispose();
        }
        breastFeedingPreview = null;
        preview = feedingStripPreview;
        if (preview != null) {
            preview.dispose();
        }
        feedingStripPreview = null;
        preview = traceBoardMediumPreview;
        if (preview != null) {
            preview.dispose();
        }
        traceBoardMediumPreview = null;
        preview = traceBoardLargePreview;
        if (preview != null) {
            preview.dispose();
        }
        traceBoardLargePreview = null;
        super.onDestroy();
    }

    /**
     * Static bridge that the lazy initializer calls.
     */
    public static final boolean lazyIsDarkMode(WidgetPreviewActivity activity) {
        return activity.computeDarkTheme();
    }

    public final void layoutCards(
            FrameLayout babyLayout,
            FrameLayout typeLayout,
            FrameLayout sleepLayout,
            FrameLayout valteNoLayout,
            FrameLayout breastLayout,
            FrameLayout stripLayout,
            FrameLayout mediumBoardLayout,
            FrameLayout largeBoardLayout,
            Button babyAddButton,
            Button feedingRecordAddButton,
            Button feedingRecordWidgetAddButton,
            Button valteNoAddButton,
            Button traceFeedingRecordAddButton,
            Button feedingStripAddButton,
            Button traceBoardMediumAddButton,
            Button traceBoardLargeAddButton
    ) {
        // Worked example at 1080 px width and density 3: padding 96, gap 36, available 984, square
        // max(948/2, 396) = 474, full width 984, medium board max(984*112/250 = 440, 372) = 440,
        // strip max(503, 468) = 503, large board max(984, 660) = 984.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int horizontalPadding = dpToPx(32.0f);
        int gap = dpToPx(12.0f);
        int availableWidth = screenWidth - horizontalPadding;
        // Two square cards share one row with a gap between them; the 132 dp floor keeps them
        // usable on narrow screens even if the row then overflows.
        int squareSize = Math.max((int) ((float) (availableWidth - gap) / 2.0f), dpToPx(132.0f));
        int fullCardWidth = Math.max(availableWidth, dpToPx(220.0f));
        // The medium board and the strip keep fixed aspect ratios of 250:112 and 250:128 relative
        // to the card width, each with a dp minimum; the large board is square.
        int mediumBoardHeight = Math.max((int) ((float) fullCardWidth * 112.0f / 250.0f), dpToPx(124.0f));
        int stripHeight = Math.max((int) ((float) fullCardWidth * 128.0f / 250.0f), dpToPx(156.0f));
        int largeBoardHeight = Math.max(fullCardWidth, dpToPx(220.0f));

        setViewSize(babyLayout, squareSize, squareSize);
        setViewSize(typeLayout, squareSize, squareSize);
        setViewSize(sleepLayout, squareSize, squareSize);
        setViewSize(valteNoLayout, squareSize, squareSize);
        setViewSize(breastLayout, squareSize, squareSize);
        setViewSize(stripLayout, fullCardWidth, stripHeight);
        setViewSize(mediumBoardLayout, fullCardWidth, mediumBoardHeight);
        setViewSize(largeBoardLayout, fullCardWidth, largeBoardHeight);
        // Every button matches the width of the card it belongs to: the five small-card buttons
        // use the square size and the three wide-card buttons use the full width.
        setButtonSize(babyAddButton, squareSize);
        setButtonSize(feedingRecordAddButton, squareSize);
        setButtonSize(feedingRecordWidgetAddButton, squareSize);
        setButtonSize(valteNoAddButton, squareSize);
        setButtonSize(traceFeedingRecordAddButton, squareSize);
        setButtonSize(feedingStripAddButton, fullCardWidth);
        setButtonSize(traceBoardMediumAddButton, fullCardWidth);
        setButtonSize(traceBoardLargeAddButton, fullCardWidth);
    }

    /**
     * The height is always 40 dp whatever the layout file says; only the width follows the card.
     */
    public final void setButtonSize(Button button, int width) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // A view that has not been attached to a parent yet has no layout params, so new ones are
        // created; the fields are then written in both cases.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, dpToPx(40.0f));
        }
        params.width = width;
        params.height = dpToPx(40.0f);
        // Setting the params again is required even when the existing object was changed in place,
        // because that call is what triggers a new layout pass.
        button.setLayoutParams(params);
    }

    public final void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take up no space in the layout.
     */
    public final void setButtonsVisible(boolean visible, Button... buttons) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        for (Button button : buttons) {
            button.setVisibility(visibility);
        }
    }

    /**
     * A null preview or a preview without a view leaves the frame untouched; otherwise any
     * existing children are removed first, so calling this again for the same frame replaces the
     * content instead of stacking it.
     */
    public final void attachPreview(FrameLayout parent, FlutterWidgetPreview preview) {
        if (preview != null) {
            View previewView = preview.getView();
            if (previewView != null) {
                parent.removeAllViews();
                // Both children are MATCH_PARENT (-1) in both directions, so the preview fills the
                // frame.
                parent.addView(previewView, new FrameLayout.LayoutParams(-1, -1));
                // Transparent overlay that swallows taps so the preview stays non-interactive.
                View overlay = new View(this);
                overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                overlay.setClickable(true);
                overlay.setFocusable(true);
                overlay.setOnClickListener(v -> WidgetPreviewActivity.onPreviewTapped(v));
                // Added after the preview view, so it is drawn above it and receives every touch
                // first.
                parent.addView(overlay);
            }
        }
    }

    /**
     * The colour is read once for all buttons, and each button gets its own GradientDrawable so no
     * drawable state is shared between them.
     */
    public final void styleButtons(Button... buttons) {
        int color = getThemeColor();
        for (Button button : buttons) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable limits the corner radius to half of the shorter side, so 999 dp
            // gives the 40 dp-tall buttons fully rounded ends.
            background.setCornerRadius(dpToPx(999.0f));
            background.setColor(color);
            button.setBackground(background);
            // -1 is opaque white as an ARGB int.
            button.setTextColor(-1);
        }
    }

    /**
     * Maps the stored theme preference to a colour. Example: the string "AppThemeColor.Blue" is
     * not an integer, so parseThemeColor gives 1, which returns #5AA9E6. A Long 3 is narrowed to
     * 3, which gives #A08ED8.
     */
    public final int getThemeColor() {
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", 0);
        // The key is looked up first without and then with the "flutter." prefix, so either
        // storage style works.
        Object raw = prefs.getAll().get("theme_color");
        if (raw == null) {
            raw = prefs.getAll().get("flutter.theme_color");
        }
        Integer index = null;
        // Numeric values of any boxed type are narrowed to int, so a Double 2.9 becomes 2; any
        // other type leaves the index null.
        if (raw instanceof Integer) {
            index = (Integer) raw;
        } else if (raw instanceof Long) {
            index = (int) ((Number) raw).longValue();
        } else if (raw instanceof Float) {
            index = (int) ((Number) raw).floatValue();
        } else if (raw instanceof Double) {
            index = (int) ((Number) raw).doubleValue();
        } else if (raw instanceof String) {
            String string = (String) raw;
            Integer numeric = StringsKt.toIntOrNull(string);
            // Numeric strings such as "4" are used directly; only text that is not numeric goes
            // through name parsing.
            index = numeric != null ? numeric : parseThemeColor(string);
        }

        // Indexes 0 and 5 share the same colour as the fallback, so a missing preference, an
        // unknown name or an index outside 0 to 5 all end on #E37E96.
        if (index != null && index.intValue() == 0) {
            return Color.parseColor("#E37E96");
        }
        if (index != null && index.intValue() == 5) {
            return Color.parseColor("#E37E96");
        }
        if (index != null && index.intValue() == 1) {
            return Color.parseColor("#5AA9E6");
        }
        if (index != null && index.intValue() == 2) {
            return Color.parseColor("#58C1A7");
        }
        if (index != null && index.intValue() == 3) {
            return Color.parseColor("#A08ED8");
        }
        if (index != null && index.intValue() == 4) {
            return Color.parseColor("#ECA555");
        }
        return Color.parseColor("#E37E96");
    }

    public final Integer parseThemeColor(String raw) {
        // Trimming and lower-casing with Locale.ROOT make matching independent of case and of the
        // device language, so " Green " gives 2.
        String value = StringsKt.trim((CharSequence) raw).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(value, "toLowerCase(...)");
        switch (value) {
            case "pink":
            case "appthemecolor.pink":
                return 5;
            case "blue":
            case "appthemecolor.blue":
                return 1;
            case "green":
            case "appthemecolor.green":
                return 2;
            case "purple":
            case "appthemecolor.purple":
                return 3;
            case "orange":
            case "appthemecolor.orange":
                return 4;
            case "white":
            case "appthemecolor.white":
                return 0;
            default:
                // Unknown names that carry the "appthemecolor." prefix are retried without it, and
                // each call removes one prefix; for example "appthemecolor.appthemecolor.blue"
                // gives 1, while any other unknown text gives null.
                return StringsKt.startsWith(value, "appthemecolor.", false)
                        ? parseThemeColor(StringsKt.removePrefix(value, "appthemecolor."))
                        : null;
        }
    }

    public final void setupHeader() {
        // Both colours are chosen once here and passed down so the whole header uses one
        // consistent pair.
        int textPrimary = Color.parseColor(isDarkMode() ? "#F5F5F7" : "#282525");
        int textSecondary = Color.parseColor(isDarkMode() ? "#C7C7CC" : "#626262");

        ViewGroup header = findViewById(R.id.header);
        header.setBackgroundColor(isDarkMode() ? Color.BLACK : Color.parseColor("#F5F5F5"));
        Intrinsics.checkNotNull(header);
        // Recolours every TextView inside the header by its size, so labels added to the header
        // layout pick up the theme without further code.
        applyTextColors(header, textPrimary, textSecondary);

        ImageButton back = findViewById(R.id.btn_back);
        // The back icon tint follows the primary text colour; its oval background is translucent
        // and has a thin 1 dp border that differs between light and dark.
        back.setImageTintList(ColorStateList.valueOf(textPrimary));
        GradientDrawable backBg = new GradientDrawable();
        backBg.setShape(GradientDrawable.OVAL);
        backBg.setColor(Color.parseColor(isDarkMode() ? "#8C1C1C1E" : "#8CFFFFFF"));
        backBg.setStroke(dpToPx(1.0f), Color.parseColor(isDarkMode() ? "#29FFFFFF" : "#E6FFFFFF"));
        back.setBackground(backBg);

        WidgetPreviewActivity activity = this;
        back.setOnClickListener(v -> WidgetPreviewActivity.onBackClick(activity, v));
        findViewById(R.id.btn_info).setOnClickListener(v -> WidgetPreviewActivity.onInfoClick(activity, v));
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.widget_selection_title));
    }

    public final void applyTextColors(View view, int titleColor, int subColor) {
        // Button extends TextView, so this check has to come first; otherwise buttons inside the
        // tree would be recoloured like labels.
        if (view instanceof Button) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Converts the pixel size back to sp. Example: 54 px at scaledDensity 3 is 18 sp,
            // which gets the title colour, while 14 sp text gets the secondary colour.
            float spSize = tv.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            tv.setTextColor(spSize >= 18.0f ? titleColor : subColor);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            // Recurses depth-first into nested groups; views that are neither TextViews nor
            // ViewGroups are skipped.
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                Intrinsics.checkNotNullExpressionValue(child, "getChildAt(...)");
                applyTextColors(child, titleColor, subColor);
            }
        }
    }

    public final boolean isDarkMode() {
        // The first call runs computeDarkTheme; every later call returns the cached result.
        return ((Boolean) darkModeLazy.getValue()).booleanValue();
    }

    public final boolean computeDarkTheme() {
        boolean customScheduleEnabled;
        boolean z = false;
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", 0);
        Map<String, ?> all = prefs.getAll();

        // An explicit "dark" or "light" mode wins over everything else; any other value, or none,
        // falls through to the schedule or the system setting.
        Object rawMode = getPrefValue(all, "theme_mode");
        String mode = rawMode != null ? rawMode.toString() : null;
        if (Intrinsics.areEqual(mode, "dark")) {
            return true;
        }
        if (Intrinsics.areEqual(mode, "light")) {
            return false;
        }
        // Only a stored Boolean true turns the schedule on; a string "true" or a number does not.
        customScheduleEnabled = Intrinsics.areEqual(getPrefValue(all, "custom_schedule_enabled"), true);
        if (!customScheduleEnabled) {
            // Without a schedule the system night mode decides: the 48 mask selects the night bits
            // of uiMode and 32 means night mode is on.
            if ((getResources().getConfiguration().uiMode & 48) == 32) {
                z = true;
            }
            return z;
        }
        Object lightStartRaw = getPrefValue(all, "light_start_minutes");
        Number lightStartNumber = lightStartRaw instanceof Number ? (Number) lightStartRaw : null;
        // Missing or non-numeric schedule values fall back to 420 (07:00) for light and 1320
        // (22:00) for dark, counted in minutes after midnight.
        int lightStart = lightStartNumber != null ? lightStartNumber.intValue() : 420;
        Object darkStartRaw = getPrefValue(all, "dark_start_minutes");
        Number darkStartNumber = darkStartRaw instanceof Number ? (Number) darkStartRaw : null;
        int darkStart = darkStartNumber != null ? darkStartNumber.intValue() : 1320;
        Calendar now = Calendar.getInstance();
        int nowMinutes = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
        // Dark unless the current minute falls in the light window, which may wrap past midnight.
        if (lightStart < darkStart) {
            // Example with 420 and 1320: at 23:30 (1410) the time is outside [420, 1320), so the
            // result is dark. With the bounds swapped to 1320 and 420 the light window wraps past
            // midnight, so 23:30 is light. When the two starts are equal, the else branch treats
            // every minute as light.
            z = !(nowMinutes >= lightStart && nowMinutes < darkStart);
        } else {
            z = !(nowMinutes >= lightStart || nowMinutes < darkStart);
        }
        return z;
    }

    public final void saveShowAddButtons(boolean value) {
        // Uses a separate preference file from the Flutter one; apply writes the value in the
        // background without blocking the UI thread.
        SharedPreferences prefs = getSharedPreferences("widget_preview_prefs", 0);
        prefs.edit().putBoolean("show_add_buttons", value).apply();
    }

    public final int dpToPx(float dp) {
        // Unit 1 is density-independent pixels; the float result is truncated toward zero, so 12
        // dp at density 2.75 (33.0) gives 33 and 1 dp at density 1.5 gives 1.
        return (int) TypedValue.applyDimension(1, dp, getResources().getDisplayMetrics());
    }

    public final void requestPinWidget(Class<?> providerClass, int successMessageRes) {
        // Pinning widgets from inside the app needs API 26 (O); older devices only see a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, getString(R.string.widget_pin_not_supported), Toast.LENGTH_SHORT).show();
            return;
        }
        AppWidgetManager manager = (AppWidgetManager) getSystemService(AppWidgetManager.class);
        ComponentName componentName = new ComponentName(this, providerClass);
        // Even on API 26 and later the launcher may not support pin requests, so the same toast is
        // shown in that case.
        if (manager.isRequestPinAppWidgetSupported()) {
            // No extras and no success callback are passed; the toast appears as soon as the
            // request is sent, before the user has accepted or declined it.
            manager.requestPinAppWidget(componentName, null, null);
            Toast.makeText(this, getString(successMessageRes), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.widget_pin_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_widget_keep_alive);
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width with wrapped height (-1, -2), bottom gravity (80) and a transparent
            // window background, so the dialog appears as a bottom sheet drawn only by its own
            // layout.
            window.setLayout(-1, -2);
            window.setGravity(80);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        View confirmButton = dialog.findViewById(R.id.btn_dialog_confirm);
        // If the dialog layout has no confirm button, the dialog can still be closed the usual
        // way, for example with back or a tap outside.
        if (confirmButton != null) {
            confirmButton.setOnClickListener(v -> WidgetPreviewActivity.onDialogDismissClick(dialog, v));
        }
        dialog.show();
    }

    public final void applySystemBars() {
        // Clears FLAG_FULLSCREEN (1024) so the status bar is visible and can be coloured.
        getWindow().clearFlags(1024);
        getWindow().setStatusBarColor(isDarkMode() ? Color.BLACK : Color.parseColor("#FFF5F5F5"));
        View decorView = getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        int flags = decorView.getSystemUiVisibility();
        // 8192 is the light-status-bar flag: it is cleared in dark mode for light icons on black,
        // and set in light mode for dark icons on the light grey bar.
        decorView.setSystemUiVisibility(isDarkMode() ? flags & -8193 : flags | 8192);
    }

    public static final void onBackClick(WidgetPreviewActivity this$0, View it) {
        // Closes the screen, which leads to onDestroy and disposes the previews.
        this$0.finish();
    }

    public static final void onInfoClick(WidgetPreviewActivity this$0, View it) {
        this$0.showInfoDialog();
    }

    /**
     * The dialog is captured by the listener, so this closes only the instance that showInfoDialog
     * created.
     */
    public static final void onDialogDismissClick(Dialog dialog, View it) {
        dialog.dismiss();
    }

    /**
     * Each add-button handler only forwards a provider class and a message resource to
     * requestPinWidget; three of them use the same provider and the same message.
     */
    public static final void onBabyClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(BabyWidgetProvider.class, R.string.widget_card_baby);
    }

    // Falls back to the "flutter."-prefixed key when the plain key is absent.
    public static final Object getPrefValue(Map<String, ?> all, String key) {
        Object value = all.get(key);
        // A key whose stored value is null is treated the same as a missing key.
        return value != null ? value : all.get("flutter." + key);
    }

    public static final void onFeedingRecordClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(FeedingRecordWidgetProvider.class, R.string.widget_card_trace_feeding_record);
    }

    public static final void onFeedingRecordWidgetClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(FeedingRecordWidgetProvider.class, R.string.widget_card_trace_feeding_record);
    }

    public static final void onValteNoClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(ValteNoWidgetProvider.class, R.string.widget_card_sleep_audio);
    }

    public static final void onTraceFeedingRecordClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(FeedingRecordWidgetProvider.class, R.string.widget_card_trace_feeding_record);
    }

    public static final void onFeedingStripClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(FeedingStripWidgetProvider.class, R.string.widget_card_feeding_strip);
    }

    public static final void onTraceBoardMediumClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(TraceBoardMediumWidgetProvider.class, R.string.widget_card_trace_board_medium);
    }

    public static final void onTraceBoardLargeClick(WidgetPreviewActivity this$0, View it) {
        this$0.requestPinWidget(TraceBoardLargeWidgetProvider.class, R.string.widget_card_trace_board_large);
    }

    /**
     * The body is empty on purpose: the overlay needs a listener so that it consumes taps and none
     * reach the preview underneath.
     */
    public static final void onPreviewTapped(View it) {
    }

    /**
     * Has no members; only the static Companion field creates it.
     */
    public static final class Companion {
        public Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
