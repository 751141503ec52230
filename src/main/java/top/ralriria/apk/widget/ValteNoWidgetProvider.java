/*
 * Drives a home-screen widget for sleep audio: it shows the last stored track, a play, pause or
 * choose button that follows playback and timer state, and a themed cover and background. Update,
 * option-change and pause-callback events funnel into a debounced scheduleRefresh, which posts one
 * refresh onto a single background thread after 80 ms. refreshWidgets resolves the track, replay
 * access and timer state, then rebuilds every widget instance through buildViews. It also books a
 * unique WorkManager job for the nearest future timer or access-expiry boundary, so the widget
 * redraws when that boundary passes.
 */
package top.ralriria.apk.widget;

import top.ralriria.apk.R;

import app.valteno.ValteNoLogic;
import app.valteno.ValteNoState;
import app.valteno.ValteNoStore;
import app.valteno.ToggleAction;
import app.valteno.WidgetStore;

import app.trace.WidgetBabyFeatureAccessSnapshot;
import trace.WidgetTraceDecorator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import top.ralriria.apk.MainActivity;
import top.ralriria.apk.valteno.ValteNoCatalog;
import top.ralriria.apk.valteno.ValteNoPlaybackService;
import top.ralriria.apk.valteno.ValteNoWidgetHelper;
import logging.AppLogger;

/**
 * Sleep-audio widget: selected-track identity, playback-state-aware action button,
 * and timer / replay-access boundaries refreshed through WorkManager.
 */
public final class ValteNoWidgetProvider extends AppWidgetProvider {
    /**
     * Main-thread handler used only for debouncing. Every read and write of pendingRunnable
     * happens in runnables posted here, so they need no extra locking.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs refreshes one after another, so two refreshes never build views
     * at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Runnable pendingRunnable = null;

    /**
     * goAsync keeps the broadcast alive after onUpdate returns. finish must run in the finally
     * block, even when the refresh throws, or the pending broadcast is never released.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 立即返回，避免阻塞 widget 更新流程
        // 实际刷新操作异步进行，不影响 onUpdate 返回
        final PendingResult pendingResult = goAsync();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs straight away, not through the 80 ms debounce, because the system has
                    // asked for the update.
                    helper.refreshSafely(context);
                } finally {
                    pendingResult.finish();
                }
            }
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager appWidgetManager,
        int appWidgetId,
        Bundle newOptions) {
        helper.scheduleRefresh(context);
    }

    /**
     * Runs when the last widget instance is removed; it drops any pending boundary refresh so no
     * worker fires for a widget that no longer exists.
     */
    @Override
    public void onDisabled(Context context) {
        WorkManager.getInstance(context)
            .cancelUniqueWork("sleep_audio_widget_boundary");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calls super first, so the standard update, options and disable broadcasts still reach
        // their callbacks; only the custom pause action is handled here.
        super.onReceive(context, intent);
        if ("top.ralriria.valteno.PAUSE".equals(intent.getAction())) {
            // Pause clicks arrive here as broadcasts (see buildPlayPauseIntent) and are forwarded
            // to the playback service. The callback schedules a widget refresh once the service
            // reports back.
            ValteNoPlaybackService.companion.send(
                context,
                new Intent(context, ValteNoPlaybackService.class)
                    .setAction("top.ralriria.valteno.PAUSE")
                    .putExtra("from_widget", true),
                (state, trackId, reason) -> requestRefresh(
                    context,
                    (ValteNoState) state,
                    (String) trackId,
                    (String) reason
                )
            );
        }
    }

    /**
     * Has the callback signature the playback service expects. The state, trackId and reason are
     * ignored: any report only triggers a debounced full refresh.
     */
    public static Unit requestRefresh(
        Context context,
        ValteNoState state,
        String trackId,
        String reason
    ) {
        helper.scheduleRefresh(context);
        return Unit.INSTANCE;
    }

    public static final class WidgetHelper {
        /**
         * Synchronized so that calls from the executor and from the worker thread never overlap on
         * the same helper.
         */
        public synchronized void refreshWidgets(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, ValteNoWidgetProvider.class));
            // With no placed widgets it returns before touching stores or WorkManager, so any
            // boundary job that was booked earlier is left as it is.
            if (appWidgetIds.length == 0) {
                return;
            }

            ValteNoCatalog catalog = ValteNoCatalog.INSTANCE;
            WidgetStore widgetStore = WidgetStore.INSTANCE;
            ValteNoCatalog.Track selected = catalog
                .findTrack(widgetStore.getRecentTrackId(context));
            // An unknown or unavailable stored track is reported and then treated as no track,
            // which makes the button resolve without a selected track.
            if (selected == null || !catalog.isTrackAvailable(context, selected)) {
                widgetStore.reportInvalidTrack(context, widgetStore.getRecentTrackId(context));
                selected = null;
            }
            WidgetBabyFeatureAccessSnapshot access = null;
            if (selected != null) {
                Object result;
                try {
                    // Any throw from the access check is turned into a Result failure, and a
                    // failure then becomes a null access. A failing check therefore reads as "not
                    // allowed, no expiry" and does not abort the refresh.
                    result = (ValteNoWidgetHelper.INSTANCE.checkAccess(context,
                        selected));
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }

                if (result instanceof Result.Failure) {
                    result = null;
                }

                access = (WidgetBabyFeatureAccessSnapshot) result;
            }

            // If the stored track changed while this refresh ran, do not apply this result;
            // schedule a fresh refresh instead.
            if (!Objects.equals(
                selected != null ? selected.getId() : null,
                widgetStore.getRecentTrackId(context)
            )) {
                // A null selection matches only a null stored id. On a mismatch nothing is
                // written; a new debounced refresh is queued to pick up the current id.
                scheduleRefresh(context);
                return;
            }
            // Persists the access decision that is used for this draw: allowed only for a non-null
            // snapshot with getAllowed true, and the expiry is null when there is no snapshot.
            widgetStore.setReplayAccess(
                context,
                (access != null && access.getAllowed()) ? true : false,
                access != null ? access.getExpiresAtMillis() : null
            );
            // Resolves the timer against the wall clock and whether the service is running. The
            // result feeds both the button choice and the next boundary.
            ValteNoState resolvedTimerState = ValteNoLogic.INSTANCE.checkTimer(
                ValteNoStore.INSTANCE.getState(),
                ValteNoPlaybackService.companion.isRunning(),
                System.currentTimeMillis()
            );
            // Every instance gets its own views, because the click PendingIntents use the widget
            // id as request code and URI segment.
            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = buildViews(
                    context,
                    Integer.valueOf(appWidgetId),
                    selected,
                    resolvedTimerState,
                    access != null && access.getAllowed()
                );
                manager.updateAppWidget(appWidgetId, views);
            }

            // Candidate wake-up times are the timer end and the access expiry, with nulls dropped.
            // Only times still in the future are kept. For example, timer end now+600000 and
            // expiry now-5000 leave just the timer end, so the next boundary is about ten minutes
            // away.
            List<Long> boundaries = CollectionsKt.listOfNotNull(new Long[]{
                resolvedTimerState.getTimerEndEpochMs(),
                access != null ? access.getExpiresAtMillis() : null
            });
            List<Long> destination = new ArrayList<>();
            for (Object element : boundaries) {
                if (((Number) element).longValue() > System.currentTimeMillis()) {
                    destination.add((Long) element);
                }
            }
            Long nextBoundary = CollectionsKt.minOrNull(destination);

            WorkManager workManager = WorkManager.getInstance(context);
            // With no future boundary, any booked boundary job is cancelled, because nothing will
            // change without an outside event.
            if (nextBoundary == null) {
                workManager.cancelUniqueWork("sleep_audio_widget_boundary");
            } else {
                // Clamped at 0 because time moves on between the filter above and this
                // subtraction; a boundary that has just passed then runs at once rather than with
                // a negative delay.
                long delay = RangesKt.coerceAtLeast(nextBoundary - System.currentTimeMillis(), 0L);
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ValteNoWidgetRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();
                // REPLACE keeps at most one boundary job, always aimed at the latest computed
                // boundary.
                workManager.enqueueUniqueWork(
                    "sleep_audio_widget_boundary",
                    ExistingWorkPolicy.REPLACE,
                    request
                );
            }
        }

    // 节流刷新，避免高频刷新
    public void scheduleRefresh(Context context) {
        // 捕获局部变量到 final，供匿名类使用
        final Context fContext = context.getApplicationContext();
        // The whole debounce runs on the main thread. Each call cancels the earlier pending
        // refresh and re-arms an 80 ms delay, so a burst of calls closer together than 80 ms
        // yields one refresh, 80 ms after the last call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 如果有待处理的任务，取消它
                if (pendingRunnable != null) {
                    mainHandler.removeCallbacks(pendingRunnable);
                }
                // 创建新的刷新任务
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The posted runnable only hands the work to the executor, so the
                                // main thread never builds bitmaps or reads stores.
                                helper.refreshSafely(fContext);
                            }
                        });
                    }
                };
                // 延迟 80ms 执行实际刷新
                mainHandler.postDelayed(pendingRunnable, 80);
            }
        });
    }

        /**
         * Catches Exception only and logs its message. Errors from the view or bitmap code are not
         * caught here.
         */
        void refreshSafely(Context context) {
            try {
                refreshWidgets(context);
            } catch (Exception e) {
                AppLogger.INSTANCE.log("ValteNoWidget", "refresh failed: " + e.getMessage());
            }
        }

        /**
         * Builds a preview without a widget id, so no click handlers are attached. It uses the
         * catalog track "rain" and passes replay as allowed.
         */
        public RemoteViews buildDefaultViews(Context context) {
            ValteNoCatalog.Track track = ValteNoCatalog.INSTANCE.findTrack("rain");
            return buildViews(context, null, track, new ValteNoState(null, null, 0.0d, null, null, null, false, 127, null), true);
        }

        // ── Build RemoteViews ─────────────────────────────────────

        private RemoteViews buildViews(
            Context context,
            Integer appWidgetId,
            ValteNoCatalog.Track track,
            ValteNoState timerState,
            boolean replayAllowed
        ) {
            // The localized context is used for the fixed UI strings; the track title is read with
            // the plain context.
            Context ctx = ValteNoCatalog.INSTANCE.createLocalizedContext(context);

            ToggleAction action = ValteNoLogic.INSTANCE.resolveToggleAction(
                track != null ? track.getId() : null,
                track != null,
                timerState,
                replayAllowed
            );

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // ── 背景：跟随应用明/暗模式 ──────────────────────────────
            boolean isDarkInternal = false;
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String themeMode = prefs.getString("theme_mode", "system");
            boolean isDark;
            // A null theme_mode falls back to "system". Any unknown value also falls through to
            // the system branch.
            switch (themeMode != null ? themeMode : "system") {
                case "light": isDark = false; break;
                case "dark": isDark = true; isDarkInternal = true; break;
                case "system":
                default:
                    boolean customEnabled = prefs.getBoolean("custom_schedule_enabled", false);
                    if (customEnabled) {
                        int lightStart = prefs.getInt("light_start_minutes", 7 * 60);
                        int darkStart = prefs.getInt("dark_start_minutes", 22 * 60);
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        // Minutes since local midnight, e.g. 23:00 gives 1380.
                        int currentMin = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
                        // Normal schedule, e.g. light 420 and dark 1320: dark from 22:00 through
                        // 06:59, so 1380 is dark and 360 is dark. The other branch covers a
                        // wrapped schedule, e.g. light 1320 and dark 420: dark only from 07:00 to
                        // 21:59. Equal start values never give dark.
                        if (lightStart < darkStart) {
                            isDark = (currentMin < lightStart || currentMin >= darkStart);
                        } else {
                            isDark = (currentMin < lightStart && currentMin >= darkStart);
                        }
                        isDarkInternal = isDark;
                    } else {
                        int nightModeFlags = context.getResources().getConfiguration().uiMode &
                            android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                        isDark = nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
                        isDarkInternal = isDark;
                    }
                    break;
            }
            int bgResId = isDark ? R.drawable.bg_widget_dark : R.drawable.bg_widget_light;
            views.setInt(R.id.rootView, "setBackgroundResource", bgResId);
            // Title text color adapts to background
            views.setTextColor(R.id.title_text, isDark ? 0xFFFFFFFF : 0xFF333333);

            // ── 标题：同步歌名 ──
            String title = track != null ? track.getTitle(context) : null;
            if (title == null) {
                title = ctx.getString(R.string.noTrack);
            }
            views.setTextViewText(R.id.title_text, title);

            // ── 封面：有封面则按比例缩放显示，无封面时显示占位图标 ──
            Bitmap cover = track != null
                ? loadCoverFromAssets(context, track.getCoverAsset())
                : null;
            boolean hasCover = cover != null;
            // The cover image is set in both cases; only the placeholder icon's visibility depends
            // on whether the asset decoded.
            views.setViewVisibility(R.id.coverPlaceholder, hasCover ? View.GONE : View.VISIBLE);
            views.setImageViewBitmap(R.id.coverImage, renderCoverImage(context, track, cover, isDarkInternal));

            // ── 状态：同步播放/暂停状态 ──
            String statusText;
            switch (action) {
                case PLAY: statusText = ctx.getString(R.string.actionPlay); break;
                case PAUSE: statusText = ctx.getString(R.string.actionPause); break;
                case CHOOSE: statusText = ctx.getString(R.string.actionChoose); break;
                // Reached only if ToggleAction gains a value that this switch does not cover.
                default: throw new NoWhenBranchMatchedException();
            }
            views.setTextViewText(R.id.statusText, statusText);

            // ── 播控按钮：根据状态切换图标，选择歌曲时隐藏图标 ──
            views.setViewVisibility(R.id.actionIcon, action != ToggleAction.CHOOSE ? View.VISIBLE : View.GONE);
            // CHOOSE hides the icon and leaves its old image unchanged; PAUSE shows the pause icon
            // and PLAY shows the play icon.
            if (action != ToggleAction.CHOOSE) {
                int iconRes = (action == ToggleAction.PAUSE)
                    ? R.drawable.ic_widget_pause
                    : R.drawable.ic_widget_play;
                views.setImageViewResource(R.id.actionIcon, iconRes);
            }

            // ── 主题色：播放按钮背景 ──
            views.setInt(R.id.actionButton, "setBackgroundResource", getThemeColorRes(prefs));

            // Runs after all content is set, so the decorator sees the finished views; click
            // intents are added after it.
            WidgetTraceDecorator.INSTANCE.decorate(views, context);

            // ── 短按点击 ──
            if (appWidgetId != null) {
                // 点击背景：打开应用助眠音频页
                views.setOnClickPendingIntent(R.id.rootView, buildOpenAppIntent(context, appWidgetId));
                // 点击播放/暂停按钮
                PendingIntent playPausePi = action == ToggleAction.CHOOSE
                    ? buildOpenAppIntent(context, appWidgetId)
                    : buildPlayPauseIntent(context, appWidgetId, action);
                // In CHOOSE state the button does the same as a tap on the background: it opens
                // the app, because there is nothing to play yet.
                views.setOnClickPendingIntent(R.id.actionButton, playPausePi);
            }

            return views;
        }

        /** 从 assets 按采样率解码封面，失败时返回 null。 */
        private Bitmap loadCoverFromAssets(Context context, String assetPath) {
            try {
                // The first pass decodes only the image size, so the sample size can be picked
                // without loading full pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream stream = context.getAssets().open(assetPath)) {
                    BitmapFactory.decodeStream(stream, null, bounds);
                }
                int targetPx = RangesKt.coerceAtLeast((int) (64 * context.getResources().getDisplayMetrics().density), 64);
                int sampleSize = 1;
                while (true) {
                    int next = sampleSize * 2;
                    // Doubles the sample size while both sides would still be at least targetPx.
                    // Example: density 2 gives target 128; a 1024x1024 asset goes 2, 4, 8 and
                    // stops at 16 (64 < 128), so it decodes at 128x128.
                    if (bounds.outWidth / next < targetPx || bounds.outHeight / next < targetPx) {
                        break;
                    }
                    sampleSize = next;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                try (InputStream stream = context.getAssets().open(assetPath)) {
                    return BitmapFactory.decodeStream(stream, null, decodeOptions);
                }
            } catch (Throwable th) {
                return null;
            }
        }

        private Bitmap renderCoverImage(
            Context context,
            ValteNoCatalog.Track track,
            Bitmap cover,
            boolean isDarkInternal
        ) {
            float density = context.getResources().getDisplayMetrics().density;
            // Side is 96 dp clamped to 96 to 384 px, e.g. density 3 gives 288 px.
            int sizePx = RangesKt.coerceIn((int) (96 * density), 96, 384);
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float centerX = sizePx / 2f;
            float centerY = sizePx / 2f;
            float borderWidth = 0.7f * density;
            float borderOffset = borderWidth / 2f;
            // The radius is pulled in by half the stroke width, so the border ring stays fully
            // inside the bitmap.
            float radius = centerX - borderOffset;

            paint.setColor(track != null ? track.getArgbColor() : Color.rgb(0x5C, 0x6B, 0xC0));
            // setColor resets alpha, so the alpha is applied after it. The fill is 20% (51)
            // without a track, and 18% (45) dark or 12% (30) light with one.
            paint.setAlpha((int) (255 * (track == null ? 0.20f : (isDarkInternal ? 0.18f : 0.12f))));
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setColor(Color.WHITE);
            // White ring at alpha 12 on dark and 178 on light.
            paint.setAlpha((int) (255 * (isDarkInternal ? 0.05f : 0.70f)));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            canvas.drawCircle(centerX, centerY, radius, paint);

            if (cover != null) {
                // Scales the longer side of the cover to 78% of the circle's box, keeping the
                // aspect ratio. Example: a 128x64 cover in 288 px gives scale 1.755, about
                // 225x112, centred.
                float scale = sizePx * 0.78f / Math.max(cover.getWidth(), cover.getHeight());
                float halfWidth = cover.getWidth() * scale / 2f;
                float halfHeight = cover.getHeight() * scale / 2f;
                paint.setStyle(Paint.Style.FILL);
                // Resets the alpha, which was lowered for the ring, so the cover draws opaque.
                paint.setAlpha(255);
                canvas.drawBitmap(cover, null,
                    new RectF(centerX - halfWidth, centerY - halfHeight, halfWidth + centerX, centerY + halfHeight), paint);
            }

            return bitmap;
        }

        /** 解析当前主题色对应的背景资源 ID（跟随应用内主题色选择）。 */
        private int getThemeColorRes(SharedPreferences prefs) {
            // Reads through getAll, because getString would throw ClassCastException if the value
            // were stored as a number. Any stored type is turned into text instead.
            Object rawObj = prefs.getAll().get("theme_color");
            String raw = null;
            if (rawObj != null) {
                String str = rawObj.toString();
                if (str != null) {
                    String lower = str.toLowerCase(java.util.Locale.ROOT);
                    if (lower != null) {
                        // Lower-cases the value and drops everything from the first dot, so 2.0
                        // becomes "2" (green) and "Blue" becomes "blue". Unknown values get the
                        // default background.
                        raw = StringsKt.substringBefore(lower, '.', lower);
                    }
                }
            }
            if (raw == null) return R.drawable.widget_circle_bg;
            
            switch (raw) {
                case "1":
                case "blue":
                    return R.drawable.widget_circle_bg_blue;
                case "2":
                case "green":
                    return R.drawable.widget_circle_bg_green;
                case "3":
                case "purple":
                    return R.drawable.widget_circle_bg_purple;
                case "4":
                case "orange":
                    return R.drawable.widget_circle_bg_orange;
                case "0":
                case "white":
                default:
                    return R.drawable.widget_circle_bg;
            }
        }

        // ── Intent builders ───────────────────────────────────────

        /**
         * 点击播放按钮：暂停经 provider.onReceive 转为 service 命令，播放直接启动 service。
         */
        private PendingIntent buildPlayPauseIntent(Context context, int appWidgetId, ToggleAction action) {
            boolean isPause = false;
            if (action == ToggleAction.PAUSE) {
                isPause = true;
            }
            Intent intent;
            if (isPause) {
                // Pause is sent as a broadcast to this provider, where onReceive forwards it to
                // the service with a refresh callback; play goes to the service directly.
                intent = new Intent(context, ValteNoWidgetProvider.class);
            } else {
                intent = new Intent(context, ValteNoPlaybackService.class);
            }
            intent.setAction(isPause
                ? "top.ralriria.valteno.PAUSE"
                : "top.ralriria.valteno.WIDGET_PLAY");
            String actionName = action.name().toLowerCase(java.util.Locale.ROOT);
            // The widget id and action in the data URI keep the intents distinct per instance and
            // per action, so FLAG_UPDATE_CURRENT does not let one widget's intent overwrite
            // another's.
            intent.setData(Uri.parse("dreamleaf-widget://sleep-audio/" + appWidgetId + "/" + actionName));
            intent.putExtra("from_widget", true);

            // Android 8.0+ 以前台 Service 方式启动播放时标记 foreground_start
            if (!isPause && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("foreground_start", true);
            } else {
                intent.putExtra("foreground_start", false);
            }

            PendingIntent pendingIntent;
            if (isPause) {
                pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Android 8.0+ 后台启动前台 Service 需要用 getForegroundService
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later a foreground-service PendingIntent is used for play, matching
                    // the foreground_start extra set above.
                    pendingIntent = PendingIntent.getForegroundService(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getService(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }
            return pendingIntent;
        }

        /**
         * 构建 PendingIntent，点击后通过深链打开 MainActivity 的助眠音频页面。
         */
        public PendingIntent buildOpenAppIntent(Context context, int appWidgetId) {
            // 直接跳转 MainActivity
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("ralriria://sleep-audio?source=widget"));
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity on top of the task receives
            // the deep link instead of being stacked again.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The widget id is the request code, so each instance keeps its own activity
            // PendingIntent even though the intents are otherwise identical.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return pendingIntent;
        }

    }

    /**
     * One shared helper for the provider, the debounce runnables and the boundary worker. All of
     * them go through the same synchronized refreshWidgets.
     */
    public static final WidgetHelper helper = new WidgetHelper();
}
