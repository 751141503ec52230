/*
 * Drives an Android home-screen widget that shows a baby's name, an age string worked out from a
 * birthday, and a square avatar. Each widget either has its own baby ID binding in the preferences
 * file, resolved through the database, or falls back to one shared name, birthday and avatar set
 * by saveBabyInfo. The companion helpers write the preferences and then call updateAllWidgets.
 * That call broadcasts ACTION_APPWIDGET_UPDATE, which reaches onUpdate through super.onReceive,
 * and onUpdate rebuilds each widget with buildRemoteViews. Binding keys have the form
 * widget_<id>_baby_id and are dropped when a widget is deleted or its baby is removed.
 */
package top.ralriria.apk.widget

import top.ralriria.apk.R

import app.database.DatabaseHandler

import ui.WidgetStyler

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.RemoteViews

import androidx.core.content.edit

import logging.AppLogger

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import top.ralriria.apk.MainActivity

/**
 * 宝宝信息小组件（使用 AppWidgetProvider 实现）
 * 显示宝宝昵称、生日信息和头像
 */
class BabyWidgetProvider : AppWidgetProvider() {

    /**
     * One preferences file holds both the three shared fields and every per-widget binding, so any
     * key lookup or scan sees both kinds of entry.
     */
    companion object {
        private const val PREFS_NAME = "baby_widget_prefs"
        private const val KEY_BABY_NAME = "baby_name"
        private const val KEY_BABY_BIRTHDAY = "baby_birthday"
        private const val KEY_BABY_AVATAR_PATH = "baby_avatar_path"

        /**
         * Writes the shared fields that any widget without a binding displays. It reads them back
         * for logging, then refreshes every widget. A null avatarPath clears the stored path,
         * because putString with null acts as a remove.
         */
        fun saveBabyInfo(
            context: Context,
            name: String,
            birthday: String,
            avatarPath: String?
        ) {
            val avatarFile = avatarPath?.let { File(it) }
            AppLogger.debug(
                "BabyWidgetProvider",
                "saveBabyInfo input nameLen=${name.length}, birthday=$birthday, avatarPath=$avatarPath, avatarExists=${avatarFile?.exists() == true}, avatarSize=${avatarFile?.length() ?: -1}"
            )
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The edit block applies asynchronously, but the in-memory values change at once, so
            // the read-back below already sees the new data.
            prefs.edit {
                putString(KEY_BABY_NAME, name)
                putString(KEY_BABY_BIRTHDAY, birthday)
                putString(KEY_BABY_AVATAR_PATH, avatarPath)
            }
            val savedName = prefs.getString(KEY_BABY_NAME, null)
            val savedBirthday = prefs.getString(KEY_BABY_BIRTHDAY, null)
            val savedAvatarPath = prefs.getString(KEY_BABY_AVATAR_PATH, null)
            val savedAvatarFile = savedAvatarPath?.let { File(it) }
            AppLogger.debug(
                "BabyWidgetProvider",
                "saveBabyInfo persisted name=$savedName, birthday=$savedBirthday, avatarPath=$savedAvatarPath, avatarExists=${savedAvatarFile?.exists() == true}, avatarSize=${savedAvatarFile?.length() ?: -1}"
            )
            updateAllWidgets(context)
        }

        fun createPreviewViews(context: Context): RemoteViews {
            // A throwaway instance gives access to the private builder. The fixed ID works as the
            // widget ID and as the click request code, and unless a binding key exists for that ID
            // the preview shows the shared fields.
            return BabyWidgetProvider().buildRemoteViews(context, 98001)
        }

        /**
         * Both sides are trimmed before comparing, and a blank ID does nothing. For example, with
         * widget_5_baby_id=" b1 " and widget_7_baby_id="b2", removing "b1" deletes only widget 5's
         * key, and widget 5 then falls back to the shared fields.
         */
        fun removeBabyBindings(context: Context, babyId: String) {
            val normalizedBabyId = babyId.trim()
            if (normalizedBabyId.isEmpty()) {
                return
            }

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            var removedCount = 0

            // Drop every widget binding that points at this baby
            prefs.all.forEach { (key, value) ->
                val currentBabyId = value as? String
                // The shared keys baby_name, baby_birthday and baby_avatar_path do not end in
                // _baby_id, so only bindings can match, and non-string values are skipped by the
                // safe cast.
                if (key.endsWith("_baby_id") && currentBabyId?.trim() == normalizedBabyId) {
                    editor.remove(key)
                    removedCount++
                }
            }

            if (removedCount == 0) {
                return
            }

            // Removals collected during the scan are written in one apply, and the refresh runs
            // only when at least one binding was dropped.
            editor.apply()
            AppLogger.info(
                "BabyWidgetProvider",
                "[BabyWidgetCleanup] removedBindings=$removedCount babyId=$normalizedBabyId"
            )
            updateAllWidgets(context)
        }

        /**
         * A null or blank ID removes the binding, which sends the widget back to the shared
         * fields; the log marks this as legacy. A non-blank ID is stored untrimmed, and the reader
         * trims it.
         */
        fun saveWidgetBabyId(context: Context, appWidgetId: Int, babyId: String?) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                if (babyId.isNullOrBlank()) {
                    remove(buildWidgetKey(appWidgetId))
                } else {
                    putString(buildWidgetKey(appWidgetId), babyId)
                }
            }
            AppLogger.info(
                "BabyWidgetProvider",
                "[BabyWidgetConfig] widgetId=$appWidgetId babyId=${babyId ?: "null"} legacy=${babyId.isNullOrBlank()}"
            )
            updateAllWidgets(context)
        }

        /**
         * Returns null when the key is absent, empty or whitespace only, so callers can treat "no
         * binding" with a single null check.
         */
        fun getBabyIdForWidget(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(buildWidgetKey(appWidgetId), null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }

        /**
         * Collects every placed widget ID of this provider and sends an explicit update broadcast
         * to this class. This is how preference changes made outside the widget lifecycle become
         * visible.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, BabyWidgetProvider::class.java)
            )
            AppLogger.debug(
                "BabyWidgetProvider",
                "updateAllWidgets start, count=${widgetIds.size}, ids=${widgetIds.contentToString()}"
            )
            val intent = Intent(context, BabyWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            context.sendBroadcast(intent)
            AppLogger.debug(
                "BabyWidgetProvider",
                "updateAllWidgets broadcast sent, action=${intent.action}"
            )
        }

        /**
         * For example, widget 12 maps to "widget_12_baby_id"; removeBabyBindings relies on the
         * _baby_id suffix.
         */
        private fun buildWidgetKey(appWidgetId: Int) = "widget_${appWidgetId}_baby_id"
    }

    /**
     * Logs only the shared fields, not per-widget bindings.
     */
    private fun logPrefs(context: Context, stage: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val name = prefs.getString(KEY_BABY_NAME, null)
        val birthday = prefs.getString(KEY_BABY_BIRTHDAY, null)
        val avatarPath = prefs.getString(KEY_BABY_AVATAR_PATH, null)
        val avatarFile = avatarPath?.let { File(it) }
        AppLogger.debug(
            "BabyWidgetProvider",
            "prefs[$stage] name=$name, birthday=$birthday, avatarPath=$avatarPath, avatarExists=${avatarFile?.exists() == true}, avatarSize=${avatarFile?.length() ?: -1}"
        )
    }

    /**
     * Edge length in pixels of the final square avatar; it is also the divisor for the decode
     * sample size.
     */
    private val AVATAR_TARGET_SIZE = 512

    /**
     * Uses two decode passes, one for bounds and one for pixels, then a center crop and a scale to
     * 512×512. It returns null for a missing file, unreadable bounds, a failed decode or any
     * exception, and the caller then shows the default avatar.
     */
    private fun loadAvatarBitmap(context: Context, avatarPath: String): Bitmap? {
        return try {
            val file = File(avatarPath)
            if (!file.exists()) {
                AppLogger.warn("BabyWidgetProvider", "Avatar file not found: $avatarPath")
                return null
            }

            AppLogger.debug("BabyWidgetProvider", "loadAvatarBitmap start path=$avatarPath, fileSize=${file.length()}")

            // Bounds-only decoding reads the width and height into options without allocating
            // pixel memory.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(avatarPath, options)

            // A file that is not a decodable image leaves non-positive dimensions here.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                AppLogger.warn(
                    "BabyWidgetProvider",
                    "loadAvatarBitmap invalid bounds w=${options.outWidth}, h=${options.outHeight}, path=$avatarPath"
                )
                return null
            }

            val minDimension = minOf(options.outWidth, options.outHeight)
            // The sample size comes from the shorter side. For example, 3000×4000 gives 3000/512 =
            // 5, which the decoder treats as a power of two, 4, so the image is decoded at about
            // 750×1000. An image whose shorter side is under 1024 gets sample size 1.
            val sampleSize = maxOf(1, minDimension / AVATAR_TARGET_SIZE)

            AppLogger.debug(
                "BabyWidgetProvider",
                "loadAvatarBitmap bounds w=${options.outWidth}, h=${options.outHeight}, sampleSize=$sampleSize, target=$AVATAR_TARGET_SIZE"
            )

            val reqOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeFile(avatarPath, reqOptions)
            if (decoded == null) {
                AppLogger.warn("BabyWidgetProvider", "loadAvatarBitmap decode failed path=$avatarPath")
                return null
            }

            // Continuing the example, 750×1000 is cropped to 750×750 and scaled to 512×512. A
            // bitmap that is already square at 512 is returned unscaled, and smaller crops are
            // scaled up.
            return cropToSquare(decoded).let { cropped ->
                val scaled = if (cropped.width == AVATAR_TARGET_SIZE) {
                    cropped
                } else {
                    Bitmap.createScaledBitmap(cropped, AVATAR_TARGET_SIZE, AVATAR_TARGET_SIZE, true)
                }
                AppLogger.debug(
                    "BabyWidgetProvider",
                    "loadAvatarBitmap result decoded=${decoded.width}x${decoded.height}, cropped=${cropped.width}x${cropped.height}, scaled=${scaled.width}x${scaled.height}"
                )
                // The identity checks free only the intermediate bitmaps. cropToSquare can return
                // its input unchanged, and recycling that bitmap or the result would break the
                // returned image.
                if (decoded !== cropped) {
                    decoded.recycle()
                }
                if (scaled !== cropped) {
                    cropped.recycle()
                }
                scaled
            }
        } catch (e: Exception) {
            AppLogger.exception("BabyWidgetProvider", "loadAvatarBitmap error path=$avatarPath: ${e.message}", e)
            null
        }
    }

    /**
     * Center crop to the shorter side. For example, 800×600 gives size 600 with x=100 and y=0. A
     * bitmap that is already square, or has a zero side, is returned as is.
     */
    private fun cropToSquare(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        if (size <= 0) return source
        if (source.width == size && source.height == size) return source

        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        return Bitmap.createBitmap(source, x, y, size, size)
    }

    /**
     * Picks data in this order: a bound baby found in the database, then a "not found" state when
     * the binding exists but the record does not, then the shared fields.
     */
    private fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val configuredBabyId = getBabyIdForWidget(context, appWidgetId)
        val configuredBaby = if (configuredBabyId.isNullOrBlank()) {
            null
        } else {
            // The database is initialized before every lookup, so this works even when the widget
            // process starts without the app.
            DatabaseHandler.getInstance(context).apply {
                initDatabase()
            }.getBabyById(configuredBabyId)
        }

        // True only when an ID is bound but the lookup returned null, as with a baby deleted
        // without removeBabyBindings.
        val missingConfiguredBaby = !configuredBabyId.isNullOrBlank() && configuredBaby == null

        var babyName = prefs.getString(KEY_BABY_NAME, null)
        var babyBirthday = prefs.getString(KEY_BABY_BIRTHDAY, null)
        var avatarPath = prefs.getString(KEY_BABY_AVATAR_PATH, null)

        if (configuredBaby != null) {
            // A blank or missing nickname falls back to the bound ID itself. Birthday and avatar
            // are taken from the record even when null, so a bound baby never inherits the shared
            // birthday or avatar.
            babyName = (configuredBaby["nick_name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: configuredBabyId
            babyBirthday = configuredBaby["birthday"] as? String
            avatarPath = configuredBaby["avatar_path"] as? String
        } else if (missingConfiguredBaby) {
            babyName = context.getString(R.string.baby_not_found)
            babyBirthday = null
            avatarPath = null
        }

        val avatarFile = avatarPath?.let { File(it) }
        AppLogger.debug(
            "BabyWidgetProvider",
            "buildRemoteViews id=$appWidgetId, configuredBabyId=$configuredBabyId, name=$babyName, birthday=$babyBirthday, missingConfiguredBaby=$missingConfiguredBaby, avatarPath=$avatarPath, avatarExists=${avatarFile?.exists() == true}, avatarSize=${avatarFile?.length() ?: -1}"
        )

        // Styling is applied before the content setters below.
        return RemoteViews(context.packageName, R.layout.baby_widget).apply {
            WidgetStyler.applyStyle(this, context)

            if (!babyName.isNullOrEmpty()) {
                setTextViewText(R.id.baby_name, babyName)
            } else {
                // Reached only on the shared-field path, since the bound path always yields a
                // non-blank name and the missing path uses a resource string.
                setTextViewText(R.id.baby_name, "未设置宝宝")
                AppLogger.warn("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, babyName empty, use default text")
            }

            // Checked first so a missing baby shows a hint instead of an empty birthday line.
            if (missingConfiguredBaby) {
                setTextViewText(R.id.baby_birthday, context.getString(R.string.baby_not_found_hint))
            } else if (!babyBirthday.isNullOrEmpty()) {
                val birthdayText = calculateAge(context, babyBirthday)
                setTextViewText(R.id.baby_birthday, birthdayText)
                AppLogger.debug("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, birthdayText=$birthdayText")
            } else {
                setTextViewText(R.id.baby_birthday, "")
                AppLogger.warn("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, birthday empty")
            }

            if (!avatarPath.isNullOrEmpty()) {
                // The avatar file is decoded again on every rebuild, and the bitmap is sent inside
                // the RemoteViews.
                val bitmap = loadAvatarBitmap(context, avatarPath)
                if (bitmap != null) {
                    setImageViewBitmap(R.id.baby_avatar, bitmap)
                    AppLogger.debug("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, avatar loaded ${bitmap.width}x${bitmap.height}")
                } else {
                    setImageViewResource(R.id.baby_avatar, R.drawable.default_avatar)
                    AppLogger.warn("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, avatar load failed, use default")
                }
            } else {
                setImageViewResource(R.id.baby_avatar, R.drawable.default_avatar)
                AppLogger.warn("BabyWidgetProvider", "buildRemoteViews id=$appWidgetId, avatar path empty, use default")
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the widget ID as request code gives each widget its own PendingIntent instead
            // of all of them sharing one. FLAG_UPDATE_CURRENT refreshes that entry, and recent
            // Android versions require an explicit mutability flag.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        AppLogger.debug(
            "BabyWidgetProvider",
            "onReceive action=$action, ids=${ids?.contentToString()}, extras=${intent.extras?.keySet()}"
        )
        // Delegating is required: the base class turns the broadcasts into onUpdate, onDeleted and
        // the other callbacks.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        AppLogger.debug("BabyWidgetProvider", "onUpdate count=${appWidgetIds.size}, ids=${appWidgetIds.contentToString()}")
        // Each widget is rebuilt on its own, and updateAppWidget catches failures so one bad
        // widget does not stop the rest.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        AppLogger.debug("BabyWidgetProvider", "onEnabled first widget added")
        logPrefs(context, "onEnabled")
    }

    /**
     * Drops the bindings of the removed widgets so their keys do not linger in the preferences
     * file; no refresh is needed.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        AppLogger.debug("BabyWidgetProvider", "onDeleted ids=${appWidgetIds.contentToString()}")
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove(buildWidgetKey(appWidgetId))
        }
        editor.apply()
        super.onDeleted(context, appWidgetIds)
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        AppLogger.debug(
            "BabyWidgetProvider",
            "onRestored oldIds=${oldWidgetIds.contentToString()}, newIds=${newWidgetIds.contentToString()}"
        )
        // Only logs and delegates; preferences are left unchanged.
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }

    override fun onDisabled(context: Context) {
        AppLogger.debug("BabyWidgetProvider", "onDisabled last widget removed")
        logPrefs(context, "onDisabled")
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        AppLogger.debug(
            "BabyWidgetProvider",
            "onAppWidgetOptionsChanged id=$appWidgetId, minW=${newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)}, minH=${newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)}, maxW=${newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)}, maxH=${newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)}"
        )
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Produces an age string such as years, months and days in the resource units, optionally
     * followed by the total day count in parentheses. Output depends on two flags in
     * FlutterSharedPreferences. It returns an empty-age text for future dates, an empty string if
     * parsing yields null, and the raw input on any exception.
     */
    private fun calculateAge(context: Context, birthday: String): String {
        return try {
            // The parse reads from the start of the string, so trailing text after the seconds is
            // ignored; input that does not match throws and hits the catch.
            val birthdayFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val birthDate = birthdayFormat.parse(birthday)
            if (birthDate != null) {
                val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val isBirthDayZero = flutterPrefs.getBoolean("isBirthDayZero", false)
                val showBirthTotalDays = flutterPrefs.getBoolean("showBirthTotalDays", true)

                val birthCal = Calendar.getInstance().apply { time = birthDate }
                val todayCal = Calendar.getInstance()

                // Both dates are truncated to midnight, so the time of day never shifts the day
                // counts.
                birthCal.set(Calendar.HOUR_OF_DAY, 0)
                birthCal.set(Calendar.MINUTE, 0)
                birthCal.set(Calendar.SECOND, 0)
                birthCal.set(Calendar.MILLISECOND, 0)
                todayCal.set(Calendar.HOUR_OF_DAY, 0)
                todayCal.set(Calendar.MINUTE, 0)
                todayCal.set(Calendar.SECOND, 0)
                todayCal.set(Calendar.MILLISECOND, 0)

                // Unless the birth day counts as day zero, it already counts as the first day
                if (!isBirthDayZero) {
                    // For example, born today with isBirthDayZero false, birthCal moves to
                    // yesterday, so totalDays and days are 1. With the flag true, everything is 0
                    // and the age is the empty text.
                    birthCal.add(Calendar.DAY_OF_MONTH, -1)
                }

                // Rounding absorbs the 23- or 25-hour days around daylight-saving changes, which
                // plain integer division would turn into an off-by-one.
                val totalDays = Math.round((todayCal.timeInMillis - birthCal.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()
                val maxOf0 = maxOf(totalDays, 0)

                var years = todayCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR)
                var months = todayCal.get(Calendar.MONTH) - birthCal.get(Calendar.MONTH)
                var days = todayCal.get(Calendar.DAY_OF_MONTH) - birthCal.get(Calendar.DAY_OF_MONTH)

                // Borrows one month and counts the days from the birth date advanced by the whole
                // months. For example, with birth on the 14th, today on the 10th and a 30-day
                // previous month, days = 26 and months drops by one.
                if (days < 0) {
                    months--
                    val tempCal = birthCal.clone() as Calendar
                    tempCal.add(Calendar.MONTH, years * 12 + months)
                    // Day remainder is taken as the real millisecond span from the advanced date,
                    // so month lengths are handled by Calendar.
                    days = Math.round((todayCal.timeInMillis - tempCal.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()
                }

                // For example, birth in November and today in February of the next year gives
                // months = -9, which becomes 3 with one year borrowed.
                if (months < 0) {
                    years--
                    months += 12
                }

                val emptyText = context.getString(R.string.age_empty)
                val yearText = context.getString(R.string.unit_year)
                val monthText = context.getString(R.string.unit_month)
                val dayText = context.getString(R.string.unit_day)

                // A birthday after today ends with negative years here, so it shows the empty
                // text.
                if (years < 0 || (years == 0 && months < 0)) {
                    emptyText
                } else if (days < 0) {
                    emptyText
                } else {
                    // Zero parts are skipped. For example, 1 year, 0 months and 5 days gives "1" +
                    // year unit + "5" + day unit, and all zeros keep the empty text.
                    var ageString = emptyText
                    if (years > 0) {
                        ageString = "$years$yearText"
                        if (months > 0) {
                            ageString += "$months$monthText"
                        }
                        if (days > 0) {
                            ageString += "$days$dayText"
                        }
                    } else if (months > 0) {
                        ageString = "$months$monthText"
                        if (days > 0) {
                            ageString += "$days$dayText"
                        }
                    } else if (days > 0) {
                        ageString = "$days$dayText"
                    }

                    // The total is clamped at 0; for example, born 40 days ago with the flag on
                    // appends "(40" + day unit + ")".
                    if (showBirthTotalDays) {
                        "$ageString($maxOf0$dayText)"
                    } else {
                        ageString
                    }
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            AppLogger.error("BabyWidgetProvider", "Error calculating age: ${e.message}")
            // On failure the stored birthday string itself is shown in place of an age.
            birthday
        }
    }

    /**
     * Builds and pushes one widget's views. Any exception is logged and swallowed, so that widget
     * keeps its previous content.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        AppLogger.debug("BabyWidgetProvider", "updateAppWidget start id=$appWidgetId")
        try {
            val views = buildRemoteViews(context, appWidgetId)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            AppLogger.debug("BabyWidgetProvider", "updateAppWidget success id=$appWidgetId")
        } catch (e: Exception) {
            AppLogger.exception("BabyWidgetProvider", "updateAppWidget error id=$appWidgetId: ${e.message}", e)
        }
    }
}
