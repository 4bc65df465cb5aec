/*
 * Checks that binding a CustomCheckboxPreference into its own row layout turns off single-line on
 * the title TextView, so long titles can wrap. The row is inflated from the preference's layout
 * resource and bound through a test PreferenceViewHolder.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleWrapsWhenBoundInAPreferenceRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the app theme before inflating, so the row's themed attributes resolve.
        activity.setTheme(R.style.AppTheme);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A checkbox title that is long enough to need a second line");
        View row = LayoutInflater.from(activity)
                .inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
        TextView title = row.findViewById(android.R.id.title);
        // Confirms the layout starts single-line, so the later assertion shows the effect of
        // binding.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
