/*
 * Lets the user pick which baby a home-screen widget should follow, then saves that choice and
 * redraws the widget. onCreate reads the widget id from the launching intent and builds
 * MemberChoice entries from the database's baby records. It preselects any id FoodWidgetCore
 * already stored for the widget and wires the confirm and cancel buttons. Confirm stores the
 * chosen id, maps the provider class bound to the widget id onto a WidgetKind, asks FoodWidgetCore
 * to redraw, and returns the widget id as the result.
 */
package top.ralriria.apk.widget;

import app.database.DatabaseHandler;
import top.ralriria.apk.R;
import app.trace.SiteAdapterFactory;
import app.trace.WidgetKind;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FoodWidgetConfigureActivity extends Activity {
    /**
     * Set in onCreate and read later by the confirm listener, so it must be assigned before any
     * click can arrive.
     */
    public int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "appWidgetId" is the AppWidgetManager.EXTRA_APPWIDGET_ID key, and the default 0 equals
        // AppWidgetManager.INVALID_APPWIDGET_ID.
        this.widgetId = getIntent().getIntExtra("appWidgetId", 0);
        if (this.widgetId == 0) {
            finish();
            return;
        }
        // 0 is RESULT_CANCELED, set before any UI so that leaving by back or by cancel reports a
        // canceled configuration to the host.
        setResult(0);
        setContentView(R.layout.activity_food_widget_configure);
        View textTitle = findViewById(R.id.text_title);
        Spinner spinner = findViewById(R.id.spinner_member);
        View btnConfirm = findViewById(R.id.btn_confirm);
        View btnCancel = findViewById(R.id.btn_cancel);

        final TextView titleView = (TextView) textTitle;
        titleView.setText(getString(R.string.food_widget_configure_title));

        DatabaseHandler db = DatabaseHandler.getInstance(this);
        db.initDatabase();

        List<Map<String, Object>> babies = db.getAllBabies();
        List<MemberChoice> choices = new ArrayList();
        // Records whose "id" is not a String are skipped. The nick name is trimmed and falls back
        // to the id when blank: {"id":"b7","nick_name":" Ann "} gives "Ann",
        // {"id":"b7","nick_name":"  "} gives "b7", and {"id":42} is dropped.
        for (Map item : babies) {
            Object raw = item.get("id");
            String id = raw instanceof String ? (String) raw : null;
            MemberChoice choice;
            if (id == null) {
                choice = null;
            } else {
                Object rawName = item.get("nick_name");
                String fallback = rawName instanceof String ? (String) rawName : null;
                String label = fallback != null ? StringsKt.trim((CharSequence) fallback).toString() : null;
                if (label == null) {
                    label = "";
                }
                // Without a usable nick name the id is shown instead
                if (StringsKt.isBlank(label)) {
                    label = id;
                }
                choice = new MemberChoice(id, label);
            }
            if (choice != null) {
                choices.add(choice);
            }
        }

        // The confirm handler indexes choices by spinner position, so the adapter must keep the
        // list's order.
        spinner.setAdapter(SiteAdapterFactory.INSTANCE.createAdapter(this, choices));
        // If the stored id matches no current choice, the spinner keeps its default selection.
        String selectedId = FoodWidgetCore.INSTANCE.loadBabyId(this, this.widgetId);
        int index = -1;
        // The first matching entry wins if several records share an id.
        for (int i = 0; i < choices.size(); i++) {
            if (Intrinsics.areEqual(choices.get(i).getMemberId(), selectedId)) {
                index = i;
                break;
            }
        }
        // -1 means no match, which skips setSelection.
        Integer selectIndex = index >= 0 ? index : null;
        if (selectIndex != null) {
            spinner.setSelection(selectIndex.intValue());
        }

        // With no babies, confirm stays disabled and the title explains why, leaving cancel as the
        // only exit.
        btnConfirm.setEnabled(!choices.isEmpty());
        if (choices.isEmpty()) {
            titleView.setText(getString(R.string.widget_no_baby));
        }

        btnConfirm.setOnClickListener(v -> {
            // getOrNull yields null for an out-of-range position such as -1 when nothing is
            // selected, so the click then does nothing.
            MemberChoice choice = CollectionsKt.getOrNull(choices, spinner.getSelectedItemPosition());
            if (choice != null) {
                // The id is stored before updateWidget runs, so a lookup of this widget's baby
                // during the redraw sees the new choice.
                FoodWidgetCore.INSTANCE.saveBabyId(this, this.widgetId, choice.getMemberId());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(this.widgetId);
                // A widget id with no bound provider gives null info, leaving className null and
                // the kind at TODAY.
                ComponentName provider = info != null ? info.provider : null;
                String className = provider != null ? provider.getClassName() : null;
                // The widget kind follows the provider class bound to this widget id
                WidgetKind kind = WidgetKind.TODAY;
                if (Intrinsics.areEqual(className, FoodAllergyWidgetProvider.class.getName())) {
                    kind = WidgetKind.ALLERGY;
                } else if (Intrinsics.areEqual(className, FoodTodayWidgetProvider.class.getName())) {
                    kind = WidgetKind.TODAY;
                } else if (Intrinsics.areEqual(className, FoodWeekWidgetProvider.class.getName())) {
                    kind = WidgetKind.WEEK;
                } else if (Intrinsics.areEqual(className, FoodMonthWidgetProvider.class.getName())) {
                    kind = WidgetKind.MONTH;
                }
                FoodWidgetCore.INSTANCE.updateWidget(this, appWidgetManager, this.widgetId, kind);
                // -1 is RESULT_OK, returned with the widget id so the host can match the result to
                // the widget.
                setResult(-1, new Intent().putExtra("appWidgetId", this.widgetId));
                finish();
            }
        });
        // Cancel only finishes, so the RESULT_CANCELED set earlier is what the host receives.
        btnCancel.setOnClickListener(v -> finish());
    }

    /**
     * Immutable pair of baby id and label; the constructor rejects null for either field.
     */
    public static final class MemberChoice {
        public final String memberId;
        public final String displayName;

        public MemberChoice(String id, String name) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(name, "name");
            this.memberId = id;
            this.displayName = name;
        }

        public final String getMemberId() {
            return this.memberId;
        }

        @Override
        public String toString() {
            // Returns the label, so anything that renders a choice through toString shows the name
            // rather than the id.
            return this.displayName;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MemberChoice)) {
                return false;
            }
            MemberChoice that = (MemberChoice) other;
            if (!Intrinsics.areEqual(this.memberId, that.memberId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.displayName, that.displayName)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hash combines both fields as 31 * id hash + label hash, consistent with equals.
            return (this.memberId.hashCode() * 31) + this.displayName.hashCode();
        }
    }
}
