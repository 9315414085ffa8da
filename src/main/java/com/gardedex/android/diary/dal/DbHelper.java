/*
 * Opens the diary SQLite database named and versioned by Constant, passing schema creation and
 * upgrade to DiaryDatabase's static methods.
 */
package com.gardedex.android.diary.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardedex.android.diary.util.Constant;

public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context) {
		super(context, Constant.DB_NAME, null, Constant.DB_VERSION);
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
