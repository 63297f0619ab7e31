/*
 * Stores in-app purchase records, sent-data records and log entries in three SQLite tables, each
 * keyed by a text primary key, so they persist between runs. The constructor picks the database
 * file name from the InApp server state and opens the file for writing at once. Each table has
 * three methods: an update that inserts or replaces a row by key, a delete by key, and a getter
 * that copies every row into a String matrix in a fixed column order. All data methods are
 * synchronized on this instance and share one open handle until close is called.
 */
package com.daldavel.module.inapp.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldavel.module.inapp.InApp;
import com.daldavel.module.manager.ModuleManager;

public class BillingDatabase {

	/**
	 * Writable handle opened once in the constructor and shared by every data method; it is usable
	 * only until close.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public BillingDatabase(Context context) {
		// The sandbox server state takes its file name from Utility.getString(28), and every other
		// state takes it from Utility.getString(0), so sandbox rows live in a separate database
		// file.
		String dbName = InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER ? Utility.getString(28) : Utility.getString(0);
		mDatabaseHelper = new DatabaseHelper(context, dbName);
		// getWritableDatabase runs onCreate when the file is new, or onUpgrade when the stored
		// version is below 3, before it returns.
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Closes the helper and the database it opened. Every other method uses mDb, so call this only
	 * after the last of them.
	 */
	public void close() {
		mDatabaseHelper.close();
	}

	public synchronized void updatePurchase(String pid, String UserID, String token, String SKU, String state, String ResultStr, String requestID, String quantity
											, String uid, String trid, String marketPlace, String itemPrice) {
		ContentValues values = new ContentValues();
		values.put(Utility.getString(8), pid);
		values.put(Utility.getString(11), UserID);
		values.put(Utility.getString(12), token);
		values.put(Utility.getString(13), SKU);
		values.put(Utility.getString(14), state);
		values.put(Utility.getString(15), ResultStr);
		values.put(Utility.getString(16), requestID);
		values.put(Utility.getString(17), quantity);
		values.put(Utility.getString(18), uid);
		values.put(Utility.getString(19), trid);
		values.put(Utility.getString(26), marketPlace);
		values.put(Utility.getString(31), itemPrice);

		// replace is SQLite INSERT OR REPLACE. A row whose pid key already exists is removed and
		// the new row is inserted, so a second call with the same pid overwrites every column
		// instead of adding a duplicate.
		mDb.replace(Utility.getString(1), null, values);
	}

	/**
	 * Removes the purchase row whose key equals hash, passed as a bound argument. If no row
	 * matches, nothing changes.
	 */
	public synchronized void deletePurchase(String hash) {
		mDb.delete(Utility.getString(1), Utility.getString(8) + "=?", new String[] { hash });
	}

	/**
	 * Returns one String[12] per row, with index 0 the pid key and the rest in the order of
	 * columns below. An empty table gives a zero-length outer array, while a null cursor gives
	 * null, so callers must handle both.
	 */
	public synchronized String[][] getPurchaseData() {
		String[] columns = new String[] { 
				Utility.getString(8),
				Utility.getString(11), 
				Utility.getString(12), 
				Utility.getString(13), 
				Utility.getString(14), 
				Utility.getString(15), 
				Utility.getString(16), 
				Utility.getString(17), 
				Utility.getString(18), 
				Utility.getString(19),
				Utility.getString(26),
				Utility.getString(31) };
		Cursor cursor = mDb.query(Utility.getString(1), columns, null, null, null, null, null, null);
		if (cursor == null) return null;
		// The matrix is sized from getCount before iterating, so each row fills ret[cnt]. The
		// width 12 must match the length of columns, and the loop bound 11 is that width minus
		// one.
		String[][] ret = new String[cursor.getCount()][12];
		int cnt = 0;
		try
		{
			while (cursor.moveToNext()) {
				for (int i = 0; i <= 11; i++)
					ret[cnt][i] = cursor.getString(i);
				cnt++;
			}
		} 
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * Same pattern as updatePurchase for the sent-data table, keyed by sendedID. This table has 13
	 * columns and reuses the requestID, quantity, uid, trid, marketplace and price column names of
	 * the purchase table.
	 */
	public synchronized void updateSendedData(String sendedID, String UserID, String State, String SKU, String hubuid,
			String token, String StateValue, String requestID, String quantity, String uid, String trid, String marketPlace
			, String itemPrice) {
		ContentValues values = new ContentValues();

		values.put(Utility.getString(9), sendedID);
		values.put(Utility.getString(20), UserID);
		values.put(Utility.getString(21), State);
		values.put(Utility.getString(22), SKU);
		values.put(Utility.getString(23), hubuid);
		values.put(Utility.getString(24), token);
		values.put(Utility.getString(25), StateValue);
		values.put(Utility.getString(16), requestID);
		values.put(Utility.getString(17), quantity);
		values.put(Utility.getString(18), uid);
		values.put(Utility.getString(19), trid);
		values.put(Utility.getString(26), marketPlace);
		values.put(Utility.getString(31), itemPrice);

		mDb.replace(Utility.getString(2), null, values);
	}

	public synchronized void deleteSendedData(String hash) {
		mDb.delete(Utility.getString(2), Utility.getString(9) + "=?", new String[] { hash });
	}

	/**
	 * Returns one String[13] per row in the order of columns, with index 0 the sendedID key, or
	 * null if the cursor is null.
	 */
	public synchronized String[][] getSendedData() {
		String[] columns = new String[] {
				Utility.getString(9),
				Utility.getString(20),
				Utility.getString(21),
				Utility.getString(22),
				Utility.getString(23), 
				Utility.getString(24),
				Utility.getString(25),
				Utility.getString(16),
				Utility.getString(17),
				Utility.getString(18),
				Utility.getString(19),
				Utility.getString(26),
				Utility.getString(31) };
		Cursor cursor = mDb.query(Utility.getString(2), columns, null, null, null, null, null, null);
		if (cursor == null) return null;
		String[][] ret = new String[cursor.getCount()][13];
		int cnt = 0;
		try
		{
			while (cursor.moveToNext()) {
				for (int i = 0; i <= 12; i++)
					ret[cnt][i] = cursor.getString(i);
				cnt++;
			}
		} 
		finally 
		{
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Stores a log entry keyed by LogID. Calling it again with the same LogID overwrites the
	 * stored LogData through replace.
	 */
	public synchronized void updateLogData(String LogID, String LogData) {
		ContentValues values = new ContentValues();

		values.put(Utility.getString(10), LogID);
		values.put(Utility.getString(27), LogData);

		mDb.replace(Utility.getString(3), null, values);
	}

	public synchronized void deleteLogData(String hash) {
		mDb.delete(Utility.getString(3), Utility.getString(10) + "=?", new String[] { hash });
	}

	/**
	 * Returns each log row as a two-element array {LogID, LogData}.
	 */
	public synchronized String[][] getLogData() {
		String[] columns = new String[] { 
				Utility.getString(10), 
				Utility.getString(27)
		};
		Cursor cursor = mDb.query(Utility.getString(3), columns, null, null, null, null, null, null);
		if (cursor == null) return null;
		String[][] ret = new String[cursor.getCount()][2];
		int cnt = 0;
		try
		{
			while (cursor.moveToNext()) {
				for (int i = 0; i <= 1; i++)
					ret[cnt][i] = cursor.getString(i);
				cnt++;
			}
		} 
		finally 
		{
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Version 3 is passed to the superclass. An existing file with a lower stored version makes
	 * SQLiteOpenHelper call onUpgrade with that version as oldVersion.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String dbName) {
			super(context, dbName, null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			System.out.println("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
			// These two IF NOT EXISTS statements create the purchase and sent-data tables in their
			// version-1 shape, without the marketplace and price columns. The ALTER statements
			// below then add those columns whether or not the tables already existed.
			db.execSQL(	  "CREATE TABLE IF NOT EXISTS "+ Utility.getString(1) 
								 + "("	+ Utility.getString(8)  + " TEXT PRIMARY KEY, "
								 		+ Utility.getString(11)	+ " TEXT, "
								 		+ Utility.getString(12) + " TEXT, "
										+ Utility.getString(13) + " TEXT, "
										+ Utility.getString(14) + " TEXT, "
										+ Utility.getString(15) + " TEXT, "
										+ Utility.getString(16) + " TEXT, "
										+ Utility.getString(17) + " TEXT, "
										+ Utility.getString(18) + " TEXT, "
										+ Utility.getString(19) + " TEXT)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(2) + "(" 
									+ Utility.getString(9) + " TEXT PRIMARY KEY, "
									+ Utility.getString(20) + " TEXT, " 
									+ Utility.getString(21) + " TEXT, "
									+ Utility.getString(22) + " TEXT, "
									+ Utility.getString(23) + " TEXT, " 
									+ Utility.getString(24) + " TEXT, "
									+ Utility.getString(25) + " TEXT, "
									+ Utility.getString(16) + " TEXT, " 
									+ Utility.getString(17) + " TEXT, "
									+ Utility.getString(18) + " TEXT, "
									+ Utility.getString(19) + " TEXT)");

			// Worked example: with oldVersion 1, the marketplace column is added to both tables,
			// then control falls into case 2 and the price column is added too. With oldVersion 2,
			// only the price column is added. Each column must be added once, because SQLite ALTER
			// TABLE ADD COLUMN fails on an existing column.
			switch(oldVersion) {
				case 1 :
					db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(26) + " TEXT");
					db.execSQL("ALTER TABLE " + Utility.getString(2) + " ADD COLUMN " + Utility.getString(26) + " TEXT");
					// falls through: a version 1 database also needs the version 2 columns
				case 2 :
					db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(31) + " TEXT");
					db.execSQL("ALTER TABLE " + Utility.getString(2) + " ADD COLUMN " + Utility.getString(31) + " TEXT");
					break;
				default:
					break;
			}
		}

		/**
		 * Creates all three tables in their version-3 shape. Plain CREATE TABLE fails if a table
		 * already exists, so this is called only from onCreate.
		 */
		private void createPurchaseTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + Utility.getString(1) + "(" 
									   + Utility.getString(8) + " TEXT PRIMARY KEY, " 
					                   + Utility.getString(11) + " TEXT, "
									   + Utility.getString(12) + " TEXT, " 
					                   + Utility.getString(13) + " TEXT, " 
									   + Utility.getString(14) + " TEXT, "
					                   + Utility.getString(15) + " TEXT, "
									   + Utility.getString(16) + " TEXT, " 
					                   + Utility.getString(17) + " TEXT, "
									   + Utility.getString(18) + " TEXT, " 
					                   + Utility.getString(19) + " TEXT, "
									   + Utility.getString(26) + " TEXT, "
					                   + Utility.getString(31) + " TEXT)");
			
			db.execSQL("CREATE TABLE " + Utility.getString(2) + "(" 
									   + Utility.getString(9) + " TEXT PRIMARY KEY, "
									   + Utility.getString(20) + " TEXT, " 
									   + Utility.getString(21) + " TEXT, "
									   + Utility.getString(22) + " TEXT, "
									   + Utility.getString(23) + " TEXT, " 
									   + Utility.getString(24) + " TEXT, "
									   + Utility.getString(25) + " TEXT, "
									   + Utility.getString(16) + " TEXT, " 
									   + Utility.getString(17) + " TEXT, "
									   + Utility.getString(18) + " TEXT, "
									   + Utility.getString(19) + " TEXT, "
									   + Utility.getString(26) + " TEXT, "
									   + Utility.getString(31) + " TEXT)");
			
			db.execSQL("CREATE TABLE " + Utility.getString(3) + "(" 
									   + Utility.getString(10) + " TEXT PRIMARY KEY, "
									   + Utility.getString(27) + " TEXT )");
		}
	}

}
