/*
 * Each subclass supplies its schema steps through the three protected hooks, which the inner
 * helper calls while open() is getting the database. The data and transaction methods use the open
 * database directly with no check, so they work only between a successful open() and close().
 * Outside that span they fail on the null field.
 */
package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLite database opened for the length of one piece of work: open(), the reads and writes,
 * then close(). Subclasses create and migrate the schema.
 */
public abstract class EnhancedDatabase {
	private final Helper iHelper;
	private final boolean iWritable;
	/**
	 * Null until open() succeeds, and set back to null by close().
	 */
	private SQLiteDatabase iDatabase = null;

	private class Helper extends SQLiteOpenHelper {
		Helper(Context aContext, String aName, int aVersion) {
			// A null cursor factory gives the platform's default cursors.
			super(aContext, aName, null, aVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase aDatabase) {
			onCreatingDatabase(aDatabase);
		}

		@Override
		public void onUpgrade(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion) {
			onUpgradingDatabase(aDatabase, aOldVersion, aNewVersion);
		}

		/**
		 * Overriding this replaces the helper's default downgrade behaviour, so a downgrade runs
		 * only what the subclass hook does, which is nothing by default.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion) {
			onDowngradingDatabase(aDatabase, aOldVersion, aNewVersion);
		}
	}

	public EnhancedDatabase(Context aContext, String aName, int aVersion, boolean aWritable) {
		iHelper = new Helper(aContext, aName, aVersion);
		iWritable = aWritable;
	}

	protected void onCreatingDatabase(SQLiteDatabase aDatabase) { }

	protected void onUpgradingDatabase(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion) { }

	protected void onDowngradingDatabase(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion) { }

	public boolean open() {
		try {
			// If the helper or a schema hook throws, the exception is logged and false is
			// returned, and the field keeps its earlier value.
			iDatabase = iWritable ? iHelper.getWritableDatabase() : iHelper.getReadableDatabase();
			return true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return false;
		}
	}

	/** A transaction left open is rolled back. */
	public void close() {
		if (iDatabase != null) {
			if (iDatabase.inTransaction()) iDatabase.endTransaction();
			// Closing the helper closes the database it handed out; clearing the field makes a
			// second close() do nothing.
			iHelper.close();
			iDatabase = null;
		}
	}

	public void beginTransaction() {
		iDatabase.beginTransaction();
	}

	public void commitTransaction() {
		// Marking the transaction successful before ending it is what makes endTransaction commit
		// instead of roll back.
		iDatabase.setTransactionSuccessful();
		iDatabase.endTransaction();
	}

	/** The new row's id, or -1. */
	public long add(String aTable, ContentValues aValues) {
		return iDatabase.insert(aTable, null, aValues);
	}

	public int update(String aTable, String aWhere, String[] aWhereArgs, ContentValues aValues) {
		return iDatabase.update(aTable, aValues, aWhere, aWhereArgs);
	}

	public int delete(String aTable, String aWhere, String[] aWhereArgs) {
		return iDatabase.delete(aTable, aWhere, aWhereArgs);
	}

	/** Every column of the rows, in the table's order. */
	public Cursor get(String aTable, String aWhere, String[] aWhereArgs) {
		// A null column list selects every column, and a null where clause matches every row.
		return iDatabase.query(aTable, null, aWhere, aWhereArgs, null, null, null);
	}

	public Cursor get(String aTable) {
		return get(aTable, null, null);
	}

	public boolean exists(String aTable, String aWhere, String[] aWhereArgs) {
		// The cursor is closed on leaving the block; moveToFirst is true when at least one row
		// matched.
		try (Cursor mCursor = get(aTable, aWhere, aWhereArgs)) {
			return mCursor.moveToFirst();
		}
	}
}
