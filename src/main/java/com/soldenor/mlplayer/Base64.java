/*
 * Lenient Base64 decoding: decode reads up to the first '=', skips characters outside the
 * alphabet, and emits a byte each time 8 bits have gathered. Null gives an empty array.
 */
package com.soldenor.mlplayer;

/**
 * Base64 decoding of the standard alphabet (RFC 2045); line breaks and other characters
 * outside the alphabet are skipped, padding is optional.
 */
public class Base64 {

	private static final byte[] DECODE = new byte[128];

	static {
		for (int i = 0; i < DECODE.length; i++) {
			DECODE[i] = -1;
		}
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < alphabet.length(); i++) {
			DECODE[alphabet.charAt(i)] = (byte) i;
		}
	}

	public static byte[] decode(String s) {
		if (s == null) {
			return new byte[0];
		}
		byte[] out = new byte[s.length() * 3 / 4 + 3];
		int n = 0;
		int acc = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') {
				break;
			}
			if (c >= 128 || DECODE[c] < 0) {
				continue;
			}
			// acc is never masked. Older bits shift out of the int, but each byte reads only the 8
			// bits just above the remaining count. "TWE=" gives 77 then 97, and the 2 leftover
			// bits are dropped.
			acc = (acc << 6) | DECODE[c];
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out[n++] = (byte) ((acc >> bits) & 0xff);
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
