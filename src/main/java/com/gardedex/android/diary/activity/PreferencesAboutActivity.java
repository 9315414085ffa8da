/*
 * Shows an About settings screen whose entries come from an XML resource and are stored in the
 * shared preferences file named by DiaryPreferences. The version entry shows the app version name
 * as its summary. The terms and legal-notice entries each open a modal dialog through the
 * showDialog/onCreateDialog pair, with text read from a raw resource. Lifecycle hooks call
 * BaseActivity.authenticate on start, decrement ApplicationState's activity count on stop and
 * refresh the last login time on pause while authenticated.
 */
package com.gardedex.android.diary.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.ApplicationState;
import com.gardedex.android.diary.util.IOUtilities;
import com.gardedex.android.diary.util.UIUtil;

import java.util.Calendar;

/**
 * Preference screen showing the app version, terms of service and license notices.
 */
public class PreferencesAboutActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * showDialog takes these ids and onCreateDialog maps them to builders, so they must stay
	 * distinct.
	 */
	static final int DIALOG_TERMS_OF_SERVICE = 0;
	static final int DIALOG_LICENSE_NOTICES = 1;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The file name must be set before the XML is added so the preferences read from and write
        // to that file.
        getPreferenceManager().setSharedPreferencesName(DiaryPreferences.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.preferences_about);
        
        String versionName = UIUtil.getVersionName(this);
        
        // findPreference returns null for a key missing from the XML, so these keys must match
        // preferences_about.
        findPreference(getString(R.string.pref_key_app_versionname)).setSummary(versionName);
        findPreference(getString(R.string.pref_key_about_terms_of_service)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_about_legal_notice)).setOnPreferenceClickListener(this);
        
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		// This runs on every start, including a return from the background.
		BaseActivity.authenticate(this);
    }

	@Override
	protected void onStop() {
		super.onStop();
		// This runs on every stop and decrements the count held in ApplicationState.
		ApplicationState.getInstance().decrementActivityCount();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
        /*
         * Save the new "LastLoginTime" before exiting this activity
         */
        if(ApplicationState.getInstance().isAuthenticated()){
        	DiaryPreferences.setLastLoginTime(this, Calendar.getInstance().getTimeInMillis());
        }
    }

    @SuppressWarnings("deprecation")
	public boolean onPreferenceClick(Preference preference) {
    	// Returning false for other keys leaves those clicks to default handling.
    	boolean handled = true;
    	if(getString(R.string.pref_key_about_terms_of_service).equals(preference.getKey())){
    		// The activity calls onCreateDialog only the first time an id is shown and reuses that
    		// dialog afterwards.
    		showDialog(DIALOG_TERMS_OF_SERVICE);
    	}else if(getString(R.string.pref_key_about_legal_notice).equals(preference.getKey())){
    		showDialog(DIALOG_LICENSE_NOTICES);
    	}else {
    		handled = false;
    	}
    	return handled;
	}
    
    /**
     * Returns a dialog init with Terms of service,
     */
    private Dialog getTermsOfServiceDialog() {
    		// The builder is not cancelable, so the back key does not close it and only OK
    		// dismisses it.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Terms of service");
        	// The whole raw resource text becomes the dialog message.
        	builder.setMessage(IOUtilities.getRawResourceContent(this, R.raw.termsofservice))
        	       .setCancelable(false)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.dismiss();
        	           }
        	       });
        	return builder.create();
    }
    
    /**
     * Returns a dialog init with Legal notices,
     */
    private Dialog getLegalNoticeDialog() {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("License notices");
        	// The text comes from the legalnotices raw resource and is shown in the same
        	// non-cancelable layout as the terms dialog.
        	builder.setMessage(IOUtilities.getRawResourceContent(this, R.raw.legalnotices))
        	       .setCancelable(false)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.dismiss();
        	           }
        	       });
        	return builder.create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Unknown ids yield null, so no dialog is shown for them.
        switch(id) {
            case DIALOG_TERMS_OF_SERVICE:
                dialog = getTermsOfServiceDialog();
                break;
            case DIALOG_LICENSE_NOTICES:
                dialog = getLegalNoticeDialog();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
}
