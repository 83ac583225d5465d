package bth.studio.antivirusandmobilesecurity.process;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.CRC32;

/**
 * Picks a scan by the file's first four bytes, read little-endian, using the same magic values as
 * VirusScanner.extractAndScan.
 */
public class FileScanner2 {
	/**
	 * State lives in static fields, so scanFile must not run on two threads at once.
	 */
	private static FileInputStream fileStream;
	private static int scanResult;
	private static CRC32 crc;

	private static int fileMagic;
	private static int currentByte;

	public static int scanFile(String fileName) {
		scanResult = 0;

		try {
			FileScanner2.fileStream = new FileInputStream(fileName);
			BufferedInputStream bis = new BufferedInputStream(
					FileScanner2.fileStream);

			// Read magic
			bis.mark(4);
			byte[] b = new byte[4];
			bis.read(b, 0, 4);
			bis.reset();
			fileMagic = (((b[3] & 0xFF) << 24) | ((b[2] & 0xFF) << 16)
					| ((b[1] & 0xFF) << 8) | (b[0] & 0xFF));

			if (fileMagic == 67324752) {
				scanResult = VirusScanner.scanZipFile(fileName);
			} else if (fileMagic == 175662436) {
				// The CRC covers the whole file, one byte per read() call.
				crc = new CRC32();

				while ((currentByte = bis.read()) != -1)
					crc.update(currentByte);

				// The mark does not survive reading the whole file, so reopen it
				bis.close();
				FileScanner2.fileStream = new FileInputStream(fileName);
				bis = new BufferedInputStream(FileScanner2.fileStream);
				scanResult = VirusScanner
						.scanStreamPatterns(bis, (int) crc.getValue());
			} else if (fileMagic == 1179403647) {
				crc = new CRC32();

				while ((currentByte = bis.read()) != -1)
					crc.update(currentByte);

				// The mark does not survive reading the whole file, so reopen it
				bis.close();
				FileScanner2.fileStream = new FileInputStream(fileName);
				bis = new BufferedInputStream(FileScanner2.fileStream);
				scanResult = VirusScanner
						.scanCrcPatterns(bis, (int) crc.getValue());
			} else if (fileMagic == 558839128) {
				scanResult = VirusScanner.scanHeaderCrc(bis);
			} else {
				scanResult = 0;
			}

			bis.close();
		} catch (Exception ex) {
			// Any exception during the scan yields 0, the same as a clean file, once the file is
			// closed.
			try {
				FileScanner2.fileStream.close();
			} catch (Exception e) {
			}
			return 0;
		}
		return scanResult;
	}
}
