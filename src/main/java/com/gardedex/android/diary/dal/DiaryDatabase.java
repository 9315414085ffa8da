/*
 * Defines the diary schema: the note table, plus an FTS3 virtual table notefts that holds each
 * note's text under the same _id. Three triggers, created with the tables, keep notefts in step
 * with inserts, deletes and updates on note. The provider uses Join.NOTE_SEARCH as the table for
 * search queries.
 */
package com.gardedex.android.diary.dal;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public final class DiaryDatabase {

	private static final String TAG = "DiaryDatabase";

	public interface Table {
		String NOTE = "note";
		String NOTEFTS = "notefts";
	}
	
	public interface NoteTable {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_UUID = "uuid";
		String COLUMN_NOTE = "note";
		String COLUMN_DATE = "date";
		String COLUMN_LAST_MOD_TS = "last_modified_ts";
		String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_UUID, COLUMN_NOTE, COLUMN_DATE, COLUMN_LAST_MOD_TS};
		/**
		 * uuid is unique and not null, so every insert needs a distinct uuid. date and
		 * last_modified_ts have integer affinity, so text such as "20130105" is stored as the
		 * integer 20130105.
		 */
		String TABLE_CREATE = String.format("create table %s (%s integer primary key autoincrement, %s text not null unique, %s text, %s integer, %s integer)", 
				Table.NOTE, COLUMN_ID, COLUMN_UUID, COLUMN_NOTE, COLUMN_DATE, COLUMN_LAST_MOD_TS);
	}
	
	public interface NoteFTSTable {
		String COLUMN_ID = BaseColumns._ID;
		String COLUMN_CONTENT = "content";
		String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_CONTENT};
		String TABLE_CREATE = String.format("create virtual table %s using fts3 (%s integer primary key, %s text)", 
				Table.NOTEFTS, COLUMN_ID, COLUMN_CONTENT);
	}
	
	public interface Join {
		/**
		 * Joins each note to its full-text row by equal _id.
		 */
		String NOTE_SEARCH = " note join "+Table.NOTEFTS+" on (note."+NoteTable.COLUMN_ID+"=notefts."+NoteFTSTable.COLUMN_ID+") ";
	}
	
	public interface Trigger {
		String NOTE_INSERT = "note_insert";
		String NOTE_DELETE = "note_delete";
		String NOTE_UPDATE = "note_update";
	}
	
	public static void onCreate(SQLiteDatabase db){
		db.execSQL(NoteTable.TABLE_CREATE);
		db.execSQL(NoteFTSTable.TABLE_CREATE);
		// Each insert copies the new id and text into notefts, so rows added through the provider
		// become searchable without a separate write.
		db.execSQL("CREATE TRIGGER " + Trigger.NOTE_INSERT + " AFTER INSERT ON " + Table.NOTE + " BEGIN INSERT INTO " + Table.NOTEFTS + "  VALUES(new." + NoteTable.COLUMN_ID + ", new." + NoteTable.COLUMN_NOTE + "); END;");
		// Removes the full-text row with the deleted note's id.
		db.execSQL("CREATE TRIGGER " + Trigger.NOTE_DELETE + " AFTER DELETE ON " + Table.NOTE + " BEGIN DELETE FROM " + Table.NOTEFTS + " WHERE " + NoteFTSTable.COLUMN_ID + "=old." + NoteTable.COLUMN_ID + "; END;");
		// Rewrites the full-text content for the old id whenever a note row is updated.
		db.execSQL("CREATE TRIGGER " + Trigger.NOTE_UPDATE + " AFTER UPDATE ON " + Table.NOTE + " BEGIN UPDATE " + Table.NOTEFTS + " SET " + NoteFTSTable.COLUMN_CONTENT + " = new." + NoteTable.COLUMN_NOTE + " WHERE " + NoteFTSTable.COLUMN_ID + " = old." + NoteTable.COLUMN_ID + "; END;");
		Log.i(TAG, "tables created");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		
	}

	
	
}
