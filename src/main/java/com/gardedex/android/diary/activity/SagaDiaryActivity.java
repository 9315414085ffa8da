/*
 * Home screen that shows the note list, with a detail pane when the layout includes one. On
 * creation it logs the stored preferences and applies their defaults. Menu items start other
 * screens: a note writer preset to today's date, the search UI, or settings. Sorting and filtering
 * are delegated to the list fragment. As the note-event callback, it refreshes a visible detail
 * fragment after a delete or long press. Pressing back resets the shared ApplicationState.
 */
package com.gardedex.android.diary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.ui.NoteEventCallback;
import com.gardedex.android.diary.util.ApplicationState;
import com.gardedex.android.diary.util.Constant;

import java.util.Date;

/**
 * MainActivity which can either display the note list view or both note
 * list view and note detail view depending upon whether the user has selected
 * one of the items in the list.
 *
 */
public class SagaDiaryActivity extends BaseActivity implements NoteEventCallback {
	
	private static final String LOG_TAG = SagaDiaryActivity.class.getSimpleName();

	/** Callback method when the activity starts or is restored from a
	 * previous state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		getSupportActionBar().setSubtitle("");
				
		DiaryPreferences.logSharedPreferences(this);
		DiaryPreferences.setupDefaultPreferences(this);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_home, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; goto parent activity.
				startActivity(new Intent(this, SagaDiaryActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.menu_addnote:
				Intent writeNoteIntent = new Intent(this, WriteNoteActivity.class);
				// The date is passed as a string formatted by the shared yyyyMMdd formatter,
				// together with the flow constant that marks a note for today.
				writeNoteIntent.putExtra("date", Constant.FORMAT_DATE_yyyyMMdd.format(new Date()));
				writeNoteIntent.putExtra(WriteNoteFragment.FLOW, Constant.FLOW_WRITE_NOTE_TODAY);
				startActivity(writeNoteIntent);
				break;
				
			case R.id.menu_search:
				super.onSearchRequested();
				break;
				
			case R.id.menu_filter:
				selectFilter();
				break;
				
			case R.id.menu_sort:
				selectSort();
				break;
				
			case R.id.menu_settings:
				Intent prefsIntent = new Intent(this,
				PreferencesActivity.class);
				startActivity(prefsIntent);
				break;
	
			default:
				break;
		}

		// Every branch falls through to here, so the superclass result is returned even for items
		// handled above.
		return super.onOptionsItemSelected(item);
	}

	private void selectSort() {
		// Fetches the list fragment declared in activity_home under f_listnote; sort and filter
		// choices are made there.
		ListNoteFragment listNoteFragment = (ListNoteFragment) getSupportFragmentManager().findFragmentById(R.id.f_listnote);
		listNoteFragment.selectSort();
	}

	private void selectFilter() {
		ListNoteFragment listNoteFragment = (ListNoteFragment) getSupportFragmentManager().findFragmentById(R.id.f_listnote);
		listNoteFragment.selectFilter();		
	}

	// NoteEventCallback related methods implementation
	public void onItemSelected(long noteId, NoteQuery noteQuery) {
		// NO-OP
	}

	public void afterNoteDelete(long noteId) {
		ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getSupportFragmentManager().findFragmentById(R.id.f_viewnote);		
		if (viewNoteFragment != null && viewNoteFragment.isVisible()) {
			// The detail pane is reloaded with id 0L rather than the deleted note's id.
			viewNoteFragment.updateUiForId(0L);
		}
	}
	
	public void afterLongPress(long noteId) {
		ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getSupportFragmentManager().findFragmentById(R.id.f_viewnote);
		if (viewNoteFragment != null && viewNoteFragment.isVisible()) {
			viewNoteFragment.updateUiForId(noteId);
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the shared ApplicationState before the default back handling finishes the
		// activity.
		ApplicationState.getInstance().reset();
		super.onBackPressed();
	}

	@Override
	public void deleteNote() {
		// NO-OP		
	}	
}
