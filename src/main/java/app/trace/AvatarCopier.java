package app.trace;

import P3.j_2;

import b4.k_2;
import b4.z_2;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class AvatarCopier {
    public static final AvatarCopier instance = new AvatarCopier();

    public final String copyAvatar(File filesDir, String sourcePath) throws IOException {
        File source = new File(z_2.M0(sourcePath).toString()).getCanonicalFile();
        if (!source.isFile() || source.length() == 0) throw new IOException("Avatar source is missing or empty");
        // Canonical like the source, so the parent comparison below matches even through ".." or
        // symbolic links.
        File directory = new File(filesDir, "widget_avatars").getCanonicalFile();
        // A source already inside the avatar directory is used as is
        if (Objects.equals(source.getParentFile(), directory)) return source.getPath();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create avatar directory");
        String rawExt = j_2.d(source);
        k_2 safeExtRegex = new k_2("[a-zA-Z0-9]{1,12}");
        String ext = safeExtRegex.e(rawExt) ? rawExt : null;
        // createTempFile picks a unique name inside the directory, so copies never collide; ".img"
        // is used when the extension fails the check.
        File target = File.createTempFile("avatar_", "." + (ext == null ? "img" : ext), directory);
        try {
            // Copy with overwrite enabled and the default buffer size
            j_2.c(source, target, true, 0, 4, null);
            if (target.length() == 0) throw new IOException("Copied avatar is empty");
            return target.getPath();
        } catch (Exception e) {
            // Remove the partial or empty copy before rethrowing.
            target.delete();
            throw e;
        }
    }
}
