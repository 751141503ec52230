package app.valteno;

import S3.m_2;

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

/**
 * Asset files are named by a salted hash of the resource id and hold a header, a 16-byte IV and
 * the ciphertext.
 */
public final class ProtectedResources {
    public static final ProtectedResources INSTANCE = new ProtectedResources();
    public static final byte[] magic = new byte[]{77, 83, 65, 49};
    /**
     * Only lowercase letters, digits and underscores; any other id is rejected before hashing.
     */
    public static final b4.k_2 resourceIdPattern = new b4.k_2("^[a-z0-9_]+$");

    public final String rawPath(String resourceId) throws IOException, NoSuchAlgorithmException {
        m_2.f(resourceId, "resourceId");
        return "flutter_assets/assets/r/" + hashedFileName(resourceId);
    }

    /**
     * Images live under assets/i and raw data under assets/r, both named from the same hash.
     */
    public final String imagePath(String resourceId) throws IOException, NoSuchAlgorithmException {
        m_2.f(resourceId, "resourceId");
        return "flutter_assets/assets/i/" + b4.z_2.s0(hashedFileName(resourceId), ".bin") + ".png";
    }

    public final byte[] readProtectedResource(AssetManager assetManager, String resourceId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        m_2.f(assetManager, "assetManager");
        m_2.f(resourceId, "resourceId");
        InputStream inputStream = assetManager.open(rawPath(resourceId));
        byte[] content;
        try {
            m_2.c(inputStream);
            content = P3.a_2.c(inputStream);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                P3.b_2.a(inputStream, e);
            }
        }
        P3.b_2.a(inputStream, null);
        return decrypt(content);
    }

    /**
     * MD5 over the UTF-8 id and then the salt gives 16 bytes, so the name is 32 lowercase hex
     * characters plus ".bin". The salt is wiped even if hashing throws.
     */
    public final String hashedFileName(String resourceId) throws IOException, NoSuchAlgorithmException {
        m_2.f(resourceId, "resourceId");
        if (!resourceIdPattern.e(resourceId)) throw new IllegalArgumentException("Invalid resource id");
        byte[] hashSalt = KeyMaterial.INSTANCE.buildHashSalt();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            Charset UTF_8 = b4.c_2.b;
            byte[] bytes = resourceId.getBytes(UTF_8);
            m_2.e(bytes, "getBytes(...)");
            digest.update(bytes);
            digest.update(hashSalt);
            byte[] bytes2 = digest.digest();
            m_2.c(bytes2);
            String joined = F3.m_2.M(bytes2, "", null, null, 0, null, given -> hashedFileName_delegate((Byte) given), 30, null);
            return joined + ".bin";
        } finally {
            wipe(hashSalt);
        }
    }

    public final byte[] decrypt(byte[] container) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        m_2.f(container, "container");
        // At least one ciphertext byte is required; with the 4-byte header, a container needs 21
        // bytes or more.
        if (container.length <= magic.length + 16) throw new IllegalArgumentException("Invalid protected resource");
        Iterable indices = F3.m_2.C(magic);
        if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int i = ((F3.D_2) it).c();
                // Each header byte must match exactly, otherwise the container is rejected before
                // any key is built.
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
            // Mode 2 is Cipher.DECRYPT_MODE. CTR without padding returns as many bytes as the
            // ciphertext, so a 100-byte container yields 80.
            cipher.init(2, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(container, ivOffset, 16));
            byte[] decrypted = cipher.doFinal(container, dataOffset, container.length - dataOffset);
            m_2.c(decrypted);
            return decrypted;
        } finally {
            // The key buffer is cleared even when decryption throws.
            wipe(aesKey);
        }
    }

    /**
     * Clears a key or salt buffer after use; null is ignored.
     */
    public final void wipe(byte[] bytes) {
        if (bytes != null) {
            F3.l_2.p(bytes, (byte) 0, 0, 0, 6, null);
        }
    }

    public static CharSequence hashedFileName_delegate(byte b) {
        return byteToHex(b);
    }

    public static final CharSequence byteToHex(byte b) {
        String pattern = "%02x";
        Object[] elements = new Object[1];
        int value = (int) b;
        // Masking with 0xFF keeps negative bytes to two digits: -1 prints "ff", not "ffffffff".
        elements[0] = Integer.valueOf(value & 0xFF);
        String result_ = String.format(pattern, Arrays.copyOf(elements, 1));
        m_2.e(result_, "format(...)");
        return result_;
    }
}
