/*
 * Picks a viewer MIME type by checking the lower-cased file name against string-array resources in
 * order, and builds an ACTION_VIEW intent for the first list that matches. ENDINGS and TYPES are
 * parallel arrays: the list at index i gives the type at the same index, so both must change
 * together. An ending found in two lists takes the type of the earlier one.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.talletia.app.zel.R;

import java.io.File;

/**
 * Builds the intent that opens a downloaded file with a viewer app, choosing the MIME type
 * from the file ending lists in R.array.fileEnding*.
 */
public class FileOpenUtils {

	private static final int[] ENDINGS = {
			R.array.fileEndingImage, R.array.fileEndingWebText, R.array.fileEndingPackage,
			R.array.fileEndingAudio, R.array.fileEndingVideo, R.array.fileEndingText,
			R.array.fileEndingPdf, R.array.fileEndingWord, R.array.fileEndingExcel,
			R.array.fileEndingPPT };

	private static final String[] TYPES = {
			"image/*", "text/html", "application/vnd.android.package-archive",
			"audio/*", "video/*", "text/plain",
			"application/pdf", "application/msword", "application/vnd.ms-excel",
			"application/vnd.ms-powerpoint" };

	/**
	 * Returns null when the file is missing or its ending is in none of the lists.
	 */
	public static Intent openFileIntent(File file, Context context) {
		if (file == null || !file.exists() || context == null) {
			return null;
		}
		String name = file.getName().toLowerCase();
		for (int i = 0; i < ENDINGS.length; i++) {
			// The resource arrays are read again for each index on every call. The name is
			// lower-cased above and each ending inside the check, so matching ignores case.
			if (checkEndsWithInStringArray(name, context.getResources().getStringArray(ENDINGS[i]))) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Index 2 is the package list, and its intent gets only data and type, without the
				// default category the other types get.
				if (i == 2) {
					intent.setDataAndType(Uri.fromFile(file), TYPES[i]);
				} else {
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Indexes 3 and 4, audio and video, also get the "oneshot" and "configchange"
					// extras, both set to 0.
					if (i == 3 || i == 4) {
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
					}
					intent.setDataAndType(Uri.fromFile(file), TYPES[i]);
				}
				return intent;
			}
		}
		return null;
	}

	private static boolean checkEndsWithInStringArray(String name, String[] endings) {
		if (endings == null) {
			return false;
		}
		for (String ending : endings) {
			// Null and empty endings are skipped, because endsWith with an empty string would
			// match every name.
			if (ending != null && ending.length() > 0 && name.endsWith(ending.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
