/*
 * Prepares signatures at construction: it creates and opens the database, loads two pattern lists
 * and publishes them to VirusScanner's static fields, then closes the database.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;
import java.util.List;

public class SignatureLoader {

	private SignatureDatabase database;
	private List contentPatterns;
	private List crcPatterns;

	public SignatureLoader(Context ctx) {
		this.database = new SignatureDatabase(ctx);
		this.loadDatabase();
	}

	private void loadDatabase() {
		try {
			this.database.createDatabase();
		} catch (IOException ioe) {
			// A creation failure becomes an Error, so the constructor fails.
			throw new Error("Unable to create database");
		}

		try {
			this.database.openDatabase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// DEX file magic
		this.contentPatterns = this.database
				.loadPatterns(175662436);
		// ELF file magic
		this.crcPatterns = this.database
				.loadPatterns(1179403647);
		this.publishPatterns();
	}

	/**
	 * contentPatterns feed scanStreamPatterns and crcPatterns feed scanCrcPatterns.
	 */
	private void publishPatterns() {
		VirusScanner.contentPatterns = this.contentPatterns;
		VirusScanner.crcPatterns = this.crcPatterns;
		this.database.close();
	}
}
