package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import com.actionbarsherlock.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void startsOnEmptyDiaryWithListAndHomeMenu() {
		SagaDiaryActivity activity = Robolectric.buildActivity(SagaDiaryActivity.class).setup().get();
		for (int i = 0; i < 50 && !"0 entries".equals(activity.getSupportActionBar().getSubtitle()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("0 entries", activity.getSupportActionBar().getSubtitle());
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.f_listnote));
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int id : new int[] {R.id.menu_addnote, R.id.menu_search, R.id.menu_filter, R.id.menu_sort, R.id.menu_settings}) {
			assertNotNull(menu.findItem(id));
		}
	}
}
