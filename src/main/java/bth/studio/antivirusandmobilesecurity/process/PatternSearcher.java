/*
 * Finds a byte pattern by brute force: it tries every start offset in order and compares bytes
 * until the first mismatch.
 */
package bth.studio.antivirusandmobilesecurity.process;

/**
 * Finds a byte pattern in a buffer.
 */
public class PatternSearcher {
	private byte[] pattern;

	public PatternSearcher(byte[] pattern) {
		this.pattern = pattern;
	}

	/**
	 * @param buf
	 *            data to search
	 * @return the index of the first place where the pattern stands in buf, or -1
	 */
	public int search(byte[] buf) {
		// The bound keeps buf[i + j] in range. A 3-byte pattern in a 5-byte buffer tries offsets
		// 0, 1 and 2. A pattern longer than buf gives -1, and an empty pattern gives 0.
		for (int i = 0; i + pattern.length <= buf.length; i++) {
			int j = 0;
			while (j < pattern.length && buf[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
