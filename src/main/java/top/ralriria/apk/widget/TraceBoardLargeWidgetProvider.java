/*
 * Serves the large trace-board home-screen widget. Each update request renders every listed widget
 * id through Companion.updateWidget, which passes the large size, this class and a fixed layout
 * spec to TraceBoardWidgetRenderer. The configure activity also calls updateWidget after saving.
 * Deleting widgets clears their stored preferences, and broadcasts other than updates are
 * forwarded to the renderer's intent handler.
 */
package top.ralriria.apk.widget;

import top.ralriria.apk.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.trace.TraceBoardLayoutSpec;
import app.trace.WidgetSize;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public final class TraceBoardLargeWidgetProvider extends AppWidgetProvider {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * Layout and view ids built once in the static initializer; the same container layout and the
    * same row layout are each passed in two positions.
    */
   public static final TraceBoardLayoutSpec defaultConfig;

   @Override
   public void onUpdate(Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
      Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
      int i = 0;

      for(int count = appWidgetIds.length; i < count; ++i) {
         int appWidgetId = appWidgetIds[i];
         Companion.updateWidget(context, appWidgetManager, appWidgetId);
      }

   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

      for(int appWidgetId : appWidgetIds) {
         // Removes the saved member, slots and density per deleted id, so a later widget that
         // reuses the id starts fresh.
         TraceBoardWidgetRenderer.INSTANCE.clearWidgetPrefs(context, WidgetSize.LARGE, appWidgetId);
      }

      super.onDeleted(context, appWidgetIds);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "intent");
      super.onReceive(context, intent);
      String action = intent.getAction();
      if (action != null) {
         // super.onReceive already routes the update action to onUpdate, so excluding it here
         // avoids rendering twice.
         if (!Intrinsics.areEqual(action, "android.appwidget.action.APPWIDGET_UPDATE")) {
            TraceBoardWidgetRenderer.INSTANCE.handleWidgetIntent(context, intent, WidgetSize.LARGE, TraceBoardLargeWidgetProvider.class);
         }

      }
   }

   public TraceBoardLargeWidgetProvider() {
   }

   /**
    * Gives Companion read access to the static defaultConfig field.
    */
   public static final TraceBoardLayoutSpec access$getDefaultConfig$cp() {
      return defaultConfig;
   }

   static {
      defaultConfig = new TraceBoardLayoutSpec(R.layout.widget_trace_board, R.layout.widget_trace_board, R.id.trace_board_container, R.id.trace_board_title, R.id.trace_board_slots, R.layout.widget_trace_board_row, R.layout.widget_trace_board_row);
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * The single rendering path for this widget size, shared by onUpdate and by the configure
       * activity's confirm handler.
       */
      public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
         TraceBoardWidgetRenderer.INSTANCE.renderAndPushWidget(context, appWidgetManager, widgetId, WidgetSize.LARGE, TraceBoardLargeWidgetProvider.class, TraceBoardLargeWidgetProvider.access$getDefaultConfig$cp());
      }

      public Companion() {
      }
   }
}
