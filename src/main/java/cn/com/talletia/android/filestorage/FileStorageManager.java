/*
 * Front end for file operations. It obtains a Storage backend, binds it to a new SimpleStorage
 * engine and, in encrypted mode, installs a content-encryption configuration on that engine. Every
 * constructor calls an initMStorage method first. Where a crypto flag or key is given, it calls
 * configCrypto afterwards, so the configuration lands on the engine already bound to mStorage.
 * Most public methods delegate to mStorage unchanged; encryptStringToFile and
 * decryptStringFromFile instead pass text through the static Encrypt helper. The static helpers at
 * the end write a log file at the external storage root without using any instance.
 */
package cn.com.talletia.android.filestorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import cn.com.talletia.android.filestorage.helpers.OrderType;
import cn.com.talletia.android.filestorage.helpers.SizeUnit;
import cn.com.talletia.crypto.encdec.Encrypt;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * 除无加密模式下提供文件操作管理功能 对外提供文件接口
 *
 */
public class FileStorageManager {
    /**
     * 加密标识
     */
    private boolean cryptoFlag = false;
    /**
     * 安全密钥
     */
    private String secretKey = null;

    /**
     * 默认安全密钥
     */
    private static final String DEF_SEC_KEY = "change_me_16byte";

    /**
     * AES-128要求初试化向量是16个字节
     */
    private static final String IVX = "abcdefghijklmnop";

    /**
     * The backend that every instance method goes through. It is either chosen by
     * initMStorage(Context) or supplied by the caller.
     */
    private Storage mStorage;
    /**
     * 配置实体，用于加密模式时密钥与文件偏移量的设置
     * 在初始化阶段完成
     */
    private SimpleStorageConfiguration configuration;

    /**
     * 文件存储引擎 核心引擎
     */
    private SimpleStorage simpleStorage;

    /**
     * 构造器
     * <p>外部存储可写时优先使用，不加密
     * @param context Context
     */
    public FileStorageManager(Context context) {
        // This constructor never calls configCrypto, so cryptoFlag stays false and no encryption
        // configuration is installed.
        initMStorage(context);
        mStorage.setSimpleStorage(simpleStorage);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 构造器 自定义file操作项
     * @param context Context
     * @param mStorage 文件操作项
     * @param secretKey 密钥key
     * @param cryptoFlag 是否加密存储
     */
    public FileStorageManager(Context context, Storage mStorage, String secretKey, boolean cryptoFlag) {
        // The flag and key must be stored before configCrypto runs, because it reads both fields.
        this.cryptoFlag = cryptoFlag;
        this.mStorage = mStorage;
        this.secretKey = secretKey;
        // The supplied Storage is used as is; the external-or-internal choice applies only to
        // constructors that do not take one.
        initMStorage(context, mStorage);
        configCrypto();
    }

    /**
     * 构造器 加密模式 配置密钥 自定义密钥
     *
     * 内部SDcard路径优先获取
     * @param context 上下文
     * @param secretKey 密钥key
     * @param cryptoFlag 是否加密存储
     */
    public FileStorageManager(Context context, String secretKey, boolean cryptoFlag) {
        this.cryptoFlag = cryptoFlag;
        this.secretKey = secretKey;
        // Unlike the constructor that takes a Storage, this one lets initMStorage pick the
        // backend.
        initMStorage(context);
        configCrypto();
    }

    /**
     * 构造器 内部SDcard路径优先获取配置默认值 加密模式标识控制加密或非加密
     *
     * @param context 上下文
     * @param cryptoFlag 是否加密
     */
    public FileStorageManager(Context context, boolean cryptoFlag) {
        // With cryptoFlag false the default key is stored but never read, because configCrypto
        // does nothing in that case.
        this(context, DEF_SEC_KEY, cryptoFlag);
    }


    /**
     * 构造器 加密模式 配置密钥
     * 内部SDcard路径优先获取 加密模式
     *
     * @param context 上下文
     * @param secretKey 加密密钥
     */
    public FileStorageManager(Context context, String secretKey) {
        // Always runs in encrypted mode, using the caller's key on the automatically chosen
        // backend.
        this(context, secretKey, true);
    }

    /**
     * 构造器 自定义Storage操作项及密钥
     *
     * 默认加密模式
     * @param context 上下文
     * @param mStorage 文件操作对象
     * @param secretKey 密钥key
     */
    public FileStorageManager(Context context, Storage mStorage, String secretKey) {
        // Always runs in encrypted mode, on the caller's backend.
        this(context, mStorage, secretKey, true);
    }



    ///////////////////////////////////////////////////////////////////////////
    // Constructor segment - Private
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 创建存储引擎并绑定到文件操作项
     * @param context Context
     * @param mStorage 文件操作项
     */
    private void initMStorage(Context context, Storage mStorage) {
        // Each manager owns its own engine, so configCrypto and the test methods change only this
        // instance's configuration.
        simpleStorage = new SimpleStorage();
        // Binding happens here, before configCrypto. The configuration later installed on
        // simpleStorage is therefore on the same object the backend holds.
        mStorage.setSimpleStorage(simpleStorage);
    }

    /**
     * 初始化构造器 设置默认路径（内部sdcard优先） 方便自动赋值获取sdcard路径
     * @param context 上下文
     */
    private void initMStorage(Context context) {

        simpleStorage = new SimpleStorage();
        // Choose external/private storage
        //默认外部存储路径
        if (simpleStorage.isExternalStorageWritable()) {
            // External storage wins whenever it is writable at construction. Later changes in
            // media state do not switch the backend.
            mStorage = simpleStorage.getExternalStorage();
        } else {
            // Falls back to the app's internal storage, which is why this overload needs the
            // Context.
            mStorage = simpleStorage.getInternalStorage(context);
        }

        mStorage.setSimpleStorage(simpleStorage);
    }

    /**
     * 配置加密
     */
    private void configCrypto() {
        //配置加密模式的Configureation
        if (cryptoFlag) {
            // The fixed IVX serves as the 16-byte initialisation vector and secretKey as the key.
            // The built configuration replaces the engine's current one.
            configuration = new SimpleStorageConfiguration.Builder()
                    .setEncryptContent(IVX, secretKey)
                    .build();
            simpleStorage.updateConfiguration(configuration);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods - Base operation item
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // Public methods - Create Delete Judge
    ///////////////////////////////////////////////////////////////////////////

    /**
     *
     * @return 获取存储类型
     */
    public SimpleStorage.StorageType getStorageType() {
        // Reflects the backend chosen at construction, for example EXTERNAL when external storage
        // was writable at that time.
        return mStorage.getStorageType();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods - Directory
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 创建目录
     * @param name 目录名
     * @return true为正常成功，false为失败
     */
    public boolean createDirectory(String name) {
        return mStorage.createDirectory(name);
    }

    /**
     * 创建文件目录
     * @param name 文件夹或者文件的名称
     * @param isForceCreate 是否强制创建新目录，如果不是，当目录文件存在的时候，返回false
     * @return 成功true，false 失败
     */
    public boolean createDirectory(String name, boolean isForceCreate) {
        return mStorage.createDirectory(name, isForceCreate);
    }

    /**
     * 删除目录
     * @param name 目录文件名字
     * @return true为正常删除，false为失败
     */
    public boolean deleteDirectory(String name) {
        return mStorage.deleteDirectory(name);
    }

    /**
     * 是否存在目录
     * @param name 目录名字
     * @return true为存在，false为为失败
     */
    public boolean isDirectoryExists(String name) {
        return mStorage.isDirectoryExists(name);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public methods - File - Create
    ///////////////////////////////////////////////////////////////////////////

    
    /**
     *值对创建String文件
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param content 文件内容
     * @return true为正常创建，false为失败
     */
    public boolean createFile(String directoryName, String fileName, String content) {
        // The createFile overloads pass content through unchanged. Any encryption on disk comes
        // from the engine configuration set by configCrypto, not from the Encrypt helper.
        return mStorage.createFile(directoryName, fileName, content);
    }

    /**
     * 值对创建String文件，使用Storageable接口
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param storeable 使用Storeable存储文件
     * @see Storable
     * @return true为正常创建，false为失败
     */
    public boolean createFile(String directoryName, String fileName, Storable storeable) {
        return mStorage.createFile(directoryName, fileName, storeable);
    }

    /**
     * 使用图片文件流创建图片文件
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param bitmap 图片文件流
     * @return true为创建成功 false 为失败
     */
    public boolean createFile(String directoryName, String fileName, Bitmap bitmap) {
        return mStorage.createFile(directoryName, fileName, bitmap);
    }

    /**
     * 使用字节码创建文件文件
     * @param directoryName 文件所在目录
     * @param fileName 文件名
     * @param content 文件
     * @return true为创建成功 false 为失败
     */
    public boolean createFile(String directoryName, String fileName, byte[] content) {
        return mStorage.createFile(directoryName, fileName, content);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods - File - Create (encrypt or decrypt)
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 字符串进行加密 并存入文件
     * 便于外部调用,屏蔽对于字符串加密 调用方法，字符串加密比其他加密耗时短
     * @param directoryName 路径名
     * @param fileName 文件名
     * @param content 文件内容
     * @return 是否成功
     */
    public boolean encryptStringToFile(String directoryName, String fileName, String content) {
        // Encrypts with the static Encrypt helper, independent of cryptoFlag and secretKey, then
        // writes the resulting text through mStorage. Read it back only with
        // decryptStringFromFile.
        String strEncContent = Encrypt.Encrypt(content);
        boolean result = mStorage.createFile(directoryName, fileName, strEncContent);
        return result;
    }

    /**
     * 读取文件内容 并解密转为字符串
     * @param directoryName 路径名
     * @param fileName 文件名
     * @return 文件内容
     */
    public String decryptStringFromFile(String directoryName, String fileName) {
        String result = mStorage.readTextFile(directoryName, fileName);
        // The text from readTextFile goes straight to Decrypt, with no check for a missing file or
        // empty content.
        String strDecContent = Encrypt.Decrypt(result);
        return strDecContent;
    }


    /**
     * 文件加密
     * @param srcFile 要加密的文件
     * @param destFile 加密后的文件
     * @return 是否成功
     */
    public boolean encryptFile(File srcFile, File destFile) {
        // Whole-file encryption is done by the backend, not by the Encrypt helper used for
        // strings.
        boolean result = mStorage.encryptFile(srcFile, destFile);
        return result;
    }

    /**
     * 文件解密
     * @param srcFile 要解密的文件
     * @param destFile 解密后的文件
     * @return 是否成功
     */
    public boolean decryptFile(File srcFile, File destFile) {
        boolean result = mStorage.decryptFile(srcFile, destFile);
        return result;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public methods - File - delete and judge
    ///////////////////////////////////////////////////////////////////////////

    
    /**
     * 删除文件
     * @param directoryName 文件路径
     * @param fileName 文件名
     * @return true为删除成功 false 为失败
     */
    public boolean deleteFile(String directoryName, String fileName) {
        return mStorage.deleteFile(directoryName, fileName);
    }

    /**
     * 是否存在文件
     * @param directoryName 文件路径名
     * @param fileName 文件名
     * @return 存在 true 不存在 false
     */
    public boolean isFileExist(String directoryName, String fileName) {
        return mStorage.isFileExist(directoryName, fileName);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public methods - File - Read and write
    ///////////////////////////////////////////////////////////////////////////

    
    /**
     * 读取文件字节码，使用与外部交互，如流传输上传等
     * @param directoryName 文件路径名
     * @param fileName 文件名字
     * @return 字节码
     */
    public byte[] readFile(String directoryName, String fileName) {
        return mStorage.readFile(directoryName, fileName);
    }

    /**
     * 读取文本文件内容
     * @param directoryName 文件路径名
     * @param fileName 文件名字
     * @return 内容
     */
    public String readTextFile(String directoryName, String fileName) {
        return mStorage.readTextFile(directoryName, fileName);
    }


    /**
     * 文件中进行内容追加 写入文件
     * @param directoryName 文件路径名
     * @param fileName 文件名称
     * @param content String内容
     */
    public void appendFile(String directoryName, String fileName, String content) {
        // Unlike createFile, append returns nothing, so a failed write is not reported here.
        mStorage.appendFile(directoryName, fileName, content);
    }

    /**
     * 内容追加 进文件中
     * @param directoryName 文件路径名
     * @param fileName 文件名称
     * @param content byte[]内容
     */
    public void appendFile(String directoryName, String fileName, byte[] content) {
        mStorage.appendFile(directoryName, fileName, content);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public methods - File - Directory
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 得到目录下的所有文件（排除所有文件目录 只得到文件）
     * @param directoryName 目录名字
     * @return List<File> 文件列表
     */
    public List<File> getNestedFiles(String directoryName) {
        return mStorage.getNestedFiles(directoryName);
    }

    /**
     * 得到目录下 根据正则匹配 得到所需要的文件列表
     * @param directoryName 目录全名
     * @param regEx 正则表达式
     * @return List<File> 文件列表
     */
    public List<File> getFiles(String directoryName, String regEx) {
        return mStorage.getFiles(directoryName, regEx);
    }

    /**
     * 根据文件规则路径 获得目录下文件
     * @param directoryName  目录名字
     * @param orderType  排序方式
     * @return  List<File> 文件列表
     */
    public List<File> getFiles(String directoryName, OrderType orderType) {
        return mStorage.getFiles(directoryName, orderType);
    }

    /**
     * 根据全路径获得文件
     * @param filePath 文件全路径
     * @return File 文件
     */
    public File getFile(String filePath) {
        return mStorage.getFile(filePath);
    }

    /**
     * 得到某个目录下的文件
     * @param directoryName 文件路径名
     * @param fileName 文件名字
     * @return File 文件
     */
    public File getFile(String directoryName, String fileName) {
        return mStorage.getFile(directoryName, fileName);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public methods - Rename and size
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 文件重命名
     * @param file 文件
     * @param newName 新名字
     */
    public void rename(File file, String newName) {
        mStorage.rename(file, newName);
    }

    /**
     * 获得文件大小 （文件目录暂不支持）
     * @param file 需要操作的文件
     * @param sizeUnit 需要操作的文件单位
     * @return 文件长度
     */
    public double getSize(File file, SizeUnit sizeUnit) {
        return mStorage.getSize(file, sizeUnit);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Debug test
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 测试加密功能
     */
    public void testEncryptContent() {
        // Exercises engine encryption end to end. It installs a test configuration, writes a file,
        // reads it back decrypted, resets the configuration, then reads it again raw. Both reads
        // discard their results, so the lasting effects are the file and the reset configuration.
        final String DIR_NAME = "Storage Test";

        //#-----------* Secure folder
        final String FILE_SECURE_NAME = "test_secure.txt";
        final String FILE_SECURE_CONTENT = "something very secret";

        // Replaces any configuration installed by configCrypto with one that uses a separate test
        // key.
        SimpleStorageConfiguration configuration = new SimpleStorageConfiguration.Builder()
                .setEncryptContent(IVX, "secret1234567890")
                .build();
        simpleStorage.updateConfiguration(configuration);

        mStorage.createFile(DIR_NAME, FILE_SECURE_NAME, FILE_SECURE_CONTENT);

        // Attempt to read the file with SimpleStorage - encryption is enabled, result will be decrypted
        mStorage.readTextFile(DIR_NAME, FILE_SECURE_NAME);

        // Reset SimpleStorage's configuration will make it not decrypt by default
        simpleStorage.resetConfiguration();

        // After resetConfiguration the engine has no encryption configuration. This manager's
        // later reads and writes no longer use the key from its constructor.
        mStorage.readTextFile(DIR_NAME, FILE_SECURE_NAME);

    }

    /**
     * 测试主方法
     * @param args 暂未使用
     */
    public static void main(String[] args) {

    }


    /**
     * 测试加密方法
     */
    public void testEncryptFile() {


        // Create another file without having to modify simpleStorage's configuration
        encryptStringToFile("wez", "ttt.txt", "12121212");
        // Round trip through the Encrypt helper: writes ttt.txt under wez, reads it back and
        // prints the decrypted text.
        String abc=decryptStringFromFile("wez", "ttt.txt");
        System.out.println(abc);
    }


    /**
     * 获取 sdcard 目录
     * @return sdcard 目录
     */
    public static String getSDCardPath() {

        File sdDir = null;  //sd
        // Only MEDIA_MOUNTED counts as a present card, and sdDir is set only in that case.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        return sdDir.toString();

    }

    /**
     * 向文件写入内容
     *
     * @param content 文件内容
     */
    public static void writeFileToDisk(String content) {
        try {
            // The log file sits directly at the external root and is written with plain java.io,
            // bypassing mStorage. No engine configuration applies to it.
            String filePath = getSDCardPath() + "/pushlog.ini";
            File writefile = new File(filePath);
            if (!writefile.exists()) {
                // createNewFile makes the empty file only when it is missing.
                writefile.createNewFile();
                writefile = new File(filePath);
            }

            // Append mode keeps earlier entries; each call adds the content followed by CRLF.
            FileWriter fw = new FileWriter(writefile, true);
            fw.write(content + "\r\n");
            fw.close();

        } catch (Exception e) {
            // Any failure is caught and logged, so callers cannot tell whether the line was
            // written.
            Log.i("FileStoreManager", "writeFileError...");
            System.out.println(e.getMessage());
        }
    }


}
