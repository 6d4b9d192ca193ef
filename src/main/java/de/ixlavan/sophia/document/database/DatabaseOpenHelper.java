package de.ixlavan.sophia.document.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Helper class to open the SQLite content database used in SOPHiA from a given directory.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	public static final String SQLITE_DB_NAME = "SOPHiAContent.sqlite";

	private final File databaseFile;

	private SQLiteDatabase database;

	public DatabaseOpenHelper(Context context, String baseDir) {
		super(context, baseDir + File.separator + SQLITE_DB_NAME, null, 1);
		databaseFile = new File(baseDir + File.separator + SQLITE_DB_NAME);
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null) {
			return database;
		}

		// An existing file is opened directly, bypassing the helper's version check, so onCreate
		// and onUpgrade never run for it.
		if (databaseFile.exists()) {
			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			// With no file, the helper path runs and calls onCreate, which throws.
			database = super.getReadableDatabase();
		}
		return database;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null) {
			// A cached read-only handle is closed and replaced, so handles returned earlier become
			// unusable.
			if (database.isReadOnly()) {
				database.close();
				database = null;
				//fall through to open writable database below
			} else {
				return database;
			}
		}

		if (databaseFile.exists()) {
			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			database = super.getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//the content database is not created through this helper. This method is unsupported.
		throw new UnsupportedOperationException("Creating SOPHiA databases is not supported.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//the content database is not altered through this helper. This method is unsupported.
		throw new UnsupportedOperationException("Altering SOPHiA databases is not supported.");
	}

	@Override
	public synchronized void close() {
		// The helper only closes databases it opened itself, so a directly opened one is closed
		// here.
		super.close();
		if (database != null) {
			database.close();
		}
		database = null;
	}
}
