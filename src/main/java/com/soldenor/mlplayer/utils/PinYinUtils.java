/*
 * Passes each Chinese character of a string through an ICU transliterator one char at a time and
 * keeps every other char, lower-cased. getPinYin appends whole syllables and getPinYinHeadChar
 * only their first letters. The transliterator is built once on first use and shared, and the
 * synchronized method keeps calls from different threads from using it at the same time.
 */
package com.soldenor.mlplayer.utils;

import android.icu.text.Transliterator;

/**
 * Lower-case pinyin of Chinese names, for searching groups by pinyin or by initials.
 * Characters that are not Chinese are kept (lower-cased).
 */
public class PinYinUtils {

	private static Transliterator sHanToLatin;

	private static synchronized String charToPinYin(char c) {
		if (sHanToLatin == null) {
			// Han-Latin gives pinyin with tone marks, Latin-ASCII strips the marks and Lower
			// lower-cases, so "学" becomes "xue".
			sHanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return sHanToLatin.transliterate(String.valueOf(c)).trim();
	}

	private static boolean isChinese(char c) {
		Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
		// Only the main, extension A and compatibility blocks count. Chars from other blocks,
		// surrogate halves among them, are kept and only lower-cased.
		return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
	}

	/**
	 * Full pinyin without spaces or tones, e.g. "学习群" gives "xuexiqun".
	 */
	public static String getPinYin(String src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (isChinese(c)) {
				sb.append(charToPinYin(c));
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * First letter of each Chinese character's pinyin, e.g. "学习群" gives "xxq".
	 */
	public static String getPinYinHeadChar(String src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (isChinese(c)) {
				String py = charToPinYin(c);
				// An empty transliteration adds nothing, so the result can be shorter than the
				// input.
				if (py.length() > 0) {
					sb.append(py.charAt(0));
				}
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
