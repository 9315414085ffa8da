/*
 * An AsyncTask whose background step does no work and returns null.
 */
package com.gardedex.android.core.dal;

import android.os.AsyncTask;

public class DatabaseAsyncTask extends AsyncTask<Void, Void, Void> {
	
	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

}
