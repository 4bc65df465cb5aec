package com.bravenix.campursari.mp3.populer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * The playlist being played. Static, as the PlaylistManagers hand playlists over from their
	 * worker threads without a bound service.
	 */
	private static Playlist playlist;

	public static synchronized void setPlaylist(Playlist p) {
		playlist = p;
	}

	public static synchronized Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A PlaylistManager loaded p: it replaces the service's playlist of the same id.
	 */
	public static void onPlaylistLoaded(Playlist p) {
		replaceSamePlaylist(p);
	}

	/**
	 * A PlaylistManager expanded p: it replaces the service's playlist of the same id once it
	 * holds tracks.
	 */
	public static void onPlaylistExpanded(Playlist p) {
		replaceSamePlaylist(p);
	}

	private static synchronized void replaceSamePlaylist(Playlist p) {
		if (p != null && p.size() > 0 && p.isSameAs(playlist)) {
			int index = p.indexOf(playlist.getCurrentItem());
			p.setCurrentIndex(index);
			playlist = p;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
