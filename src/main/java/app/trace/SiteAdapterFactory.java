package app.trace;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import res.LayoutIds;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public final class SiteAdapterFactory {

    public static final SiteAdapterFactory INSTANCE = new SiteAdapterFactory();

    public final ArrayAdapter<Pair<String, String>> createAdapter(Context context, List<Pair<String, String>> options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(options, "options");
        // ArrayAdapter displays each item's toString(), so a Pair entry renders as "(id, name)" in
        // both the spinner and its dropdown.
        ArrayAdapter<Pair<String, String>> adapter = new ArrayAdapter<>(context, LayoutIds.spinner_item, options);
        adapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        return adapter;
    }
}
