/*
 * Serves ShareKey data through a content provider under the net.garrafen.qube.provider authority.
 * A static UriMatcher maps the table URI to code 1 and a table/ID URI to code 2. getType turns
 * those codes into MIME types, and query turns them into a cursor taken from
 * QubeShareHelper.queryAll.
 */
package net.garrafen.qube.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QubeProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;
	static {
		new Companion(null);
		// UriMatcher(-1) makes match() return -1 for any unregistered URI, and both switches send
		// -1 to the IllegalArgumentException branch. The '#' pattern matches only a numeric
		// segment, so ShareKey/5 gives 2 but ShareKey/abc gives -1.
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI("net.garrafen.qube.provider", "ShareKey", 1);
		uriMatcher.addURI("net.garrafen.qube.provider", "ShareKey/#", 2);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		return -1;
	}

	public String getType(Uri uri) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.garrafen.dir/net.garrafen.qube.provider.ShareKey";
			case 2:
				return "vnd.garrafen.item/net.garrafen.qube.provider.ShareKey";
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	public Uri insert(Uri uri, ContentValues values) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		return null;
	}

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		// getContext() is null until the provider is attached, and in that case the query returns
		// null instead of a cursor.
		Context context = getContext();
		if (context != null) {
			Intrinsics.checkExpressionValueIsNotNull(context, "context ?: return null");
			QubeShareHelper database = null;
			switch (uriMatcher.match(uri)) {
				case 1:
					database = new QubeShareHelper(context);
					break;
				case 2:
					database = new QubeShareHelper(context);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			Cursor cursor = database.queryAll();
			// Registering the request URI on the cursor lets a later notifyChange on that URI tell
			// holders of the cursor to reload.
			cursor.setNotificationUri(context.getContentResolver(), uri);
			return cursor;
		} else {
			return null;
		}
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Intrinsics.checkParameterIsNotNull(uri, "uri");
		return -1;
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
