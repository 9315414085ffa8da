package com.gardedex.android.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardedex.android.diary.activity.ListNoteFragment;
import com.gardedex.android.diary.activity.PreferencesActivity;
import com.gardedex.android.diary.activity.SagaDiaryActivity;
import com.gardedex.android.diary.dal.NoteDao;
import com.gardedex.android.diary.domain.Note;
import com.gardedex.android.diary.service.SagaDiaryDataService;
import com.gardedex.android.diary.util.ApplicationState;

/**
 * Drives the app as Robolectric, its host, would: activities are started from the intents that
 * the app itself sends, loaders are waited for on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DiaryTestCase {

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	@After
	public void resetAppState() {
		CONTROLLERS.clear();
		ApplicationState.getInstance().reset();
	}

	/** Idles the main looper until the condition holds (background loaders finish meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached");
	}

	protected static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	protected static void pause(Activity activity) {
		CONTROLLERS.get(activity).pause();
	}

	protected static void resume(Activity activity) {
		CONTROLLERS.get(activity).resume();
	}

	/** Builds the screen anew from its saved state, as after the process was killed in the background. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T restoreAfterProcessDeath(T activity) {
		Bundle state = new Bundle();
		CONTROLLERS.get(activity).pause().saveInstanceState(state).stop();
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** Starts the activity that the given one started last, as the host would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected a start of " + expected.getSimpleName() + " but got " + intent);
		}
		return start(expected, intent);
	}

	/** Builds the options menu as the action bar does, then selects the item. */
	protected static boolean clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id));
	}

	/** The note list of a screen that holds ListNoteFragment under f_listnote. */
	protected static ListView list(SherlockFragmentActivity activity) {
		return ((ListNoteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.f_listnote)).getListView();
	}

	protected static long insertNote(long date, String text) {
		return NoteDao.insertNote(RuntimeEnvironment.getApplication().getContentResolver(),
				new Note(0, "uuid-" + date + "-" + text.hashCode(), text, date, date * 1000000L + 120000L));
	}

	/**
	 * Opens settings from the home menu. The host binds the data service as Android would: one
	 * service instance, whose binder the settings screen gets.
	 */
	protected static PreferencesActivity settings(SagaDiaryActivity home) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SagaDiaryDataService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SagaDiaryDataService.class),
				service.onBind(null));
		clickMenu(home, R.id.menu_settings);
		PreferencesActivity settings = follow(home, PreferencesActivity.class);
		idle();
		// the binding is not a started request
		shadowOf(settings).clearStartedServices();
		return settings;
	}

	protected static SagaDiaryDataService service;

	/** Hands the service the intent that the screen started, and waits until it has done the work. */
	protected static void runStartedService(Activity from) {
		service.onStartCommand(shadowOf(from).getNextStartedService(), 0, 1);
		idleService();
	}

	/** Waits until the service's worker thread has handled every request it was given. */
	protected static void idleService() {
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	protected static void clickPreference(PreferenceActivity activity, String key) throws Exception {
		Preference preference = activity.findPreference(key);
		ListView listView = activity.getListView();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (listView.getAdapter().getItem(i) == preference) {
				listView.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
