package net.garrafen.qube.database;

import androidx.room.g_2;
import androidx.room.j;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class QubeDatabase_Impl extends QubeDatabase {
	private volatile ShareDao _shareDao;

	@Override
	protected b.q.a.c_2 a(androidx.room.a_2 config) {
		final l _openCallback = new l(config, new l.a_2(1) {
			@Override
			public void a(b.q.a.b_2 db) {
				db.b("CREATE TABLE IF NOT EXISTS `ShareKey` (`idx` INTEGER NOT NULL, `version` TEXT, `mem_key` TEXT, `enc_key` TEXT, `message_visible` TEXT, PRIMARY KEY(`idx`))");
				db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4702ca6b2fabc9196f055ff732690ca')");
			}

			@Override
			public void b(b.q.a.b_2 db) {
				db.b("DROP TABLE IF EXISTS `ShareKey`");
				if (QubeDatabase_Impl.this.g != null) {
					int size = QubeDatabase_Impl.this.g.size();
					for (int i = 0; i < size; i++) {
						j.b_2 callback = (j.b_2) QubeDatabase_Impl.this.g.get(i);
						callback.b(db);
					}
				}
			}

			@Override
			protected void c(b.q.a.b_2 db) {
				if (QubeDatabase_Impl.this.g != null) {
					int size = QubeDatabase_Impl.this.g.size();
					for (int i = 0; i < size; i++) {
						j.b_2 callback = (j.b_2) QubeDatabase_Impl.this.g.get(i);
						callback.a(db);
					}
				}
			}

			@Override
			public void d(b.q.a.b_2 db) {
				QubeDatabase_Impl.this.a = db;
				QubeDatabase_Impl.this.a(db);
				if (QubeDatabase_Impl.this.g != null) {
					int size = QubeDatabase_Impl.this.g.size();
					for (int i = 0; i < size; i++) {
						j.b_2 callback = (j.b_2) QubeDatabase_Impl.this.g.get(i);
						callback.c(db);
					}
				}
			}

			@Override
			public void e(b.q.a.b_2 db) {
			}

			@Override
			public void f(b.q.a.b_2 db) {
				androidx.room.s.b_2.a(db);
			}

			@Override
			protected l.b_2 g(b.q.a.b_2 db) {
				final HashMap<String, androidx.room.s.d_2.a_2> _columnsShareKey = new HashMap<String, androidx.room.s.d_2.a_2>(5);
				_columnsShareKey.put("idx", new androidx.room.s.d_2.a_2("idx", "INTEGER", true, 1, null, 1));
				_columnsShareKey.put("version", new androidx.room.s.d_2.a_2("version", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("mem_key", new androidx.room.s.d_2.a_2("mem_key", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("enc_key", new androidx.room.s.d_2.a_2("enc_key", "TEXT", false, 0, null, 1));
				_columnsShareKey.put("message_visible", new androidx.room.s.d_2.a_2("message_visible", "TEXT", false, 0, null, 1));
				final HashSet<androidx.room.s.d_2.b_2> _foreignKeysShareKey = new HashSet<androidx.room.s.d_2.b_2>(0);
				final HashSet<androidx.room.s.d_2.d_3> _indicesShareKey = new HashSet<androidx.room.s.d_2.d_3>(0);
				final androidx.room.s.d_2 _infoShareKey = new androidx.room.s.d_2("ShareKey", _columnsShareKey, _foreignKeysShareKey, _indicesShareKey);
				final androidx.room.s.d_2 _existingShareKey = androidx.room.s.d_2.a(db, "ShareKey");
				if (!_infoShareKey.equals(_existingShareKey)) {
					return new l.b_2(false, "ShareKey(net.garrafen.qube.database.QubeShare).\n"
							+ " Expected:\n" + _infoShareKey + "\n"
							+ " Found:\n" + _existingShareKey);
				}
				return new l.b_2(true, null);
			}
		}, "b4702ca6b2fabc9196f055ff732690ca", "8bb355a1396d825aa6cbc8788b16cb42");
		final b.q.a.c_2.b_2.a_2 _sqliteConfigBuilder = b.q.a.c_2.b_2.a(config.b);
		_sqliteConfigBuilder.a(config.c);
		_sqliteConfigBuilder.a(_openCallback);
		final b.q.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
		final b.q.a.c_2 _helper = config.a.a(_sqliteConfig);
		return _helper;
	}

	@Override
	protected g_2 d() {
		HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
		HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
		return new g_2(this, _shadowTablesMap, _viewTables, "ShareKey");
	}

	@Override
	public ShareDao getShareDao() {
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
