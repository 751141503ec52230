/*
 * Copies an avatar image into a widget_avatars folder under the given files directory and returns
 * the path of the copy. The source path is trimmed and both paths are made canonical, so the
 * inside-the-folder check compares resolved locations rather than raw strings.
 */
package app.trace;

import kotlin.io.FilesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class AvatarCopier {
    public static final AvatarCopier instance = new AvatarCopier();

    public final String copyAvatar(File filesDir, String sourcePath) throws IOException {
        File source = new File(StringsKt.trim((CharSequence) sourcePath).toString()).getCanonicalFile();
        // The source must be a regular file with content, so a directory or a zero-byte file fails
        // before anything is created.
        if (!source.isFile() || source.length() == 0) throw new IOException("Avatar source is missing or empty");
        File directory = new File(filesDir, "widget_avatars").getCanonicalFile();
        // A source already inside the avatar directory is used as is
        if (Objects.equals(source.getParentFile(), directory)) return source.getPath();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create avatar directory");
        String rawExt = FilesKt.getExtension(source);
        Regex safeExtRegex = new Regex("[a-zA-Z0-9]{1,12}");
        // Only 1 to 12 ASCII letters or digits pass, so "png" is kept while an empty extension
        // falls back to "img".
        String ext = safeExtRegex.matches(rawExt) ? rawExt : null;
        File target = File.createTempFile("avatar_", "." + (ext == null ? "img" : ext), directory);
        try {
            // Copy with overwrite enabled and the default buffer size
            FilesKt.copyTo(source, target, true, 8192);
            if (target.length() == 0) throw new IOException("Copied avatar is empty");
            return target.getPath();
        } catch (Exception e) {
            target.delete();
            throw e;
        }
    }
}
