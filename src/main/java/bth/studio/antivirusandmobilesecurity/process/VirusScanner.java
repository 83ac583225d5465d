package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;
import android.database.SQLException;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The VirusScanner class contains methods for scanning files.
 */
public class VirusScanner {
	/**
	 * Stores list of contentPatterns
	 */
	public static List contentPatterns;

	/**
	 * Stores list of crcPatterns
	 */
	public static List crcPatterns;

	/**
	 * Stores the threat code of the last scan
	 */
	private static int threatCount;

	/**
	 * Stores the location of the temporary directory
	 */
	public static String tempDir = Environment.getExternalStorageDirectory()
			+ "/rinix-f/temp";

	/**
	 * Stores the marker entry name
	 */
	private static String markerEntryName = SystemInfo.getPlatformTag();

	/**
	 * Stores the reference to the signature database
	 */
	private static SignatureDatabase database;

	/**
	 * Checks the CRC of the first bytes of the stream
	 * 
	 * @param stream
	 *            stream to check, closed afterwards
	 * @return 1 if the CRC matches, else 0
	 */
	public static int scanHeaderCrc(BufferedInputStream stream) {
		// Only the first 68 bytes enter the checksum; the rest of the stream is never read.
		final int HEADER_CRC_SIZE = 68;

		int result;
		try {
			byte[] header = new byte[HEADER_CRC_SIZE];
			stream.read(header, 0, HEADER_CRC_SIZE);

			CRC32 crc32 = new CRC32();
			crc32.update(header);
			// getValue() is an unsigned 32-bit value held in a long, so it is compared against a
			// long literal.
			result = (crc32.getValue() == 1750191932L) ? 1 : 0;

			// The stream is closed only on success; an IOException returns 0 and leaves it to the
			// caller.
			stream.close();
		} catch (IOException e) {
			result = 0;
		}

		return result;
	}

	/**
	 * Looks up the signature id from the header of the stream; if the database
	 * has no result, searches the first blocks for content patterns
	 * 
	 * @param stream
	 *            stream to scan, closed afterwards
	 * @param fileCrc
	 *            CRC of the file
	 * @return the threat code, or 0
	 */
	public static int scanStreamPatterns(BufferedInputStream stream,
			int fileCrc) {
		final int BLOCK_SIZE = 4096;
		final int MAX_BLOCKS = 27;
		final int EOF = -1;

		int knownThreat = 0;
		int signatureId;
		int threatCode = 0;
		int blockCount = 0;
		boolean patternFound = false;

		byte[] buf = new byte[BLOCK_SIZE];

		try {
			// mark/reset lets the pattern search below start again at byte 0 after the 12-byte
			// peek.
			stream.mark(12);
			stream.read(buf, 0, 12);
			stream.reset();
			// Bytes 8..11 are read as a little-endian int, e.g. 01 02 03 04 gives 0x04030201.
			signatureId = (((buf[11] & 0xFF) << 24) | ((buf[10] & 0xFF) << 16)
					| ((buf[9] & 0xFF) << 8) | (buf[8] & 0xFF));
			knownThreat = database.lookup(fileCrc, signatureId);

			// Content patterns are searched only when the database returns -1 for this CRC and id
			// pair.
			if (knownThreat == -1) {
				// Reads at most 27 blocks of 4096 bytes, i.e. 110592 bytes, and stops at the first
				// matching pattern.
				while ((stream.read(buf, 0, BLOCK_SIZE) != EOF)
						&& (patternFound == false)
						&& (blockCount < MAX_BLOCKS)) {
					for (int i = 0; (i < contentPatterns.size())
							&& (patternFound != true); i++) {
						patternFound = containsPattern(buf,
								((SignaturePattern) contentPatterns.get(i))
										.getBytes());
						// threatCode keeps its last value until a pattern matches, so it stays 0
						// when nothing is found.
						threatCode = (patternFound) ? ((SignaturePattern) contentPatterns
								.get(i)).getThreatCode() : threatCode;
					}
					blockCount++;
				}
			} else {
				threatCode = knownThreat;
			}
		} catch (IOException e) {
			return 0;
		}
		// A failure while closing discards any threat code already found.
		try {
			stream.close();
		} catch (Exception e) {
			threatCode = 0;
		}

		return threatCode;
	}

	/**
	 * Scans a zip file that contains the marker entry
	 * 
	 * @param filename
	 * @return the threat code, or 0
	 */
	public static int scanZipFile(String filename) {
		// Reset first, because extractAndScan only sets threatCount for entries it actually scans.
		threatCount = 0;

		if (filename == null || filename.equals("")) {
			return 0;
		}

		// Zips without the marker entry are not extracted and score 0.
		if (containsMarkerEntry(filename)) {
			VirusScanner.extractAndScan(filename);
			try {
				// The temp directory is removed after every scan; if that fails, 0 is returned
				// even when a threat was found.
				VirusScanner.deleteRecursively(new File(
						VirusScanner.tempDir));
			} catch (IOException e) {
				return 0;
			}
		} else {
			threatCount = 0;
		}

		return threatCount;
	}

	/**
	 * Reset the patterns.
	 */
	public static void reset() {
		// These are the lists SignatureLoader published, cleared in place rather than replaced.
		contentPatterns.clear();
		crcPatterns.clear();
		database.close();
		database.clearCache();
	}

	/**
	 * Opens the signature database.
	 * 
	 * @param context
	 */
	public static void openDatabase(Context context) {
		// database is assigned before createDatabase, so after an IOException it holds an instance
		// that was never opened.
		try {
			database = new SignatureDatabase(context);
			database.createDatabase();
		} catch (IOException e) {
			return;
		}

		// An SQLException while opening is swallowed, leaving the database unopened.
		try {
			database.openDatabase();
		} catch (SQLException e) {

		}
	}

	/**
	 * Deletes the file, and first everything in it when it is a directory
	 * 
	 * @param file
	 *            the file or directory
	 * @throws IOException
	 */
	private static void deleteRecursively(File file) throws IOException {
		// Children are deleted first because a directory can only be deleted once it is empty.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}

		if (!file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}

	/**
	 * Checks if the pattern is in array buf
	 * 
	 * @param buf
	 *            data to search
	 * @param pattern
	 * @return a boolean true if the pattern is found
	 */
	private static boolean containsPattern(byte[] buf, byte[] pattern) {
		PatternSearcher searcher = new PatternSearcher(pattern);

		return searcher.search(buf) != -1;
	}

	/**
	 * Looks up the CRC of the header of the stream; if the database has no
	 * result, searches the first blocks for crc patterns
	 * 
	 * @param stream
	 *            stream to scan, closed afterwards
	 * @param fileCrc
	 *            CRC of the file
	 * @return the threat code, or 0
	 */
	public static int scanCrcPatterns(BufferedInputStream stream,
			int fileCrc) {
		final int BLOCK_SIZE = 4096;
		final int MAX_BLOCKS = 27;
		final int HEADER_CRC_SIZE = 52;
		final int EOF = -1;

		int blockCount = 0;
		int threatCode = 0;
		int knownThreat;
		boolean patternFound = false;
		byte[] header = new byte[HEADER_CRC_SIZE];
		byte[] buf;
		try {
			// The 52-byte header is hashed and looked up; reset lets the block search start again
			// at byte 0.
			stream.mark(HEADER_CRC_SIZE);
			stream.read(header, 0, HEADER_CRC_SIZE);
			stream.reset();
			CRC32 crc32 = new CRC32();
			crc32.update(header);
			// The cast keeps the low 32 bits, so e.g. 0xFFFFFFFF becomes -1.
			knownThreat = database.lookup(fileCrc, (int) crc32.getValue());

			if (knownThreat == -1) {
				buf = new byte[BLOCK_SIZE];

				while ((stream.read(buf, 0, BLOCK_SIZE) != EOF)
						&& (patternFound == false)
						&& (blockCount < MAX_BLOCKS)) {
					for (int i = 0; (i < crcPatterns.size())
							&& (patternFound != true); i++) {
						patternFound = containsPattern(buf,
								((SignaturePattern) crcPatterns.get(i))
										.getBytes());
						threatCode = (patternFound) ? ((SignaturePattern) crcPatterns
								.get(i)).getThreatCode() : threatCode;
					}
					blockCount++;
				}
			} else {
				threatCode = knownThreat;
			}
		} catch (IOException e) {
			return 0;
		}
		try {
			stream.close();
		} catch (Exception e) {
			threatCode = 0;
		}

		return threatCode;
	}

	/**
	 * 
	 * @param filename
	 *            takes in the name of the file
	 * @return a boolean true if marker entry is found in the file
	 */
	private static boolean containsMarkerEntry(String filename) {
		// Any failure, such as a missing file or one that is not a zip, counts as having no marker
		// entry.
		try {
			File f = new File(filename);
			ZipFile file = new ZipFile(f);
			ZipEntry entry = file.getEntry(markerEntryName);
			if (null != entry) {
				file.close();
				return true;
			} else {
				file.close();
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Creates a temporary directory while uncompressing the files, the files
	 * are checked for viruses that is stored in database.
	 * 
	 * @param filename
	 */
	private static void extractAndScan(String filename) {
		final int BUFFER_SIZE = 1024;

		try {
			File zip = new File(filename);
			String destinationname = VirusScanner.tempDir;
			File destinationDir = new File(destinationname);
			destinationDir.mkdir();
			ZipFile zipfile = new ZipFile(zip);
			byte[] buf = new byte[BUFFER_SIZE];
			for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// Entry names come from the archive and may contain ".." or a leading path.
				File fileOut = new File(destinationname, entry.getName());
				// Entries whose names lead outside the temporary directory are not written
				boolean insideTempDir = fileOut.getCanonicalPath().startsWith(
						new File(destinationname).getCanonicalPath()
								+ File.separator);
				if (insideTempDir) {
					fileOut.getParentFile().mkdirs();
				}
				// Every entry is opened twice: once to read its 4-byte magic, then again from byte
				// 0 for the scan or the copy.
				if (!entry.isDirectory()) {
					BufferedInputStream reader = new BufferedInputStream(
							zipfile.getInputStream(entry));

					// buf is shared by the magic read and the copy loop, since both use at most
					// 1024 bytes.
					reader.read(buf, 0, 4);
					int magic = (((buf[3] & 0xFF) << 24) | ((buf[2] & 0xFF) << 16)
							| ((buf[1] & 0xFF) << 8) | (buf[0] & 0xFF));
					reader.close();

					// A nested archive with the same magic as the outer zip is written into the
					// temp dir and scanned recursively.
					if (magic == 67324752 && insideTempDir) {
						reader = new BufferedInputStream(
								zipfile.getInputStream(entry));
						FileOutputStream fos = new FileOutputStream(fileOut);
						BufferedOutputStream out = new BufferedOutputStream(
								fos, BUFFER_SIZE);

						int bytesRead;
						while ((bytesRead = reader.read(buf, 0, buf.length)) != -1) {
							out.write(buf, 0, bytesRead);
						}
						out.flush();
						out.close();
						reader.close();
						VirusScanner.extractAndScan(destinationname + "/"
								+ entry.getName());

						if (VirusScanner.threatCount > 0) {
							zipfile.close();
							break;
						}
					} else if (magic == 175662436) {
						reader = new BufferedInputStream(
								zipfile.getInputStream(entry));
						VirusScanner.threatCount = VirusScanner
								.scanStreamPatterns(reader, (int) entry.getCrc());
						reader.close();
						// The loop stops at the first entry with a positive code, so threatCount
						// holds that entry's code.
						if (VirusScanner.threatCount > 0) {
							zipfile.close();
							break;
						}
					} else if (magic == 1179403647) {
						reader = new BufferedInputStream(
								zipfile.getInputStream(entry));
						VirusScanner.threatCount = VirusScanner
								.scanCrcPatterns(reader, (int) entry.getCrc());
						reader.close();

						if (VirusScanner.threatCount > 0) {
							zipfile.close();
							break;
						}
					} else if (magic == 558839128) {
						reader = new BufferedInputStream(
								zipfile.getInputStream(entry));
						VirusScanner.threatCount = VirusScanner
								.scanHeaderCrc(reader);
						reader.close();

						if (VirusScanner.threatCount > 0) {
							zipfile.close();
							break;
						}
					}
				}
			}
			// Any exception leaves threatCount as set by the last scanned entry.
			zipfile.close();
		} catch (Exception ex) {

		}
	}
}
