/*
 * Decides whether a VIEW intent refers to a supported import file and builds a file name for it.
 * shouldImport accepts three formats (spreadsheet, plain text and a custom format) by either file
 * extension or type/MIME string, ignoring case. resolveFileName chooses a default extension from
 * type and appends it when the name lacks one of the three.
 */
package extfile;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * 判断 Intent 是否应导入的工具类（纯函数）。
 */
public final class ImportIntentChecker {

    public static final ImportIntentChecker INSTANCE = new ImportIntentChecker();

    /**
     * 判断 Intent 是否被支持。
     *
     * @param action 动作
     * @param type   类型
     * @param mimeType  MIME 类型
     * @param fileName  解析出的文件名
     * @return true 表示可进入导入流程
     */
    public final boolean shouldImport(String action, String type, String mimeType, String fileName) {
        // Any other action, including null, is rejected before the file is examined.
        if (!Intrinsics.areEqual(action, "android.intent.action.VIEW")) {
            return false;
        }

        // Extensions ignore case, so "Data.XLSX" matches; a null name simply fails this test.
        final var nameMatch = (fileName != null && StringsKt.endsWith(fileName, ".xlsx", true))
                || (fileName != null && StringsKt.endsWith(fileName, ".txt", true))
                || (fileName != null && StringsKt.endsWith(fileName, ".moonvifood", true));
        // Either type or mimeType may match; since the literals are non-null, a null value never
        // matches.
        final var mimeMatch = StringsKt.equals(type, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true)
                || StringsKt.equals(mimeType, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true)
                || StringsKt.equals(type, "text/plain", true)
                || StringsKt.equals(mimeType, "text/plain", true)
                || StringsKt.equals(type, "application/vnd.brightleaf.moonvifood", true)
                || StringsKt.equals(mimeType, "application/vnd.brightleaf.moonvifood", true);

        // Name and type are checked independently: a ".txt" file with an unrelated type passes, as
        // does a file without an extension whose type matches.
        return nameMatch || mimeMatch;
    }

    /**
     * 规范化文件名，确保扩展名存在且一致。
     *
     * @param fileName  原始文件名
     * @param type      类型
     * @param timestamp 时间戳，用于匿名文件名
     * @return 规范后的文件名
     */
    public final String resolveFileName(String fileName, String type, long timestamp) {
        // Only type, not mimeType, picks the default; any unrecognised or null type falls back to
        // ".xlsx".
        final var defaultExt = StringsKt.equals(type, "application/vnd.brightleaf.moonvifood", true)
                ? ".moonvifood"
                : (StringsKt.equals(type, "text/plain", true) ? ".txt" : ".xlsx");
        final String name;
        if (fileName == null || StringsKt.isBlank(fileName)) {
            // A blank name with type text/plain and timestamp 1700 becomes the fixed prefix
            // followed by "1700.txt".
            name = "brightleaf_import_" + timestamp + defaultExt;
        } else if (StringsKt.endsWith(fileName, ".xlsx", true)
                || StringsKt.endsWith(fileName, ".txt", true)
                || StringsKt.endsWith(fileName, ".moonvifood", true)) {
            name = fileName;
        } else {
            // Another extension is kept and the default appended: "report.csv" with a null type
            // becomes "report.csv.xlsx".
            name = fileName + defaultExt;
        }
        return name;
    }
}
