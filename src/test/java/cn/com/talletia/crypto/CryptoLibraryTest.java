/*
 * Plain JUnit tests of FileCrypto and HashOperator. A file encrypted with a password must not show
 * its plain text and must decrypt to the same bytes. Decrypting with another password must report
 * false. Each supported algorithm must give the expected hex digest for a string, and SHA-1 is
 * also checked on a file.
 */
package cn.com.talletia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talletia.crypto.file.FileCrypto;
import cn.com.talletia.crypto.hash.HashOperator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Password-based file encryption (L10) and hashing (L11). */
public class CryptoLibraryTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the same
	 * file names can be used in every test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes exactly these bytes to a new file in the test's folder; newFile throws if the name
	 * already exists within that test.
	 */
	private File file(String name, byte[] data) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void encryptedFileDecryptsToTheOriginal() throws Exception {
		byte[] data = "Chapter 1: the course notes, to be kept private.".getBytes("UTF-8");
		File plain = file("notes.txt", data), sealed = dir.newFile("notes.enc"), opened = dir.newFile("notes.out");
		assertTrue(FileCrypto.encryptFile(plain, sealed, "s3cret"));
		// ISO-8859-1 maps each byte to one char, so searching the cipher text for the plain words
		// cannot fail on bytes that are not valid text.
		assertFalse(new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1").contains("course notes"));
		assertTrue(FileCrypto.decryptFile(sealed, opened, "s3cret"));
		assertArrayEquals(data, Files.readAllBytes(opened.toPath()));
	}

	@Test
	public void wrongPasswordDoesNotDecrypt() throws Exception {
		File plain = file("notes.txt", "Chapter 1: the course notes, to be kept private.".getBytes("UTF-8"));
		File sealed = dir.newFile("notes.enc");
		assertTrue(FileCrypto.encryptFile(plain, sealed, "s3cret"));
		// A wrong password must make decryptFile return false; the output file's content is not
		// checked.
		assertFalse(FileCrypto.decryptFile(sealed, dir.newFile("notes.out"), "guess"));
	}

	@Test
	public void eachAlgorithmGivesTheKnownDigest() throws Exception {
		// the published test vectors of each algorithm, for "a" (Whirlpool: GNU Crypto's Whirlpool-T, for "")
		String[][] known = {
			{ HashOperator.ALG_NAME_MD2, "a", "32ec01ec4a6dac72c0ab96fb34c0b5d1" },
			{ HashOperator.ALG_NAME_MD4, "a", "bde52cb31de33e46245e05fbdbd6fb24" },
			{ HashOperator.ALG_NAME_MD5, "a", "0cc175b9c0f1b6a831c399e269772661" },
			{ HashOperator.ALG_NAME_SHA_1, "a", "86f7e437faa5a7fce15d1ddcb9eaeaea377667b8" },
			{ HashOperator.ALG_NAME_SHA_256, "a", "ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb" },
			{ HashOperator.ALG_NAME_SHA_384, "a", "54a59b9f22b0b80880d8427e548b7c23abd873486e1f035dce9cd697e85175033caa88e6d57bc35efae0b5afd3145f31" },
			{ HashOperator.ALG_NAME_SHA_512, "a", "1f40fc92da241694750979ee6cf582f2d5d7d28e18335de05abc54d0560e0f53"
					+ "02860c652bf08d560252aa5e74210546f369fbbbce8c12cfc7957b2652fe9a75" },
			{ HashOperator.ALG_NAME_TIGER, "a", "77befbef2e7ef8ab2ec8f93bf587a7fc613e247f5f247809" },
			{ HashOperator.ALG_NAME_WHIRLPOOL, "", "470f0409abaa446e49667d4ebe12a14387cedbd10dd17b8243cad550a089dc0f"
					+ "eea7aa40f6c2aaab71c6ebd076e43c7cfca0ad32567897dcb5969861049a0f5a" },
			{ HashOperator.ALG_NAME_HAVAL, "a", "0cd40739683e15f01ca5dbceef4059f1" },
			{ HashOperator.ALG_NAME_RIPEMD_128, "a", "86be7afa339d0fc7cfc785e72f578d33" },
			{ HashOperator.ALG_NAME_RIPEMD_160, "a", "0bdc9d2d256b3ee9daae347be6f4dc835a467ffe" },
			{ HashOperator.ALG_NAME_CRC_32, "a", "e8b7be43" },
			{ HashOperator.ALG_NAME_ADLER_32, "a", "00620062" },
		};
		// The algorithm name is the assertion message, so a failure names the algorithm whose
		// digest differed.
		for (String[] k : known) {
			assertEquals(k[0], k[2], new HashOperator(k[0]).stringToHash(k[1]));
		}
		// fileToHash on a file holding "a" must give the same SHA-1 digest as stringToHash on "a"
		// in the table.
		assertEquals("86f7e437faa5a7fce15d1ddcb9eaeaea377667b8", new HashOperator(HashOperator.ALG_NAME_SHA_1).fileToHash(file("a.txt", "a".getBytes("UTF-8"))));
	}
}
