/*
 * Implements the Storage file operations on java.io.File and leaves the mapping from names to
 * absolute paths to subclasses through buildPath. Every whole-file write and read goes through
 * encrypt. encrypt runs AES in CBC mode with PKCS5 padding, using the key and IV from the
 * configuration of the attached SimpleStorage, and returns the bytes unchanged when that
 * configuration is absent or not encrypted. So if setSimpleStorage has not been called, files are
 * written as plain bytes, and a file written under one setting must be read under the same
 * setting.
 */
package cn.com.talletia.android.filestorage;

import android.graphics.Bitmap;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.filestorage.helpers.OrderType;
import cn.com.talletia.android.filestorage.helpers.SizeUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 磁盘存储的公共实现：路径由子类按存储位置构造；存储配置为加密时，文件内容以AES加密写入、读取时解密。
 */
public abstract class AbstractDiskStorage implements Storage {

    private static final String TAG = AbstractDiskStorage.class.getSimpleName();

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Source of the configuration; while it is null, no encryption is applied.
     */
    protected SimpleStorage simpleStorage;

    @Override
    public abstract SimpleStorage.StorageType getStorageType();

    protected abstract String buildPath(String name);

    protected abstract String buildPath(String directoryName, String fileName);

    @Override
    public void setSimpleStorage(SimpleStorage simpleStorage) {
        this.simpleStorage = simpleStorage;
    }

    @Override
    public SimpleStorage getSimpleStorage() {
        return simpleStorage;
    }

    // ---------------------------------------------------------------- directory

    @Override
    public boolean createDirectory(String name) {
        File dir = new File(buildPath(name));
        // Returns true when the directory already exists, so repeated calls succeed.
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public boolean createDirectory(String name, boolean isForceCreate) {
        File dir = new File(buildPath(name));
        // With isForceCreate, existing content is deleted first, leaving an empty directory; a
        // plain file at that path is deleted as well.
        if (isForceCreate && dir.exists()) {
            deleteRecursive(dir);
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public boolean deleteDirectory(String name) {
        File dir = new File(buildPath(name));
        // deleteRecursive reports only whether the top directory itself was removed; a child that
        // cannot be deleted makes that final delete fail.
        return !dir.exists() || deleteRecursive(dir);
    }

    @Override
    public boolean isDirectoryExists(String name) {
        return new File(buildPath(name)).isDirectory();
    }

    // ---------------------------------------------------------------- create

    @Override
    public boolean createFile(String directoryName, String fileName, String content) {
        if (content == null) {
            return false;
        }
        try {
            // Text is encoded as UTF-8 before any encryption.
            return createFile(directoryName, fileName, content.getBytes("UTF-8"));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean createFile(String directoryName, String fileName, Storable storeable) {
        // A null Storable gives false without touching the disk.
        return storeable != null && createFile(directoryName, fileName, storeable.getBytes());
    }

    @Override
    public boolean createFile(String directoryName, String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; the whole image is held in
        // memory before writing.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return createFile(directoryName, fileName, stream.toByteArray());
    }

    @Override
    public boolean createFile(String directoryName, String fileName, byte[] content) {
        if (content == null) {
            return false;
        }
        try {
            File file = new File(buildPath(directoryName, fileName));
            // Replaces any existing file. With encryption on, 15 plain bytes become 16 bytes on
            // disk and 16 become 32, because PKCS5 always adds between 1 and 16 bytes of padding.
            byte[] data = encrypt(content, Cipher.ENCRYPT_MODE);
            writeBytes(file, data, false);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "createFile error: " + fileName, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- encrypt / decrypt file

    @Override
    public boolean encryptFile(File srcFile, File destFile) {
        return transformFile(srcFile, destFile, Cipher.ENCRYPT_MODE);
    }

    @Override
    public boolean decryptFile(File srcFile, File destFile) {
        return transformFile(srcFile, destFile, Cipher.DECRYPT_MODE);
    }

    private boolean transformFile(File srcFile, File destFile, int mode) {
        SimpleStorageConfiguration cfg = getConfiguration();
        // These explicit conversions run only when encryption is configured; otherwise they return
        // false without creating destFile.
        if (cfg == null || !cfg.isEncrypted() || srcFile == null || destFile == null || !srcFile.isFile()) {
            return false;
        }
        try {
            byte[] data = readBytes(srcFile);
            // The whole source is loaded into memory, and srcFile and destFile may be the same
            // file because reading finishes before writing starts.
            writeBytes(destFile, doCipher(cfg, data, mode), false);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "transformFile error: " + srcFile, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- delete / exist

    @Override
    public boolean deleteFile(String directoryName, String fileName) {
        File file = new File(buildPath(directoryName, fileName));
        // A missing file counts as deleted; a directory at this path is deleted only if it is
        // empty, as File.delete allows.
        return !file.exists() || file.delete();
    }

    @Override
    public boolean isFileExist(String directoryName, String fileName) {
        // Uses isFile, so a directory with this name reports false.
        return new File(buildPath(directoryName, fileName)).isFile();
    }

    // ---------------------------------------------------------------- read / write

    @Override
    public byte[] readFile(String directoryName, String fileName) {
        File file = new File(buildPath(directoryName, fileName));
        if (!file.isFile()) {
            return null;
        }
        try {
            // Decrypts with the current configuration; a wrong key, or a plain file read with
            // encryption on, can fail the padding check, which is logged and gives null.
            return encrypt(readBytes(file), Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            Log.w(TAG, "readFile error: " + fileName, e);
            return null;
        }
    }

    @Override
    public String readTextFile(String directoryName, String fileName) {
        byte[] data = readFile(directoryName, fileName);
        if (data == null) {
            return null;
        }
        try {
            // Bytes are decoded as UTF-8, matching createFile(String).
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void appendFile(String directoryName, String fileName, byte[] content) {
        if (content == null) {
            return;
        }
        try {
            File file = new File(buildPath(directoryName, fileName));
            SimpleStorageConfiguration cfg = getConfiguration();
            // With 10 stored plain bytes and 5 appended, the 15 bytes are re-encrypted into a
            // single 16-byte file, so each append costs a full read and rewrite.
            if (cfg != null && cfg.isEncrypted()) {
                // 加密内容无法直接追加：解密后拼接再整体加密写回
                byte[] old = file.isFile() ? doCipher(cfg, readBytes(file), Cipher.DECRYPT_MODE) : new byte[0];
                byte[] all = new byte[old.length + content.length];
                System.arraycopy(old, 0, all, 0, old.length);
                System.arraycopy(content, 0, all, old.length, content.length);
                writeBytes(file, doCipher(cfg, all, Cipher.ENCRYPT_MODE), false);
            } else {
                // Unencrypted content is appended in place, and the file is created if needed.
                writeBytes(file, content, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "appendFile error: " + fileName, e);
        }
    }

    @Override
    public void appendFile(String directoryName, String fileName, String content) {
        if (content == null) {
            return;
        }
        try {
            appendFile(directoryName, fileName, content.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "appendFile error: " + fileName, e);
        }
    }

    // ---------------------------------------------------------------- list

    @Override
    public List<File> getNestedFiles(String directoryName) {
        // Only regular files are collected, at any depth; a missing directory gives an empty list.
        List<File> out = new ArrayList<File>();
        collectFiles(new File(buildPath(directoryName)), out);
        return out;
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and that branch then ends
        // without a message.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collectFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }

    @Override
    public List<File> getFiles(String directoryName, OrderType orderType) {
        // Lists top-level entries only, directories included; the list stays unsorted when
        // orderType is null.
        List<File> out = listFiles(directoryName);
        if (orderType != null) {
            Collections.sort(out, orderType.getComparator());
        }
        return out;
    }

    @Override
    public List<File> getFiles(String directoryName, String regEx) {
        List<File> out = new ArrayList<File>();
        Pattern pattern = regEx == null ? null : Pattern.compile(regEx);
        for (File f : listFiles(directoryName)) {
            // matches needs the whole name to fit, so \d+\.log accepts 12.log but not a12.log; a
            // null pattern accepts everything.
            if (pattern == null || pattern.matcher(f.getName()).matches()) {
                out.add(f);
            }
        }
        return out;
    }

    private List<File> listFiles(String directoryName) {
        List<File> out = new ArrayList<File>();
        File[] files = new File(buildPath(directoryName)).listFiles();
        if (files != null) {
            Collections.addAll(out, files);
        }
        return out;
    }

    @Override
    public File getFile(String name) {
        return new File(buildPath(name));
    }

    @Override
    public File getFile(String directoryName, String fileName) {
        return new File(buildPath(directoryName, fileName));
    }

    // ---------------------------------------------------------------- rename / size

    @Override
    public void rename(File file, String newName) {
        if (file == null || newName == null) {
            return;
        }
        // The new name stays in the same parent directory; a failure is only logged.
        File dest = new File(file.getParentFile(), newName);
        if (!file.renameTo(dest)) {
            Log.w(TAG, "rename failed: " + file + " -> " + newName);
        }
    }

    @Override
    public double getSize(File file, SizeUnit sizeUnit) {
        if (file == null || !file.exists()) {
            return 0;
        }
        long length = file.isDirectory() ? directorySize(file) : file.length();
        // Bytes are divided by the unit's inBytes value, so 2048 bytes in a unit of 1024 give 2.0;
        // a null unit gives plain bytes and a missing file gives 0.
        return (double) length / (double) (sizeUnit == null ? 1L : sizeUnit.inBytes());
    }

    private static long directorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Adds up regular file lengths recursively; directory entries themselves add
                // nothing.
                size += f.isDirectory() ? directorySize(f) : f.length();
            }
        }
        return size;
    }

    // ---------------------------------------------------------------- helpers

    protected SimpleStorageConfiguration getConfiguration() {
        return simpleStorage == null ? null : simpleStorage.getConfiguration();
    }

    /**
     * 按配置加密/解密内容，不加密时原样返回
     */
    protected byte[] encrypt(byte[] content, int mode) throws Exception {
        SimpleStorageConfiguration cfg = getConfiguration();
        // mode picks the direction, so readFile passes DECRYPT_MODE here; without encryption the
        // same array is returned, not a copy.
        if (cfg == null || !cfg.isEncrypted()) {
            return content;
        }
        return doCipher(cfg, content, mode);
    }

    private static byte[] doCipher(SimpleStorageConfiguration cfg, byte[] content, int mode) throws Exception {
        // A new Cipher is built on each call, so no cipher state is shared between threads.
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(cfg.getSecretKey(), "AES"), new IvParameterSpec(cfg.getIvParameter()));
        return cipher.doFinal(content);
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks until the end of the stream, so the whole file ends up in
            // memory.
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    private static void writeBytes(File file, byte[] data, boolean append) throws IOException {
        File parent = file.getParentFile();
        // Missing parent directories are created, and a failure becomes an IOException, so callers
        // return false or log it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can not create directory: " + parent);
        }
        // With append false, the file is truncated before writing.
        OutputStream os = new FileOutputStream(file, append);
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children are deleted first because File.delete cannot remove a directory that is not
        // empty.
        return file.delete();
    }
}
