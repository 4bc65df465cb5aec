/*
 * Resolves the package's launch intent to its activity class, drives that class through
 * Robolectric's create-start-resume setup, then prints the support action bar title and, depth
 * first, the text of every visible non-empty TextView under the content view.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher would (the manifest's MAIN/LAUNCHER activity)
 * and prints what its screen shows. Run by README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Null when the manifest declares no launcher activity; the next line then throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = launch.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
		Class<? extends Activity> launcher = Class.forName(info.name).asSubclass(Activity.class);
		// setup() brings the activity up to resumed, so the views printed are the ones laid out on
		// first display.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getName());
		// The cast assumes the launcher is an AppCompatActivity with a support action bar.
		System.out.println("[title] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A view that is invisible or gone hides its whole subtree, so none of its children are
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses print too, tagged with their own class name; empty
		// ones are skipped.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
