/*
 * Implements the Room database for a single table, ShareKey, at schema version 1. createOpenHelper
 * wires a RoomOpenHelper delegate whose hooks create, drop and validate the table and pass
 * lifecycle events to any registered callbacks; Room calls these hooks as it opens the file. The
 * invalidation tracker watches ShareKey, and getShareDao lazily builds one ShareDao_Impl that
 * reads and writes it.
 */
package net.garrafen.qube.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class QubeDatabase_Impl extends QubeDatabase {
	private volatile ShareDao _shareDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
		// Version 1 goes to the delegate. The identity hash passed after the delegate is the same
		// string that createAllTables writes into room_master_table, and Room compares the two on
		// open to catch a file whose schema doesn't match this code.
		final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS `ShareKey` (`idx` INTEGER NOT NULL, `version` TEXT, `mem_key` TEXT, `enc_key` TEXT, `message_visible` TEXT, PRIMARY KEY(`idx`))");
				db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4702ca6b2fabc9196f055ff732690ca')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS `ShareKey`");
				if (QubeDatabase_Impl.this.mCallbacks != null) {
					int size = QubeDatabase_Impl.this.mCallbacks.size();
					for (int i = 0; i < size; i++) {
						RoomDatabase.Callback callback = (RoomDatabase.Callback) QubeDatabase_Impl.this.mCallbacks.get(i);
						callback.onDestructiveMigration(db);
					}
				}
			}

			@Override
			public void onCreate(SupportSQLiteDatabase db) {
				if (QubeDatabase_Impl.this.mCallbacks != null) {
					int size = QubeDatabase_Impl.this.mCallbacks.size();
					for (int i = 0; i < size; i++) {
						RoomDatabase.Callback callback = (RoomDatabase.Callback) QubeDatabase_Impl.this.mCallbacks.get(i);
						callback.onCreate(db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				// mDatabase must be set before the invalidation tracker is initialised, because
				// the tracker sets up its tracking state on this open connection.
				QubeDatabase_Impl.this.mDatabase = db;
				QubeDatabase_Impl.this.internalInitInvalidationTracker(db);
				if (QubeDatabase_Impl.this.mCallbacks != null) {
					int size = QubeDatabase_Impl.this.mCallbacks.size();
					for (int i = 0; i < size; i++) {
						RoomDatabase.Callback callback = (RoomDatabase.Callback) QubeDatabase_Impl.this.mCallbacks.get(i);
						callback.onOpen(db);
					}
				}
			}

			@Override
			public void onPreMigrate(SupportSQLiteDatabase db) {
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase db) {
				DBUtil.dropFtsSyncTriggers(db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
				// Describes the expected table: idx is INTEGER NOT NULL and primary-key column 1,
				// and the four TEXT columns are nullable and not part of the key. TableInfo.read
				// loads the real layout. Any difference, such as an extra column or mem_key
				// declared NOT NULL, fails validation, and Room refuses to open the database with
				// the Expected/Found text.
				final HashMap<String, TableInfo.Column> _columnsShareKey = new HashMap<String, TableInfo.Column>(5);
				_columnsShareKey.put("idx", new TableInfo.Column("idx", "INTEGER", true, 1, null, 1));
				_columnsShareKey.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("mem_key", new TableInfo.Column("mem_key", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("enc_key", new TableInfo.Column("enc_key", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("message_visible", new TableInfo.Column("message_visible", "TEXT", false, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysShareKey = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesShareKey = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoShareKey = new TableInfo("ShareKey", _columnsShareKey, _foreignKeysShareKey, _indicesShareKey);
				final TableInfo _existingShareKey = TableInfo.read(db, "ShareKey");
				if (!_infoShareKey.equals(_existingShareKey)) {
					return new RoomOpenHelper.ValidationResult(false, "ShareKey(net.garrafen.qube.database.QubeShare).\n"
							+ " Expected:\n" + _infoShareKey + "\n"
							+ " Found:\n" + _existingShareKey);
				}
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "b4702ca6b2fabc9196f055ff732690ca", "8bb355a1396d825aa6cbc8788b16cb42");
		// The SQLite helper gets the configured file name and the RoomOpenHelper as its callback,
		// so create, upgrade and open events reach the delegate above.
		final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
		_sqliteConfigBuilder.name(config.name);
		_sqliteConfigBuilder.callback(_openCallback);
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
		final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
		HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
		// Only ShareKey is tracked. There are no shadow tables or views, so writes to that one
		// table are what notify observers.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ShareKey");
	}

	/** Deletes every row of ShareKey; RoomDatabase requires it of every database (the app never calls it). */
	@Override
	public void clearAllTables() {
		super.assertNotMainThread();
		final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			db.execSQL("DELETE FROM `ShareKey`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
		}
	}

	@Override
	public ShareDao getShareDao() {
		// Double-checked lazy creation: the volatile field lets other threads see a finished DAO
		// without locking, and the check repeated under the lock keeps two threads from each
		// building one.
		if (_shareDao != null) {
			return _shareDao;
		} else {
			synchronized (this) {
				if (_shareDao == null) {
					_shareDao = new ShareDao_Impl(this);
				}
				return _shareDao;
			}
		}
	}
}
