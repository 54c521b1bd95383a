/*
 * Contract that every backend used by FileStorageManager fulfils. It covers directory creation and
 * deletion, file creation from text, Storable, Bitmap or bytes, and whole-file encryption. It also
 * covers reading, appending, listing, lookup, rename and size. Names are directory and file names
 * that each implementation resolves against its own root, as ExternalStorage does by joining them
 * onto the external storage directory. Each implementation also holds a SimpleStorage engine set
 * through setSimpleStorage. FileStorageManager binds that engine right after creating or receiving
 * the backend, before any file operation.
 */
package cn.com.talletia.android.filestorage;

import android.graphics.Bitmap;

import cn.com.talletia.android.filestorage.helpers.OrderType;
import cn.com.talletia.android.filestorage.helpers.SizeUnit;

import java.io.File;
import java.util.List;

/**
 * 文件操作接口
 *
 */
public interface Storage {

    ///////////////////////////////////////////////////////////////////////////
    // Create Delete Judge
    ///////////////////////////////////////////////////////////////////////////


    /**
     *
     * @return 获取存储类型
     */
    SimpleStorage.StorageType getStorageType();

    ///////////////////////////////////////////////////////////////////////////
    // Directory
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 创建目录
     * @param name 目录名
     * @return true为正常成功，false为失败
     */
    boolean createDirectory(String name);

    /**
     * 创建文件目录
     * @param name 文件夹或者文件的名称
     * @param isForceCreate 是否强制创建新目录，如果不是，当目录文件存在的时候，返回false
     * @return 成功true，false 失败
     */
    boolean createDirectory(String name, boolean isForceCreate);

    /**
     * 删除目录
     * @param name 目录文件名字
     * @return true为正常删除，false为失败
     */
    boolean deleteDirectory(String name);

    /**
     * 是否存在目录
     * @param name 目录名字
     * @return true为存在，false为为失败
     */
    boolean isDirectoryExists(String name);

    ///////////////////////////////////////////////////////////////////////////
    // File - Create
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 以值对存储的文件方式创建文件，String
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param content 文件内容
     * @return true为正常创建，false为失败
     */
    boolean createFile(String directoryName, String fileName, String content);

    /**
     * 值对创建String文件，使用Storageable接口
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param storeable 使用Storeable存储文件
     * @see Storable
     * @return true为正常创建，false为失败
     */
    boolean createFile(String directoryName, String fileName, Storable storeable);

    /**
     * 使用图片文件流创建图片文件
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param bitmap 图片文件流
     * @return true为创建成功 false 为失败
     */
    boolean createFile(String directoryName, String fileName, Bitmap bitmap);

    /**
     * 使用字节码创建文件文件
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param content 文件
     * @return true为创建成功 false 为失败
     */
    boolean createFile(String directoryName, String fileName, byte[] content);


    ///////////////////////////////////////////////////////////////////////////
    // File - Create (encrypt or decrypt)
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 文件加密
     * @param srcFile 要加密的文件
     * @param destFile 加密后的文件
     * @return 是否成功
     */
    boolean encryptFile(File srcFile, File destFile);

    /**
     * 文件解密
     * @param srcFile 要解密的文件
     * @param destFile 解密后的文件
     * @return 是否成功
     */
    boolean decryptFile(File srcFile, File destFile);

    ///////////////////////////////////////////////////////////////////////////
    // File - delete
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 删除文件
     * @param directoryName 文件路径
     * @param fileName 文件名
     * @return true为删除成功 false 为失败
     */
    boolean deleteFile(String directoryName, String fileName);

    /**
     * 是否存在文件
     * @param directoryName 文件路径名
     * @param fileName 文件名
     * @return 存在 true 不存在 false
     */
    boolean isFileExist(String directoryName, String fileName);

    ///////////////////////////////////////////////////////////////////////////
    // File - Read and write
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 读取文件字节码，使用与外部交互，如流传输上传等
     * @param directoryName 文件路径名
     * @param fileName 文件名字
     * @return 字节码
     */
    byte[] readFile(String directoryName, String fileName);

    /**
     * 读取文本文件内容
     * @param directoryName 文件路径名
     * @param fileName 文件名字
     * @return 内容
     */
    String readTextFile(String directoryName, String fileName);

    /**
     * byte[]内容追加 进文件中
     * @param directoryName 文件路径名
     * @param fileName 文件名称
     * @param content byte[]内容
     */
    void appendFile(String directoryName, String fileName, byte[] content);


    ///////////////////////////////////////////////////////////////////////////
    // File - Read and write (String)
    ///////////////////////////////////////////////////////////////////////////

    /**
     * String内容追加 进文件中
     * @param directoryName 文件路径名
     * @param fileName 文件名称
     * @param content String内容
     */
    void appendFile(String directoryName, String fileName, String content);


    ///////////////////////////////////////////////////////////////////////////
    // File - Directory
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 得到目录下的文件（排除所有文件目录 只得到文件）
     * @param directoryName 目录名字
     * @return List<File> 文件列表
     */
    List<File> getNestedFiles(String directoryName);

    /**
     * 得到目录下文件
     * @param directoryName 目录
     * @param orderType 重列
     * @return List<File> 文件列表
     */
    List<File> getFiles(String directoryName, OrderType orderType);


    /**
     * 得到文件
     * @param directoryName  目录
     * @param regEx 正则表达式
     * @return List<File> 文件列表
     */
    List<File> getFiles(String directoryName, String regEx);

    /**
     * 得到一个文件
     * @param name 文件名
     * @return File 文件
     */
    File getFile(String name);

    /**
     * 得到一个文件
     * @param directoryName 目录名称
     * @param fileName 文件名称
     * @return File 文件
     */
    File getFile(String directoryName, String fileName);

    ///////////////////////////////////////////////////////////////////////////
    // File - Rename and size
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 文件重命名
     * @param file 文件
     * @param newName 新文件名字
     */

    void rename(File file, String newName);

    /**
     * 文件大小
     * @param file 文件
     * @param sizeUnit 规定大小
     * @return double 文件大小
     */
    double getSize(File file, SizeUnit sizeUnit);

    ///////////////////////////////////////////////////////////////////////////
    // Simple storage caller
    ///////////////////////////////////////////////////////////////////////////

    void setSimpleStorage(SimpleStorage simpleStorage);

    /**
     * Returns the engine last passed to setSimpleStorage. FileStorageManager later changes that
     * same engine object through updateConfiguration and resetConfiguration. An implementation
     * that consults this engine therefore sees configuration changes made after binding without
     * being bound again.
     */
    SimpleStorage getSimpleStorage();

}
