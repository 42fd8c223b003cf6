/*
 * Stores scripts as rows of one SQLite table with an auto-increment id, a name, the source and a
 * creation time. The helper creates that table the first time the database is opened. Every query
 * method uses the db field, and only open() sets it, so open() must come first. Row ids are passed
 * as bound string arguments. fetchScriptObject reads back only the name and the source.
 */
package uk.zalvero.generate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the scripts in SQLite. open() before use; close() may be followed by open() again.
 */
public class GenerateDb {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SRC = "src";
	public static final String KEY_CREATED = "created";

	private static final String DATABASE_NAME = "generate.db";
	private static final String TABLE = "scripts";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper helper;
	/**
	 * Stays null until open(), so any query before that throws NullPointerException; close()
	 * closes the helper but leaves this reference in place.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, SQLite never hands out the id of a deleted row again, so new
			// scripts always sort after older ones by id.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME
					+ " TEXT, " + KEY_SRC + " TEXT, " + KEY_CREATED + " INTEGER)");
		}

		/**
		 * Nothing runs on upgrade, so raising DATABASE_VERSION on its own leaves the existing
		 * table exactly as it was.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public GenerateDb(Context context) {
		helper = new DatabaseHelper(context);
	}

	public GenerateDb open() {
		// On first use, getWritableDatabase creates the file and calls onCreate. Returning this
		// allows calls such as new GenerateDb(context).open().fetchScriptObject(id).
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/**
	 * @return the new row's id, or -1 on failure
	 */
	public long createScript(String name, String src, long creationTime) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_SRC, src);
		// The creation time is written only here; updateScript never touches it.
		values.put(KEY_CREATED, creationTime);
		return db.insert(TABLE, null, values);
	}

	/**
	 * @return the number of rows changed
	 */
	public int updateScript(long rowId, String name, String src) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_SRC, src);
		// Rewrites only name and src, and returns 0 when no row has that id.
		return db.update(TABLE, values, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) });
	}

	public boolean deleteScript(long rowId) {
		// Gives false for an unknown id, because then no row is removed.
		return db.delete(TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * All scripts, oldest first, with their ids and names.
	 */
	public Cursor fetchAllScripts() {
		// Columns come back as _id then name, so index 1 of each row is the name; cursor adapters
		// need the _id column.
		return db.query(TABLE, new String[] { KEY_ROWID, KEY_NAME }, null, null, null, null, KEY_ROWID);
	}

	/**
	 * @return the script in the given row, or null if there is none
	 */
	public Script fetchScriptObject(long rowId) {
		Cursor cursor = db.query(TABLE, new String[] { KEY_NAME, KEY_SRC }, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		try {
			// A false result means no row has that id, so the caller gets null instead of an empty
			// Script.
			if (!cursor.moveToFirst()) {
				return null;
			}
			Script script = new Script();
			// The indexes follow the projection above: 0 is the name and 1 is the source.
			script.name = cursor.getString(0);
			script.src = cursor.getString(1);
			return script;
		} finally {
			// The finally block closes the cursor on both the null path and the found path.
			cursor.close();
		}
	}
}
