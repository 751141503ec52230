/*
 * Locates and decrypts encrypted asset files. A resource id is validated and hashed with a salt
 * from KeyMaterial into a hex file name, which is mapped to a path under the Flutter assets
 * folder. readProtectedResource opens that asset, reads it whole and passes the bytes to decrypt,
 * which checks the header and runs AES in CTR mode with the embedded IV. The salt and the key are
 * rebuilt for each call and zeroed in finally blocks once used.
 */
package app.valteno;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProtectedResources {
    public static final ProtectedResources INSTANCE = new ProtectedResources();
    public static final byte[] magic = new byte[]{77, 83, 65, 49};
    public static final Regex resourceIdPattern = new Regex("^[a-z0-9_]+$");

    public final String rawPath(String resourceId) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        return "flutter_assets/assets/r/" + hashedFileName(resourceId);
    }

    public final String imagePath(String resourceId) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        // Uses the same hash as rawPath but swaps the ".bin" suffix for ".png", so "<hex>.bin"
        // under r/ becomes "<hex>.png" under i/.
        return "flutter_assets/assets/i/" + StringsKt.removeSuffix(hashedFileName(resourceId), ".bin") + ".png";
    }

    public final byte[] readProtectedResource(AssetManager assetManager, String resourceId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(assetManager, "assetManager");
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        // The stream is closed whether reading succeeds or throws; closeFinally attaches a close
        // failure to the read failure instead of hiding it.
        InputStream inputStream = assetManager.open(rawPath(resourceId));
        byte[] content;
        try {
            Intrinsics.checkNotNull(inputStream);
            content = ByteStreamsKt.readBytes(inputStream);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(inputStream, e);
            }
        }
        CloseableKt.closeFinally(inputStream, null);
        return decrypt(content);
    }

    public final String hashedFileName(String resourceId) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        // Only lowercase letters, digits and underscores pass, e.g. "rain_01" is accepted while
        // "Rain" or "../x" throws, which also keeps path separators out of the asset path.
        if (!resourceIdPattern.matches(resourceId)) throw new IllegalArgumentException("Invalid resource id");
        byte[] hashSalt = KeyMaterial.INSTANCE.buildHashSalt();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            Charset UTF_8 = Charsets.UTF_8;
            byte[] bytes = resourceId.getBytes(UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            digest.update(bytes);
            digest.update(hashSalt);
            byte[] bytes2 = digest.digest();
            Intrinsics.checkNotNull(bytes2);
            // The 16-byte MD5 digest of the id bytes followed by the salt becomes 32 lowercase hex
            // characters, and ".bin" is appended.
            String joined = ArraysKt.joinToString(bytes2, "", "", "", -1, "...", given -> hashedFileName_delegate((Byte) given));
            return joined + ".bin";
        } finally {
            wipe(hashSalt);
        }
    }

    public final byte[] decrypt(byte[] container) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(container, "container");
        // The container must be longer than the header plus IV, so it holds at least one
        // ciphertext byte; every header byte must then match magic.
        if (container.length <= magic.length + 16) throw new IllegalArgumentException("Invalid protected resource");
        Iterable indices = ArraysKt.getIndices(magic);
        if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int i = ((IntIterator) it).nextInt();
                if (container[i] != magic[i]) {
                    throw new IllegalArgumentException("Invalid protected resource");
                }
            }
        }
        // Layout: magic header, 16-byte IV, then the ciphertext.
        int ivOffset = magic.length;
        int dataOffset = ivOffset + 16;
        byte[] aesKey = KeyMaterial.INSTANCE.buildAesKey();
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is the 16 bytes right after the header;
            // the key is 32 bytes long, so AES-256 is used.
            cipher.init(2, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(container, ivOffset, 16));
            // CTR without padding returns exactly as many bytes as it is given, e.g. a 21-byte
            // container with 4 header and 16 IV bytes decrypts to 1 byte.
            byte[] decrypted = cipher.doFinal(container, dataOffset, container.length - dataOffset);
            Intrinsics.checkNotNull(decrypted);
            return decrypted;
        } finally {
            wipe(aesKey);
        }
    }

    public final void wipe(byte[] bytes) {
        if (bytes != null) {
            ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
        }
    }

    public static CharSequence hashedFileName_delegate(byte b) {
        return byteToHex(b);
    }

    public static final CharSequence byteToHex(byte b) {
        String pattern = "%02x";
        Object[] elements = new Object[1];
        int value = (int) b;
        // Masking with 0xFF turns the signed byte into 0..255 before formatting, e.g. -1 becomes
        // "ff" and 10 becomes "0a".
        elements[0] = Integer.valueOf(value & 0xFF);
        String result_ = String.format(pattern, Arrays.copyOf(elements, 1));
        Intrinsics.checkNotNullExpressionValue(result_, "format(...)");
        return result_;
    }
}
