/*
 * Lets the user choose which baby a home-screen widget shows. onCreate resolves the widget id,
 * loads babies from the database into the spinner and preselects the one already saved for that
 * widget. Confirm stores the choice through BabyWidgetProvider.Companion and refreshes all
 * widgets; cancel just closes. When started with the APPWIDGET_CONFIGURE action, the activity
 * reports cancelled up front and reports success only on confirm.
 */
package top.ralriria.apk.widget;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import top.ralriria.apk.R;

import app.database.DatabaseHandler;

import app.trace.SiteAdapterFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BabyWidgetConfigureActivity extends Activity {
    /**
     * 0 means no widget id was supplied, in which case onCreate closes the activity immediately.
     */
    public int appWidgetId;
    /**
     * True only for the system configure action; decides whether a result is sent back to the
     * widget host.
     */
    public boolean configureAction;
    /**
     * Kept in the same order as the spinner items, so a spinner position indexes straight into
     * this list.
     */
    public List<BabyOption> babies = CollectionsKt.emptyList();
    public Spinner babySpinner;
    public View confirmButton;
    public View cancelButton;

    public static final void onConfirmClicked(BabyWidgetConfigureActivity activity, View view) {
        List<BabyOption> options = activity.babies;
        Spinner spinner = activity.babySpinner;
        // getOrNull yields null for an out-of-range position such as -1 when the spinner has
        // nothing selected, so confirm then just closes without saving.
        BabyOption selected = (BabyOption) CollectionsKt.getOrNull(options, spinner.getSelectedItemPosition());
        if (selected == null) {
            activity.finish();
            return;
        }
        BabyWidgetProvider.Companion companion = BabyWidgetProvider.Companion;
        companion.saveWidgetBabyId(activity, activity.appWidgetId, selected.getId());
        // The id is saved before the refresh so the redrawn widgets pick up the new baby.
        companion.updateAllWidgets(activity);
        if (activity.configureAction) {
            Intent intent = new Intent().putExtra("appWidgetId", activity.appWidgetId);
            // -1 is RESULT_OK; the widget host expects the appWidgetId extra with it to keep the
            // widget.
            activity.setResult(-1, intent);
        }
        activity.finish();
    }

    public static final void onCancelClicked(BabyWidgetConfigureActivity activity, View view) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is looked up directly and then again through the extras bundle, and stays 0 if
        // neither has it.
        this.appWidgetId = this.getIntent().getIntExtra("appWidgetId", 0);
        if (this.appWidgetId == 0) {
            Bundle extras = this.getIntent().getExtras();
            this.appWidgetId = extras != null ? extras.getInt("appWidgetId", 0) : 0;
        }

        if (this.appWidgetId == 0) {
            this.finish();
            return;
        }

        this.configureAction = Intrinsics.areEqual(this.getIntent().getAction(), "android.appwidget.action.APPWIDGET_CONFIGURE");
        if (this.configureAction) {
            // 0 is RESULT_CANCELED, so leaving by back or cancel makes the host discard the new
            // widget.
            this.setResult(0);
        }

        this.setContentView(R.layout.baby_widget_configure);
        this.babySpinner = (Spinner) this.findViewById(R.id.baby_spinner);
        this.confirmButton = this.findViewById(R.id.confirm_button);
        this.cancelButton = this.findViewById(R.id.cancel_button);
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(this.getString(R.string.food_widget_configure_title));
        DatabaseHandler db = DatabaseHandler.getInstance(this);
        // initDatabase is called before getAllBabies runs its query.
        db.initDatabase();
        Iterable allBabies = db.getAllBabies();
        ArrayList<BabyOption> options = new ArrayList<>();
        Iterator iterator = allBabies.iterator();
        while (iterator.hasNext()) {
            Map item = (Map) iterator.next();
            Object idValue = item.get("id");
            // Rows whose id is not a String are skipped entirely.
            String id = idValue instanceof String ? (String) idValue : null;
            BabyOption babyOption = null;
            if (id != null) {
                Object nickValue = item.get("nick_name");
                String nickName = nickValue instanceof String ? (String) nickValue : null;
                String trimmedName = nickName != null ? StringsKt.trim((CharSequence) nickName).toString() : null;
                String displayName = null;
                if (trimmedName != null && trimmedName.length() != 0) {
                    displayName = trimmedName;
                }
                if (displayName == null) {
                    // The nickname is trimmed and a blank or missing one falls back to the id,
                    // e.g. nick_name "  " with id "abc" shows "abc".
                    displayName = id;
                }
                babyOption = new BabyOption(id, displayName);
            }
            if (babyOption != null) {
                options.add(babyOption);
            }
        }

        this.babies = options;
        ArrayAdapter adapter = SiteAdapterFactory.INSTANCE.createAdapter(this, options);
        this.babySpinner.setAdapter(adapter);
        String savedBabyId = BabyWidgetProvider.Companion.getBabyIdForWidget(this, this.appWidgetId);
        // Linear search for the saved id; index ends at -1 when no option matches, leaving the
        // spinner on its default first item.
        Iterator<BabyOption> optionIterator = this.babies.iterator();
        int index = 0;
        while (true) {
            if (!optionIterator.hasNext()) {
                index = -1;
                break;
            }
            if (Intrinsics.areEqual(optionIterator.next().getId(), savedBabyId)) {
                break;
            }
            index++;
        }

        if (index >= 0) {
            this.babySpinner.setSelection(index);
        }

        // With no babies, confirm is disabled and the title switches to the no-baby message,
        // leaving only cancel.
        if (this.babies.isEmpty()) {
            this.confirmButton.setEnabled(false);
            title.setText(this.getString(R.string.widget_no_baby));
        }

        this.confirmButton.setOnClickListener(view -> onConfirmClicked(this, view));
        this.cancelButton.setOnClickListener(view -> onCancelClicked(this, view));
    }

    /**
     * toString returns the display name rather than the id; equality and hashing use both id and
     * name.
     */
    public static final class BabyOption {
        public final String id;
        public final String name;

        public BabyOption(String id, String name) {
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
        public int hashCode() {
            int result = this.id.hashCode();
            return result * 31 + this.name.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof BabyOption)) {
                return false;
            } else {
                BabyOption option = (BabyOption) other;
                if (!Intrinsics.areEqual(this.id, option.id)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.name, option.name);
                }
            }
        }
    }
}
