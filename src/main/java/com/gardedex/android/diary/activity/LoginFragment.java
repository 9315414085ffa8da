/*
 * Shows a PIN lock screen and unlocks the app when the typed PIN equals the PIN stored in
 * DiaryPreferences. Typing a fourth character or tapping the login button runs the same check in
 * unLock. On a match it marks ApplicationState as authenticated, stores the login time and
 * finishes the hosting activity. The forgot button opens a dialog that asks the stored recovery
 * question. A matching answer removes every PIN preference, leaves the app unauthenticated and
 * finishes the activity.
 */
package com.gardedex.android.diary.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.ApplicationState;
import com.gardedex.android.diary.util.StringUtil;

import java.util.Calendar;

public class LoginFragment extends SherlockFragment implements View.OnClickListener{

	private static final String LOG_TAG = "LoginFragment"; 

	public LoginFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment adds no items to the action bar menu.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View root = inflater.inflate(
				R.layout.fragment_login, container, false);

		Button loginButton = (Button) root.findViewById(R.id.f_login_button_login);
		loginButton.setOnClickListener(this);

		Button forgotButton = (Button) root.findViewById(R.id.f_login_button_forgot);
		forgotButton.setOnClickListener(this);

		/*
		 * Try to unlock as soon as at least four characters of the PIN are entered
		 */
		final EditText pinEditText = (EditText) root.findViewById(R.id.f_login_edittext_password);
		
		// The check runs on every edit once four characters are present. A failed check clears the
		// field, which fires afterTextChanged again at length 0, so it does not recurse.
		pinEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if(pinEditText.getText().length() >= 4){
					unLock();
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		return root;
	}

	@Override
	public void onClick(View v) {
		// One listener serves both buttons, so the click is dispatched by view id.
		if((v.getId()) == R.id.f_login_button_login){
			unLock();
		}else if((v.getId()) == R.id.f_login_button_forgot){
			displayRecoveryDialog();
		}
	}

	private void unLock() {
		// The stored PIN is read again on every attempt.
		String pinPreference = DiaryPreferences.getPin(getActivity());
		// The field is found through the activity's view hierarchy, so this needs the fragment's
		// view to be attached.
		EditText pinEditText = (EditText) getActivity().findViewById(R.id.f_login_edittext_password);
		// Input shorter than four characters, for example "12", is cleared and flagged without
		// touching the stored PIN.
		if(TextUtils.isEmpty(pinEditText.getText().toString()) || pinEditText.getText().length() < 4){
			pinEditText.getText().clear();
			pinEditText.setError("Input valid PIN");
		}else{
			// The comparison is exact, so "1234" against a stored "01234" fails, clears the field
			// and shows an error.
			if(!pinEditText.getText().toString().equals(pinPreference)){
				pinEditText.getText().clear();
				pinEditText.setError("PIN does not match");
			}else{
				/*
				 * PIN successfully matched, so save current timestamp as "LastLoginTime"
				 * and then finish the current activity.
				 */
				ApplicationState.getInstance().setAuthenticated(true);
				// The time is stored in milliseconds since the epoch.
				DiaryPreferences.setLastLoginTime(getActivity(), Calendar.getInstance().getTimeInMillis());
				getActivity().finish();
			}
		}
	}

	private void displayRecoveryDialog(){
		// A new dialog is built each time the forgot button is tapped.
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_pinrecovery);
		dialog.setTitle("Disable PIN");

		final TextView recoveryQuestion = (TextView) dialog.findViewById(R.id.d_pinrecovery_tv_question);
		// The stored question index picks an entry from the pinhintquestions array; an index
		// outside the array would throw.
		recoveryQuestion.setText(getResources().getStringArray(R.array.pinhintquestions)[DiaryPreferences.getPinRecoveryQuestion(getActivity())]);
		final EditText recoveryAnswer = (EditText) dialog.findViewById(R.id.d_pinrecovery_et_answer);

		View cancelButton = dialog.findViewById(R.id.d_pinrecovery_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		View okButton = dialog.findViewById(R.id.d_pinrecovery_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty answer only shows an error, and the dialog stays open.
				if(TextUtils.isEmpty(recoveryAnswer.getText().toString()) || recoveryAnswer.getText().length() < 0){
					recoveryAnswer.setError("Not a valid input");
				}else{
					String pinRecoveryAnswer = DiaryPreferences.getPinRecoveryAnswer(getActivity());
					// Both the typed and the stored answer pass through the same helper and are
					// then compared ignoring case, so letter case and anything the helper drops do
					// not matter.
					String alphaNumRecoveryAnswer = StringUtil.getAlphaNumericString(recoveryAnswer.getText().toString());
					String alphaNumPinRecoveryAnswer = StringUtil.getAlphaNumericString(pinRecoveryAnswer);
					if(alphaNumPinRecoveryAnswer.equalsIgnoreCase(alphaNumRecoveryAnswer)){
						/*
						 * Disable PIN. Remove all the PIN preferences.
						 */
						DiaryPreferences.setPinEnabled(getActivity(), false);
						// Each part of the PIN setup is removed, not only disabled.
						DiaryPreferences.removePin(getActivity());
						DiaryPreferences.removePinRecoveryQuestion(getActivity());
						DiaryPreferences.removePinRecoveryAnswer(getActivity());
						// The flag is reset, then the dialog is closed before the hosting activity
						// finishes.
						ApplicationState.getInstance().setAuthenticated(false);
						dialog.cancel();
						getActivity().finish();
						Toast.makeText(getActivity(), "PIN disabled successfully", Toast.LENGTH_SHORT).show();
					}else{
						recoveryAnswer.setError("Answer does not match");
					}
				}
			}
		});
		dialog.show();
	}

}
