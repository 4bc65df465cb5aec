package com.bravenix.campursari.mp3.populer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's content view, titles the action bar, calls the
 * toolbar-colour and ad hooks once the screen's onCreate has finished, and takes Up to the parent
 * named in activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent (the first name of getParentClassNamesArray) is an activity
	 * of this app that Up can go to.
	 */
	public static class ParentReachabilityChecker {

		/**
		 * @param style the navigation style; Up works the same for every style
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			Intent intent = new Intent().setClassName(activity, parents[0]);
			return intent.resolveActivity(activity.getPackageManager()) != null;
		}
	}

	/**
	 * Sets the screen's layout; called from onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	/**
	 * @return class names of the parent activities, the Up target first
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen's onCreate has finished, with -1 for each colour the screen is to
	 * take from its toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	/**
	 * Called once the screen's onCreate has finished; screens load their ad banner here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items.
	 *
	 * @param handled every screen passes false
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
