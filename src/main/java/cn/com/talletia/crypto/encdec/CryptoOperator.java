/*
 * RSA for message strings. encrypt parses a Base64 public key, cuts the UTF-8 text into blocks
 * small enough for PKCS#1 padding, encrypts each block and Base64-encodes the joined output.
 * decrypt reverses this with a private key and blocks of full modulus size. Both call checkAlgo
 * first.
 */
package cn.com.talletia.crypto.encdec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 报文非对称加解密：公钥加密、私钥解密。
 * 支持算法 "rsa"（RSA/ECB/PKCS1Padding，按密钥长度分块）；公钥为Base64的X.509编码，私钥为Base64的PKCS#8编码；
 * 密文为Base64。不支持的算法抛出 IllegalArgumentException。
 */
public class CryptoOperator {

    public static final String ALGO_RSA = "rsa";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** PKCS#1 v1.5 填充占用的字节数 */
    private static final int PKCS1_PADDING_SIZE = 11;

    /**
     * Starts as rsa; checkAlgo also lets null through.
     */
    private String algo = ALGO_RSA;

    public CryptoOperator() {
    }

    public void setAlgo(String algo) {
        this.algo = algo;
    }

    public String getAlgo() {
        return algo;
    }

    /**
     * 用公钥加密明文
     */
    public String encrypt(String plain, String pubKey) throws Exception {
        checkAlgo();
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(pubKey)));
        // Example: a 2048-bit key is 256 bytes, so the plaintext goes in 245-byte chunks and each
        // chunk becomes a 256-byte block.
        int blockSize = keyBytes(key) - PKCS1_PADDING_SIZE;
        return Base64Codec.encode(doFinalInBlocks(Cipher.ENCRYPT_MODE, key, plain.getBytes(UTF8), blockSize));
    }

    /**
     * 用私钥解密密文
     */
    public String decrypt(String cipherText, String priKey) throws Exception {
        checkAlgo();
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64Codec.decode(priKey)));
        // Every ciphertext block is exactly the key length, so 512 bytes of ciphertext under a
        // 2048-bit key are two blocks.
        int blockSize = keyBytes(key);
        return new String(doFinalInBlocks(Cipher.DECRYPT_MODE, key, Base64Codec.decode(cipherText), blockSize), UTF8);
    }

    private void checkAlgo() {
        // Null passes, and so does rsa in any case with any outer spaces.
        if (algo != null && !ALGO_RSA.equalsIgnoreCase(algo.trim())) {
            throw new IllegalArgumentException("unsupported crypto algo: " + algo);
        }
    }

    private static int keyBytes(Key key) {
        // Rounds the modulus bit length up to whole bytes; 1024 bits give 128.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doFinalInBlocks(int mode, Key key, byte[] data, int blockSize) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        // One cipher serves all blocks because each doFinal returns it to its initialized state.
        // Empty data skips the loop and yields an empty array.
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            int len = Math.min(blockSize, data.length - offset);
            out.write(cipher.doFinal(data, offset, len));
        }
        return out.toByteArray();
    }
}
