/*
 * Tests that PlaylistAdapter rows show each track's title and description and mark the current
 * track. It also checks that a click and a long click reach the two callbacks with the row's
 * position, each recorded in calls.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	private final List<String> calls = new ArrayList<>();

	@Test
	public void rowsShowTracksMarkCurrentAndReportClicksAndContextMenus() {
		// The second track's description is empty, which is why its description view is expected
		// to be GONE.
		Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_1", "Test")
				.expand(new String[] { "one.mp3", "two.mp3" }, new String[] { "One", "Two" },
						new String[] { "First", "" }, new String[] { "asset", "asset" })
				.build();
		// With index 1 current, only the second row's marker is VISIBLE. The first row's marker is
		// INVISIBLE, not GONE, so the row keeps its space.
		playlist.setCurrentIndex(1);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity,
				position -> calls.add("click " + position),
				(ContextMenu menu, int position) -> calls.add("menu " + position),
				playlist, R.layout.audio_list_row));
		activity.setContentView(recycler);
		// Lets the RecyclerView lay out and bind its rows before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("One", ((TextView) first.findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("First", ((TextView) first.findViewById(R.id.audio_row_description)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.audio_row_description).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.audio_row_current).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.audio_row_current).getVisibility());

		// The click reaches the first callback with position 1, and the long click opens the
		// context menu for position 0. Together they give "[click 1, menu 0]".
		second.performClick();
		first.performLongClick();
		assertEquals("[click 1, menu 0]", calls.toString());
	}
}
