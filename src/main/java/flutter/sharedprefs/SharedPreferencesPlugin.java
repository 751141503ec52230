/*
 * Bridges the Flutter method channel "top.ralriria/shared_preferences" to one Android
 * SharedPreferences file, "FlutterSharedPreferences". onAttachedToEngine must run first: it
 * registers this handler and fills the channel, context and prefs fields that every later call
 * reads. Each call enters onMethodCall, which holds the LockHolder lock. An account-session
 * envelope is unwrapped only after its sessionId matches the stored "auth_session_id". handleCall
 * then dispatches on the method name to typed reads and writes. A successful setString on the
 * theme or font-scale key then refreshes home-screen widgets through refreshWidgetsForKey.
 */
package flutter.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.text.StringsKt;

import logging.AppLogger;

import top.ralriria.apk.widget.BabyWidgetProvider;
import top.ralriria.apk.widget.FeedingRecordWidgetProvider;

/**
 * SharedPreferences 插件
 * - 所有调用都在同一个锁对象下串行执行
 * - "invokeForAccountSession"：账号场景判定入口，校验前端 sessionId 是否与当前 "auth_session_id" 一致，不一致直接拒绝，一致则转发实际操作
 * - 写入 "theme_mode"、"font_scale_level" 成功后刷新桌面小组件
 */
public final class SharedPreferencesPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final Companion Companion = new Companion();
    /**
     * Null until onAttachedToEngine assigns it. onDetachedFromEngine reads it without a check, so
     * detaching before attaching throws a NullPointerException.
     */
    public MethodChannel channel;
    /**
     * The "reload" method replaces this instance, and every handler reads and writes through
     * whatever instance it holds at call time.
     */
    public SharedPreferences prefs;
    /**
     * Application context from the binding, reused by reload and by the widget refresh calls.
     */
    public Context appContext;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "top.ralriria/shared_preferences");
        this.channel.setMethodCallHandler(this);
        this.appContext = flutterPluginBinding.getApplicationContext();
        Context context = this.appContext;

        // Opens the same file name that reload re-opens, so both paths address one store.
        this.prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        AppLogger.INSTANCE.info("SharedPreferencesPlugin", "✅ SharedPreferences 插件已注册");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;

        // Only the handler is cleared. prefs and appContext stay set, and a later attach
        // overwrites them.
        methodChannel.setMethodCallHandler(null);
        AppLogger.INSTANCE.info("SharedPreferencesPlugin", "SharedPreferences 插件已卸载");
    }

    /**
     * The session check and the operation it forwards run inside one synchronized block. Relative
     * to other code locking the same object, the stored session cannot change between the
     * comparison and the write. Replies are sent while the lock is held.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        synchronized (LockHolder.instance.getLock()) {
            String methodName;
            // An envelope call carries sessionId, method and arguments. Any other method name goes
            // straight to handleCall with no session check.
            if (Objects.equals(call.method, "invokeForAccountSession")) {
                String sessionId = (String)call.argument("sessionId");
                // A missing or blank sessionId such as "  " gets the same ACCOUNT_SESSION_CHANGED
                // error as a mismatch.
                if (sessionId == null || StringsKt.isBlank(sessionId)) {
                    result.error("ACCOUNT_SESSION_CHANGED", "账号已切换", (Object)null);
                    return;
                }

                String currentSessionId = this.prefs.getString("auth_session_id", (String)null);
                // Rejects when the stored id differs, including when none is stored (null). It
                // also rejects the literal "transition" even when it equals the stored id: stored
                // "abc" with sessionId "abc" passes, while stored "transition" with "transition"
                // is refused.
                if (!Objects.equals(sessionId, currentSessionId) || Objects.equals(sessionId, "transition")) {
                    result.error("ACCOUNT_SESSION_CHANGED", "账号已切换", (Object)null);
                    return;
                }

                methodName = (String)call.argument("method");
                // A missing inner method name gives an INVALID_ARGS error, a different code from
                // the INVALID_ARGUMENT that handleCall uses.
                if (methodName == null) {
                    result.error("INVALID_ARGS", "缺少操作", (Object)null);
                    return;
                }

                Object arguments = call.argument("arguments");
                // The inner call is rebuilt from "method" and "arguments", so handleCall treats it
                // like a direct call. A nested "invokeForAccountSession" is not unwrapped again;
                // it falls to handleCall's default branch and gets notImplemented.
                MethodCall actualCall = new MethodCall(methodName, arguments);
                this.handleCall(actualCall, result);
            } else {
                this.handleCall(call, result);
            }

        }
    }

    /**
     * Maps one call to a SharedPreferences operation and replies once on each path. Its only
     * caller is onMethodCall, from inside the synchronized block.
     */
    private void handleCall(MethodCall call, MethodChannel.Result result) {
        String methodName = call.method;
        AppLogger logger = AppLogger.INSTANCE;
        logger.debug("SharedPreferencesPlugin", "Method called: " + methodName + ", args: " + call.arguments);

        // Any exception below is reported as an EXCEPTION error instead of escaping to the
        // channel. This includes a ClassCastException when "key" or "value" arrives with an
        // unexpected type.
        try {
            if (methodName == null) {
                result.notImplemented();
                return;
            }

            switch (methodName) {
                case "setString": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        break;
                    }

                    String value = (String)call.argument("value");
                    if (value == null) {
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                        return;
                    }

                    // commit writes synchronously and returns whether the write succeeded. Widgets
                    // refresh only on success, and the boolean goes back to Dart either way.
                    boolean commitResult = this.prefs.edit().putString(key, value).commit();
                    if (commitResult) {
                        this.refreshWidgetsForKey(key);
                    }

                    result.success(commitResult);
                    break;
                }
                case "getString": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        break;
                    }

                    result.success(this.prefs.getString(key, (String)null));
                    break;
                }
                // Unlike setString, setBool never refreshes widgets, even for the keys
                // refreshWidgetsForKey watches.
                case "setBool": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        logger.warn("SharedPreferencesPlugin", "setBool: key is null");
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        break;
                    }

                    Boolean value = (Boolean)call.argument("value");
                    if (value == null) {
                        logger.warn("SharedPreferencesPlugin", "setBool: value is null");
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                        return;
                    }

                    // Unboxing cannot throw here because the null case has already returned.
                    boolean booleanValue = value;
                    logger.debug("SharedPreferencesPlugin", "setBool: key=" + key + ", value=" + booleanValue);

                    boolean commitResult = this.prefs.edit().putBoolean(key, booleanValue).commit();
                    if (!commitResult) {
                        logger.warn("SharedPreferencesPlugin", "setBool: commit failed for key=" + key);
                    }

                    result.success(commitResult);
                    break;
                }
                case "getBool": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        logger.warn("SharedPreferencesPlugin", "getBool: key is null");
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        break;
                    }

                    // contains is checked first because getBoolean's default false would otherwise
                    // look the same as a stored false.
                    if (this.prefs.contains(key)) {
                        boolean value = this.prefs.getBoolean(key, false);
                        logger.debug("SharedPreferencesPlugin", "getBool: key=" + key + ", value=" + value);
                        result.success(value);
                    } else {
                        // An absent key and one stored as the string marker "__NULL__" both answer
                        // null to Dart; the marker check only changes the log line.
                        String stringValue = this.prefs.getString(key, (String)null);
                        if (Objects.equals(stringValue, "__NULL__")) {
                            logger.debug("SharedPreferencesPlugin", "getBool: key=" + key + " is __NULL__");
                            result.success((Object)null);
                        } else {
                            logger.debug("SharedPreferencesPlugin", "getBool: key=" + key + " not found");
                            result.success((Object)null);
                        }
                    }
                    break;
                }
                case "setDouble": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    // The value must arrive as a Double. Any other numeric type fails the cast and
                    // is reported by the outer catch.
                    Double value = (Double)call.argument("value");
                    if (value != null) {
                        double doubleValue = value;
                        // The value is stored as a 32-bit float, which loses precision: 0.1 is
                        // written as 0.1f and read back by getDouble as 0.10000000149011612.
                        this.prefs.edit().putFloat(key, (float)doubleValue).commit();
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                    }
                    break;
                }
                case "getDouble": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    // 如果键存在，从存储中获取值
                    if (this.prefs.contains(key)) {
                        float value = this.prefs.getFloat(key, Float.NaN);
                        // 如果值为 NaN，尝试按字符串读取
                        if (Float.isNaN(value)) {
                            String stringValue = this.prefs.getString(key, (String)null);
                            // 如果值为__NULL__，返回null
                            if (Objects.equals(stringValue, "__NULL__")) {
                                result.success((Object)null);
                            } else if (stringValue != null) {
                                try {
                                    // A string that does not parse, such as "abc", answers null
                                    // rather than an error.
                                    result.success(Double.parseDouble(stringValue));
                                } catch (Exception parseError) {
                                    result.success((Object)null);
                                }
                            } else {
                                result.success((Object)null);
                            }
                        } else {
                            // The float is widened back to double for Dart, and its rounding stays
                            // in the value.
                            result.success((double)value);
                        }
                    } else {
                        result.success((Object)null);
                    }
                    break;
                }
                case "setInt": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    Number value = (Number)call.argument("value");
                    if (value != null) {
                        // intValue narrows any Number: a Double 3.9 is stored as 3, and a Long
                        // 4294967297 wraps to 1.
                        this.prefs.edit().putInt(key, value.intValue()).commit();
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                    }
                    break;
                }
                case "getInt": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    // A missing key answers null rather than a default number, the same as the
                    // other typed getters.
                    if (this.prefs.contains(key)) {
                        int intValue = this.prefs.getInt(key, Integer.MIN_VALUE);
                        if (intValue == Integer.MIN_VALUE) {
                            String stringValue = this.prefs.getString(key, (String)null);
                            if (Objects.equals(stringValue, "__NULL__")) {
                                result.success((Object)null);
                            } else {
                                result.success(intValue);
                            }
                        } else {
                            result.success(intValue);
                        }
                    } else {
                        result.success((Object)null);
                    }
                    break;
                }
                case "setLong": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    Number value = (Number)call.argument("value");
                    if (value != null) {
                        // longValue narrows the same way, so a Double 2.5 is stored as 2. Unlike
                        // setInt, the commit result is passed back to Dart.
                        boolean commitResult = this.prefs.edit().putLong(key, value.longValue()).commit();
                        result.success(commitResult);
                    } else {
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                    }
                    break;
                }
                case "getLong": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    if (this.prefs.contains(key)) {
                        try {
                            long longValue = this.prefs.getLong(key, Long.MIN_VALUE);
                            if (longValue == Long.MIN_VALUE) {
                                String stringValue = this.prefs.getString(key, (String)null);
                                if (Objects.equals(stringValue, "__NULL__")) {
                                    result.success((Object)null);
                                } else {
                                    result.success(longValue);
                                }
                            } else {
                                result.success(longValue);
                            }
                        } catch (ClassCastException castError) {
                            // 值以 int 存储时按 int 读取
                            try {
                                // A key written by setInt with 7 is read here and returned to Dart
                                // as 7L.
                                long intAsLong = (long)this.prefs.getInt(key, 0);
                                result.success(intAsLong);
                            } catch (Exception readError) {
                                // If the int read also fails, for example because the entry holds
                                // a string, the answer is null rather than an error.
                                result.success((Object)null);
                            }
                        }
                    } else {
                        result.success((Object)null);
                    }
                    break;
                }
                case "setStringList": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    List value = (List)call.argument("value");
                    if (value != null) {
                        // Copying into a HashSet drops duplicates and order: ["b","a","a"] is
                        // stored as a two-element set, and getStringList can return its items in
                        // either order.
                        this.prefs.edit().putStringSet(key, new HashSet<String>(value)).commit();
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("INVALID_ARGUMENT", "value 不能为空", (Object)null);
                    }
                    break;
                }
                case "getStringList": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    // A missing key answers null. A key holding another type fails inside
                    // getStringSet and is reported by the outer catch.
                    Set<String> set = this.prefs.getStringSet(key, (Set<String>)null);
                    if (set != null) {
                        // The set is copied into a list because the standard channel codec encodes
                        // lists, not sets.
                        result.success(new ArrayList<>(set));
                    } else {
                        result.success((Object)null);
                    }
                    break;
                }
                case "remove": {
                    String key = (String)call.argument("key");
                    if (key == null) {
                        result.error("INVALID_ARGUMENT", "key 不能为空", (Object)null);
                        return;
                    }

                    boolean commitResult = this.prefs.edit().remove(key).commit();
                    result.success(commitResult);
                    break;
                }
                case "clear": {
                    // Wipes every key in the file, including "auth_session_id". Envelope calls
                    // then fail the session check until that key is written again.
                    this.prefs.edit().clear().commit();
                    result.success(Boolean.TRUE);
                    break;
                }
                case "getKeys": {
                    // getAll includes keys of every stored type, so keys written by any setter
                    // appear here.
                    Set<String> keys = this.prefs.getAll().keySet();
                    result.success(new ArrayList<>(keys));
                    break;
                }
                case "reload": {
                    Context context = this.appContext;

                    // Re-fetches the preferences by the same name used at attach, and later calls
                    // use the returned instance.
                    this.prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                    result.success(Boolean.TRUE);
                    break;
                }
                // Unknown names reply notImplemented, and so does an envelope whose inner method
                // is unknown.
                default:
                    result.notImplemented();
            }

        } catch (Exception error) {
            // Logs the failing method name, then sends the exception message as the error message;
            // that message may be null.
            AppLogger errorLogger = AppLogger.INSTANCE;
            String failedMethod = call.method;
            errorLogger.error("SharedPreferencesPlugin", "处理 MethodCall 失败: " + failedMethod, error);
            result.error("EXCEPTION", error.getMessage(), (Object)null);
        }

    }

    /**
     * Within this class, its only caller is setString after a successful commit. Keys other than
     * "theme_mode" and "font_scale_level" do nothing.
     */
    public final void refreshWidgetsForKey(String key) {
        BabyWidgetProvider.Companion babyCompanion;
        Context context;
        // A theme change notifies only the feeding-record widgets, through the Kotlin
        // default-arguments helper.
        if (Objects.equals(key, "theme_mode")) {
            FeedingRecordWidgetProvider.Companion feedingCompanion = FeedingRecordWidgetProvider.companion;
            context = this.appContext;

            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(feedingCompanion, context, null, 2, (Object)null);
        } else if (Objects.equals(key, "font_scale_level")) {
            babyCompanion = BabyWidgetProvider.Companion;
            context = this.appContext;

            babyCompanion.updateAllWidgets(context);
            FeedingRecordWidgetProvider.Companion feedingCompanion = FeedingRecordWidgetProvider.companion;
            context = this.appContext;

            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(feedingCompanion, context, null, 2, (Object)null);
        }

    }

    public static final class Companion {
        public Companion() {
        }
    }
}
