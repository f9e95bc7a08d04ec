/*
 * Keeps one Room database for the ShareKey table in a static field and hands it out through the
 * companion's getDatabase, which builds it on first use. Room resolves this abstract class to its
 * QubeDatabase_Impl subclass, whose getShareDao reaches the table.
 */
package net.garrafen.qube.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

public abstract class QubeDatabase extends RoomDatabase {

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

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * The method lock and the class lock both guard creation, so only the first call builds
		 * the database and later calls return the stored one. The application context keeps the
		 * database from holding an activity.
		 */
		public final synchronized QubeDatabase getDatabase(Context context) {
			kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");

			if (getInstance() == null) {
				synchronized (Reflection.getOrCreateKotlinClass(QubeDatabase.class)) {
					QubeDatabase.setInstance((QubeDatabase) Room.databaseBuilder(context.getApplicationContext(), QubeDatabase.class, "share_database_v1.db").build());
					Unit unit = Unit.INSTANCE;
				}
			}
			return getInstance();
		}
	}
}
