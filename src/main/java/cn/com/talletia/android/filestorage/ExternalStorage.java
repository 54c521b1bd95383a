/*
 * Disk storage rooted at the device's shared external storage directory. It reports EXTERNAL as
 * its type and answers writability from the media state. It implements the two buildPath hooks of
 * AbstractDiskStorage by joining the given names onto the external root.
 */
package cn.com.talletia.android.filestorage;

import android.os.Environment;

import java.io.File;

/**
 * The constructor is package-private, so only code in this package can create instances.
 */
public class ExternalStorage extends AbstractDiskStorage {

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    ExternalStorage() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public SimpleStorage.StorageType getStorageType() {
        return SimpleStorage.StorageType.EXTERNAL;
    }

    public boolean isWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or removed media returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String buildPath(String name) {
        // The root is read on every call rather than cached, so each path reflects the current
        // external storage directory.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // For name "logs" the result is the root, a separator, then "logs".
        return path + File.separator + name;
    }

    @Override
    protected String buildPath(String directoryName, String fileName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Names are joined as given with no checks, so a directoryName such as "a/b" yields the
        // nested path root/a/b/fileName.
        return path + File.separator + directoryName + File.separator + fileName;
    }

}
