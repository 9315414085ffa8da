/*
 * Static helpers that read and write notes through DiaryContentProvider using a ContentResolver.
 * Each finder queries the note URI with one equality selection. A Note is built only when exactly
 * one row matches; no match or several matches give null. The cursor is closed in a finally block.
 * Cursor-to-Note and Note-to-ContentValues conversion is shared by the finders and insertNote.
 */
package com.gardedex.android.diary.dal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gardedex.android.diary.dal.DiaryDatabase.NoteTable;
import com.gardedex.android.diary.domain.Note;

public final class NoteDao {

	/**
	 * Cursor.getColumnIndex returns -1 for a column not in the projection; such fields are skipped
	 * and keep the Note's defaults.
	 */
	private static final int DNE = -1;
	
	public static Note findNoteById(final ContentResolver contentResolver, final long id){
		return findNoteById(contentResolver, String.valueOf(id));
	}
	
	public static Note findNoteById(final ContentResolver contentResolver, final String idStr){
		Note note = null;
		Cursor noteCursor = null;
		try{
			noteCursor = contentResolver.query(DiaryContentProvider.CONTENT_URI_NOTE, NoteTable.ALL_COLUMNS, NoteTable.COLUMN_ID+"=?", new String[]{idStr}, null);
			if(noteCursor!=null && noteCursor.getCount()==1){
				noteCursor.moveToFirst();
				note = buildNoteFromCurrentCursorPosition(contentResolver, noteCursor);
			}
		} finally {
			if(noteCursor!=null){
				noteCursor.close();
			}
		}
		return note;
	}
	
	public static Note findNoteByUuid(final ContentResolver contentResolver, String uuid){
		Note note = null;
		Cursor noteCursor = null;
		try{
			noteCursor = contentResolver.query(DiaryContentProvider.CONTENT_URI_NOTE, NoteTable.ALL_COLUMNS, NoteTable.COLUMN_UUID+"=?", new String[]{uuid}, null);
			if(noteCursor!=null && noteCursor.getCount()==1){
				noteCursor.moveToFirst();
				note = buildNoteFromCurrentCursorPosition(contentResolver, noteCursor);
			}
		} finally{
			if(noteCursor!=null){
				noteCursor.close();
			}
		}
		return note;
	}
	
	/**
	 * The date is bound as a selection argument, e.g. "20130105".
	 */
	public static Note findNoteByDiaryDate(final ContentResolver contentResolver, String diaryDate) {
		Note note = null;
		Cursor noteCursor = null;
		try{
			noteCursor = contentResolver.query(DiaryContentProvider.CONTENT_URI_NOTE, NoteTable.ALL_COLUMNS, NoteTable.COLUMN_DATE+"=?", new String[]{diaryDate}, null);
			if(noteCursor!=null && noteCursor.getCount()==1){
				noteCursor.moveToFirst();
				note = buildNoteFromCurrentCursorPosition(contentResolver, noteCursor);
			}
		} finally{
			if(noteCursor!=null){
				noteCursor.close();
			}
		}
		return note;
	}
	
	public static Note buildNoteFromCurrentCursorPosition(final ContentResolver contentResolver, final Cursor noteCursor) {
		Note note = new Note();
		return populateNoteFromCurrentCursorPosition(contentResolver, noteCursor, note);
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it first. Only columns present
	 * in the projection are copied. A null or empty cursor returns the note unchanged.
	 */
	public static Note populateNoteFromCurrentCursorPosition(final ContentResolver contentResolver, final Cursor noteCursor, final Note note) {
		if(noteCursor!=null && noteCursor.getCount()>0){
			int index = noteCursor.getColumnIndex(NoteTable.COLUMN_ID);
			if(index>DNE){
				note.setId(noteCursor.getLong(index));
			}
			index = noteCursor.getColumnIndex(NoteTable.COLUMN_UUID);
			if(index>DNE){
				note.setUuid(noteCursor.getString(index));
			}
			index = noteCursor.getColumnIndex(NoteTable.COLUMN_NOTE);
			if(index>DNE){
				note.setNote(noteCursor.getString(index));
			}
			index = noteCursor.getColumnIndex(NoteTable.COLUMN_DATE);
			if(index>DNE){
				note.setDiaryDate(noteCursor.getLong(index));
			}
			index = noteCursor.getColumnIndex(NoteTable.COLUMN_LAST_MOD_TS);
			if(index>DNE){
				note.setLastModifiedTimestamp(noteCursor.getLong(index));
			}
		}
		return note;
	}

	/**
	 * Includes the id; insertNote replaces it with null before inserting.
	 */
	public static ContentValues buildContentValues(final Note note){
		final ContentValues contentValues = new ContentValues();
		contentValues.put(NoteTable.COLUMN_ID, note.getId());
		contentValues.put(NoteTable.COLUMN_UUID, note.getUuid());
		contentValues.put(NoteTable.COLUMN_NOTE, note.getNote());
		contentValues.put(NoteTable.COLUMN_DATE, note.getDiaryDate());
		contentValues.put(NoteTable.COLUMN_LAST_MOD_TS, note.getLastModifiedTimestamp());
		return contentValues;
	}
	
	public static long insertNote(final ContentResolver contentResolver, final Note note){
		final ContentValues contentValues = buildContentValues(note);
		// A null _id lets the autoincrement key assign the id; parseId then returns that row id,
		// or -1 if the provider returned …/note/-1.
		contentValues.putNull(NoteTable.COLUMN_ID);
		final Uri newNote = contentResolver.insert(DiaryContentProvider.CONTENT_URI_NOTE, contentValues);
		return ContentUris.parseId(newNote);
	}
}
