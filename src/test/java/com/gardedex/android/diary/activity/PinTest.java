/*
 * Robolectric tests for the PIN lock. They cover setting a PIN from the settings dialog with its
 * validation messages, and turning it off there. They also check that a locked start sends the
 * user to LoginActivity until the right PIN is typed, that a long idle time locks again, and that
 * the recovery answer disables the PIN. DiaryPreferences and the ApplicationState singleton carry
 * state across the repeated home() starts within one test, so the order of steps in each test
 * matters. The helpers type() and okWith() drive the PIN fields the way a user would.
 */
package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.DiaryTestCase;
import com.gardedex.android.diary.ui.DiaryPreferences;
import com.gardedex.android.diary.util.ApplicationState;

public class PinTest extends DiaryTestCase {

	private static SagaDiaryActivity home() {
		return start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Clears the field and then appends one digit at a time. Any listener on the field therefore
	 * sees each keystroke in turn; the login screen relies on this, because it acts as soon as the
	 * fourth digit arrives.
	 */
	private static void type(EditText field, String digits) {
		field.setText("");
		for (char digit : digits.toCharArray()) {
			field.append(String.valueOf(digit));
		}
	}

	/**
	 * Fills both PIN fields and the recovery answer, then presses OK. It returns the first error
	 * message found, checking the first PIN, then the second PIN, then the answer. It returns null
	 * when no field shows an error, which means the dialog accepted the input.
	 */
	private static String okWith(Dialog dialog, String pin1, String pin2, String answer) throws Exception {
		EditText first = (EditText) dialog.findViewById(R.id.d_pin_et_pin1);
		EditText second = (EditText) dialog.findViewById(R.id.d_pin_et_pin2);
		EditText third = (EditText) dialog.findViewById(R.id.d_pin_et_recoveryhintanswer);
		type(first, pin1);
		type(second, pin2);
		third.setText(answer);
		// The same dialog is reused for several attempts, so errors from the previous attempt are
		// cleared first; a stale message would otherwise be reported as the result of this
		// attempt.
		first.setError(null);
		second.setError(null);
		third.setError(null);
		dialog.findViewById(R.id.d_pin_button_ok).performClick();
		idle();
		for (EditText field : new EditText[] {first, second, third}) {
			if (field.getError() != null) {
				return field.getError().toString();
			}
		}
		return null;
	}

	@Test
	public void settingUpThePinValidatesStoresAndCanBeCancelledOrTurnedOff() throws Exception {
		PreferencesActivity settings = settings(home());
		CheckBoxPreference pinBox = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_pin_enabled));
		clickPreference(settings, settings.getString(R.string.pref_key_pin_enabled));
		Dialog setup = ShadowDialog.getLatestDialog();
		assertTrue(setup.isShowing());
		// Each attempt breaks one rule: "123" is too short, 1234 and 1235 differ, the empty answer
		// is invalid, and "!" is not allowed. A rejected attempt leaves the dialog open.
		assertEquals("Input 4 digit PIN", okWith(setup, "123", "123", "blue"));
		assertEquals("PIN numbers does not match", okWith(setup, "1234", "1235", "blue"));
		assertEquals("Not a valid input", okWith(setup, "1234", "1234", ""));
		assertEquals("Special characters not allowed", okWith(setup, "1234", "1234", "blue!"));
		assertTrue(setup.isShowing());
		((Spinner) setup.findViewById(R.id.d_pin_recoveryhintquestion)).setSelection(2);
		// The five typed digits are stored as "1234", so the field keeps only four. An answer
		// containing a space is accepted, unlike one containing "!".
		assertNull(okWith(setup, "12345", "12345", "Blue sky"));
		assertEquals("PIN timeout info", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
		assertEquals("1234", DiaryPreferences.getPin(settings));
		assertEquals(2, DiaryPreferences.getPinRecoveryQuestion(settings));
		assertEquals("Blue sky", DiaryPreferences.getPinRecoveryAnswer(settings));

		// Unchecking the box clears both the stored PIN and the answer.
		pinBox.setChecked(false);
		assertEquals("", DiaryPreferences.getPin(settings));
		assertEquals("", DiaryPreferences.getPinRecoveryAnswer(settings));

		// Checking the box again reopens the setup dialog. Cancelling it leaves the box unchecked
		// and the PIN disabled.
		pinBox.setChecked(true);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_pin_button_cancel).performClick();
		assertFalse(pinBox.isChecked());
		assertFalse(DiaryPreferences.isPinEnabled(settings));
	}

	/**
	 * Stores PIN 1234, recovery question index 1 and answer "Blue sky", then enables the lock. It
	 * starts home once only to get a context.
	 */
	private static void setPin() {
		SagaDiaryActivity home = home();
		DiaryPreferences.setPin(home, "1234");
		DiaryPreferences.setPinRecoveryQuestion(home, 1);
		DiaryPreferences.setPinRecoveryAnswer(home, "Blue sky");
		DiaryPreferences.setPinEnabled(home, true);
	}

	@Test
	public void lockedStartAsksForThePinUntilItMatches() throws Exception {
		setPin();
		SagaDiaryActivity home = home();
		LoginActivity login = follow(home, LoginActivity.class);
		EditText pin = (EditText) login.findViewById(R.id.f_login_edittext_password);
		// A wrong PIN of full length shows an error and empties the field, and the login screen
		// stays open.
		pin.setText("9999");
		assertEquals("PIN does not match", pin.getError().toString());
		assertEquals("", pin.getText().toString());
		assertFalse(login.isFinishing());
		// No button is pressed here; typing the matching fourth digit by itself finishes the login
		// and marks the session authenticated.
		type(pin, "1234");
		assertTrue(login.isFinishing());
		assertTrue(ApplicationState.getInstance().isAuthenticated());

		// Once authenticated, a new start of home opens nothing, but after back is pressed on home
		// the next start asks for the PIN again.
		assertNull(shadowOf(home()).getNextStartedActivity());
		home.onBackPressed();
		follow(home(), LoginActivity.class);
	}

	@Test
	public void idleLongerThanTheTimeoutAsksAgain() throws Exception {
		setPin();
		ApplicationState.getInstance().setAuthenticated(true);
		SagaDiaryActivity home = home();
		assertNull(shadowOf(home).getNextStartedActivity());
		// With an idle timeout setting of 1, a last login 50 seconds ago still counts as active,
		// while one 121 seconds ago is past the limit. Passing the limit also drops the
		// authenticated flag.
		DiaryPreferences.setIdleTimeOut(home, 1);
		DiaryPreferences.setLastLoginTime(home, Calendar.getInstance().getTimeInMillis() - 50 * 1000);
		assertNull(shadowOf(home()).getNextStartedActivity());
		DiaryPreferences.setLastLoginTime(home, Calendar.getInstance().getTimeInMillis() - 121 * 1000);
		follow(home(), LoginActivity.class);
		assertFalse(ApplicationState.getInstance().isAuthenticated());
	}

	@Test
	public void recoveryAnswerTurnsThePinOff() throws Exception {
		setPin();
		LoginActivity login = follow(home(), LoginActivity.class);
		login.findViewById(R.id.f_login_button_forgot).performClick();
		Dialog recovery = ShadowDialog.getLatestDialog();
		// The dialog shows question index 1, the one stored by setPin.
		assertEquals(login.getResources().getStringArray(R.array.pinhintquestions)[1],
				((TextView) recovery.findViewById(R.id.d_pinrecovery_tv_question)).getText());
		EditText answer = (EditText) recovery.findViewById(R.id.d_pinrecovery_et_answer);
		answer.setText("red sky");
		recovery.findViewById(R.id.d_pinrecovery_button_ok).performClick();
		assertEquals("Answer does not match", answer.getError().toString());
		// " blue-SKY " is accepted for "Blue sky", so the comparison tolerates differences in
		// case, surrounding spaces, and a hyphen in place of the space.
		answer.setText(" blue-SKY ");
		recovery.findViewById(R.id.d_pinrecovery_button_ok).performClick();
		assertEquals("PIN disabled successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertFalse(DiaryPreferences.isPinEnabled(login));
		assertEquals("", DiaryPreferences.getPin(login));
		// With the PIN disabled, home no longer sends the user to login.
		assertNull(shadowOf(home()).getNextStartedActivity());
	}
}
