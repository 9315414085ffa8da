package com.gardedex.android.diary.activity;

import android.os.Bundle;

import com.actionbarsherlock.R;

/**
 * Pick the date filter of the note list.
 */
public class FilterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
	}
}
