package top.ralriria.apk;

import app.database.DatabasePlugin;
import app.officialaccount.OfficialAccountPlugin;
import app.trace.TraceBoardPlatformViewFactory;
import app.voicerecorder.VoiceRecorderPlugin;

import flutter.sharedprefs.SharedPreferencesPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import top.ralriria.apk.valteno.ValteNoPlugin;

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
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("widget_preview", new TraceBoardPlatformViewFactory());
    }
}
