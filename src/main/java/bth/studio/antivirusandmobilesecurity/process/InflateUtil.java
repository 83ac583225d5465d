package bth.studio.antivirusandmobilesecurity.process;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The class InflateUtil has methods used to inflate a compressed file
 */
public class InflateUtil {

	/**
	 * Copies the source to the destination and closes both
	 * 
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	private static void copyStream(InputStream src, OutputStream dest)
			throws IOException {
		final int MAX_BUFFER_SIZE = 8192;
		final int EOF = -1;
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		BufferedInputStream bis = new BufferedInputStream(src);
		int count;
		try {
			while ((count = bis.read(buffer, 0, MAX_BUFFER_SIZE)) != EOF) {
				dest.write(buffer, 0, count);
			}
		} finally {
			// dest is closed before src, also when the copy throws.
			dest.close();
			src.close();
		}
	}

	/**
	 * Inflates an InputStream and writes it to the destination path
	 * 
	 * @param fromStream
	 * @param destinationfilepath
	 * @throws IOException
	 */
	public static void inflateToFile(InputStream fromStream,
			String destinationfilepath) throws IOException {
		// The default Inflater expects zlib-wrapped data, not the raw deflate stored in zip
		// entries.
		InflaterInputStream in = new InflaterInputStream(fromStream);
		// Creates the file or truncates an existing one.
		FileOutputStream out = new FileOutputStream(destinationfilepath);

		copyStream(in, out);
	}
}
