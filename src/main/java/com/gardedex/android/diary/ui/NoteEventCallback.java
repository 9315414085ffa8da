/*
 * Callbacks a note list host implements for selecting, long-pressing and deleting notes by diary
 * id.
 */
package com.gardedex.android.diary.ui;

import com.gardedex.android.diary.domain.NoteQuery;

public interface NoteEventCallback {
	void deleteNote();
    void onItemSelected(long diaryId, NoteQuery query);
    void afterNoteDelete(long diaryId);
    void afterLongPress(long diaryId);
}
