/*
 * Builds a yes/no alert for deleting a note. Only the positive button acts: it casts the host
 * activity to NoteEventCallback and calls deleteNote. The negative button has no listener and just
 * dismisses, so the host activity must implement NoteEventCallback or the yes click fails with a
 * ClassCastException.
 */
package com.gardedex.android.diary.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.ui.NoteEventCallback;

/**
 * Asks before a note is deleted. Yes hands the delete to the host activity's NoteEventCallback.
 */
public class DeleteDialogFragment extends DialogFragment {

	public static DeleteDialogFragment newInstance() {
		return new DeleteDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.alert_dialog_delete_message);
		builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			// The activity is fetched at click time, so the current host gets the call even after
			// a rebuild.
			public void onClick(DialogInterface dialog, int whichButton) {
				((NoteEventCallback) getActivity()).deleteNote();
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_no, null);
		return builder.create();
	}
}
