/*
 * Rebuilds two secrets by XORing three stored parts byte by byte: the three 16-byte parts give the
 * hash salt, and the three 32-byte parts give the AES key.
 */
package app.valteno;

public final class KeyMaterial {
    public static final KeyMaterial INSTANCE = new KeyMaterial();
    public static final byte[] keyPart1 = new byte[16];
    public static final byte[] keyPart2 = new byte[16];
    public static final byte[] keyPart3 = new byte[16];
    public static final byte[] keyPart4 = new byte[32];
    public static final byte[] keyPart5 = new byte[32];
    public static final byte[] keyPart6 = new byte[32];

    public final byte[] buildAesKey() {
        return xorKeys(keyPart4, keyPart5, keyPart6);
    }

    public final byte[] buildHashSalt() {
        return xorKeys(keyPart1, keyPart2, keyPart3);
    }

    /**
     * Length follows first, and shorter second or third arrays throw
     * ArrayIndexOutOfBoundsException; each call returns a new array, so callers may wipe the
     * result without altering the parts.
     */
    public final byte[] xorKeys(byte[] first, byte[] second, byte[] third) {
        byte[] combined = new byte[first.length];
        int i = 0;
        int length = first.length;
        while (i < length) {
            int index = i;
            i++;
            combined[index] = (byte) (first[index] ^ second[index] ^ third[index]);
        }
        return combined;
    }
}
