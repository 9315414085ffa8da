package com.gardedex.android.diary.activity;

import android.os.Bundle;

import com.actionbarsherlock.R;

/**
 * Write or edit the note of one date.
 */
public class WriteNoteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_writenote);
	}
}
