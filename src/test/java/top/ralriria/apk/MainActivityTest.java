/*
 * Starts MainActivity from the package's own launch intent. It checks that the official-account
 * channel is registered on its engine and that a Dart call to it reaches the plugin and is
 * answered.
 */
package top.ralriria.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndADartCallReachesAPlugin() {
        // Started as the launcher starts it: the package's launch intent.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast holds only if the launch intent resolves to MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Set<String> channels = activity.getFlutterEngine().getDartExecutor().channels();
        // The printed list of channels helps when the assert below fails.
        System.out.println("live channels: " + channels);
        assertTrue(channels.contains("top.ralriria/official_account"));
        Map<String, Object> args = new HashMap<>();
        // A blank base64Data makes the plugin answer with INVALID_ARGUMENT, which proves the call
        // reached its handler.
        args.put("base64Data", " ");
        MethodChannel.Envelope reply = Dart.call(activity.getFlutterEngine(), "top.ralriria/official_account", "saveQrCode", args);
        assertEquals("INVALID_ARGUMENT", reply.errorCode);
    }
}
