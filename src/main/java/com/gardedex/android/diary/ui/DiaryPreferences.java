/*
 * Reads and writes the diary app's settings in one private SharedPreferences store. Each static
 * method opens the store, resolves its key from a string resource and commits any change at once.
 * setupDefaultPreferences seeds the defaults on first run, guarded by an initialized flag that is
 * written last. Numeric settings such as the idle timeout, last login time and recovery question
 * id are kept as strings and parsed on read, so their getters supply string fallbacks.
 * logSharedPreferences dumps the whole store to the log with the pin and recovery answer masked.
 */
package com.gardedex.android.diary.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.util.Constant;

import java.util.Map;

/**
 * Specialized setters and getters for the different preferences of this
 * application, kept together in one place.
 */

public class DiaryPreferences
{
	/**
	 * Tag under which logSharedPreferences writes its dump.
	 */
	private static final String LOG_TAG = "DiaryPreferences";
	
	/**
	 * Every accessor opens this file with MODE_PRIVATE, so all keys live in one store
	 * that only this app can read.
	 */
	public static final String SHARED_PREFERENCES_NAME = "diary_preferences";
	
	/**
	 * Runs its steps only while the initialized flag reads false. The sort, confirm-delete (true)
	 * and autosave (true) values are written unconditionally, while the idle timeout and recovery
	 * question are written only when absent or empty. Each step commits on its own.
	 */
	public static void setupDefaultPreferences(Context context)
	{
		if (! isDefaultPreferencesInitialized(context))
		{
			// Writes the first entry of idletimeout_values only if no timeout is stored yet.
			setDefaultIdleTimeOut(context);
			setDefaultSort(context);
			setDefaultPinRecoveryQuestion(context);
			setDefaultConfirmDelete(context,true);
			setDefaultAutoSaveNote(context,true);
			// The flag is committed after all the defaults, so a first run cut short between them
			// writes them again on a later call.
			setDefaultPreferencesInitialized(context, true);
		}
	}
	
	/**
	 * Logs every key and value in the store at info level, with each value rendered through
	 * toString.
	 */
	public static void logSharedPreferences(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Map<String,?> prefMap = diaryPreferences.getAll();
		for (String pref : prefMap.keySet())
		{
			String value = prefMap.get(pref).toString();
			// The pin and its recovery answer are secrets and stay out of the log
			if (pref.equals(context.getString(R.string.pref_key_pin))
					|| pref.equals(context.getString(R.string.pref_key_pin_recovery_answer)))
			{
				value = "****";
			}
			Log.i(LOG_TAG,"Preference : "+pref+"="+value);
		}
	}
	
	//defaults
	public static boolean isDefaultPreferencesInitialized(Context context)
	{
		// An absent flag reads as false, so a fresh install makes setupDefaultPreferences seed the
		// defaults.
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		return diaryPreferences.getBoolean(context.
							getString(R.string.pref_key_defaultpreferences_initialized), 
							false);		
	}
	
	public static void setDefaultPreferencesInitialized(Context context, boolean initialized)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putBoolean(context.
									getString(R.string.pref_key_defaultpreferences_initialized), 
									initialized);
		// commit writes synchronously, so the flag is persisted before setupDefaultPreferences
		// returns.
		editor.commit();
	}
	
	//confirm delete
	public static boolean isConfirmDelete(Context context)
	{
		// Reads false when the key is absent, although setupDefaultPreferences stores true for it
		// on first run.
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		return diaryPreferences.getBoolean(context.
							getString(R.string.pref_key_confirm_delete), 
							false);		
	}
	
	/**
	 * Stores whatever value is passed, replacing any earlier choice for this key.
	 */
	public static void setDefaultConfirmDelete(Context context,boolean confirm)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putBoolean(context.
							getString(R.string.pref_key_confirm_delete), 
							confirm);
		editor.commit();
	}

	//autosave note
	public static boolean isAutoSaveNote(Context context)
	{
		// Reads false when the key is absent, although setupDefaultPreferences stores true on
		// first run.
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		return diaryPreferences.getBoolean(context.
							getString(R.string.pref_key_autosave), 
							false);		
	}
	
	public static void setDefaultAutoSaveNote(Context context,boolean autosave)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putBoolean(context.
							getString(R.string.pref_key_autosave), 
							autosave);
		editor.commit();
	}

	
	//Sort
	public static String getSort(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// Falls back to Constant.SORT_BY_DIARY_DATE_DESC, the same value that setDefaultSort
		// writes.
		return diaryPreferences.getString(context.getString(R.string.pref_key_default_sort), Constant.SORT_BY_DIARY_DATE_DESC);
	}
	
	public static void setSort(Context context,String sortBy)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		// sortBy is stored exactly as given; nothing here checks it against the Constant sort
		// values.
		editor.putString(context.getString(R.string.pref_key_default_sort), sortBy);
		editor.commit();
	}
	
	public static void setDefaultSort(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putString(context.getString(R.string.pref_key_default_sort), Constant.SORT_BY_DIARY_DATE_DESC);
		editor.commit();
	}
	
	//pin
	public static boolean isPinEnabled(Context context)
	{
		// The pin counts as disabled until a true value has been stored.
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		return diaryPreferences.getBoolean(context.
							getString(R.string.pref_key_pin_enabled), 
							false);		
	}
	
	public static void setPinEnabled(Context context,boolean status)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putBoolean(context.
									getString(R.string.pref_key_pin_enabled), 
									status);
		editor.commit();
	}

	public static String getPin(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// Returns an empty string when no pin is stored, including after removePin.
		return diaryPreferences.getString(context.getString(R.string.pref_key_pin), "");
	}
	
	public static void setPin(Context context,String pin)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putString(context.getString(R.string.pref_key_pin), pin);
		editor.commit();
	}
	
	public static void removePin(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		// Removing the key, rather than writing an empty string, makes getPin fall back to "".
		editor.remove(context.getString(R.string.pref_key_pin));
		editor.commit();
	}
	
	//pin recovery question
	public static void setPinRecoveryQuestion(Context context, int questionId)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		// The id is stored as its decimal string, for example 2 becomes "2", which
		// getPinRecoveryQuestion parses back.
		editor.putString(context.getString(R.string.pref_key_pin_recovery_question),
				String.valueOf(questionId));
		editor.commit();
	}
	
	public static void setDefaultPinRecoveryQuestion(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// The "" fallback lets TextUtils.isEmpty treat an absent key and a stored empty string
		// alike as unset.
		String recoveryQuestion = diaryPreferences.getString(context.
				getString(R.string.pref_key_pin_recovery_question), "");
		if (TextUtils.isEmpty(recoveryQuestion))
		{
			Editor editor = diaryPreferences.edit();
			// "4" matches the fallback used by getPinRecoveryQuestion, so the id reads the same
			// before and after seeding.
			editor.putString(context.getString(R.string.pref_key_pin_recovery_question),"4");
			editor.commit();
		}
	}
	
	public static int getPinRecoveryQuestion(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// If the stored value is not a decimal integer, parseInt throws NumberFormatException.
		return Integer.parseInt(diaryPreferences.getString(context.getString(R.string.pref_key_pin_recovery_question), "4"));
	}

	public static void removePinRecoveryQuestion(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.remove(context.getString(R.string.pref_key_pin_recovery_question));
		editor.commit();
	}
	
	public static String getPinRecoveryAnswer(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// Returns an empty string when no answer is stored, including after
		// removePinRecoveryAnswer.
		return diaryPreferences.getString(context.getString(R.string.pref_key_pin_recovery_answer), "");
	}
	
	public static void setPinRecoveryAnswer(Context context,String recoveryAnswer)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putString(context.getString(R.string.pref_key_pin_recovery_answer), recoveryAnswer);
		editor.commit();
	}
	
	public static void removePinRecoveryAnswer(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.remove(context.getString(R.string.pref_key_pin_recovery_answer));
		editor.commit();
	}
	
	//last login time
	public static long getLastLoginTime(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// The time is stored as a decimal string, and an absent key yields "0" and so 0L. For
		// example, setLastLoginTime(ctx, 1500) stores "1500" and this returns 1500.
		return Long.parseLong(diaryPreferences.getString(context.getString(R.string.pref_key_lastlogintime), "0"));
	}
	
	public static void setLastLoginTime(Context context,long lastLoginTime)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.putString(context.getString(R.string.pref_key_lastlogintime), String.valueOf(lastLoginTime));
		editor.commit();
	}
	
	public static void removeLastLoginTime(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		editor.remove(context.getString(R.string.pref_key_lastlogintime));
		editor.commit();
	}
	
	//IdleTimeOut
	public static int getIdleTimeOut(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// When the key is absent, falls back to index 3 of idletimeout_values, whereas
		// setDefaultIdleTimeOut seeds index 0. Whichever string is used must parse as an int, or
		// parseInt throws.
		return Integer.parseInt(diaryPreferences.getString(context.
																		getString(R.string.pref_key_idletimeout), 
																		context.getResources().getStringArray(R.array.idletimeout_values)[3]));
	}
	
	public static void setIdleTimeOut(Context context, int timeout)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		// The timeout is stored as its decimal string, for example 5 becomes "5", to match the
		// string reads in getIdleTimeOut.
		editor.putString(context.
									getString(R.string.pref_key_idletimeout), 
									String.valueOf(timeout));
		editor.commit();
	}
	
	public static void setDefaultIdleTimeOut(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// Only an absent or empty value is replaced.
		String idleTimeOut = diaryPreferences.getString(context.
				getString(R.string.pref_key_idletimeout), "");
		if (TextUtils.isEmpty(idleTimeOut))
		{
			Editor editor = diaryPreferences.edit();
			// Seeds the first entry of idletimeout_values.
			editor.putString(context.getString(R.string.pref_key_idletimeout),
					context.getResources().getStringArray(R.array.idletimeout_values)[0]);
			editor.commit();
		}
	}

	public static void removeIdleTimeOut(Context context)
	{
		SharedPreferences diaryPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		Editor editor = diaryPreferences.edit();
		// After removal, getIdleTimeOut returns its array fallback, and setDefaultIdleTimeOut
		// would seed the key again.
		editor.remove(context.getString(R.string.pref_key_idletimeout));
		editor.commit();
	}
}
