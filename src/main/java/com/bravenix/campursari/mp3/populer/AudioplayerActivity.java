/*
 * Runs a playlist screen. On create it asks AudioplayerPlaylistManager to load a saved playlist
 * file; if the manager broadcasts that it could not, the screen seeds the manager with an empty
 * list and asks it to expand the tracks from resource arrays. Between onStart and onStop it binds
 * to AudioService and listens for local broadcasts from both the service and the manager. The
 * received list is shown in a RecyclerView and handed to the service on play. The controls follow
 * the service only while it holds a list equal to this one, and a one-second runnable advances the
 * seek bar during playback. Shuffle and repeat choices persist in shared preferences, and a
 * long-pressed row starts a track-info lookup behind a progress dialog.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Player screen of the playlist "Audioplayer_1604641081_e15424e41e/playlist_1": the list, the
 * music controls, and the track info of a long-pressed row, looked up through
 * the AudioplayerActivityStreamInfoCallback, TrackInfoCallback, TrackInfoFallback and
 * TrackInfoErrorToast helpers; the info shows the track's address where other screens show its
 * description.
 */
public class AudioplayerActivity extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Prefix of the manager's action and broadcast names; the suffix is appended, e.g. PM_PREFIX +
	 * "action.LOAD".
	 */
	private static final String PM_PREFIX = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.";
	/**
	 * Prefix of the extra keys sent with manager intents; each key is this prefix plus a name such
	 * as FILENAME.
	 */
	private static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	/**
	 * The same file name goes with the load, save and expand intents, so all three work on one
	 * stored file.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1604641081_e15424e41e_playlist.json";
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * Created during construction on the main thread, so runnables posted through it, such as the
	 * fallback and the error toast, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Both tints start as the same translucent white until onToolbarSwatchReady replaces them; the
	 * indicators use primary for on and secondary for off.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog and showTrackInfoField write into
	 * it, so it is null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Fields of the track-info dialog, set by showTrackInfo or the lookup helpers, normalised by
	 * completeTrackInfo and read by onPrepareDialog.
	 */
	String infoTitle;
	String infoArtist;
	String infoYear;
	String infoAlbum;
	String infoComment;
	String infoPath;
	/**
	 * Set once the info fields are filled; onPrepareDialog writes them into the view only while it
	 * is true, and the OK button clears it.
	 */
	boolean trackInfoLoaded;
	/**
	 * Item whose info is being looked up; endTrackInfoLookup clears it together with the task.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Kept so that the dialog's cancel listener and onDestroy can cancel a running lookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write from another thread is seen here; startTrackInfoLookup compares a
	 * stream's uri with it.
	 */
	volatile String errorMessage;
	/**
	 * Passed to bindService in onStart and to unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service in serviceRef; the casts expect the ServiceBinder
			// that AudioService returns.
			audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
			serviceBound = true;
			// The service's copy of this list carries its current track and state over.
			if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
				playlist = audioService.getPlaylist();
				refreshPlaylistView();
			}
			// Runs whether or not the lists match, so the controls show the service state as soon
			// as it is known.
			refreshPlaybackUi();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBound is left unchanged, so onStop still decides on its own whether to
			// unbind.
			audioService = null;
		}
	};
	/**
	 * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms only while
	 * the service is playing; it stops by itself after a pause or when the lists no longer match.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null) && (isPlayingCurrentPlaylist())) {
				int pos = audioService.getCurrentPosition();
				// A negative position from the service shows as 0.
				seekBar.setProgress(Math.max(pos, 0));
				currentTimeView.setText(TimeFormatter.format(Math.max(pos, 0)));
				if (audioService.isPlaying()) {
					// Posted on the seek bar, so the removeCallbacks call on the seek bar in
					// refreshPlaybackUi can cancel it.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		// A negative position is ignored here; playTrackAt checks the upper bound.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Rows outside the list get no menu.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			// The list position is the item id, the action the group id (6 track info).
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matches the group id 6 set in onCreateItemContextMenu and reads the position back from
		// the item id; any other item goes to the superclass.
		if ((item.getGroupId() == 6) && (playlist != null) && (playlist.isValidIndex(item.getItemId()))) {
			pendingTrackInfoItem = playlist.getItem(item.getItemId());
			// The progress dialog opens before the lookup starts, so its cancel listener can stop
			// the task started next.
			showDialog(3);
			startTrackInfoLookup(pendingTrackInfoItem);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Play hands this list to the service and starts at the current index, or at 0 when that
		// index is negative; e.g. index -1 plays track 0.
		if ((viewId == R.id.play) && (audioService != null) && (playlist != null)) {
			AudioService.setPlaylist(playlist);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
			startService(playIntent);
		} else if ((viewId == R.id.pause) && (audioService != null)) {
			// Pause needs only a bound service, not a list.
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		} else if ((viewId == R.id.prev) || (viewId == R.id.next)) {
			// They drive the player only while it holds this list; otherwise they move the selection.
			if (isPlayingCurrentPlaylist()) {
				String action = viewId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, AudioService.class));
			} else if (playlist != null) {
				if (viewId == R.id.prev) {
					playlist.previous();
				} else {
					// next takes the MANUAL reason; previous takes none.
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				// The rows are redrawn so they show the moved selection.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the saved mode rather than the list's mode, so it also works before
			// a list has arrived.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getSavedRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 3 is the lookup's progress dialog and id 2 is the track-info dialog.
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task and forgets the item, and removeDialog makes the next
			// lookup build a fresh progress dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					endTrackInfoLookup();
					removeDialog(3);
				}
			});
			return progressDialog;
		case 2:
			// Inflated with no parent, then given to the builder as the dialog's whole content
			// view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// OK marks the info as shown, so onPrepareDialog leaves the view alone until a
					// new lookup sets the flag again.
					trackInfoLoaded = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time dialog 2 is shown, but writes the fields only after a lookup has filled
		// them.
		if ((id == 2) && (trackInfoLoaded)) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
			showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
			showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoPath);
		}
	}

	// Heading, rule line and text of one field show together, and hide together when it is empty.
	private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
		// A value of length 0 gives GONE and anything else VISIBLE; a null value would throw here,
		// so callers pass "" for missing tags.
		int visibility = value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	@Override
	public void onDestroy() {
		// Any running lookup is cancelled and forgotten before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		endTrackInfoLookup();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay in this process; the receivers are registered with this manager in
		// onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.AudioplayerActivity_activity_title);

		// The controls layout is inflated into the stub first, because findViewById finds the
		// controls only after that.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		viewStub.setLayoutResource(R.layout.music_controls);
		viewStub.inflate();

		playButton = ((ImageButton) findViewById(R.id.play));
		pauseButton = ((ImageButton) findViewById(R.id.pause));
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		trackTitleView = ((TextView) findViewById(R.id.track_title));
		currentTimeView = ((TextView) findViewById(R.id.time_current));
		totalTimeView = ((TextView) findViewById(R.id.time_total));
		// All six controls share onClick, which branches on the view id.
		for (int buttonId : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(buttonId).setOnClickListener(this);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only while this list is playing.
				if ((fromUser) && (isPlayingCurrentPlaylist())) {
					// isPlayingCurrentPlaylist has already checked that audioService is non-null.
					audioService.seekTo(progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// The adapter is set later, in refreshPlaylistView, once a list arrives.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The saved file is loaded if it is at most a day old; PLAYLIST_NOT_LOADED expands the arrays.
		Intent loadIntent = new Intent(PM_PREFIX + "action.LOAD", null, this, AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// 86400000 ms is 24 × 60 × 60 × 1000.
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
		startService(loadIntent);

		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent startIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this, AudioService.class);
		// bindService returns whether the bind request went out; the service reference arrives
		// later in onServiceConnected.
		serviceBound = bindService(startIntent, playerConnection, BIND_AUTO_CREATE);

		// State and now-playing changes rebuild the controls; position changes only move the seek
		// bar.
		IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
		filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
		// CATEGORY_DEFAULT is added so that broadcasts carrying that category still match, since a
		// filter must hold every category of an intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		broadcastManager.registerReceiver(audioServiceReceiver, filter);

		// The loaded and expanded broadcasts both read the manager's current list; not-loaded
		// triggers expansion.
		filter = new IntentFilter(PM_PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PM_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves on each stop so the list as it stands is written to PLAYLIST_FILE; nothing is
		// saved before a list has arrived.
		if (playlist != null) {
			// The list reaches the manager through its static slot, not inside the intent.
			AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
			Intent saveIntent = new Intent(PM_PREFIX + "action.SAVE", null, this, AudioplayerPlaylistManager.class);
			saveIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
			startService(saveIntent);
		}

		// Unbinds only after a successful bind, and resets the flag so a later onStop does not
		// unbind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// Receivers registered in onStart are removed here, so broadcasts do not reach a stopped
		// screen.
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.AudioplayerActivity_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int primaryColor) {
		// -1 means no window colour, and the controls keep their background.
		if (windowColor != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(windowColor);
		}
		// -1 takes the tints from the toolbar theme: active controls primary, inactive secondary.
		Context toolbarContext = ThemeUtils.getThemedContext(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme));
		primaryTint = primaryColor != -1 ? primaryColor : ThemeUtils.getPrimaryColor(toolbarContext);
		// ThemeUtils derives the secondary tint from the primary one.
		secondaryTint = ThemeUtils.getSecondaryColor(toolbarContext, primaryTint);
		for (int viewId : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageButton) findViewById(viewId)).setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		trackTitleView.setTextColor(primaryTint);
		currentTimeView.setTextColor(primaryTint);
		totalTimeView.setTextColor(primaryTint);
		// The indicators are re-tinted with the new colours, using the saved modes.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean isPlayingCurrentPlaylist() {
		// Lists are compared with isSameAs, not by reference, because the service may hold its own
		// copy, as onServiceConnected shows.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	private SharedPreferences getAudioPreferences() {
		// Shared by the player screens, so the modes follow the user from screen to screen.
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Falls back to OFF when nothing is saved; enum valueOf throws on a stored name that
		// matches no constant.
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Stored under PLAYLIST_MODE and falls back to SEQUENTIAL.
		return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private void refreshPlaylistView() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The first list creates the adapter with this activity as click and menu listener; later
		// lists replace the adapter's list.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayeractivity));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	// A list from the manager takes the saved modes; the service gets it when it plays none or this one.
	private void onPlaylistReceived() {
		Playlist received = AudioplayerPlaylistManager.getCurrentPlaylist();
		if (received == null) {
			return;
		}
		playlist = received;
		// The saved modes override what the loaded file carried, so the toggles persist across
		// loads.
		playlist.shuffleMode = getSavedShuffleMode();
		playlist.repeatMode = getSavedRepeatMode();
		// The service's static list is replaced only when it has none or an equal one, so a
		// different list that is already playing keeps running.
		if ((audioService != null) && ((AudioService.getPlaylist() == null) || (playlist.isSameAs(AudioService.getPlaylist())))) {
			AudioService.setPlaylist(playlist);
		}
		refreshPlaylistView();
		refreshPlaybackUi();
	}

	private void expandPlaylist() {
		// The manager is seeded with an empty list carrying the id and owner; the tracks come from
		// the resource arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1604641081_e15424e41e/playlist_1";
		expander.title = getString(R.string.AudioplayerActivity_activity_title);
		expander.ownerClassName = getClass().getName();
		// The manager reads this seed from its static slot when the EXPAND intent runs, so the
		// seed is set before startService.
		AudioplayerPlaylistManager.setCurrentPlaylist(expander.build());

		Intent expandIntent = new Intent(PM_PREFIX + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
		// The four parallel arrays are passed as resource ids, and the manager reads them itself.
		expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1604641081_e15424e41e_track_files);
		expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1604641081_e15424e41e_track_titles);
		expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1604641081_e15424e41e_track_descriptions);
		expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1604641081_e15424e41e_track_types);
		expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// The expanded list is saved to PLAYLIST_FILE, so the next load within a day finds it.
		expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	private void playTrackAt(int position) {
		// Nothing plays until both the list and the service are there, and the position is valid.
		if ((playlist == null) || (audioService == null) || (!playlist.isValidIndex(position))) {
			return;
		}
		playlist.setCurrentIndex(position);
		AudioService.setPlaylist(playlist);
		// A picked track starts from 0 and does not resume an earlier position; e.g. a track left
		// at 90 s restarts at 0.
		audioService.startPosition = 0;
		audioService.setResumePlayback(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		// The position travels in the intent as well as in the list's current index.
		playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
		startService(playIntent);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	// Title, time, seek bar and play/pause of the music controls, from the service when it plays this list.
	private void refreshPlaybackUi() {
		// Any pending tick is removed first, so repeated refreshes never leave two updaters
		// running.
		seekBar.removeCallbacks(progressUpdater);
		boolean current = isPlayingCurrentPlaylist();
		boolean hasTrack = (current) && (audioService.hasTrack());
		seekBar.setEnabled(hasTrack);
		// The maximum is the track duration; without a track both maximum and progress are 0, so
		// both times show 0.
		seekBar.setMax(hasTrack ? audioService.getDuration() : 0);
		seekBar.setProgress(hasTrack ? Math.max(audioService.getCurrentPosition(), 0) : 0);
		currentTimeView.setText(TimeFormatter.format(seekBar.getProgress()));
		totalTimeView.setText(TimeFormatter.format(seekBar.getMax()));
		// A list the service does not hold counts as stopped and shows the no-track title.
		boolean stopped = (!current) || (audioService.isStopped());
		trackTitleView.setText(stopped ? getString(R.string.no_track) : audioService.getNowPlayingText());
		// Preparing counts as playing, so pause is shown while the track is being prepared.
		boolean playing = (current) && ((audioService.isPlaying()) || (audioService.getState() == AudioService.PlaybackState.Preparing));
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		// The updater is posted only while actually playing, not while preparing; a later state
		// broadcast calls this method again.
		if ((current) && (audioService.isPlaying())) {
			seekBar.postDelayed(progressUpdater, 1000L);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// commit writes synchronously, so the mode is stored before the toast shows.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the list at once; SEQUENTIAL keeps the order it has.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			// The rows are redrawn to show the new order.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// The indicator takes the primary tint when shuffle is on and the secondary tint when it
		// is off.
		shuffleIndicator.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? primaryTint : secondaryTint, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		getAudioPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		if (isPlayingCurrentPlaylist()) {
			// The service is told only while it plays this list; otherwise the mode travels with
			// the list the next time it is handed over.
			audioService.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		// ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ only by tint.
		repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryTint : primaryTint, PorterDuff.Mode.SRC_IN);
	}

	// Looks the item up while dialog 3 shows; the helpers fill the fields and show dialog 2.
	private void startTrackInfoLookup(AudioItem item) {
		// Three lookups by kind: live streams query their status page, assets are read from the
		// package, and any other uri is fetched.
		if (item.type.isLiveStream()) {
			// A stream whose status page failed for good is shown without a second lookup.
			if (item.uri.equals(errorMessage)) {
				handler.post(new AudioplayerActivityTrackInfoFallback(this, item));
				return;
			}
			// The task is stored in trackInfoTask before execute, so a cancel during the lookup
			// reaches it.
			StreamInfoTask streamTask = new StreamInfoTask(new AudioplayerActivityStreamInfoCallback(this, item));
			trackInfoTask = streamTask;
			streamTask.execute(item.uri);
		} else if (item.isAsset()) {
			try {
				// Asset paths are relative to the playlist folder.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				AssetInfoTask assetTask = new AssetInfoTask(new AudioplayerActivityTrackInfoCallback(this, item));
				trackInfoTask = assetTask;
				// AssetInfoTask reads the tags from the opened descriptor and reports through the
				// callback.
				assetTask.execute(descriptor);
			} catch (IOException e) {
				// When the asset cannot be opened no task exists, so the lookup state is cleared
				// and an error toast is posted through the handler.
				endTrackInfoLookup();
				handler.post(new AudioplayerActivityTrackInfoErrorToast(this));
			}
		} else {
			// Any other uri goes to HtmlFetchTask, with the same callback type as assets.
			HtmlFetchTask htmlTask = new HtmlFetchTask(new AudioplayerActivityTrackInfoCallback(this, item));
			trackInfoTask = htmlTask;
			htmlTask.execute(item.uri);
		}
	}

	/**
	 * Ends the lookup: no task runs and no item waits any more.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills in what a lookup left out: tags the file lacks are empty, a missing title says so.
	 */
	void completeTrackInfo() {
		// Empty values hide their rows in showTrackInfoField; e.g. a file without an album tag
		// shows no album heading.
		infoArtist = infoArtist != null ? infoArtist : "";
		infoAlbum = infoAlbum != null ? infoAlbum : "";
		infoYear = infoYear != null ? infoYear : "";
		infoPath = infoPath != null ? infoPath : "";
		// A null or empty title becomes the track_has_no_title string, so the title line is never
		// blank.
		if ((infoTitle == null) || (infoTitle.length() == 0)) {
			infoTitle = getString(R.string.track_has_no_title);
		}
	}

	/**
	 * Drops the dialog 2 of an earlier track, so the next one is built afresh, scrolled to its top.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Shows a live stream's track info: its song and what its status page tells, if anything.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The progress dialog is removed and the lookup state cleared before the fields are set.
		removeDialog(3);
		endTrackInfoLookup();
		infoTitle = item.title;
		infoComment = "";
		// Compared by identity with the shared "no info" value.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// The song title goes below the item title after a blank line; e.g. a stream titled
			// Radio playing Song shows Radio, an empty line, then Song.
			if (info.getSongTitle().length() > 0) {
				infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			// Status 0 reads as offline and any other value as online; the listener counts and
			// bitrate follow, one per line.
			infoComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoPath = item.uri;
		completeTrackInfo();
		trackInfoLoaded = true;
		// After completeTrackInfo the old dialog 2 is dropped, so showDialog builds a fresh view
		// for onPrepareDialog to fill.
		prepareTrackInfoDialog();
		showDialog(2);
	}

	/**
	 * Inner class, so it reads the activity's fields; registered on the local broadcast manager in
	 * onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts of this list's playback concern the controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
				// Position changes only move the seek bar and elapsed time; a missing extra counts
				// as 0.
				int seekPosition = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				currentTimeView.setText(TimeFormatter.format(seekPosition));
				return;
			}
			// Every other action rebuilds the controls and redraws the rows.
			refreshPlaybackUi();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Registered in onStart for the three manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// A list that could not be loaded is rebuilt from the arrays.
				expandPlaylist();
			} else {
				// Loaded and expanded both take the manager's current list.
				onPlaylistReceived();
			}
		}
	}
}
