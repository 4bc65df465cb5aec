/*
 * Tests HomeActivity's grid of screens, and that one screen opened from it navigates Up back to
 * home. ScreenTestHelper opens the screen as a tap on its cell would, and the helper is closed
 * after each test.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private final ScreenTestHelper helper = new ScreenTestHelper();

	@After
	public void tearDown() {
		// Closing ends the opened screens and services and resets LocalBroadcastManager, which
		// would otherwise keep this test's receivers.
		helper.close();
	}

	@Test
	public void homeListsTheScreensByTitle() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RecyclerView grid = home.findViewById(R.id.home_grid);
		// Fifteen cells, one per screen.
		assertEquals(15, grid.getAdapter().getItemCount());
		assertEquals("Campursari 1", ((TextView) grid.getChildAt(0)).getText().toString());
	}

	@Test
	public void homeOpensTheTappedScreenAndUpReturnsHome() {
		Audio373100 screen = helper.openFromHome(Audio373100.class).get();
		assertEquals(screen.getString(R.string.Audio373100_activity_title), screen.getTitle().toString());

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, HomeActivity.class), up.getComponent());
		// CLEAR_TOP makes Up return to the existing home instead of stacking a new one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
