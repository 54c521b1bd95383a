/*
 * Resolves storage names to absolute paths under the app's private files directory for
 * AbstractDiskStorage, and reports the INTERNAL type. Instances can be built only inside this
 * package, normally by SimpleStorage.getInternalStorage, which also links them to their engine.
 */
package cn.com.talletia.android.filestorage;

import android.content.Context;

import java.io.File;

/**
 * 应用内部存储（files 目录）
 */
public class InternalStorage extends AbstractDiskStorage {

    private final Context context;

    InternalStorage(Context context) {
        this.context = context;
    }

    @Override
    public SimpleStorage.StorageType getStorageType() {
        return SimpleStorage.StorageType.INTERNAL;
    }

    @Override
    protected String buildPath(String name) {
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    @Override
    protected String buildPath(String directoryName, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + directoryName + File.separator + fileName;
    }
}
