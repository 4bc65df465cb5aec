/*
 * Plays one playlist and shows its songs, controls and track info. onCreate asks
 * Audio373150_PlaylistManager to load the list's JSON file. The receiver then installs the loaded
 * or expanded list through setPlaylist, or calls expandPlaylist when nothing was loaded. onStart
 * binds AudioService and registers the receiver, and onStop saves the list, unregisters and
 * unbinds. Control taps become intents to the service, and refreshPlayerUi with progressUpdater
 * mirrors its state. A context-menu row becomes pendingTrackInfoItem, which dialog 3's
 * onPrepareDialog looks up before the fields are filled and dialog 2 is shown.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Player screen of the playlist "Audio373150/playlist_7": the list its PlaylistManager loads (or
 * expands from the four Audio373150 arrays), the music controls, and the track info of a row,
 * which the Audio373150StreamInfoCallback, TrackInfoCallback, TrackInfoFallback and
 * TrackInfoErrorToast helpers receive.
 */
public class Audio373150
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Id given to the list that expandPlaylist builds from the four resource arrays.
	 */
	private static final String PLAYLIST_ID = "Audio373150/playlist_7";
	/**
	 * File the manager loads at start, saves in onStop and writes after expanding.
	 */
	private static final String PLAYLIST_JSON_FILE = "Audio373150_playlist.json";
	/**
	 * Prefix of every extra key in the intents sent to the playlist manager, such as the FILENAME
	 * and the *_RES_ID keys.
	 */
	private static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	/**
	 * Preference keys; their values are enum names, read back with valueOf in setPlaylist and
	 * written by saveMode.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Dialog 2 shows the collected info; dialog 3 is the progress dialog whose onPrepareDialog
	 * starts the lookup.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID = 3;
	/**
	 * Group of the context menu's track-info entry; the entry's item id holds the row index.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Milliseconds between progressUpdater ticks while a track plays.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static final AndromoActivity.ParentReachabilityChecker parentChecker =
	        new AndromoActivity.ParentReachabilityChecker();

	// The track info dialog's values, set by the track-info callbacks.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The last live stream whose status page could not be read; it is not asked again.
	volatile String lastBadHtml;
	/**
	 * The lookup in progress, cancelled in onDestroy or when the progress dialog is cancelled, and
	 * set to null by clearTrackInfoDialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Row chosen from the context menu; onPrepareDialog reads it when dialog 3 is shown.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Inflated when dialog 2 is created; until then it is null and updateTrackInfoViews does
	 * nothing.
	 */
	private View trackInfoView;

	/**
	 * Created with the activity, so its posts run on the main thread; it drives the progress ticks
	 * and posts dialog work.
	 */
	private final Handler mainHandler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until the service connects and again after onStop or a disconnect, so the code checks
	 * for null or calls isPlayingCurrentPlaylist before using it.
	 */
	private AudioService audioService;
	/**
	 * Holds bindService's result, so onStop unbinds only a binding that was made.
	 */
	private boolean serviceBound;
	/**
	 * Null until the manager broadcasts a list; the click and menu handlers return early while it
	 * is null.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The colours stay zero until onToolbarSwatchReady sets them, and updateModeIndicators applies
	 * them.
	 */
	private int primaryColor;
	private int secondaryColor;

	/**
	 * Moves the seek bar and the current time once a second while this list plays.
	 */
	private final Runnable progressUpdater = new Runnable() {
		// The tick re-posts itself only while the service is playing this list, so pausing ends
		// the loop and refreshPlayerUi starts it again.
		@Override
		public final void run() {
			if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
				setPosition(audioService.getCurrentPosition());
				if (audioService.isPlaying()) {
					mainHandler.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
				}
			}
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the running service, which is read here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Brings the controls in line with the service as soon as it is reachable.
			refreshPlayerUi();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The binding stays until onStop; the service reconnects when it restarts.
			audioService = null;
		}
	};

	/**
	 * Follows the audio service (state, track title, seeks) and the playlist manager (the list
	 * loaded or expanded; a list not loaded yet is expanded from the arrays).
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Built the same way as the filter in onStart, so every registered action matches one
			// branch.
			String prefix = Audio373150_PlaylistManager.getActionPrefix() + "broadcast.";
			if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
				// Both LOADED and EXPANDED install the manager's current list.
				setPlaylist(Audio373150_PlaylistManager.getCurrentPlaylist());
			} else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if (!isPlayingCurrentPlaylist()) {
				// Service broadcasts are ignored while the service plays another list, so another
				// screen's track never moves these controls.
				return;
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				// A missing seek-position extra is read as 0 and moves the bar to the start.
				setPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
			} else if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				refreshPlayerUi();
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio373150_activity_title);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The controls are inflated into the stub first; the views looked up below exist only
		// after inflate().
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		// All six buttons share one listener, and onClick tells them apart by view id.
		int[] buttons = { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
				// Only the user's drags seek, and only in the track of this list.
				if (fromUser && isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar bar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The saved list arrives as PLAYLIST_LOADED; without one, PLAYLIST_NOT_LOADED expands it.
		startService(Audio373150_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILE));
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
		// audioService.
		serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		String prefix = Audio373150_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered in onStart and unregistered in onStop, so broadcasts sent while stopped are
		// missed; the refresh on reconnect catches up.
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved for the next start, unless the manager is still saving it.
		if (playlist != null && !Audio373150_PlaylistManager.isBusy(this)) {
			Intent intent = new Intent(Audio373150_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
			        Audio373150_PlaylistManager.class);
			intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_JSON_FILE);
			// The SAVE intent carries only the file name, so the list is handed over as the
			// manager's current list before the start.
			Audio373150_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}
		localBroadcastManager.unregisterReceiver(receiver);
		// Stops the tick so it does not run while the screen is stopped and unbound.
		mainHandler.removeCallbacks(progressUpdater);
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
		}
		// Unbinding does not call onServiceDisconnected, so the reference is dropped here and the
		// null checks hold until the next connection.
		audioService = null;
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// A running lookup is cancelled so it does not report to a destroyed activity.
			trackInfoTask.cancel(true);
		}
		clearTrackInfoDialog();
		super.onDestroy();
	}

	/**
	 * The manager expands the list from the four arrays into a playlist of this id, and saves it.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		// The expander's list, with this id, becomes the manager's current list before the EXPAND
		// intent is sent.
		Audio373150_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(Audio373150_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
		        Audio373150_PlaylistManager.class);
		// The four arrays are passed as resource ids for the manager to read.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio373150_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio373150_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio373150_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio373150_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_JSON_FILE);
		// Saves the expanded list to the JSON file, so the next start's LOAD finds it.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void setPlaylist(final Playlist newPlaylist) {
		// A null list is ignored and any list already shown stays.
		if (newPlaylist == null) {
			return;
		}
		playlist = newPlaylist;
		// Marks this screen as the list's owner.
		playlist.ownerClassName = getClass().getName();
		// The modes come from preferences, defaulting to SEQUENTIAL and OFF; valueOf throws
		// IllegalArgumentException on a stored name that is not an enum constant.
		playlist.shuffleMode = Playlist.ShuffleMode.valueOf(
		        getAudioPreferences().getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		playlist.repeatMode = Playlist.RepeatMode.valueOf(
		        getAudioPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		// The adapter is created once; later lists are swapped into it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373150));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
		updateModeIndicators();
		refreshPlayerUi();
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a list is loaded and the service's static playlist
		// is this one.
		return audioService != null && playlist != null && playlist.isSameAs(AudioService.getPlaylist());
	}

	/**
	 * Shows the service's state on the controls: play or pause, the track's title, time and
	 * length, and the current row.
	 */
	private void refreshPlayerUi() {
		// Clears any pending tick first, so the run() below starts the only chain.
		mainHandler.removeCallbacks(progressUpdater);
		boolean current = isPlayingCurrentPlaylist();
		// Preparing counts as playing, so the pause button shows while a track buffers.
		boolean playing = current && (audioService.isPlaying()
		        || audioService.getState() == AudioService.PlaybackState.Preparing);
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		if (current && audioService.hasTrack()) {
			seekBar.setEnabled(true);
			// The bar's maximum is the duration and its progress is in the same units as
			// setPosition's millis.
			seekBar.setMax(audioService.getDuration());
			totalTimeView.setText(TimeFormatter.format(audioService.getDuration()));
			trackTitleView.setText(audioService.getNowPlayingText());
			progressUpdater.run();
		} else {
			seekBar.setEnabled(false);
			setPosition(0);
			totalTimeView.setText(R.string.time_zero);
			// With no track loaded but the service not stopped, the service's text is shown;
			// otherwise no_track.
			trackTitleView.setText(current && !audioService.isStopped() ? audioService.getNowPlayingText()
			        : getString(R.string.no_track));
		}
		if (recyclerView.getAdapter() != null) {
			// Rebinds every row, so the row marked as current follows the service.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void setPosition(final int millis) {
		seekBar.setProgress(millis);
		currentTimeView.setText(TimeFormatter.format(millis));
	}

	@Override
	public final void onItemClick(final int adapterPosition) {
		// Taps before the list or service is ready, or on an invalid row, are ignored.
		if (playlist == null || audioService == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}
		// A tapped row plays from its start, even when it is the paused current track.
		playlist.setCurrentIndex(adapterPosition);
		audioService.setResumePlayback(false);
		play(adapterPosition);
	}

	private void play(final int index) {
		// Makes this the service's playlist before sending play, so isPlayingCurrentPlaylist
		// becomes true for later broadcasts.
		AudioService.setPlaylist(playlist);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		startService(intent);
	}

	@Override
	public void onClick(final View view) {
		if (audioService == null || playlist == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// A negative current index becomes 0, so play starts at the first row; index 4
				// stays 4.
				play(Math.max(playlist.getCurrentIndex(), 0));
				break;
			case R.id.pause:
				startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
				break;
			case R.id.prev:
			case R.id.next:
				// While the service plays this list it changes track; otherwise only the current
				// row moves.
				if (isPlayingCurrentPlaylist()) {
					// Both buttons share this branch and choose their action by view id.
					startService(new Intent(view.getId() == R.id.prev ? audioService.getPreviousAction()
					        : audioService.getNextAction(), null, this, AudioService.class));
				} else {
					if (view.getId() == R.id.prev) {
						playlist.previous();
					} else {
						playlist.next(Playlist.AdvanceReason.MANUAL);
					}
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				break;
			case R.id.indicator_shuffle:
				// True when shuffle is being switched on.
				boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				if (shuffle) {
					// shuffle() runs only when switching on; switching off only changes the mode.
					playlist.shuffle();
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				saveMode(PLAYLIST_MODE_KEY, playlist.shuffleMode.name(),
				        shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
				break;
			case R.id.indicator_repeat:
				// Repeat goes from off to the current song, to all songs, and back to off.
				Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
				// Steps to the next enum value; the modulo wraps the last value back to the first.
				Playlist.RepeatMode repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
				playlist.repeatMode = repeatMode;
				// The new repeat mode also goes to the service, so a track already playing follows
				// it.
				audioService.setRepeatMode(repeatMode);
				saveMode(REPEAT_MODE_KEY, repeatMode.name(), repeatMode == Playlist.RepeatMode.OFF ? R.string.repeat_is_off
				        : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
				        : R.string.repeating_all_songs);
				break;
		}
	}

	/**
	 * Keeps a shuffle or repeat mode for every player screen, shows it and tells it in a toast.
	 */
	private void saveMode(final String key, final String mode, final int messageResId) {
		// commit() writes at once; the file name is fixed, so setPlaylist reads the same modes
		// whenever a list is installed.
		getAudioPreferences().edit().putString(key, mode).commit();
		updateModeIndicators();
		Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A mode that is on is drawn in the primary colour, one that is off in the secondary colour;
	 * repeating one song has its own icon.
	 */
	private void updateModeIndicators() {
		if (playlist == null) {
			return;
		}
		// Shuffle is coloured only; repeat also swaps its icon for ONE_TRACK.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		shuffleButton.setColorFilter(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? primaryColor
		        : secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		repeatButton.setImageResource(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
		        ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeatButton.setColorFilter(playlist.repeatMode == Playlist.RepeatMode.OFF ? secondaryColor
		        : primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int toolbarThemeColor) {
		Context toolbarContext = ThemeUtils.getThemedContext(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme));
		// -1 means no toolbar colour was given, so the theme's primary colour is used.
		primaryColor = toolbarThemeColor != -1 ? toolbarThemeColor : ThemeUtils.getPrimaryColor(toolbarContext);
		secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		if (toolbarSwatchColor != -1) {
			// The controls' background is changed only when a swatch colour was given.
			findViewById(R.id.music_controls).setBackgroundColor(toolbarSwatchColor);
		}
		int[] controls = { R.id.play, R.id.pause, R.id.prev, R.id.next };
		for (int id : controls) {
			((ImageButton) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		trackTitleView.setTextColor(primaryColor);
		currentTimeView.setTextColor(primaryColor);
		totalTimeView.setTextColor(primaryColor);
		// Repaints the mode buttons, since their colours may have been zero before this call.
		updateModeIndicators();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int adapterPosition) {
		if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}
		// The row index is passed as the menu item id, which onContextItemSelected reads back.
		contextMenu.setHeaderTitle(playlist.getItem(adapterPosition).title);
		contextMenu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row.
		if (item.getGroupId() == MENU_GROUP_TRACK_INFO && playlist != null) {
			// The row index comes back from the item id.
			pendingTrackInfoItem = playlist.getItem(item.getItemId());
			// Each showDialog(3) runs onPrepareDialog, which starts a lookup for this item.
			showDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == TRACK_INFO_DIALOG_ID) {
			// The view is kept so updateTrackInfoViews can fill it later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(final DialogInterface dialog, final int which) {
					        // Pressing OK or cancelling both end the track info display.
					        showingTrackInfo = false;
				        }
			        })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(final DialogInterface dialog) {
					        showingTrackInfo = false;
				        }
			        })
			        .create();
		} else if (id == TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID) {
			// Cancelling the progress dialog cancels the lookup.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						// The lookup is cancelled and the pending state cleared before the
						// progress dialog is removed.
						trackInfoTask.cancel(true);
					}
					clearTrackInfoDialog();
					removeDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the lookup of the pending item: the status page of a live stream, the tags
	 * of an asset or of a remote file. Dialog 2 shows what it found.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Dialog 2 only gets fresh field values; the lookup runs only for dialog 3.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			updateTrackInfoViews();
			return;
		}
		if (id != TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID) {
			return;
		}
		// Reads the pending item once; the lookup and its callbacks use this copy.
		final AudioItem item = pendingTrackInfoItem;
		if (item == null) {
			// Posted: the dialog being shown cannot be removed from here.
			mainHandler.post(new Audio373150TrackInfoErrorToast(this));
		} else if (item.type.isLiveStream()) {
			// A stream whose status page failed before shows its own fields at once.
			if (item.uri != null && !item.uri.equals(lastBadHtml)) {
				StreamInfoTask task = new StreamInfoTask(new Audio373150StreamInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				// ShoutcastInfo.empty() tells showTrackInfo there is no status to show.
				showTrackInfo(item, ShoutcastInfo.empty());
			}
		} else if (item.isAsset()) {
			try {
				// Assets live under the playlist folder when one is set: folder "music" and uri
				// "a.mp3" give "music/a.mp3"; a null or empty folder uses "a.mp3".
				String asset = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri
				        : item.uri;
				// openFd throws IOException when the asset cannot be opened, which leads to the
				// catch below.
				AssetFileDescriptor file = getAssets().openFd(asset);
				AssetInfoTask task = new AssetInfoTask(new Audio373150TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(file);
			} catch (IOException e) {
				// Without its file the track shows its own title and description.
				clearTrackInfoDialog();
				// Posted rather than run here, as dialog 3 is still being prepared.
				mainHandler.post(new Audio373150TrackInfoFallback(this, item));
			}
		} else {
			// Any other track is fetched from its uri.
			HtmlFetchTask task = new HtmlFetchTask(new Audio373150TrackInfoCallback(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows a live stream's track info: the song it plays and its status, if its status page
	 * was read.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is over, so the task and pending item are cleared before the dialog work is
		// posted.
		clearTrackInfoDialog();
		// Posted, as the lookup may start from the progress dialog's onPrepareDialog.
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				// Closes the progress dialog before showing the result.
				removeDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// ShoutcastInfo.empty() is compared by identity: it means no status.
				if (info != null && info != ShoutcastInfo.empty()) {
					String nl = System.getProperty("line.separator");
					// The song title is added below the item title with one blank line between, as
					// in "Radio X", blank line, "Song"; an empty song title leaves the item title
					// alone.
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + nl + nl + info.getSongTitle();
					}
					// A non-zero status reads online and zero reads offline; the listener counts
					// and bitrate follow, one per line.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					        : R.string.metadata_status_offline)
					        + nl + getString(R.string.metadata_current_listeners, info.currentListeners,
					                info.uniqueListeners)
					        + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
					        + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
					        + nl + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Streams have no tags, so these fields are cleared and their sections are hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				// Shows dialog 2, whose onPrepareDialog fills the views again.
				showDialog(TRACK_INFO_DIALOG_ID);
			}
		});
	}

	/**
	 * Ends the lookup: no task runs and no item waits for its info.
	 */
	void clearTrackInfoDialog() {
		// Dropping the task reference does not cancel it; callers that need that cancel it first.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Writes the track info into dialog 2, once it is built; an empty value hides its heading.
	 */
	void updateTrackInfoViews() {
		// Before dialog 2 is first created there are no views to fill; onPrepareDialog fills them
		// when it is shown.
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
		        trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title)
		                : trackInfoTitle);
		setTrackInfoText(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		setTrackInfoText(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		setTrackInfoText(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		setTrackInfoText(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		setTrackInfoText(R.id.description_heading, R.id.description_line, R.id.description_text,
		        trackInfoDescription);
		// Scrolls back to the top, so new info does not open where the previous info was scrolled
		// to.
		trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	private void setTrackInfoText(final int headingId, final int lineId, final int textId, final String value) {
		// A null or empty value hides the heading, the separator line and the text together.
		int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/**
	 * Dialog 2 is built in onCreateDialog and filled by updateTrackInfoViews: nothing else to
	 * prepare.
	 */
	void prepareTrackInfoDialog() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens' class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached, with the "material" key.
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
		return getString(R.string.Audio373150_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to analytics, with the activity title from the method above.
		return "Audio";
	}
}
