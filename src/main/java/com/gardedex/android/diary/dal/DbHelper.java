package com.gardedex.android.diary.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens database "mydiary" at schema version 1. Creating and upgrading the schema are handed to
 * DiaryDatabase.
 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		super(context, "mydiary", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DiaryDatabase.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DiaryDatabase.onUpgrade(db, oldVersion, newVersion);
	}
	
}
