package net.garrafen.qube.database;

import android.content.Context;

import androidx.room.i;
import androidx.room.j;

import f.s;
import f.y.d.g_2;
import f.y.d.o;

public abstract class QubeDatabase extends j {

	private static QubeDatabase instance;

	public static final Companion Companion = new Companion(null);

	public abstract ShareDao getShareDao();

	public static final void setInstance(QubeDatabase value) {
		QubeDatabase.instance = value;
	}

	public static final QubeDatabase getInstance() {
		return instance;
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(g_2 marker) {
			this();
		}

		public final synchronized QubeDatabase getDatabase(Context context) {
			f.y.d.j.b(context, "context");

			if (getInstance() == null) {
				synchronized (o.a(QubeDatabase.class)) {
					QubeDatabase.setInstance((QubeDatabase) i.a(context.getApplicationContext(), QubeDatabase.class, "share_database_v1.db").a());
					s unit = s.a;
				}
			}
			return getInstance();
		}
	}
}
