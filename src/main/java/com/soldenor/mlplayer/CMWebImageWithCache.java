/*
 * Adds an in-memory Hashtable cache, keyed by URL, on top of CMWebImage's fetch-to-file download.
 * A bitmap is decoded from the downloaded file once and then served from memory until clear
 * recycles the whole cache.
 */
package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.soldenor.mlplayer.business.CMWebImage;
import com.soldenor.mlplayer.business.IMCommon;

import java.util.Enumeration;
import java.util.Hashtable;

public class CMWebImageWithCache extends CMWebImage {
	
	private Hashtable<String, Bitmap> mImageCache = new Hashtable<String, Bitmap>();
	
	public CMWebImageWithCache(IMCommon.IMGetImageListener pListener) {
		super(pListener);
	}

	public Bitmap getBitmap(String url) {
		return getBitmap(url, null);
	}

	/**
	 * On a cache hit the cached bitmap is returned. On a miss GetFromUrl(0, url) is tried, and if
	 * it succeeds the file at GetFilePath is decoded. Only a non-null decode is cached and
	 * returned; otherwise def comes back.
	 */
	public synchronized Bitmap getBitmap(String url, Bitmap def) {
		if (url == null || url.length() == 0)
			return(def);

		if(mImageCache.containsKey(url))
		{
			def = mImageCache.get(url);
			return(def);
		}

		if (GetFromUrl(0, url))
		{
			String spath = GetFilePath(url);
			Bitmap bmp = BitmapFactory.decodeFile(spath);
			if (bmp != null) {
				mImageCache.put(url, bmp);
				def = bmp;
			}
		}
		return (def);
	}

	/**
	 * Recycles every cached bitmap before emptying the map, so bitmaps handed out earlier must not
	 * be drawn after this call.
	 */
	synchronized void clear() {
		Enumeration<Bitmap> bmps = mImageCache.elements();
		while (bmps.hasMoreElements()) {
			Bitmap bmp = bmps.nextElement();
			bmp.recycle();
		}
		mImageCache.clear();
	}

}
