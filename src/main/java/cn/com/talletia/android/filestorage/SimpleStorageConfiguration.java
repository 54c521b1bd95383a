/*
 * Holds an immutable encryption flag plus IV and key bytes, assembled through the Builder. A
 * configuration built without setEncryptContent is unencrypted and has both arrays null.
 * setEncryptContent validates and converts both strings before it assigns any builder field, so a
 * call that throws leaves the builder unchanged.
 */
package cn.com.talletia.android.filestorage;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * 存储配置：是否加密文件内容（AES/CBC/PKCS5Padding）及其向量与密钥
 */
public class SimpleStorageConfiguration {

    private final boolean encrypted;

    private final byte[] ivParameter;

    private final byte[] secretKey;

    private SimpleStorageConfiguration(Builder builder) {
        this.encrypted = builder.encrypted;
        this.ivParameter = builder.ivParameter;
        this.secretKey = builder.secretKey;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public byte[] getIvParameter() {
        return ivParameter;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public static class Builder {

        private boolean encrypted = false;

        private byte[] ivParameter;

        private byte[] secretKey;

        public Builder() {
        }

        /**
         * 加密文件内容
         *
         * @param ivx 向量，16字节
         * @param secretKey 密钥，16/24/32字节时直接使用，否则取其MD5（16字节）
         */
        public Builder setEncryptContent(String ivx, String secretKey) {
            try {
                // The IV is checked by UTF-8 byte count, not character count: sixteen ASCII
                // characters pass, but sixteen two-byte characters give 32 bytes and are rejected.
                // A null ivx throws NullPointerException.
                byte[] iv = ivx.getBytes("UTF-8");
                if (iv.length != 16) {
                    throw new IllegalArgumentException("ivx must be 16 bytes");
                }
                byte[] key = secretKey.getBytes("UTF-8");
                // Keys of 16, 24 or 32 bytes are used as they are. Any other length is replaced by
                // its 16-byte MD5 digest, so a 10-byte key becomes 16 bytes and the result always
                // has a valid AES key length.
                if (key.length != 16 && key.length != 24 && key.length != 32) {
                    key = MessageDigest.getInstance("MD5").digest(key);
                }
                this.ivParameter = iv;
                this.secretKey = key;
                this.encrypted = true;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public SimpleStorageConfiguration build() {
            return new SimpleStorageConfiguration(this);
        }
    }
}
