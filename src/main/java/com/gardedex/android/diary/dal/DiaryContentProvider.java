/*
 * Exposes the note table through a ContentProvider at AUTHORITY. Insert, update and delete accept
 * only the plain note URI. Query also accepts note/search, which reads the join of note and
 * notefts. Each write notifies observers of the URI, and each query cursor registers for
 * notification on its URI, so observers of that URI are told of changes. Any URI outside these
 * cases throws IllegalArgumentException, including note/#, which is registered but handled by no
 * method.
 */
package com.gardedex.android.diary.dal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class DiaryContentProvider extends ContentProvider {

	private static final String TAG = "DiaryContentProvider";
	public static final String AUTHORITY = "com.gardedex.android.saga.DiaryContentProvider";
	private static final String CONTENT_SCHEME = "content://";
	public static final Uri CONTENT_URI_NOTE = Uri.parse(CONTENT_SCHEME+AUTHORITY+"/note");
	private static final int NOTE = 1;
	private static final int NOTE_ID = 2;
	private static final int NOTE_SEARCH = 3;
	
	/**
	 * "#" matches only digits, so note/search and note/# never match the same path.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, "note", NOTE);
		sURIMatcher.addURI(AUTHORITY, "note/#", NOTE_ID);
		sURIMatcher.addURI(AUTHORITY, "note/search", NOTE_SEARCH);
	}
	
	private DbHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database lazily, so the file is created on the first
		// getWritableDatabase call.
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsDeleted =0;
		switch(uriType) {
			case NOTE:
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				rowsDeleted = db.delete(DiaryDatabase.Table.NOTE, selection, selectionArgs);
				Log.d(TAG, "deleted a record:" + Arrays.toString(selectionArgs));
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		switch(uriType){
			case NOTE:
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				long id = db.insert(DiaryDatabase.Table.NOTE, null, values);
				Log.d(TAG, "inserted a record:" + id);
				getContext().getContentResolver().notifyChange(uri, null);
				return ContentUris.withAppendedId(CONTENT_URI_NOTE, id);
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		long now = System.currentTimeMillis();
		Cursor cursor = null;
		int uriType = sURIMatcher.match(uri);
		switch(uriType) {
			case NOTE:
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				cursor = db.query(DiaryDatabase.Table.NOTE, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case NOTE_SEARCH:
				db = dbHelper.getWritableDatabase();
				// The join string is used as the table name, so callers' projection and selection
				// may name columns of either note or notefts.
				cursor = db.query(DiaryDatabase.Join.NOTE_SEARCH, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		// Turns the start time into the elapsed milliseconds for the log line.
		now = System.currentTimeMillis() - now;
		Log.d(TAG, "query ("+Arrays.toString(projection)+" where "+selection+")took: "+now+" milliseconds");
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsUpdated = 0;
		switch(uriType) {
		case NOTE:
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowsUpdated = db.update(DiaryDatabase.Table.NOTE, values, selection, selectionArgs);
			Log.d(TAG, "updated a record:" + Arrays.toString(selectionArgs));
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		return rowsUpdated;
	}

}
