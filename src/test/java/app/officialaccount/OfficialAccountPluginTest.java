/*
 * Drives the official-account method channel of a real MainActivity engine and checks what each
 * method answers and what it does on the device. Package-manager shadows decide whether the target
 * activity resolves, and the content-resolver shadow captures MediaStore inserts, updates and
 * written bytes. Each test calls the channel through Dart.call and reads either result or
 * errorCode.
 */
package app.officialaccount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OfficialAccountPluginTest {
    private static final String CHANNEL = "top.ralriria/official_account";
    private final Application app = RuntimeEnvironment.getApplication();
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // A fresh activity per test, so each test gets an engine with the plugin's channel on it.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /** WeChat installed with one activity taking the given filter. */
    private void installWeChat(IntentFilter filter) {
        // Registers the activity and its filter, so intents the filter matches resolve to that
        // package from then on.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    private Object call(String method) {
        // Passes null arguments; this suits only methods that need none.
        return Dart.call(engine, CHANNEL, method, null).result;
    }

    @Test
    public void openWeChatAnswersWhetherWeChatIsInstalled() {
        // Before any install nothing resolves, so openWeChat answers false and starts nothing.
        assertEquals(false, call("openWeChat"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installWeChat(launcher);
        // The MAIN and LAUNCHER filter is enough to make openWeChat answer true, and the started
        // intent is aimed at that package.
        assertEquals(true, call("openWeChat"));
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void openWeChatScannerAnswersWhetherTheScannerResolves() {
        // The scanner needs a VIEW intent with DEFAULT category and the weixin scheme, so the
        // launcher filter alone would not do.
        assertEquals(false, call("openWeChatScanner"));
        IntentFilter scanner = new IntentFilter(Intent.ACTION_VIEW);
        scanner.addCategory(Intent.CATEGORY_DEFAULT);
        scanner.addDataScheme("weixin");
        installWeChat(scanner);
        assertEquals(true, call("openWeChatScanner"));
        assertEquals(Uri.parse("weixin://scanqrcode"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void saveQrCodeAndSaveImageWriteTheDecodedPngToMediaStore() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The shadow gives inserted rows rising ids, so saveQrCode's write is expected at id 1 and
        // saveImage's at id 2.
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), qr);
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/2"), image);
        // Only the bytes' round trip is checked: what is written must equal what was sent in
        // base64.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        Map<String, Object> args = new HashMap<>();
        args.put("base64Data", Base64.encodeToString(png, Base64.NO_WRAP));
        args.put("fileName", "qr.png");
        assertEquals(true, Dart.call(engine, CHANNEL, "saveQrCode", args).result);
        // Without fileName, saveImage must make up its own name, which later checks show starts
        // with ralriria_share_.
        args.remove("fileName");
        assertEquals(true, Dart.call(engine, CHANNEL, "saveImage", args).result);

        assertArrayEquals(png, qr.toByteArray());
        assertArrayEquals(png, image.toByteArray());
        // Insert 0 comes from saveQrCode, so it carries the given name and the Pictures/RalriRia
        // folder.
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("qr.png", inserted.get("_display_name"));
        assertEquals("Pictures/RalriRia", inserted.get("relative_path"));
        assertTrue(resolver.getInsertStatements().get(1).getContentValues().getAsString("_display_name").startsWith("ralriria_share_"));
        // The first update sets is_pending to 0.
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().get("is_pending"));
        // An empty base64Data is refused with INVALID_ARGUMENT instead of writing an empty file.
        assertEquals("INVALID_ARGUMENT", Dart.call(engine, CHANNEL, "saveImage",
                Collections.singletonMap("base64Data", "")).errorCode);
    }
}
