/*
 * Sets up process-wide services when the app starts and tears them down again in onTerminate. The
 * static block loads the native libraries as soon as the class loads. onCreate links CMGlobal to
 * this instance and then prepares the image loader, Smack, the ORMLite database helper used by
 * XmppConnection, and a receiver for connectivity changes.
 */
package com.soldenor.mlplayer;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.NetWorkReceiver;

import java.io.File;

import org.jivesoftware.smack.SmackAndroid;

public class CMMPlayer extends Application {
	static {
		// this is required to load native libs
		System.loadLibrary("SDL2");
		System.loadLibrary("mlplayer-jni");
	}
	
	public CMGlobal mGlobal;
    private NetWorkReceiver mNetWorkReceiver;

	@Override
	public void onCreate() {

		super.onCreate();
		// Assigned before the CMGlobal constructor and moveDownloadDir run, so anything they read
		// through CMGlobal.mApp sees this instance.
		CMGlobal.mApp = this;
		mGlobal = new CMGlobal();
		CMGlobal.moveDownloadDir();
		
		
		int memCacheSize;
        // One eighth of the maximum heap in bytes; for example, a 256 MB limit gives a 32 MB
        // memory cache.
        int memClass = (int) Runtime.getRuntime().maxMemory();
        memCacheSize = memClass / 8;
        // The disk cache has no size limit and names files by MD5. LIFO ordering loads the most
        // recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCache(new UnlimitedDiscCache(new File(FileUtils.getImageCacheDir())))
                .memoryCacheSize(memCacheSize)
                .memoryCache(new LruMemoryCache(memCacheSize))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for releaes app
                .build();

        ImageLoader.getInstance().init(config);
        L.disableLogging();
        SmackAndroid.init(this);

      //获得DatabaseHelper
        DatabaseHelper helper =
                OpenHelperManager.getHelper(this, DatabaseHelper.class);

        XmppConnection.getInstance().setHelper(helper);
       
        
        // Kept in a field so that onTerminate can unregister the same receiver.
        mNetWorkReceiver = new NetWorkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetWorkReceiver, filter);
	}

	@Override
	public void onTerminate() {
		mGlobal = null;

        OpenHelperManager.releaseHelper();

        XmppConnection.getInstance().closeConnection();

        if (mNetWorkReceiver != null) {
            unregisterReceiver(mNetWorkReceiver);
        }

		super.onTerminate();
	}
}
