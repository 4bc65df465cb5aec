/*
 * Tests SetRingtoneService by running it on one AudioItem and one ringtone type, then checking the
 * recorded result and the system default sound for that type. set registers a receiver that keeps
 * the last segment of each broadcast action, builds the intent, runs the service synchronously
 * with handleIntent and idles the main looper so the broadcast arrives. An asset track is expected
 * to become a readable default alarm, and a live stream to be refused with an error and no default
 * set.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final List<String> results = new ArrayList<String>();

	/**
	 * Registers a new receiver on each call, so a second call in the same test would record every
	 * broadcast twice.
	 */
	private void set(AudioItem item, int type) {
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps only the text after the last dot of the action, for example "RINGTONE_SET"
				// or "ERROR".
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio373090/playlist_2")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent runs onHandleIntent on the test thread, so the work is finished before the
		// looper is idled.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetBecomesTheDefaultAlarmSound() throws Exception {
		set(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals("[RINGTONE_SET]", results.toString());
		Context context = RuntimeEnvironment.getApplication();
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// Reading at least one byte shows the default URI points at real content, not only a
		// stored setting.
		assertTrue(context.getContentResolver().openInputStream(alarm).read() != -1);
	}

	@Test
	public void aLiveStreamIsRefused() {
		set(new AudioItem("http://localhost:8000/live", "Live", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_RINGTONE);
		assertEquals("[ERROR]", results.toString());
		// A refused item leaves the default ringtone unset, so the URI stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
	}
}
