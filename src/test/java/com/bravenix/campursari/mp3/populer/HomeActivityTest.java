package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** A player screen as the screens are made: Up to activity_000_classes. */
	public static class Screen extends AndromoActivity {
		private static final ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
		boolean swatchReady;

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			return parentChecker.isReachable(this, "material");
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
			swatchReady = true;
		}
	}

	/** The home with Screen in its list. */
	public static class Home extends HomeActivity {
		@Override
		protected String[] getScreenClassNames() {
			return new String[] { Screen.class.getName() };
		}
	}

	@Test
	public void homeOpensTappedScreenAndUpReturnsHome() {
		ActivityInfo info = new ActivityInfo();
		info.name = Screen.class.getName();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		info.nonLocalizedLabel = "Screen one";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		RecyclerView grid = home.findViewById(R.id.home_grid);
		TextView cell = (TextView) grid.getChildAt(0);
		assertEquals("Screen one", cell.getText().toString());
		cell.performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Screen.class.getName(), opened.getComponent().getClassName());

		Screen screen = Robolectric.buildActivity(Screen.class, opened).setup().get();
		assertTrue(screen.swatchReady);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, HomeActivity.class), up.getComponent());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
