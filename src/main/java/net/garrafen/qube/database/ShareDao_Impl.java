/*
 * Implements ShareDao on the Room database. insert writes one QubeShare through a prepared INSERT
 * OR REPLACE inside a transaction, and getAll runs a plain SELECT over the whole ShareKey table
 * and returns the cursor. The insertion adapter is built once in the constructor and reused for
 * each insert.
 */
package net.garrafen.qube.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ShareDao_Impl implements ShareDao {
	private final RoomDatabase db;

	private final EntityInsertionAdapter<QubeShare> insertionAdapter;

	public ShareDao_Impl(RoomDatabase db) {
		this.db = db;
		this.insertionAdapter = new EntityInsertionAdapter<QubeShare>(db) {
			@Override
			public String createQuery() {
				// OR REPLACE means inserting a row whose idx already exists deletes the old row
				// and writes the new one: inserting idx 7 twice leaves one row holding the second
				// set of values.
				return "INSERT OR REPLACE INTO `ShareKey` (`idx`,`version`,`mem_key`,`enc_key`,`message_visible`) VALUES (?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, QubeShare value) {
				// Placeholders 1 to 5 follow the column order of the INSERT. Each null string is
				// bound as SQL NULL, because bindString rejects null.
				statement.bindLong(1, value.getIdx());
				if (value.getVersion() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, value.getVersion());
				}
				if (value.getMemKey() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.getMemKey());
				}
				if (value.getEncKey() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.getEncKey());
				}
				if (value.getMessageVisible() == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, value.getMessageVisible());
				}
			}
		};
		new EntityDeletionOrUpdateAdapter<QubeShare>(db) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `ShareKey` SET `idx` = ?,`version` = ?,`mem_key` = ?,`enc_key` = ?,`message_visible` = ? WHERE `idx` = ?";
			}

			/** Binds the row's columns and then its idx for the WHERE clause (no caller updates through it). */
			@Override
			public void bind(SupportSQLiteStatement statement, QubeShare value) {
				SimpleSQLiteQuery.bind(statement, new Object[] {value.getIdx(), value.getVersion(), value.getMemKey(), value.getEncKey(), value.getMessageVisible(), value.getIdx()});
			}
		};
		new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				return "DELETE FROM ShareKey";
			}
		};
	}

	@Override
	public void insert(QubeShare shareKey) {
		// The insert runs in its own transaction. If it throws, endTransaction in the finally
		// block rolls it back, since setTransactionSuccessful was never reached.
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			this.insertionAdapter.insert(shareKey);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public Cursor getAll() {
		final String _sql = "SELECT * FROM ShareKey";
		// The query binds no arguments (count 0), and the caller owns the returned cursor and must
		// close it.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		return this.db.query(_statement);
	}
}
