package net.garrafen.qube.database;

import android.database.Cursor;

import androidx.room.j;
import androidx.room.m;
import androidx.room.p;

import b.q.a.f_2;

public final class ShareDao_Impl implements ShareDao {
	private final j db;

	private final androidx.room.c_2<QubeShare> insertionAdapter;

	public ShareDao_Impl(j db) {
		this.db = db;
		this.insertionAdapter = new androidx.room.c_2<QubeShare>(db) {
			@Override
			public String c() {
				return "INSERT OR REPLACE INTO `ShareKey` (`idx`,`version`,`mem_key`,`enc_key`,`message_visible`) VALUES (?,?,?,?,?)";
			}

			@Override
			public void a(f_2 statement, QubeShare value) {
				statement.a(1, value.getIdx());
				if (value.getVersion() == null) {
					statement.a(2);
				} else {
					statement.a(2, value.getVersion());
				}
				if (value.getMemKey() == null) {
					statement.a(3);
				} else {
					statement.a(3, value.getMemKey());
				}
				if (value.getEncKey() == null) {
					statement.a(4);
				} else {
					statement.a(4, value.getEncKey());
				}
				if (value.getMessageVisible() == null) {
					statement.a(5);
				} else {
					statement.a(5, value.getMessageVisible());
				}
			}
		};
		new androidx.room.b_2<QubeShare>(db) {
			@Override
			public String c() {
				return "UPDATE OR ABORT `ShareKey` SET `idx` = ?,`version` = ?,`mem_key` = ?,`enc_key` = ?,`message_visible` = ? WHERE `idx` = ?";
			}
		};
		new p(db) {
			@Override
			public String c() {
				return "DELETE FROM ShareKey";
			}
		};
	}

	@Override
	public void insert(QubeShare shareKey) {
		this.db.b();
		this.db.c();
		try {
			this.insertionAdapter.a(shareKey);
			this.db.k();
		} finally {
			this.db.e();
		}
	}

	@Override
	public Cursor getAll() {
		final String _sql = "SELECT * FROM ShareKey";
		final m _statement = m.b(_sql, 0);
		return this.db.a(_statement);
	}
}
