/*
 * Base64 shared by CryptoOperator and Encrypt. encode turns every 3 input bytes into 4 alphabet
 * characters and pads with '='. decode drops padding and whitespace, maps each character back
 * through INDEX and rebuilds the bytes from 6-bit groups.
 */
package cn.com.talletia.crypto.encdec;

/**
 * 标准Base64（RFC 4648，带填充，无换行），不依赖 android.util.Base64 与 java.util.Base64（Java 8 / 旧版Android均可用）
 */
final class Base64Codec {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Reverse lookup by character code, where -1 marks a character outside the alphabet.
     */
    private static final int[] INDEX = new int[128];

    static {
        java.util.Arrays.fill(INDEX, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            INDEX[ALPHABET[i]] = i;
        }
    }

    private Base64Codec() {
    }

    static String encode(byte[] data) {
        // Exact output size: each started group of 3 bytes gives 4 characters, so 2 bytes give
        // (2+2)/3*4 = 4.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            // Missing bytes count as 0 so the shifts below stay the same; the '=' checks then hide
            // their bits.
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // Example: bytes 0x4D 0x61 give indexes 19, 22 and 4 plus one pad, so "TWE=".
            sb.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }

    static byte[] decode(String text) {
        StringBuilder clean = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' || Character.isWhitespace(c)) {
                continue;
            }
            // Any other character outside the alphabet is rejected, not skipped. c >= 128 is
            // tested first so INDEX is never read out of range.
            if (c >= 128 || INDEX[c] < 0) {
                throw new IllegalArgumentException("invalid base64 char: " + c);
            }
            clean.append(c);
        }
        int len = clean.length();
        // A single leftover character carries only 6 bits, less than one byte, so no valid input
        // ends that way.
        if (len % 4 == 1) {
            throw new IllegalArgumentException("invalid base64 length");
        }
        byte[] out = new byte[len * 3 / 4];
        int o = 0;
        for (int i = 0; i < len; i += 4) {
            int n = 0;
            // The last group may hold 2 or 3 characters. Absent ones still shift n, so the bytes
            // land at the same bit offsets. Example: "TWE" gives n = 0x4D6100, so the bytes are
            // 0x4D and 0x61.
            int count = Math.min(4, len - i);
            for (int j = 0; j < 4; j++) {
                n <<= 6;
                if (j < count) {
                    n |= INDEX[clean.charAt(i + j)];
                }
            }
            out[o++] = (byte) (n >> 16);
            // 2 characters yield 1 byte, 3 yield 2 and 4 yield 3.
            if (count > 2) {
                out[o++] = (byte) (n >> 8);
            }
            if (count > 3) {
                out[o++] = (byte) n;
            }
        }
        return o == out.length ? out : java.util.Arrays.copyOf(out, o);
    }
}
