/*
 * Builds an ArrayAdapter for a spinner from any list of options, using spinner_item for the
 * selected view and spinner_dropdown_item for dropdown rows; the caller's list is passed straight
 * to the adapter.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import top.ralriria.apk.R;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public final class SiteAdapterFactory {

    public static final SiteAdapterFactory INSTANCE = new SiteAdapterFactory();

    public final <T> ArrayAdapter<T> createAdapter(Context context, List<T> options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(options, "options");
        // ArrayAdapter displays each item's toString() in both the spinner and its dropdown.
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, options);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }
}
