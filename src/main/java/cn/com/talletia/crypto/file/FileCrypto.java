/*
 * Encrypts and decrypts whole files with password-based PBEWithMD5AndDES. The File overloads open
 * both files and hand the streams to the stream overloads. Those derive a key from the password,
 * pair it with a fixed salt and 1000 iterations, wrap one side in a cipher stream, and pump the
 * bytes through copy. The stream overloads always close the streams they are given, and report the
 * outcome only as a boolean.
 */
package cn.com.talletia.crypto.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/** 文件加密工具类
 * @apiNote 	<b>文件加密工具类</b><br>
 *               <b>功能:</b><br>
 *               1.使用PBEWithMD5AndDES技术对文件加密解密文件<br>
 *               <br>
 */
public class FileCrypto {
	/**
	 * Shared by encryption and decryption; changing it derives a different key, so files encrypted
	 * earlier would no longer decrypt with the same password.
	 */
	private static final String mStrSalt = "3dd#678g";
	
	/** 加密文件
	 * @param in  待加密的文件
	 * @param out 加密后生成的文件
	 * @param password 加密密钥
	 * @return 如果成功返回true,否则返回false
	 */
	public static boolean encryptFile(File in, File out, String password) {
		try {
			FileInputStream fis = new FileInputStream(in);
			FileOutputStream fos = new FileOutputStream(out);
			// Ownership of both streams passes to the stream overload, which closes them whether
			// it succeeds or fails.
			return encryptFile(fis, fos, password);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when a file cannot be opened; the exception is printed, not thrown.
		return false;
	}
	
	public static boolean encryptFile(FileInputStream fis, FileOutputStream fos, String password) {
	    CipherOutputStream cos = null;
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			
			KeySpec keySpec = new PBEKeySpec(password.toCharArray());
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			
			// The salt bytes and the count of 1000 must match those in decryptFile, or the derived
			// key differs.
			PBEParameterSpec parameterSpec = new PBEParameterSpec(mStrSalt.getBytes(), 1000);
			
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
			
			cos = new CipherOutputStream(fos, cipher);
			// Plaintext read from fis is encrypted as it is written through cos into fos.
			copy(fis, cos);
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The cipher stream is closed first so it can write its final padded block before
				// the file stream beneath it closes. cos stays null if setup fails before it is
				// created.
				if (cos != null)
				cos.close();
				fos.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/** 解密文件
	 * @param in  待解密的文件
	 * @param out 解密后生成的文件
	 * @param password 加密密钥
	 * @return 如果成功返回true,否则返回false
	 */
	public static boolean decryptFile(File in, File out, String password) {
		try {
			FileInputStream fis = new FileInputStream(in);
			FileOutputStream fos = new FileOutputStream(out);
			return decryptFile(fis, fos, password);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean decryptFile(FileInputStream fis, FileOutputStream fos, String password) {
	    CipherInputStream cis = null;
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			
			KeySpec keySpec = new PBEKeySpec(password.toCharArray());
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			
			PBEParameterSpec parameterSpec = new PBEParameterSpec(mStrSalt.getBytes(), 1000);
			
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
			
			cis = new CipherInputStream(fis, cipher);
			// Bytes read through cis arrive decrypted and are written to fos.
			copy(cis, fos);

			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
				if (cis != null)
				cis.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	
	/**
	 * Reads until read returns -1 and writes exactly the count read each time, so a short last
	 * chunk is never padded. Each chunk is flushed at once, and closing is left to the callers.
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[1024];
		int i;
		
		while ((i = is.read(b)) != -1) {
			os.write(b, 0, i);
			os.flush();
		}
		
	}
}
