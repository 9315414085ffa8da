package com.gardedex.android.diary.activity;

import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts LoginFragment. It is the screen that authenticates, so it does not derive from
 * BaseActivity.
 */
public class LoginActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}
}
