/*
 * Builds ContentValues for notefts rows, from a Note or from note-table values, copying the id and
 * note text under the full-text column names.
 */
package com.gardedex.android.diary.dal;

import android.content.ContentValues;

import com.gardedex.android.diary.dal.DiaryDatabase.NoteFTSTable;
import com.gardedex.android.diary.dal.DiaryDatabase.NoteTable;
import com.gardedex.android.diary.domain.Note;

public final class NoteFTSDao {

	public static ContentValues buildContentValues(final Note note){
		final ContentValues contentValues = new ContentValues();
		contentValues.put(NoteFTSTable.COLUMN_ID, note.getId());
		contentValues.put(NoteFTSTable.COLUMN_CONTENT, note.getNote());
		return contentValues;
	}

	public static ContentValues buildContentValuesFromNoteContentValues(final ContentValues noteContentValues) {
		final ContentValues contentValues = new ContentValues();
		// getAsLong returns null when the note values have no _id, so the id entry is then null.
		contentValues.put(NoteFTSTable.COLUMN_ID, noteContentValues.getAsLong(NoteTable.COLUMN_ID));
		contentValues.put(NoteFTSTable.COLUMN_CONTENT, noteContentValues.getAsString(NoteTable.COLUMN_NOTE));
		return contentValues;
	}
}
