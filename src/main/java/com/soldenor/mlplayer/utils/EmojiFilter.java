/*
 * Tests each UTF-16 char of a string against a list of allowed chars in isNotEmojiCharacter, and
 * stops with true at the first char that fails.
 */
package com.soldenor.mlplayer.utils;

/**
 * Tells whether a text holds emoji (or other characters outside the ones group names may use).
 */
public class EmojiFilter {

	/**
	 * True when any code point of source is not a plain character (see isEmojiCharacter).
	 */
	public static boolean containsEmoji(String source) {
		// Null or empty text has nothing to reject, so it counts as free of emoji.
		if (source == null || source.length() == 0) {
			return false;
		}
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char c = source.charAt(i);
			if (!isNotEmojiCharacter(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain characters: controls used in text, the BMP outside the surrogate range and
	 * the private-use area. A surrogate half (astral emoji) or a symbol in the emoji blocks fails.
	 */
	private static boolean isNotEmojiCharacter(char c) {
		if (c == 0x0 || c == 0x9 || c == 0xA || c == 0xD) {
			return true;
		}
		// These blocks lie inside the range allowed at the end, so they must be turned down before
		// that final test.
		if (c >= 0x2600 && c <= 0x27BF) {
			// Miscellaneous symbols and dingbats, drawn as emoji on phones
			return false;
		}
		if (c >= 0x2B00 && c <= 0x2BFF) {
			return false;
		}
		if (c == 0x200D || c == 0x20E3 || (c >= 0xFE00 && c <= 0xFE0F)) {
			// joiners, keycap and variation selectors only appear inside emoji
			return false;
		}
		// Whatever is left passes only as a printable char below the surrogates or in
		// 0xE000..0xFFFD, so a surrogate half, and with it every char outside the BMP, gives
		// false.
		return (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
	}
}
