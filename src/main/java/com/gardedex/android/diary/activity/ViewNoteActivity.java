/*
 * Hosts the note-detail fragment from activity_viewnote and serves as its NoteEventCallback. A
 * delete request is passed on to the fragment at f_viewnote, and the fragment's afterNoteDelete
 * call back here closes the screen.
 */
package com.gardedex.android.diary.activity;

import android.os.Bundle;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.NoteEventCallback;

/**
 * View note details.
 */
public class ViewNoteActivity extends BaseActivity implements NoteEventCallback {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_viewnote);
	}

	@Override
	public void deleteNote() {
		// The fragment, not this activity, holds the note's date that the delete uses, so the call
		// is forwarded to it.
		NoteEventCallback frag = (NoteEventCallback) getSupportFragmentManager().findFragmentById(R.id.f_viewnote);
		frag.deleteNote();
	}

	@Override
	public void afterNoteDelete(long noteId) {
		finish();
	}

    @Override
    public void afterLongPress(long noteId) {
        //do nth
    }

    @Override
    public void onItemSelected(long id, NoteQuery noteQuery) {
        //do nth
    }
}
