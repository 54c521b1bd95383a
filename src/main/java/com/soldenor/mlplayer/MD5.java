/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 upper-case hex characters.
 */
package com.soldenor.mlplayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string as 32 upper-case hex digits (used for temp file names).
 */
public class MD5 {

	/**
	 * Index table: a nibble value 0 to 15 picks its hex character.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public MD5() {
	}

	/**
	 * The digest of the UTF-8 bytes of inbuf; null is treated as "".
	 */
	public String getMD5ofStr(String inbuf) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((inbuf == null ? "" : inbuf).getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Bytes are signed, so the shift sign-extends and the mask is needed. For example,
				// 0xA5 is -91; shifted right by 4 it is -6, and masked it is 10, giving 'A'; the
				// low nibble gives '5'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5 and UTF-8, so these branches only turn checked
			// exceptions into unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
