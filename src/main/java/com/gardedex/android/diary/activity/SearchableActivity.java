package com.gardedex.android.diary.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gardedex.android.diary.domain.NoteQuery;
import com.gardedex.android.diary.ui.NoteEventCallback;

/**
 * To support search, this activity contains two modes.
 * 
 * (1) without selected note list view with search hits and details view are
 * empty etc.
 * 
 * (2) with selected note list view with search hits and details view contains
 * details of the selected view.
 */
public class SearchableActivity extends BaseActivity implements NoteEventCallback {

	private static final String LOG_TAG = SearchableActivity.class
			.getSimpleName();

	/**
	 * Callback method when the activity starts or is restored from a previous
	 * state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_searchable);
		getSupportActionBar().setSubtitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		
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
			
		case R.id.menu_search:
			onSearchRequested();
			break;
		
		case R.id.menu_filter:
			selectFilter();
			break;
			
		case R.id.menu_sort:
			selectSort();
			break;
			
		default:
			break;
		}

		// Every item, handled or not, is also passed to super.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Callback method when the activity is re-initialized. If the
	 * search request for an item is initiated from another activity,
	 * then that intent will be available through this callback.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so later getIntent calls see this search, not the one that first
		// started the activity.
		setIntent(intent);
		ListNoteFragment listNoteFragment = (ListNoteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.f_listnote);
		// This assumes activity_searchable declares f_listnote. A null lookup throws here.
		listNoteFragment.handleIntent(intent);
	}

	private void selectSort() {
		ListNoteFragment listNoteFragment = (ListNoteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.f_listnote);
		listNoteFragment.selectSort();
	}

	private void selectFilter() {
		ListNoteFragment listNoteFragment = (ListNoteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.f_listnote);
		listNoteFragment.selectFilter();
	}
	
	// NoteEventCallback related methods implementation
	public void onItemSelected(long noteId, NoteQuery noteQuery) {
		//NO-OP
	}

	public void afterNoteDelete(long noteId) {
		ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.f_viewnote);
		// isInLayout is true only when the detail fragment is declared in this layout. Otherwise
		// the activity finishes after a delete.
		if (viewNoteFragment != null && viewNoteFragment.isInLayout()) {
			viewNoteFragment.updateUiForId(noteId);
		} else {
			finish();
		}
	}
	
	
	public void afterLongPress(long noteId) {
		ViewNoteFragment viewNoteFragment = (ViewNoteFragment) getSupportFragmentManager()
				.findFragmentById(R.id.f_viewnote);
		if (viewNoteFragment != null && viewNoteFragment.isInLayout()) {
			viewNoteFragment.updateUiForId(noteId);
		}
	}

	@Override
	public void deleteNote() {
		// NO-OP
	}	
}
