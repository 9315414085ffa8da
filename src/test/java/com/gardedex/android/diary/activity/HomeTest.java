/*
 * Starts the home screen on an empty diary and waits until the loader has set the subtitle "0
 * entries". It then checks that the list fragment is present and that the options menu holds
 * exactly the add, search, filter, sort and settings items.
 */
package com.gardedex.android.diary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.Window;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import com.actionbarsherlock.R;
import com.gardedex.android.diary.DiaryTestCase;

public class HomeTest extends DiaryTestCase {

	@Test
	public void startsOnEmptyDiaryWithListAndHomeMenu() throws Exception {
		final SagaDiaryActivity home = start(SagaDiaryActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> "0 entries".equals(home.getSupportActionBar().getSubtitle()));
		assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.f_listnote));
		RoboMenu menu = new RoboMenu(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int id : new int[] {R.id.menu_addnote, R.id.menu_search, R.id.menu_filter, R.id.menu_sort, R.id.menu_settings}) {
			assertNotNull(menu.findItem(id));
		}
		// Checking the count as well as each id means an extra menu item also fails the test.
		assertEquals(5, menu.size());
	}
}
