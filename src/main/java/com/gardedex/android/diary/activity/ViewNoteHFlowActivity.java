/*
 * Hosts the note fragment at fragment_listnote_hflow. When the user goes back, it returns that
 * fragment's cursor position to the caller as a RESULT_OK extra. Delete requests are forwarded to
 * the same fragment, and its afterNoteDelete call finishes this activity.
 */
package com.gardedex.android.diary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.NoteEventCallback;

/**
 * View one note, reporting the current cursor position back when leaving.
 */
public class ViewNoteHFlowActivity extends BaseActivity implements NoteEventCallback {

    /**
     * Result extra key under which onBackPressed stores the position.
     */
    public static final String EXTRA_CURSOR_POSITION = "CURSOR_POSITION";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_viewnote_hflow);
        getSupportActionBar().setSubtitle("");
    }

    @Override
    public void deleteNote() {
        NoteEventCallback frag = (NoteEventCallback) getSupportFragmentManager().findFragmentById(R.id.fragment_listnote_hflow);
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

    @Override
    public void onBackPressed() {
        // super is not called here: setResult runs before finish, so the caller always gets the
        // position instead of an empty result.
        ViewNoteHFlowFragment frag = (ViewNoteHFlowFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_listnote_hflow);
        int cursorPosition = frag.getCursorPosition();

        Intent intent = new Intent();
        intent.putExtra(ViewNoteHFlowActivity.EXTRA_CURSOR_POSITION, cursorPosition);
        setResult(RESULT_OK, intent);
        finish();
    }
}
