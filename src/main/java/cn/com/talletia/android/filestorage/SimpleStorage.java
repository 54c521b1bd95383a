/*
 * Creates ExternalStorage and InternalStorage instances, each linked back to this engine through
 * setSimpleStorage, and keeps the one encryption configuration they share. The configuration is
 * never null, because the constructor and both mutators fall back to a default unencrypted one.
 */
package cn.com.talletia.android.filestorage;

import android.content.Context;
import android.os.Environment;

/**
 * 存储引擎：提供外部/内部存储，并持有当前的存储配置（是否加密）
 */
public class SimpleStorage {

    public enum StorageType {
        INTERNAL, EXTERNAL
    }

    private SimpleStorageConfiguration configuration;

    public SimpleStorage() {
        resetConfiguration();
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount also returns false.
     */
    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each call makes a new storage object; nothing is cached here.
     */
    public Storage getExternalStorage() {
        ExternalStorage storage = new ExternalStorage();
        storage.setSimpleStorage(this);
        return storage;
    }

    public Storage getInternalStorage(Context context) {
        InternalStorage storage = new InternalStorage(context);
        storage.setSimpleStorage(this);
        return storage;
    }

    public SimpleStorageConfiguration getConfiguration() {
        return configuration;
    }

    public void updateConfiguration(SimpleStorageConfiguration configuration) {
        // Null restores the default instead of clearing the field, which keeps getConfiguration
        // non-null.
        this.configuration = configuration == null ? new SimpleStorageConfiguration.Builder().build() : configuration;
    }

    /**
     * 恢复默认配置（不加密）
     */
    public void resetConfiguration() {
        this.configuration = new SimpleStorageConfiguration.Builder().build();
    }
}
