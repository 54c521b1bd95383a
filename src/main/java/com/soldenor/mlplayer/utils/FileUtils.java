/*
 * Finds the app's cache root and the image and update folders below it, creates each folder when
 * it is asked for, and returns absolute paths. It also holds recursive delete, asset copying and
 * size formatting. Every folder getter goes through getStorageDir, so all of them share one root
 * and check it again on each call. The root needs CMGlobal.mApp to be set and otherwise falls back
 * to the JVM temp folder.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.soldenor.mlplayer.CMGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Where the app keeps its cached files, and the file helpers the screens share.
 * Everything under getStorageDir() is cache: "clear cache" deletes the whole folder.
 */
public class FileUtils {

	private static final String STORAGE_DIR = "mlplayer";
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String APP_UPDATE_DIR = "update";

	/**
	 * The app's cache root: the external cache dir when there is one, else the internal one.
	 * The folder is created when missing.
	 */
	public static String getStorageDir() {
		Context context = CMGlobal.mApp;
		File base = null;
		if (context != null) {
			try {
				// getExternalCacheDir can return null when external storage is not available. A
				// null here and an exception both fall back to the internal cache dir.
				base = context.getExternalCacheDir();
			} catch (Exception e) {
				base = null;
			}
			if (base == null) {
				base = context.getCacheDir();
			}
		} else {
			// Without an application context (CMGlobal.mApp still null), the root goes under the
			// java.io.tmpdir system property.
			base = new File(System.getProperty("java.io.tmpdir"));
		}
		return makeDir(new File(base, STORAGE_DIR));
	}

	/** Disc cache of the image loader (see CMMPlayer). */
	public static String getImageCacheDir() {
		return makeDir(new File(getStorageDir(), IMAGE_CACHE_DIR));
	}

	/** Files fetched by the download service (apps of the tools page, update packages). */
	public static String getAppUpdateDir() {
		return makeDir(new File(getStorageDir(), APP_UPDATE_DIR));
	}

	private static String makeDir(File dir) {
		if (!dir.exists()) {
			// The result of mkdirs is not read, so the path is returned whether or not the folder
			// could be made.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children are deleted first because File.delete removes only an empty folder. listFiles
		// gives null on an I/O error, and the folder itself is still tried after that.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Copies the asset folder assetDir (recursively) into destDir, creating folders as needed.
	 * An asset path that lists no children is copied as a file.
	 */
	public static void CopyAssetsTo(AssetManager assets, String assetDir, String destDir) throws IOException {
		// AssetManager.list gives an empty array for a plain file, and that is how a file is told
		// apart from a folder here.
		String[] names = assets.list(assetDir);
		File dest = new File(destDir);
		if (names == null || names.length == 0) {
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			copyStream(assets.open(assetDir), dest);
			return;
		}
		if (!dest.exists()) {
			dest.mkdirs();
		}
		for (String name : names) {
			// An empty assetDir is the assets root, so its children are named without a leading
			// slash: "Scripts", not "/Scripts".
			String src = assetDir.length() == 0 ? name : assetDir + "/" + name;
			// Each child is listed again to learn whether it is a folder. An asset folder with no
			// entries also lists nothing, so it takes the file branch.
			String[] sub = assets.list(src);
			if (sub != null && sub.length > 0) {
				CopyAssetsTo(assets, src, destDir + "/" + name);
			} else {
				copyStream(assets.open(src), new File(dest, name));
			}
		}
	}

	private static void copyStream(InputStream in, File out) throws IOException {
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, and the > 0 test also stops on a read of 0
			// bytes.
			while ((n = in.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		} finally {
			// Both streams are closed here, so the input stream passed in is owned by this method
			// even when writing fails.
			os.close();
			in.close();
		}
	}

	/**
	 * A byte count for display: "512B", "1.50K", "2.25M", "1.00G".
	 */
	public static String FormetFileSize(long size) {
		// Each unit step is a factor of 1024. For example, 1536 is at least 1024 and below
		// 1048576, so it gives 1536/1024 = 1.5, shown as "1.50K". Sizes below 1024, including 0
		// and negative ones, print as raw bytes such as "0B". DecimalFormat follows the default
		// locale, so the separator can be a comma.
		DecimalFormat df = new DecimalFormat("#0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format((double) size / 1024) + "K";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format((double) size / (1024L * 1024)) + "M";
		}
		// There is no unit above G, so 2 TiB prints as "2048.00G".
		return df.format((double) size / (1024L * 1024 * 1024)) + "G";
	}
}
