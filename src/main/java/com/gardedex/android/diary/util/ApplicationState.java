package com.gardedex.android.diary.util;

/**
 * State shared by all screens of the running app: whether the PIN was entered, and how many
 * screens are started.
 */
public final class ApplicationState {

	private static final ApplicationState INSTANCE = new ApplicationState();

	private boolean authenticated = false;
	private int activityCount = 0;

	private ApplicationState() {
	}

	public static ApplicationState getInstance() {
		return INSTANCE;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public void incrementActivityCount() {
		activityCount++;
	}

	public void decrementActivityCount() {
		activityCount--;
	}

	/**
	 * Leaving the app with back locks it again: the next start asks for the PIN.
	 */
	public void reset() {
		authenticated = false;
		activityCount = 0;
	}
}
