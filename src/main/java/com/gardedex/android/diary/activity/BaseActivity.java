/*
 * Base activity that puts each screen behind an optional PIN and offers note sharing. Every start
 * runs authenticate, which may launch LoginActivity and raises a shared activity count in
 * ApplicationState that onStop lowers again. onPause stamps the last login time while
 * authenticated, and that stamp drives the idle timeout on the next start.
 */
package com.gardedex.android.diary.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.domain.NoteFormatUtil;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.ApplicationState;

import java.util.Calendar;

/**
 * All Activities that need authentication need to derive from this.
 *
 */
public class BaseActivity extends SherlockFragmentActivity {
	
	/**
	 * Sends the note's plain-text form through a chooser, so the user picks the app that receives
	 * it.
	 */
	public void shareNote(Note note) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, NoteFormatUtil.formatToText(note));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_note)));
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationState.getInstance().decrementActivityCount();
	}

	/**
	 * A PIN that is switched on but empty is switched off instead of locking the user out.
	 * Otherwise a login is forced when not yet authenticated, or when the whole idle minutes
	 * exceed the timeout; a stored time of zero counts as no idle time. Example: 7.5 minutes since
	 * the last pause gives 7, so a 5-minute timeout sends the user to LoginActivity.
	 */
	public static void authenticate(Context ctx) {
		if(DiaryPreferences.isPinEnabled(ctx)) {
			if(TextUtils.isEmpty(DiaryPreferences.getPin(ctx))) {
				DiaryPreferences.setPinEnabled(ctx, false);
			} else {
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long lastLoginTime = DiaryPreferences.getLastLoginTime(ctx);
				if(0==lastLoginTime) {
					lastLoginTime = currentTime;
				}
				// idle time in minutes
				long timeDiff = (currentTime-lastLoginTime)/(60*1000);
				if(!ApplicationState.getInstance().isAuthenticated() ||
						(ApplicationState.getInstance().isAuthenticated() &&
						timeDiff > DiaryPreferences.getIdleTimeOut(ctx))) {
					ApplicationState.getInstance().setAuthenticated(false);
					Intent loginIntent = new Intent(ctx, LoginActivity.class);
					ctx.startActivity(loginIntent);
				}
			}
		}
		// Counted on every call, whether or not a login was started.
		ApplicationState.getInstance().incrementActivityCount();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    authenticate(this);
 	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(ApplicationState.getInstance().isAuthenticated()) {
			DiaryPreferences.setLastLoginTime(this, Calendar.getInstance().getTimeInMillis());
		}
	}
	
}
