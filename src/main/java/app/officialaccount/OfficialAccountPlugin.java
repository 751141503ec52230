/*
 * Exposes four method-channel calls from Flutter. Two launch an external messaging app: one opens
 * its main screen and the other opens its QR scanner through a custom URI. The other two write
 * base64-encoded PNG data into the shared image collection through MediaStore. onAttachedToEngine
 * must run first, because it stores the application context and registers this object as the
 * handler; onDetachedFromEngine clears both, and every handler answers NO_CONTEXT while the
 * context is null.
 */
package app.officialaccount;

import kotlin.collections.ArraysKt;

import logging.AppLogger;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Flutter plugin on the "top.ralriria/official_account" channel that opens WeChat or its scanner
 * and saves base64 PNGs to the shared image collection.
 */
public final class OfficialAccountPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created in onAttachedToEngine and read again in onDetachedFromEngine to remove the handler.
     */
    public MethodChannel channel;
    /**
     * Application context, not an activity, so starting activities from it needs
     * FLAG_ACTIVITY_NEW_TASK, which every launch here adds.
     */
    public Context context;
    public static final Companion companion = new Companion();

    public OfficialAccountPlugin() {
    }

    public static final class Companion {
        public Companion() {
        }
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "top.ralriria/official_account");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        AppLogger.INSTANCE.info("OfficialAccountPlugin", "✅ OfficialAccount 插件已注册");
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
        this.context = null;
        AppLogger.INSTANCE.info("OfficialAccountPlugin", "OfficialAccount 插件已卸载");
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A null or unrecognised method name falls through to notImplemented; each matched case
        // returns so the call is answered once.
        if (method != null) {
            switch (method) {
                case "openWeChatScanner":
                    openWeChatScanner(result);
                    return;
                case "saveImage":
                    saveImage(call, result);
                    return;
                case "openWeChat":
                    openWeChat(result);
                    return;
                case "saveQrCode":
                    saveQrCode(call, result);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public final void openWeChat(MethodChannel.Result result) {
        Context context = this.context;
        if (context == null) {
            result.error("NO_CONTEXT", "Context is not available", null);
            return;
        }
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; that case answers false rather than an error, so Dart only sees an
        // error when the context is missing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent == null) {
            AppLogger.INSTANCE.info("OfficialAccountPlugin", "未检测到微信客户端");
            result.success(false);
        } else {
            try {
                // NEW_TASK | SINGLE_TOP | CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A failure to start, such as ActivityNotFoundException or SecurityException, is
                // caught below and also reported as false.
                context.startActivity(intent);
                result.success(true);
            } catch (Exception e) {
                AppLogger.INSTANCE.error("OfficialAccountPlugin", "打开微信失败: " + e.getMessage());
                result.success(false);
            }
        }
    }

    public final void openWeChatScanner(MethodChannel.Result result) {
        Context context = this.context;
        if (context == null) {
            result.error("NO_CONTEXT", "Context is not available", null);
            return;
        }
        // Both candidates carry the same scanner URI, but only the first is pinned to the app's
        // package. If the pinned one does not resolve, any other activity registered for that
        // scheme can still take the second.
        Intent[] intents = new Intent[2];
        Intent scanIntent = new Intent("android.intent.action.VIEW", Uri.parse("weixin://scanqrcode"));
        intents[0] = scanIntent;
        scanIntent.setPackage("com.tencent.mm");
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent scanFallbackIntent = new Intent("android.intent.action.VIEW", Uri.parse("weixin://scanqrcode"));
        intents[1] = scanFallbackIntent;
        scanFallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Try each candidate in order until one resolves and starts
        Iterator iterator = ArraysKt.asList(intents).iterator();
        // i only numbers candidates for the log lines; i2 holds the next index.
        int i = 0;
        while (iterator.hasNext()) {
            int i2 = i + 1;
            Intent intent = (Intent) iterator.next();
            ComponentName resolvedActivity = intent.resolveActivity(context.getPackageManager());
            AppLogger.INSTANCE.info("OfficialAccountPlugin", "尝试打开微信扫一扫 candidate=" + i + " package=" + intent.getPackage() + " resolved=" + (resolvedActivity == null ? null : resolvedActivity.flattenToShortString()));
            // A candidate that does not resolve is skipped. One that resolves but throws on start
            // is logged and the loop moves on, so false comes only after both are exhausted.
            // Example: with the package absent and no other handler, both resolve to null and the
            // call answers false.
            if (resolvedActivity != null) {
                try {
                    context.startActivity(intent);
                    result.success(true);
                    return;
                } catch (Exception e) {
                    AppLogger.INSTANCE.error("OfficialAccountPlugin", "打开微信扫一扫失败 candidate=" + i + " package=" + intent.getPackage() + ": " + e.getMessage());
                }
            }
            i = i2;
        }
        result.success(false);
    }

    public final void saveQrCode(MethodCall call, MethodChannel.Result result) {
        // The default name is used only when the caller passes no fileName; a clock reading of
        // 12345 gives ralriria_official_account_12345.png.
        saveBase64Image(call, result, "ralriria_official_account_" + System.currentTimeMillis() + ".png", "二维码");
    }

    public final void saveImage(MethodCall call, MethodChannel.Result result) {
        saveBase64Image(call, result, "ralriria_share_" + System.currentTimeMillis() + ".png", "图片");
    }

    /**
     * Validates the arguments, inserts a MediaStore row, streams the decoded bytes into it and, on
     * API 29+, publishes it. Every path ends in one result call, either success(true) or an error
     * code.
     */
    public final void saveBase64Image(MethodCall call, MethodChannel.Result result, String defaultFileName, String label) {
        Context context = this.context;
        if (context == null) {
            result.error("NO_CONTEXT", "Context is not available", null);
        } else {
            String base64Data = (String) call.argument("base64Data");
            // Blank means empty or whitespace only; such input is rejected before any MediaStore
            // row is created.
            if (base64Data == null || StringsKt.isBlank(base64Data)) {
                result.error("INVALID_ARGUMENT", "base64Data is required", null);
            } else {
                String fileName = (String) call.argument("fileName");
                // A supplied name is used as given, with no .png extension added.
                if (fileName == null) {
                    fileName = defaultFileName;
                }
                Uri imageUri = null;
                try {
                    // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException
                    // here, before imageUri is set, so the generic catch reports SAVE_FAILED with
                    // no row to delete. The MIME type below is always image/png, whatever the
                    // bytes contain.
                    byte[] bytes = Base64.decode(base64Data, 0);
                    ContentResolver resolver = context.getContentResolver();
                    // On API 29+ the primary external volume is addressed explicitly and the file
                    // goes into a folder under Pictures. Older versions use the legacy external
                    // images URI with no relative path or pending flag.
                    Uri collection = Build.VERSION.SDK_INT >= 29 ? MediaStore.Images.Media.getContentUri("external_primary") : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentValues values = new ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", "image/png");
                    if (Build.VERSION.SDK_INT >= 29) {
                        values.put("relative_path", "Pictures/RalriRia");
                        // is_pending=1 keeps the entry hidden from other apps until the bytes are
                        // written; it is reset to 0 after the stream closes.
                        values.put("is_pending", 1);
                    }
                    imageUri = resolver.insert(collection, values);
                    if (imageUri == null) {
                        throw new IOException("Failed to create MediaStore record");
                    }
                    OutputStream outputStream = resolver.openOutputStream(imageUri);
                    if (outputStream == null) {
                        throw new IOException("Failed to open output stream");
                    }
                    // closeFinally closes the stream on both paths and attaches any close failure
                    // to the original exception, so the pending flag is only cleared after a clean
                    // write and close.
                    try {
                        outputStream.write(bytes);
                        outputStream.flush();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(outputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(outputStream, null);
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues published = new ContentValues();
                        published.put("is_pending", 0);
                        resolver.update(imageUri, published, null, null);
                    }
                    result.success(true);
                } catch (SecurityException e) {
                    // Any failure after the insert deletes the partly written row, so no empty or
                    // hidden entry is left behind. A SecurityException is reported separately as
                    // PERMISSION_DENIED so the caller can ask for photo access.
                    if (imageUri != null) {
                        context.getContentResolver().delete(imageUri, null, null);
                    }
                    AppLogger.INSTANCE.error("OfficialAccountPlugin", "保存" + label + " 权限不足: " + e.getMessage());
                    result.error("PERMISSION_DENIED", "请允许 RalriRia 添加照片后再试", null);
                } catch (Exception e2) {
                    // All other failures map to SAVE_FAILED, including decode errors and the
                    // IOExceptions thrown above, and label fills in the user-facing message.
                    if (imageUri != null) {
                        context.getContentResolver().delete(imageUri, null, null);
                    }
                    AppLogger.INSTANCE.error("OfficialAccountPlugin", "保存" + label + " 失败: " + e2.getMessage());
                    result.error("SAVE_FAILED", label + "保存失败，请稍后重试", null);
                }
            }
        }
    }
}
