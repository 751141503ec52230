/*
 * Sets up the Flutter engine with the app's native plugins, a platform view factory for widget
 * previews and one method channel for home-screen widget calls. onWidgetCall dispatches by method
 * name to the widget providers, reads each mandatory argument through required, and answers the
 * Dart side with success, notImplemented or an error code.
 */
package top.ralriria.apk;

import app.database.DatabasePlugin;
import app.officialaccount.OfficialAccountPlugin;
import app.trace.AvatarCopier;
import app.trace.TraceBoardPlatformViewFactory;
import app.voicerecorder.VoiceRecorderPlugin;

import flutter.sharedprefs.SharedPreferencesPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;

import java.util.List;
import java.util.Map;

import top.ralriria.apk.valteno.ValteNoPlugin;
import top.ralriria.apk.widget.BabyWidgetProvider;
import top.ralriria.apk.widget.FeedingRecordWidgetProvider;
import top.ralriria.apk.widget.FoodWidgetCore;

import watch.connection.WatchConnectionPlugin;

/**
 * The app's start: the Flutter activity whose engine carries the app's native plugins. Widgets open it with
 * extras that the Dart side reads.
 */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new OfficialAccountPlugin());
        flutterEngine.getPlugins().add(new DatabasePlugin());
        flutterEngine.getPlugins().add(new WatchConnectionPlugin());
        flutterEngine.getPlugins().add(new VoiceRecorderPlugin());
        flutterEngine.getPlugins().add(new ValteNoPlugin());
        flutterEngine.getPlugins().add(new SharedPreferencesPlugin());
        // Dart creates views of type widget_preview through this factory.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("widget_preview", new TraceBoardPlatformViewFactory());
        // Widget calls from Dart arrive on this channel and go to onWidgetCall.
        new MethodChannel(flutterEngine.getDartExecutor(), "top.ralriria/widget").setMethodCallHandler(this::onWidgetCall);
    }

    /** The widget calls only the Dart side can make: each method hands its map on to the call of the same name. */
    private void onWidgetCall(MethodCall call, MethodChannel.Result result) {
        // The application context, so the widget work does not hold on to the activity.
        Context context = getApplicationContext();
        FeedingRecordWidgetProvider.Companion feeding = FeedingRecordWidgetProvider.companion;
        try {
            switch (call.method) {
                case "saveLatestRecordForActiveBaby":
                    feeding.saveLatestRecordForActiveBaby(context, required(call, "traceType"), required(call, "recordJson"));
                    break;
                case "saveLatestRecordsForActiveBaby":
                    // The explicit type witness makes T a Map here; a value of another type throws
                    // ClassCastException at this call, and the caller receives it as EXCEPTION.
                    feeding.saveLatestRecordsForActiveBaby(context, this.<Map>required(call, "latestRecords"));
                    break;
                case "saveFeedingGroupMembers":
                    feeding.saveFeedingGroupMembers(context, required(call, "babyId"), this.<List>required(call, "members"));
                    break;
                case "saveBabyNameFlag":
                    // Left out, userModified is true, as saveBabyNameFlag$default gives it.
                    Boolean userModified = call.argument("userModified");
                    // A false userModified is passed through unchanged; only a missing one becomes
                    // true.
                    feeding.saveBabyNameFlag(context, required(call, "showBabyName"), userModified == null || userModified);
                    break;
                case "cleanupBabyWidgets":
                    feeding.cleanupBabyWidgets(context, required(call, "babyId"));
                    break;
                case "saveBabyInfo":
                    // avatarPath is optional and may be passed as null, while name and birthday
                    // are required.
                    BabyWidgetProvider.Companion.saveBabyInfo(context, required(call, "name"), required(call, "birthday"), call.argument("avatarPath"));
                    break;
                case "removeBabyBindings":
                    BabyWidgetProvider.Companion.removeBabyBindings(context, required(call, "babyId"));
                    break;
                case "clearBabyWidgets":
                    FoodWidgetCore.INSTANCE.clearBabyWidgets(context, required(call, "babyId"));
                    break;
                case "copyAvatar":
                    // The only call that returns a value, so it answers here and returns before
                    // the shared success(null).
                    result.success(AvatarCopier.instance.copyAvatar(context.getFilesDir(), required(call, "sourcePath")));
                    return;
                default:
                    // An unknown method returns here without a success reply.
                    result.notImplemented();
                    return;
            }
            // Every branch that breaks out of the switch ends here with a null success.
            result.success(null);
        } catch (MissingArgument e) {
            result.error("INVALID_ARGS", e.getMessage() + " 不能为空", null);
        } catch (Exception e) {
            // Any other failure, including a wrongly typed argument, is reported as EXCEPTION with
            // its message.
            result.error("EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * Throws MissingArgument on null. T is inferred from the parameter the value is passed to, so
     * a mismatched type surfaces as ClassCastException at the call site.
     */
    private <T> T required(MethodCall call, String key) {
        T value = call.argument(key);
        if (value == null) {
            throw new MissingArgument(key);
        }
        return value;
    }

    /**
     * A private exception whose message is just the key, so the catch can build the INVALID_ARGS
     * text from it.
     */
    private static final class MissingArgument extends RuntimeException {
        MissingArgument(String key) {
            super(key);
        }
    }
}
