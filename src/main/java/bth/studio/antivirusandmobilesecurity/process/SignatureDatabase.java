/*
 * Wraps a read-only SQLite copy of the signature database. createDatabase inflates the asset to
 * the app's database path once, and openDatabase must run before loadPatterns or lookup; close
 * releases the handle. Patterns are fetched as SignaturePattern lists per file magic. CRC and id
 * lookups are kept in a map until clearCache, and misses are kept too.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signature database: patterns(magic, pattern, threat) and signatures(crc, id, threat),
 * shipped as the zlib-compressed asset signatures.z.
 */
public class SignatureDatabase {
	private static final String DB_NAME = "signatures.db";
	private static final String ASSET_NAME = "signatures.z";

	private Context context;
	/**
	 * Null until openDatabase runs: loadPatterns and lookup fail before then, while close checks
	 * for null.
	 */
	private SQLiteDatabase database;
	/**
	 * Threat codes already looked up, keyed by CRC and id
	 */
	private Map<Long, Integer> cache = new HashMap<Long, Integer>();

	public SignatureDatabase(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Inflates the shipped asset to the database path, unless the file is there already.
	 * 
	 * @throws IOException
	 */
	public void createDatabase() throws IOException {
		// Any existing file is kept as it is, whatever it holds, so the asset is inflated only
		// when the file is missing.
		File file = context.getDatabasePath(DB_NAME);
		if (file.exists())
			return;
		// The databases folder may not exist yet in a fresh install. The result of mkdirs is
		// ignored, and a failure shows up when the file is written.
		file.getParentFile().mkdirs();
		InflateUtil.inflateToFile(context.getAssets().open(ASSET_NAME),
				file.getPath());
	}

	public void openDatabase() throws SQLException {
		// With NO_LOCALIZED_COLLATORS, Android does not set up locale collators, which would need
		// to write the android_metadata table; a read-only handle cannot do that.
		database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME)
				.getPath(), null, SQLiteDatabase.OPEN_READONLY
				| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * @param magic
	 *            the file magic the patterns are for
	 * @return the SignaturePattern list for that magic
	 */
	public List loadPatterns(int magic) {
		// This is an empty list when no row has that magic; each element is a SignaturePattern.
		List patterns = new ArrayList();
		Cursor c = database.rawQuery(
				"SELECT pattern, threat FROM patterns WHERE magic = ?",
				new String[] { String.valueOf(magic) });
		while (c.moveToNext())
			patterns.add(new SignaturePattern(c.getBlob(0), c.getInt(1)));
		c.close();
		return patterns;
	}

	/**
	 * @param crc
	 *            CRC32 of the file
	 * @param id
	 *            the id read from the file's header
	 * @return the threat code of the signature, or -1 when there is none
	 */
	public int lookup(int crc, int id) {
		// The CRC fills the high 32 bits and the id the low 32 bits. The mask stops a negative id
		// from sign-extending over the CRC: crc 1 with id -1 gives 0x00000001FFFFFFFF, not -1.
		Long key = ((long) crc << 32) | (id & 0xFFFFFFFFL);
		Integer threat = cache.get(key);
		if (threat == null) {
			Cursor c = database.rawQuery(
					"SELECT threat FROM signatures WHERE crc = ? AND id = ?",
					new String[] { String.valueOf(crc), String.valueOf(id) });
			// A missing row is cached as -1 like a hit, so looking up the same unknown pair again
			// runs no further query.
			threat = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
			cache.put(key, threat);
		}
		return threat;
	}

	/**
	 * Clearing drops hits and cached -1 misses alike, so later lookups query the database again.
	 */
	public void clearCache() {
		cache.clear();
	}

	public void close() {
		if (database != null)
			database.close();
	}
}
