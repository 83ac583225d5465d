/*
 * Checks the threat codes that FileScanner2.scanFile returns for files written to emulated
 * storage. Before each test, SignatureLoader runs and VirusScanner.openDatabase opens the
 * signatures. DEX and ELF files are found either by a signature row matched on CRC and id, or by
 * the shipped patterns. The last test shows those patterns are the EICAR bytes, with code 1 in
 * contentPatterns and 2 in crcPatterns. Zip files count only when they hold AndroidManifest.xml,
 * and nested zips and the temp folder are checked as well.
 */
package bth.studio.antivirusandmobilesecurity.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scans files through FileScanner2 with the database the app creates from its shipped asset.
 */
@RunWith(RobolectricTestRunner.class)
public class FileScanner2Test {
	/**
	 * The 68-byte EICAR test string; it is ASCII, so its bytes do not depend on the default
	 * charset.
	 */
	static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
			.getBytes();
	/**
	 * This is the text "dex", a newline, "035" and a zero byte, then the bytes 1 to 4. The dex
	 * test pairs it with id 0x04030201, which is those four bytes in little-endian order.
	 */
	static final byte[] DEX = "dex\n035\0\1\2\3\4".getBytes();
	/**
	 * The bytes 0x7f, 'E', 'L', 'F', followed by three bytes of value 1.
	 */
	static final byte[] ELF = { 0x7f, 'E', 'L', 'F', 1, 1, 1 };

	private Context context = RuntimeEnvironment.getApplication();

	/**
	 * This runs before every test, so each one starts with the patterns published and the database
	 * open.
	 */
	@Before
	public void loadSignatures() {
		new SignatureLoader(context);
		VirusScanner.openDatabase(context);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * The file goes into the storage root, and the returned path is what scanFile takes.
	 */
	static String write(String name, byte[] data) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file.getPath();
	}

	/**
	 * Names and entries are paired by index, so entries must be at least as long as names.
	 */
	static byte[] zip(String[] names, byte[]... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(entries[i]);
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * A second, read-write handle is used because SignatureDatabase opens its copy read-only. The
	 * values follow the column order crc, id, threat of the signatures table.
	 */
	private void addSignature(int crc, int id, int threat) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context
				.getDatabasePath("signatures.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		db.execSQL("INSERT INTO signatures VALUES (?, ?, ?)", new Object[] {
				crc, id, threat });
		db.close();
	}

	/**
	 * The cast keeps the low 32 bits, so the value may be negative, matching the int arguments of
	 * SignatureDatabase.lookup.
	 */
	private static int crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return (int) crc.getValue();
	}

	@Test
	public void eicarTestFileIsFoundButNotAFileThatOnlyStartsLikeIt()
			throws IOException {
		assertEquals(1, FileScanner2.scanFile(write("eicar.com", EICAR)));
		byte[] changed = EICAR.clone();
		// Index 67 is the last of the 68 bytes. Changing it breaks the match, so only the complete
		// pattern counts.
		changed[67] = '-';
		assertEquals(0, FileScanner2.scanFile(write("eicar2.com", changed)));
	}

	@Test
	public void dexIsFoundBySignatureRowAndByShippedPattern()
			throws IOException {
		byte[] known = concat(DEX, new byte[100]);
		// For a DEX file the row's CRC covers the whole file. The scan returns that row's threat
		// code, 7.
		addSignature(crc(known, known.length), 0x04030201, 7);
		assertEquals(7, FileScanner2.scanFile(write("known.dex", known)));
		// The pattern is still found after 5000 zero bytes and gives content code 1.
		assertEquals(1, FileScanner2.scanFile(write("eicar.dex",
				concat(DEX, new byte[5000], EICAR))));
		assertEquals(0, FileScanner2.scanFile(write("clean.dex",
				concat(DEX, new byte[200]))));
	}

	@Test
	public void elfIsFoundBySignatureRowAndByShippedPattern()
			throws IOException {
		byte[] known = concat(ELF, new byte[100]);
		// For an ELF file the row's id is the CRC of the first 52 bytes, and the whole file's CRC
		// goes in the crc column.
		addSignature(crc(known, known.length), crc(known, 52), 9);
		assertEquals(9, FileScanner2.scanFile(write("known.so", known)));
		// The ELF file gives 2, the code of the crcPatterns entry, not the 1 a DEX file gives.
		assertEquals(2, FileScanner2.scanFile(write("eicar.so",
				concat(ELF, new byte[100], EICAR))));
		assertEquals(0, FileScanner2.scanFile(write("clean.so",
				concat(ELF, new byte[200]))));
	}

	@Test
	public void apkEntriesAndNestedZipsAreScannedAndTheTempFolderRemoved()
			throws IOException {
		byte[] dex = concat(DEX, EICAR);
		assertEquals(1, FileScanner2.scanFile(write("app.apk", zip(
				new String[] { "AndroidManifest.xml", "classes.dex" },
				new byte[10], dex))));
		// The inner zip has no AndroidManifest.xml of its own, yet its threat still counts when it
		// sits inside an APK.
		byte[] inner = zip(new String[] { "classes.dex" }, dex);
		// A clean entry after the nested zip keeps the nested threat
		assertEquals(1, FileScanner2.scanFile(write("nested.apk", zip(
				new String[] { "AndroidManifest.xml", "lib.zip", "classes.dex" },
				new byte[10], inner, concat(DEX, new byte[200])))));
		// After a scan, the folder VirusScanner.tempDir names must no longer exist.
		assertFalse(new File(VirusScanner.tempDir).exists());
	}

	@Test
	public void zipWithoutManifestUnknownAndMissingFilesGiveZero()
			throws IOException {
		// Without AndroidManifest.xml the zip gives 0, even though its DEX entry holds EICAR.
		assertEquals(0, FileScanner2.scanFile(write("plain.zip", zip(
				new String[] { "classes.dex" }, concat(DEX, EICAR)))));
		assertEquals(0, FileScanner2.scanFile(write("notes.txt",
				"just some notes".getBytes())));
		// A path that does not exist gives 0 rather than an exception.
		assertEquals(0, FileScanner2.scanFile("/missing/file"));
		assertEquals(0, VirusScanner.scanZipFile(""));
	}

	@Test
	public void shippedPatternsArePublishedAndResetClearsThem() {
		// The lists are raw, so their elements are cast to SignaturePattern.
		SignaturePattern dex = (SignaturePattern) VirusScanner.contentPatterns
				.get(0);
		SignaturePattern elf = (SignaturePattern) VirusScanner.crcPatterns
				.get(0);
		assertArrayEquals(EICAR, dex.getBytes());
		assertEquals(1, dex.getThreatCode());
		assertArrayEquals(EICAR, elf.getBytes());
		assertEquals(2, elf.getThreatCode());
		// ScanVirutService calls reset after every scan, and this shows that reset leaves both
		// lists empty.
		VirusScanner.reset();
		assertTrue(VirusScanner.contentPatterns.isEmpty());
		assertTrue(VirusScanner.crcPatterns.isEmpty());
	}
}
