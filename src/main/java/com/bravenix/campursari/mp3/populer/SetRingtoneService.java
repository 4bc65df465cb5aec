/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the item,
 * asset folder and sound type from the extras and passes them to addToMediaStore, which picks the
 * public folder, names the file, fills the MediaStore columns and streams the audio through copy.
 * The content URI it returns becomes the default sound of that type. Every handled intent ends in
 * exactly one local broadcast: BROADCAST_RINGTONE_SET only when a URI came back and was set,
 * BROADCAST_ERROR for a missing item, a live stream, a null URI or a thrown exception.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset, or a remote file) to the matching folder of external storage, adds it to the MediaStore
 * and makes it the default of its type.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras and broadcast actions all start with this prefix; the tests rebuild the extra names
	 * from the same literal, so both must change together.
	 */
	private static final String PREFIX = "com.bravenix.campursari.mp3.populer.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		// A missing type extra means a ringtone; the 0 for a null intent is never used, because
		// item is then null too.
		int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;
		boolean set = false;
		// A live-stream item is not copied at all and ends in BROADCAST_ERROR.
		if (item != null && !item.type.isLiveStream()) {
			try {
				// intent is non-null here, since item could only be read from it.
				Uri uri = addToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// An intent that carries a category only matches filters that list it, so receivers must
		// add CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the item's audio into the folder of its sound type on external storage and adds it
	 * to the MediaStore: as a file of that folder up to Android 9, through the MediaStore from
	 * Android 10 on.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
		// TYPE_RINGTONE included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// An asset keeps the last segment of its path; a remote URI such as ".../track_2.mp3"
		// gives "track_2.mp3".
		String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
		// Returns null for an extension it does not know, hence the audio/mpeg fallback below.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// At most one of the three flags is true; a type outside the three sets none, although the
		// file still goes to Ringtones.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// With folder "A/b" and asset "x.mp3" the asset opened is "A/b/x.mp3"; a null or empty
		// folder opens the uri as it is.
		InputStream in = item.isAsset()
				? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
		try {
			// From Android 10 the row is inserted first and the audio is written into it; when
			// insert returns null nothing is copied and null goes back, so no default is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
				return uri;
			}
			// Before Android 10 the file is written first and its absolute path is stored as DATA;
			// a file of the same name is overwritten.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			// The input is closed on every path, including a failed insert or copy; copy closes
			// only the output.
			in.close();
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 and always closes out, even when a read or write
	 * throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
