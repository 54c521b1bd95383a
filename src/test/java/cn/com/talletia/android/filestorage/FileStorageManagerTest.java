/*
 * Robolectric tests of FileStorageManager on a mounted external storage. One test takes a file
 * through create, append, read, list, rename and delete. The other checks encryption: a manager
 * built with a key and the encrypted flag writes text that a plain manager cannot read back as the
 * original. It also checks that the plain manager's string helpers and the secure manager's file
 * helpers round-trip their data.
 */
package cn.com.talletia.android.filestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** File storage on the SD card, plain and encrypted (L9). */
@RunWith(RobolectricTestRunner.class)
public class FileStorageManagerTest {
	private Application app;

	@Before
	public void mountSdCard() {
		// Runs before each test; the first test expects EXTERNAL storage and the SD card path,
		// which need the storage to read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void filesAreCreatedReadAppendedListedRenamedAndDeletedOnTheSdCard() {
		FileStorageManager fm = new FileStorageManager(app);
		assertEquals(SimpleStorage.StorageType.EXTERNAL, fm.getStorageType());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), FileStorageManager.getSDCardPath());
		assertTrue(fm.createDirectory("notes"));
		assertTrue(fm.createFile("notes", "a.txt", "first"));
		fm.appendFile("notes", "a.txt", ", second");
		assertEquals("first, second", fm.readTextFile("notes", "a.txt"));
		assertTrue(fm.createFile("notes", "b.log", new byte[] { 1, 2, 3 }));
		// The second argument is a regex on file names, so only a.txt matches and b.log does not;
		// the list holds files under the SD card path.
		assertEquals(new File(FileStorageManager.getSDCardPath(), "notes/a.txt"), fm.getFiles("notes", ".*\\.txt").get(0));
		assertEquals(1, fm.getFiles("notes", ".*\\.txt").size());

		fm.rename(fm.getFile("notes", "a.txt"), "c.txt");
		assertFalse(fm.isFileExist("notes", "a.txt"));
		assertEquals("first, second", fm.readTextFile("notes", "c.txt"));
		assertTrue(fm.deleteFile("notes", "c.txt"));
		// After c.txt is deleted, only b.log is left, so the nested count is 1 when the directory
		// is removed.
		assertEquals(1, fm.getNestedFiles("notes").size());
		assertTrue(fm.deleteDirectory("notes"));
		assertFalse(fm.isDirectoryExists("notes"));
	}

	@Test
	public void encryptedStorageKeepsOnlyCipherTextOnDisk() throws Exception {
		FileStorageManager plain = new FileStorageManager(app);
		FileStorageManager secure = new FileStorageManager(app, "secret1234567890", true);
		assertTrue(secure.createFile("vault", "s.txt", "something very secret"));
		assertEquals("something very secret", secure.readTextFile("vault", "s.txt"));
		// The plain manager reads the same file without decrypting, so it must not get the
		// original text.
		assertNotEquals("something very secret", plain.readTextFile("vault", "s.txt"));

		assertTrue(plain.encryptStringToFile("vault", "e.txt", "12121212"));
		assertNotEquals("12121212", plain.readTextFile("vault", "e.txt"));
		assertEquals("12121212", plain.decryptStringFromFile("vault", "e.txt"));

		byte[] data = "course archive".getBytes("UTF-8");
		File src = plain.getFile("vault", "archive.bin"), enc = plain.getFile("vault", "archive.enc"), dec = plain.getFile("vault", "archive.dec");
		assertTrue(plain.createFile("vault", "archive.bin", data));
		assertTrue(secure.encryptFile(src, enc));
		// ISO-8859-1 maps each byte to one char, so the search for the plain text cannot fail on
		// bytes that are not valid text.
		assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains("course archive"));
		assertTrue(secure.decryptFile(enc, dec));
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
	}
}
