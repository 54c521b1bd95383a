/*
 * Symmetric string encryption with the class constants KEY and IV. Encrypt turns UTF-8 text into
 * Base64 ciphertext, and Decrypt reverses it. EncryptEmployeeNoAndPasword builds the login token
 * through Encrypt.
 */
package cn.com.talletia.crypto.encdec;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字符串加解密（与SSO服务端、MOA等共用本地文件的应用约定一致）：
 * AES/CBC/PKCS5Padding，UTF-8 明文，结果为 Base64（无换行）。
 * 账号口令令牌 EToken = Encrypt(账号 + "\n" + 口令)。
 */
public class Encrypt {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** 约定密钥（16字节） */
    private static final byte[] KEY = "tlt.sso.enc.key1".getBytes(UTF8);

    /** 约定向量（16字节） */
    private static final byte[] IV = "tlt.sso.enc.iv01".getBytes(UTF8);

    /** 账号与口令的分隔符 */
    public static final String EMPLOYEE_PASSWORD_SEPARATOR = "\n";

    private Encrypt() {
    }

    /**
     * 加密，src为null时返回null
     */
    public static String Encrypt(String src) {
        // Null passes through, but an empty string still encrypts to one 16-byte padding block,
        // which is 24 Base64 characters.
        if (src == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64Codec.encode(cipher.doFinal(src.getBytes(UTF8)));
        } catch (Exception e) {
            // Checked JCE exceptions become unchecked, so callers need no try block.
            throw new IllegalStateException("encrypt error", e);
        }
    }

    /**
     * 解密，src为空或不是本类加密的密文时返回null
     */
    public static String Decrypt(String src) {
        if (src == null || src.length() == 0) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed. Bad Base64, wrong padding or a mismatched key all
            // land in the catch and give null.
            byte[] data = Base64Codec.decode(src.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(data), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 生成登录令牌：账号与口令一起加密
     */
    public static String EncryptEmployeeNoAndPasword(String employeeNo, String password) {
        // Null parts become empty; ("u1", null) encrypts "u1\n".
        String strEmployee = employeeNo == null ? "" : employeeNo;
        String strPassword = password == null ? "" : password;
        return Encrypt(strEmployee + EMPLOYEE_PASSWORD_SEPARATOR + strPassword);
    }
}
