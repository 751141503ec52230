/*
 * Robolectric tests cover three widget helpers: choosing an emoji for a food entry, setting the
 * userId on a timer's JSON from stored preferences, and copying a picked avatar file into a widget
 * folder. Each test builds its input inline and checks only the resulting value, field or file.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoodWidgetRulesTest {
    @Test
    public void emojiComesFromTheFirstMatchingKeywordGroup() {
        // Only the name carries a keyword here, so a null category still resolves to the first
        // group's emoji.
        assertEquals("\ud83c\udf4e", new FoodWidgetFood("1", "mixed fruit", null).resolveEmoji());
        // "vegetable" (group 2) wins over "fish" (group 3): groups are tried in order over category and name.
        assertEquals("\ud83e\udd6c", new FoodWidgetFood(null, "fish", "vegetable").resolveEmoji());
        // A name matching no keyword group gets the fallback emoji.
        assertEquals("\ud83c\udf7d\ufe0f", new FoodWidgetFood(null, "tofu", null).resolveEmoji());
        // Cow's milk and chicken egg name the animal too, yet show their own emoji, not meat's.
        assertEquals("\ud83e\udd5b", new FoodWidgetFood(null, "\u725b\u5976", null).resolveEmoji());
        assertEquals("\ud83e\udd5a", new FoodWidgetFood(null, "\u9e21\u86cb", null).resolveEmoji());
    }

    @Test
    public void userIdIsKeptForTheSameTimerAndTakenFromTheAccountForANewOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        // The account id is padded with spaces; the assertion below expects it trimmed to "acc-9".
        prefs.edit().putString("auth_token", "t").putString("account_id", " acc-9 ").commit();

        JSONObject same = new JSONObject("{\"id\":\"a\"}");
        // The previous JSON has the same id "a", so its userId "acc-1" is kept instead of the
        // account's.
        UserIdSyncer.INSTANCE.syncUserId(same, "{\"id\":\"a\",\"userId\":\"acc-1\"}", prefs);
        assertEquals("acc-1", same.getString("userId"));

        JSONObject other = new JSONObject("{\"id\":\"b\",\"userId\":\"old\"}");
        // Previous text that is not JSON counts as a different timer, so "old" is replaced by the
        // stored account id.
        UserIdSyncer.INSTANCE.syncUserId(other, "not json", prefs);
        assertEquals("acc-9", other.getString("userId"));

        // With the auth token gone, syncing removes userId entirely.
        prefs.edit().remove("auth_token").commit();
        UserIdSyncer.INSTANCE.syncUserId(other, null, prefs);
        assertFalse(other.has("userId"));
    }

    @Test
    public void avatarIsCopiedIntoTheWidgetFolderOnce() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File source = new File(filesDir, "picked.p-n-g");
        Files.write(source.toPath(), new byte[] {1, 2, 3});

        // The path is padded with spaces, so copyAvatar must trim it before reading.
        String copied = AvatarCopier.instance.copyAvatar(filesDir, " " + source.getPath() + " ");
        File copy = new File(copied);
        assertEquals(new File(filesDir, "widget_avatars").getCanonicalFile(), copy.getParentFile());
        // The ".p-n-g" source extension does not carry over; the copy always ends in ".img".
        assertTrue(copy.getName().startsWith("avatar_") && copy.getName().endsWith(".img"));
        assertEquals(3, copy.length());
        // Passing back a path already in the widget folder returns it unchanged instead of copying
        // again.
        assertEquals(copied, AvatarCopier.instance.copyAvatar(filesDir, copied));
    }
}
