/*
 * Computes checksums or message digests of strings and files and returns them as lowercase hex.
 * The algo name held by the instance picks the path. CRC-32 and Adler-32 go to the java.util.zip
 * checksums, whose 32-bit value is padded to eight hex digits. Any other name goes to the GNU
 * Crypto HashFactory, whose byte digest is hex-encoded at two digits per byte. Names are compared
 * case-sensitively, and if the factory returns null the result is an empty string rather than an
 * error.
 */
package cn.com.talletia.crypto.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import gnu.crypto.hash.*;

/** 文件校验和工具类
 * @apiNote 	<b>文件校验和工具类</b><br>
 *              <b>功能:</b><br>
 *              1.使用各种数字摘要算例计算文件的校验和摘要<br>
 *              2.使用各种数字摘要算例计算字符串的校验和摘要<br>
 *              <br>
 */

public class HashOperator {
	/**算法名称：消息摘要算法2
	 */
	public static final String ALG_NAME_MD2 = "md2";

	/**
	 * 算法名称：消息摘要算法4
	 */
	public static final String ALG_NAME_MD4 = "md4";
	
	/**
	 * 算法名称：消息摘要算法5
	 */
	public static final String ALG_NAME_MD5 = "md5";
	
	/**
	 * 算法名称：安全哈希算法1
	 */
	public static final String ALG_NAME_SHA_1 = "sha-1";
	
	/**
	 * 算法名称：安全哈希算法256
	 */
	public static final String ALG_NAME_SHA_256 = "sha-256";
	
	/**
	 * 算法名称：安全哈希算法384
	 */
	public static final String ALG_NAME_SHA_384 = "sha-384";
	
	/**
	 * 算法名称：安全哈希算法512
	 */
	public static final String ALG_NAME_SHA_512 = "sha-512";
	
	/**
	 * 算法名称：TIGER摘要算法
	 */
	public static final String ALG_NAME_TIGER = "tiger";
	
	/**
	 * 算法名称：WHIRLPOOL摘要算法
	 */
	public static final String ALG_NAME_WHIRLPOOL = "whirlpool";
	
	/**
	 * 算法名称：HAVAL摘要算法
	 */
	public static final String ALG_NAME_HAVAL = "haval";
	
	/**
	 * 算法名称：RIPEMD128摘要算法
	 */
	public static final String ALG_NAME_RIPEMD_128 = "ripemd-128";
	
	/**
	 * 算法名称：RIPEMD160摘要算法
	 */
	public static final String ALG_NAME_RIPEMD_160 = "ripemd-160";
	
	/**
	 * 算法名称：Adler-32摘要算法
	 */
	public static final String ALG_NAME_ADLER_32 = "Adler-32";
	
	/**
	 * 算法名称：CRC-32摘要算法
	 */
	public static final String ALG_NAME_CRC_32 = "CRC-32";
	
    
	/**
	 * Read afresh on every hashing call, so setAlgo only affects later calls. The checksum
	 * branches need an exact, case-sensitive match with ALG_NAME_CRC_32 or ALG_NAME_ADLER_32.
	 */
	private String algo = "md5";
	
	/**
	 * 创建一个缺省的HashOperator对象，使用MD5算法计算摘要
	 */
	public HashOperator() {
		
	}
	
	/**
	 * 创建一个使用指定算法计算摘要的HashOperator对象
	 * @param algo 算法的名称
	 */
	public HashOperator(String algo) {
		// No check is made here; a null name makes the hashing methods throw NullPointerException
		// at algo.equals.
		this.algo = algo;
	}
	
	
    /** 计算字符串校验和摘要
	 * @param s 欲计算的字符串
	 * @return 字符串的摘要字符串
	 */
	public String stringToHash(String s) {
		String sReturnedStr = "";
	    
		if (algo.equals(ALG_NAME_CRC_32) || algo.equals(ALG_NAME_ADLER_32)) {
			Checksum checksumv = null;
			if (algo.equals(ALG_NAME_CRC_32)) {
				CRC32 crc32v = new CRC32();
				// getBytes uses the platform default charset, so the same text can hash
				// differently where the default differs.
				crc32v.update(s.getBytes());
				checksumv = crc32v;
			} else if (algo.equals(ALG_NAME_ADLER_32)) {
				Adler32 adler32v = new Adler32();
				adler32v.update(s.getBytes());
				checksumv = adler32v;
			}
			if (checksumv != null) {
				// Example: a checksum of 0x1a2b gives "1a2b", which is padded to "00001a2b".
				String StrHex = Long.toHexString(checksumv.getValue());
				sReturnedStr = prependValue(StrHex,8);
			}
		} else {
			// A fresh digest instance is made on each call, so no state carries over between
			// calls.
			IMessageDigest MessageDig = HashFactory.getInstance(algo);
			
			if (MessageDig != null) {
				byte[] in = s.getBytes();
				MessageDig.update(in, 0, in.length);
				byte[] messageDigest = MessageDig.digest();
				
				sReturnedStr = CreateHashString(messageDigest);
			}
		}
	    return sReturnedStr;
	}


    /** 计算文件校验和摘要
	 * @param fileName 欲计算的文件
	 * @return 文件的摘要字符串
	 */
    public String fileToHash(File fileName) {
    	FileInputStream fis = null;
    	try {
			fis = new FileInputStream(fileName);
			// The stream overload only reads; the finally block here closes the stream even when
			// hashing returns normally.
			return fileToHash(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	// null marks a file that could not be opened, unlike the empty string the stream overload
    	// returns on a read error.
    	return null;
    }
    
    /** 
     * 计算文件校验和摘要
     * @param fis 文件输入流
	 * @return 文件的摘要字符串
	 */
    public String fileToHash(FileInputStream fis) {
		String sReturnedStr = "";
	    
		if (algo.equals(ALG_NAME_CRC_32) || algo.equals(ALG_NAME_ADLER_32)) {
			try {
				byte[] databytes = new byte[1024];
				int nread;
				
				Checksum checksumv = null;
				if (algo.equals(ALG_NAME_CRC_32)) {
					CRC32 crc32v = new CRC32();
					checksumv = crc32v;
				} else if (algo.equals(ALG_NAME_ADLER_32)) {
					Adler32 adler32v = new Adler32();
					checksumv = adler32v;
				}
				
				if (checksumv != null) {
					while ((nread = fis.read(databytes)) > 0) {
						checksumv.update(databytes, 0, nread);
					};
					String StrHex = Long.toHexString(checksumv.getValue());
					sReturnedStr = prependValue(StrHex,8);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				IMessageDigest MessageDig = HashFactory.getInstance(algo);
				if (MessageDig != null) {
					byte[] databytes = new byte[1024];
					int nread;
					
					// Feeds the digest 1024 bytes at a time, so the whole file is never held in
					// memory.
					while ((nread = fis.read(databytes)) != -1) {
						MessageDig.update(databytes, 0, nread);
					};
					
					byte[] messageDigest = MessageDig.digest();
					sReturnedStr = CreateHashString(messageDigest);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return sReturnedStr;
    }


    
	/**
	 * Left-pads with zeros up to NbDigits and returns longer strings unchanged; for example "f"
	 * with 2 becomes "0f".
	 */
	private String prependValue(String iStr, int NbDigits) {
		String sReturnedStr = iStr;
		while (sReturnedStr.length() < NbDigits) {
			sReturnedStr = "0" + sReturnedStr;
		}
		return sReturnedStr;
	}
	
	private String CreateHashString(byte[] messageDigest) {
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<messageDigest.length; i++) {
			// Masking with 0xFF maps a negative byte to 0–255, so byte -1 gives "ff" rather than
			// "ffffffff". Padding keeps each byte at two digits, so a 20-byte SHA-1 digest yields
			// 40 characters.
			String h = Integer.toHexString(0xFF & messageDigest[i]);
			String StrComplete = prependValue(h,2);
			hexString.append(StrComplete);
		}
		return hexString.toString();
	}
	
	
	/**
	 * 获取算法种类
	 * @return 当前设置的算法名称
	 */
	public String getAlgo() {
		return algo;
	}
	
	/**
	 * 设置计算摘要算法的名称
	 * @param algo 计算摘要算法的名称
	 */
	public void setAlgo(String algo) {
		this.algo = algo;
	}
	
	
	/**
	 * Demonstration that hashes a sample string with SHA-1, then a file opened by path. It prints
	 * a stack trace if that file is missing.
	 */
	public static void main(String[] args) {
		HashOperator hashOpr = new HashOperator();
		hashOpr.setAlgo(HashOperator.ALG_NAME_SHA_1);
		
		String src = "1212大的撒";
		System.out.println(hashOpr.stringToHash(src));
		
		try {
			System.out.println(hashOpr.fileToHash(new FileInputStream("D:\\nginx-1.7.5.zip")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
}
