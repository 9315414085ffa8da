/*
 * Boolean checks for e-mail syntax and for text made only of letters, digits and whitespace, built
 * on regex patterns.
 */
package com.gardedex.android.diary.util;

import android.util.Patterns;

public final class ValidationUtil {
	
    public static final boolean isValidEmail(CharSequence email) {
    	boolean valid = false;
    	try {
    		// A null argument makes matcher throw NullPointerException, caught here to return
    		// false.
    		valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
    	} catch (NullPointerException npe) {
    		valid = false;
    	}

        return valid;
    }
     
    public static final boolean isAlphaNumericSpace(CharSequence text) {
    	boolean valid = false;
    	try {
    		// "Note 12" passes; "Note-12" and empty text fail.
    		valid = StringUtil.PATTERN_ALPHANUMERICSPACE.matcher(text).matches();
    	} catch(NullPointerException npe) {
    		valid = false;
    	}

        return valid;
    }
     
}
