/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onStart binds the service and
 * registers local receivers for playback, ringtone and playlist-manager broadcasts; onStop saves,
 * unbinds and unregisters, and onServiceConnected reconciles the activity's playlist with the one
 * the service holds. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by a separate playlist manager service that answers by broadcast.
 * The row context menu offers track info, sound settings after the needed permissions, downloads
 * and sharing, while shuffle and repeat modes persist in shared preferences.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the item-click and
 * context-menu callback of its PlaylistAdapter, which is why updateListAdapter passes this three
 * times when it creates the adapter. Most playback requests go out as startService intents built
 * from the bound service's action getters, while reads such as position, state and playlist go
 * straight through the service reference.
 */
public class Audio614667
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not yet filled; onCreate fills it once, and the value is later passed to
	 * AppInfo.getAppName when a share text has to fall back to the app name because no track text
	 * is available.
	 */
	int appColor = -1;

	/**
	 * Used as the action of the AudioService intent built for context group 11; the cache service
	 * fires that intent through a PendingIntent once the requested download has finished, so the
	 * track starts playing afterwards.
	 */
	private static final String AUDIO_SERVICE_CLASSNAME =
	        "com.bravenix.campursari.mp3.populer.audio.action.PLAY";

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onCreate under the same names;
	 * the track-info dialog text, scroll offset, status text and refresh flags all travel through
	 * them, so changing one key on only one side silently loses that piece of state across a
	 * recreation.
	 */
	static final String STATUS_TEXT_KEY = "StatusText";
	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * One file name handed to the playlist manager service for loading, saving and expanding, and
	 * also to the load intent built for downloads, so all of these operate on the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_JSON_FILE = "Audio614667_playlist.json";

	/**
	 * Mirrors the text last shown in the track title view, because setTrackTitle is the only
	 * writer; it is saved across recreation and compared against the no_track string to decide
	 * whether a newer title may overwrite it.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track-info AlertDialog, inflated in onCreateDialog and filled by
	 * onPrepareDialog; it stays null until dialog 2 has been created at least once, which
	 * onPrepareDialog and onSaveInstanceState both check.
	 */
	private View trackInfoView;
	/**
	 * The fields below hold the text of the track-info dialog as composed by showTrackInfo; they
	 * are saved in the Bundle so a recreated activity can show dialog 2 again with the same
	 * content and scroll offset. showingTrackInfo is cleared when the dialog is dismissed with OK
	 * or cancelled.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up while the progress dialog (id 3) is up; a non-null value
	 * means a lookup was in flight, it is saved in the Bundle, and onCreate then treats the
	 * activity as showing track info when choosing the playlist load age.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it; showTrackInfo and hideTrackInfoProgress clear it once the result is
	 * delivered.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isNewBadHtml compares a stream uri against this value; when they are equal, onPrepareDialog
	 * skips the network query and shows the item straight away with empty stream info. It is saved
	 * and restored with the other dialog state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager service must
	 * expand instead of one built in place; it decides whether onStop saves the playlist and
	 * whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Checked together with autoPlayTrack in onServiceConnected and updateListAdapter; when it is
	 * true there, track 0 is played and the flag is cleared so the start happens once.
	 */
	private boolean autoPlayFirst;

	private boolean retainingInstance;

	/**
	 * Found in onCreate and used without null checks by click handling, the receivers and
	 * playTrackAt, so the audio_main layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Codes 1 to 3 serve three roles at once: context-menu group ids for ringtone, notification
	 * and alarm, the soundType passed to requestSetSound, and the permission request code, so a
	 * single value carries the user's choice from the menu through the permission callback.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Refresh action whose expanded action view serves as the progress spinner; it is null when
	 * the menu has no refresh item or has not been built yet, and startRefreshSpinner then
	 * remembers the request instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set by startRefreshSpinner when the menu item does not exist yet, so onCreateOptionsMenu
	 * starts the spinner once the item is there; it is also saved across recreation so a running
	 * expansion keeps its spinner.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists, either directly or from the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Playlist shown in the list; after onServiceConnected it can be the very object the service
	 * plays, because the activity adopts the service's copy when isSameAs holds.
	 */
	private Playlist playlist;

	/**
	 * Sound type (1 to 3) and playlist position waiting for a permission or write-settings result;
	 * -1 means nothing is pending. requestSetSound and requestWriteSettings fill the pair, and the
	 * permission results, cancel paths and a completed request reset both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so repeated shuffle or repeat changes replace the
	 * visible text rather than queuing one toast after another.
	 */
	private Toast toast = null;

	private int toolbarColor;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AdHolder cacheClient;
	/**
	 * When this connection is bound, it takes the cache service from the binder's reference,
	 * switches it to the shared cache file and starts merging this activity's own cache file into
	 * it; a disconnect clears the bound flag and the cache client.
	 */
	private ServiceConnection cacheConnection =
	        new ServiceConnection() {

		        @Override
		        public final void onServiceConnected(
		                final ComponentName className,
		                final IBinder service) {
			        ServiceBinder binder = (ServiceBinder) service;
			        cacheService = (AudioCacheService) binder.serviceRef.get();
			        cacheServiceBound = true;

			        cacheService.switchCacheFile("audio_cache.dat");
			        cacheService.startMergeAndDelete("Audio614667_cache.dat");
		        }

		        @Override
		        public final void onServiceDisconnected(final ComponentName className) {
			        cacheServiceBound = false;
			        cacheClient = null;
		        }
	        };

	/**
	 * Both colors start with the same value and are replaced by applyThemeColors, called from
	 * onCreate and onToolbarSwatchReady; the shuffle and repeat indicators are tinted with them
	 * according to their mode.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Keys in the audio preference file for the persisted shuffle and repeat modes, stored as enum
	 * names; the readers call valueOf on the stored string, so renaming an enum constant would
	 * make reading an old value throw IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Keys in the activity's own private preferences written by saveListPosition: the first fully
	 * visible row, the player state name and the current index; only the row is read back, in
	 * restoreListPosition.
	 */
	private static final String PLAYLIST_INDEX_KEY = "listIndex";

	private static final String PLAYER_STATE_KEY = "playerState";

	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * bindRequested marks a bindService call whose connection may not have arrived yet; onStop
	 * unbinds when either flag is set, so a bind that is still pending is released as well, and
	 * both flags are then cleared together.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags control which context-menu entries are added and whether the selected action
	 * runs; shareMenuEnabled separately decides whether the share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Blinks the current time while playback is paused.
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view is shown or hidden according to timeVisible and the flag is then
				// flipped, so successive ticks alternate between visible and invisible;
				// resetTimeBlink stops the timer and forces the label visible again.
				currentTimeView.setVisibility(
				        (timeVisible) ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Declared after the blink runnable but read only when that runnable runs, by which time the
	 * field has been initialized.
	 */
	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the main thread where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself through the seek bar every PROGRESS_UPDATE_INTERVAL_MS while the service
	 * reports playing, so the loop ends by itself once playback pauses or stops; refreshPlayerUi
	 * starts it again, and onStop nulling seekBar also stops it at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is still passed to the bar as it is, while the label falls
					// back to 0:00 instead of formatting it.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then album, artist and year in parentheses, in
	 * that order and comma separated, plus the uri for remote items; without a title it uses the
	 * uri alone. Example: title Song, no album, artist Ann, year 1999 gives Song (Ann, 1999). The
	 * result always passes through the listening_to format, even when the description stays empty
	 * because the item is null or has neither title nor uri.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String parenthetical = "";
				// Any one of the three fields opens the parenthesis; with none of them present the
				// bare title is used and no empty brackets appear.
				if (hasAlbum || hasArtist || hasYear) {
					parenthetical = trackTitle + " (";

					if (hasAlbum) {
						parenthetical += album;
						if (hasArtist) {
							parenthetical += ", " + artist;
						}
						if (hasYear) {
							parenthetical += ", " + year;
						}
					} else if (hasArtist) {
						parenthetical += artist;
						if (hasYear) {
							parenthetical += ", " + year;
						}
					} else if (hasYear) {
						parenthetical += year;
					}

					parenthetical += ")";
				} else {
					parenthetical = trackTitle;
				}

				description = parenthetical;
				// Remote items get their uri appended after a space, so the shared text also tells
				// where the track can be found.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		String fullTitle = getString(R.string.listening_to, description);
		return fullTitle;
	}

	/**
	 * True only when external storage is mounted for reading and writing; startSetRingtone refuses
	 * to start the ringtone service and shows a toast otherwise.
	 */
	private static boolean playerRunnableStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Yields the lower-cased type name with an _event suffix, that is audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Wires the controls first, then decides how the playlist is obtained. If the playlist manager
	 * service is neither loading nor expanding, an expandable playlist is requested from its
	 * stored file, with the answer arriving by broadcast, and a fixed one is built here from
	 * resource arrays; otherwise only the refresh flags and the spinner are set. Saved dialog
	 * state is restored before that because it changes the accepted playlist age.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio614667_activity_title);

		// The inflated controls keep the id from their own layout because NO_ID tells the stub not
		// to override it; if inflation gives nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only while still null; updatePlayPauseButtons uses the same
		// lazy lookup, so either place may find them first.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppInfo.getAppNameResId(this);
		}

		// Local flag for a lookup that was in flight when the activity was torn down; together
		// with showingTrackInfo it forces the accepted playlist age below to 0.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
			        savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingTrackInfoItem =
			        savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum =
			        savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist =
			        savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast =
			        savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription =
			        savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY =
			        savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
			        savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction =
			        savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable =
			        savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a recreation does not replay the requested
		// track; -1 means no track was requested.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
			        intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// A load or expand started by an earlier instance is still running and will announce its
		// result by broadcast, so a new request is issued only when the manager is idle.
		if (!Audio614667_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
			        Playlist.isExpandable(this, R.array.Audio614667_track_types,
			                R.array.Audio614667_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours, so a stored playlist up to a day old is accepted; while
				// a track-info dialog is showing or was being fetched, 0 is passed instead.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built at once from the four resource arrays with the
				// persisted shuffle and repeat modes and the same id string that expandPlaylist
				// uses, so the list is filled before onStart binds the service.
				Playlist.PlaylistExpander expander =
				        new Playlist.PlaylistExpander(this);
				expander.id = "Audio614667/playlist_12";
				Playlist.PlaylistExpander trackExpander =
				        expander.fromResources(this, R.array.Audio614667_track_files,
				                R.array.Audio614667_track_titles,
				                R.array.Audio614667_track_descriptions,
				                R.array.Audio614667_track_types);
				trackExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				trackExpander.shuffleMode = getEffectiveShuffleMode();
				trackExpander.repeatMode = getEffectiveRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();

				updateListAdapter();
			}
		} else {
			// On a fresh start the expandable flag is recomputed from the resource arrays so the
			// menu knows whether to keep the refresh item; after a recreation the saved values
			// stay, and the spinner is shown while the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable =
				        Playlist.isExpandable(this,
				                R.array.Audio614667_track_types,
				                R.array.Audio614667_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio614667_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
		        (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm =
		        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the colors from the toolbar theme attribute rather
		// than from a given color.
		applyThemeColors(-1);
	}

	/**
	 * Keeps or removes the share and refresh items according to the flags; when the spinner was
	 * requested before the menu existed, startProgressWhenReady is set and the spinner starts now
	 * that refreshMenuItem has been found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs each time the menu opens and checks the submenu entry matching the effective modes:
		// SEQUENTIAL maps to shuffle off and any other shuffle mode to on; repeat maps ONE_TRACK
		// and ALL_TRACKS to their entries and every other mode to off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item =
				        subMenu.findItem(
				                (getEffectiveShuffleMode() ==
				                 Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
				                R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled starts false; cases that leave it false, such as the shuffle entries and repeat
		// entries without a playlist, still pass the item on to the superclass at the end.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// The share text prefers what the service is playing: its now-playing text wrapped
				// in listening_to unless empty or equal to no_track, plus the uri of a remote
				// item; failing that, the current playlist item through getTrackDescription;
				// failing both, the app name.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					description = audioService.getNowPlayingText();
					if (description != null && description.length() > 0 &&
					    !description.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, description);
					} else {
						description = "";
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}

						description += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem entry = playlist.getCurrentItem();
					description = getTrackDescription(entry);
				}

				if (description.length() == 0) {
					description =
					        getString(R.string.listening_to,
					                AppInfo.getAppName(this,
					                        appColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(share);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The scroll row is saved first so that updateListAdapter can return to it when the
			// expanded playlist replaces the adapter's data.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.stop:
				// Stopping goes through startService with the service's own stop action and class,
				// not through a binder call.
				if (audioService != null) {
					Intent serviceIntent =
					        new Intent(audioService.getStopAction(),
					                null, this,
					                audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// This entry always reports that there is no current track, whether or not one is
			// playing.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this,
				        R.string.no_current_track,
				        Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The lookup item is saved only while a lookup is in flight; onCreate reads a missing key
		// as null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
			        .findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here records the list row and playlist state whenever the activity leaves the
		// foreground, before onStop may save the playlist itself.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the service once per start, guarded by the two flags, registers the three local
	 * receivers if not yet registered, and refreshes the player UI from whatever service reference
	 * is still held, since onStop does not clear it. Binding is asynchronous, so the full sync
	 * happens later in onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent =
			        new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this,
			                AudioService.class);

			intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
			        new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
				        intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
			        new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
				        intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
			        new IntentFilter("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
				        intentFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
	 * cache sync, unbinds, unregisters all three receivers and drops cached view references;
	 * nulling seekBar also ends the progress loop, and onStart looks the views up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio614667_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Re-syncs an expandable playlist with the status the manager recorded while the activity was
	 * stopped: EXPANDED starts a new expansion, SAVED reloads the file accepting one up to 24
	 * hours old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio614667_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Cancels an in-flight track-info lookup, drops the pending item, stops the blink timer and
	 * forgets the service before the base class tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		timeBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio614667_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The request codes equal the sound types, so a grant resumes the stored item with the
	 * matching RingtoneManager type; whatever the result, the pending pair is cleared after the
	 * switch, and unknown codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
				    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
				        grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Returning from the system write-settings screen: when the permission is now held and a
	 * request is pending, it continues through requestSetSound, which may still ask for storage
	 * permission; otherwise the pending pair is dropped. Every result is also passed to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
	                             final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestType != -1)
					{
						if (pendingItemIndex != -1) {
							requestSetSound(pendingRequestType,
							        pendingItemIndex);
						}
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    private static final AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and asks it to play the playlist's current
	 * index, or 0 without a playlist. Previous and next go to the service only while it plays this
	 * playlist; otherwise they just move the local current index and redraw the list, or toast
	 * when there is no playlist.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent =
					        new Intent(audioService.getPlayAction(), null, this,
					                audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent =
					        new Intent(audioService.getPauseAction(),
					                null, this,
					                audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent2 =
					        new Intent(audioService.getStopAction(),
					                null, this,
					                audioService.getClass());
					startService(serviceIntent2);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent3 =
					        new Intent(audioService.getPreviousAction(),
					                null, this, audioService.getClass());
					startService(serviceIntent3);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter =
						        recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
						        R.string.error_no_playlist,
						        Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent4 =
					        new Intent(audioService.getNextAction(),
					                null, this, audioService.getClass());
					startService(serviceIntent4);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter =
						        recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
						        R.string.error_no_playlist,
						        Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
			// and is switched off.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
					        getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
					        getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast;
			// other modes are left unchanged.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
						        getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
						        getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
						        getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	public final void onItemClick(final int adapterPosition) {
		// Negative positions, such as the list's NO_POSITION, are ignored.
		if (adapterPosition < 0) {
			return;
		}

		playTrackAt(adapterPosition);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the adapter position and group ids carry the action (6 info, 1 to 3
	 * sound types, 4 share), which is how onContextItemSelected recovers both. The info entry
	 * appears only for a non-null item, and the ringtone entry needs telephony as well as its
	 * flag.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int adapterPosition) {
		if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}

		AudioItem item = playlist.getItem(adapterPosition);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(SET_RINGTONE_PERMISSION_REQUEST_CODE, adapterPosition, 0,
			        R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(SET_NOTIFICATION_PERMISSION_REQUEST_CODE,
			        adapterPosition, 0,
			        R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(SET_ALARM_PERMISSION_REQUEST_CODE, adapterPosition, 0,
			        R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the action from the group id and the playlist position from the item id; an id of -1
	 * is left to the superclass. Sound actions go straight to requestSetSound when write-settings
	 * is already allowed, otherwise through the write-settings screen first. Unknown groups go to
	 * the superclass, and every handled group returns true even when nothing ran.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						pendingTrackInfoItem = item2;
						showDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);
					}
				}
				break;
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSound(
						        SET_RINGTONE_PERMISSION_REQUEST_CODE,
						        index);
					} else {
						requestWriteSettings(
						        SET_RINGTONE_PERMISSION_REQUEST_CODE,
						        index);
					}
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(
						        SET_NOTIFICATION_PERMISSION_REQUEST_CODE,
						        index);
					} else {
						requestWriteSettings(
						        SET_NOTIFICATION_PERMISSION_REQUEST_CODE,
						        index);
					}
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST_CODE:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(
						        SET_ALARM_PERMISSION_REQUEST_CODE,
						        index);
					} else {
						requestWriteSettings(
						        SET_ALARM_PERMISSION_REQUEST_CODE,
						        index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String description = getTrackDescription(item2);
							String text = description.length() == 0
							        ? getString(R.string.listening_to,
							                AppInfo.getAppName(this, appColor))
							        : description;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
							        R.string.error_could_not_get_selected_item,
							        Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
						        R.string.error_no_playlist,
						        Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads the item and plays it afterwards: a service intent carrying track index,
			// playlist id, manager prefix, title and a PendingIntent that reloads the stored
			// playlist is itself wrapped in a PendingIntent, which the cache service fires when
			// done. The cache service is called directly when bound, otherwise started with the
			// same data as extras. Live streams and non-downloadable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Fresh request codes keep this PendingIntent and the inner load
						// PendingIntent apart from earlier ones, since PendingIntents with equal
						// intents and equal codes are shared and extras are not compared.
						int requestCode = IdGenerator.next();

						Playlist q = playlist;
						String title = item2.title;
						Intent intent2 = new Intent(AUDIO_SERVICE_CLASSNAME, null,
						        this, AudioService.class);
						intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", index);
						intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
						if (q != null) {
							intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID",
							        q.id);
						}
						intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX",
						        Audio614667_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
						}
						Intent loadIntent =
						        Audio614667_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILE);
						intent2.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent
						        .getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent onCompletePendingIntent =
						        PendingIntent.getService(this, requestCode,
						                intent2, 0);

						if (onCompletePendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(item2.uri, false, true,
								        onCompletePendingIntent);
							} else {
								Intent cacheIntent =
								        new Intent(
								                "com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
								                null,
								                getApplicationContext(),
								                AudioCacheService.class);
								cacheIntent.putExtra(
								        "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
								        item2.uri);
								cacheIntent.putExtra(
								        "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY",
								        true);
								cacheIntent.putExtra(
								        "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT",
								        onCompletePendingIntent);

								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
							        R.string.error_unable_to_start_audio_service,
							        Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path without playback afterwards: the AUTOPLAY extra is false and no
			// completion intent is attached.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(item2.uri);
						} else {
							Intent cacheIntent =
							        new Intent(
							                "com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
							                null,
							                getApplicationContext(),
							                AudioCacheService.class);
							cacheIntent.putExtra(
							        "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
							        item2.uri);
							cacheIntent.putExtra(
							        "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY",
							        false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			// Deletes the cached copy, through the bound cache service or by starting it with a
			// DELETE action and the item's uri.
			case 19:
				if (playlist != null) {
					AudioItem item2 =
					        playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.uri);
						} else {
							Intent cacheIntent =
							        new Intent(
							                "com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE",
							                null,
							                getApplicationContext(),
							                AudioCacheService.class);
							cacheIntent.putExtra(
							        "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
							        item2.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current index; resume is turned off and the start position reset before the
			// intent is sent.
			case 16:
				if (audioService != null && playlist != null) {
					boolean requested =
					        playlist.isSameAs(audioService.getPlaylist()) &&
					                playlist.isCurrentIndex(index);
					if (requested) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						Intent serviceIntent =
						        new Intent(audioService.getPauseAction(),
						                null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean requested =
					        playlist.isSameAs(audioService.getPlaylist()) &&
					                playlist.isCurrentIndex(index);
					if (requested) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						Intent serviceIntent =
						        new Intent(audioService.getStopAction(),
						                null,
						                this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// For the current item of the playing playlist this rewinds to 0 and resets its cache
			// priority; for any other row it only resets the priority, and only with a bound cache
			// service. The list is redrawn when either happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean requested =
					        playlist.isSameAs(audioService.getPlaylist()) &&
					                playlist.isCurrentIndex(index);
					boolean update = false;
					if (requested) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPriority(playlist.getUri(index), 0);
						}

						update = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(index), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter =
						        recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Dialog 3 is the progress dialog shown while info is fetched; dialog 2 shows the result.
	 */
	private static final int TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID = 3;
	private static final int TRACK_INFO_DIALOG_ID = 2;

	/**
	 * For dialog 2, fills each section from the trackInfo fields, hiding heading, divider and text
	 * of every empty section. For dialog 3, starts the lookup that fits the pending item: stream
	 * info for a live stream whose uri differs from lastBadHtml, a metadata read from the asset
	 * for bundled files, or an HTML fetch otherwise; the task is stored so the dialog's cancel can
	 * stop it.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// A dialog re-prepared after being dismissed, or before its view exists, is left as it
			// is.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView textView = (TextView) trackInfoView
			        .findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					textView.setText(R.string.track_has_no_title);
				} else {
					textView.setText(trackInfoTitle);
				}
			}

			View headingView = trackInfoView
			        .findViewById(R.id.artist_heading);
			View lineView = trackInfoView
			        .findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView =
			        trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView
			        .findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
			        .findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headingView = trackInfoView
			        .findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
			        .findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll restore is posted so it runs after this pass has laid out the new
					// text; scrolling at once could be limited by the old content height.
					final ScrollView scrollView = (ScrollView) trackInfoView
					        .findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}

			return;
		} else if (id == TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID) {
			// With no item to look up, TrackInfoErrorTask is posted to the handler instead of
			// starting a task.
			if (pendingTrackInfoItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
				return;
			}

			// A live stream whose uri equals lastBadHtml skips the network query and is shown with
			// empty stream info at once.
			if (pendingTrackInfoItem.type.isLiveStream()) {
				if (isNewBadHtml(pendingTrackInfoItem.uri)) {
					AudioItem item =
					        pendingTrackInfoItem;
					pendingTrackInfoItem = item;

					TrackLoadListener streamLoadCallback =
					        new TrackLoadListener(this, item);
					StreamInfoTask streamLoader =
					        new StreamInfoTask(streamLoadCallback);
					trackInfoTask = streamLoader;
					streamLoader.execute(new String[] { item.uri });
				} else {
					AudioItem item = pendingTrackInfoItem;
					ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
					showTrackInfo(item, shoutcastInfo);
				}
			} else {
				AudioItem item = pendingTrackInfoItem;

				TrackInfoReadyCallback assetLoadCallback =
				        new TrackInfoReadyCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetLoader =
					        new AssetInfoTask(assetLoadCallback);
					trackInfoTask = assetLoader;
					// The asset path is prefixed by the playlist folder: uri a.mp3 with folder
					// music opens music/a.mp3, while a null or empty folder uses the uri as is. If
					// openFd throws, the lookup state is cleared and ShowTrackInfoTask is posted
					// for the item.
					try {
						String asset = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							asset = folder + "/" + asset;
						}

						assetLoader.execute(
						        new AssetFileDescriptor[] { getAssets().openFd(asset) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(
							        new ShowTrackInfoTask(
							                this,
							                item));
						}
					}
				} else {
					HtmlFetchTask metadataLoader =
					        new HtmlFetchTask(assetLoadCallback);
					trackInfoTask = metadataLoader;
					metadataLoader.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Dialog 2 creates trackInfoView, so it must exist before onPrepareDialog can fill it; OK and
	 * cancel both clear showingTrackInfo so a later recreation does not show it again. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops a running task and removes the dialog so
	 * its next use builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView =
				        factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
				        new AlertDialog.Builder(this)
				                .setTitle(R.string.track_info_dialog_title)
				                .setView(trackInfoView)
				                .setPositiveButton(android.R.string.ok,
				                        new DialogInterface.OnClickListener() {
					                        @Override
					                        public void onClick(
					                                final DialogInterface dialog,
					                                final int which) {
						                        showingTrackInfo = false;
					                        }
				                        })
				                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					                @Override
					                public final void onCancel(final DialogInterface dialog) {
						                showingTrackInfo = false;
					                }
				                });

				dialog = builder.create();
				break;
			case TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID:
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog =
				        (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(final DialogInterface dialog) {
						        if (trackInfoTask != null) {
							        trackInfoTask
							                .cancel(true);

							        trackInfoTask = null;
							        pendingTrackInfoItem = null;

							        removeDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);
						        }
					        }
				        });
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout =
		        (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * True for a non-null string different from lastBadHtml; null counts as not new. The method
	 * only compares and never stores the value.
	 */
	boolean isNewBadHtml(final String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * The lookup task has delivered and the progress dialog is gone, so nothing is left to cancel.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
	}

	/**
	 * The track-info views open scrolled to the top.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * No item is being looked up any more, so a recreation shows dialog 2 again rather than
	 * starting another lookup.
	 */
	void prepareTrackInfoDialog() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Clears the lookup state at once, then on the handler removes the progress dialog, composes
	 * title and stream status text and shows dialog 2. Artist, album and year are set empty, so
	 * dialog 2 hides those sections and shows title, status and description only.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_FOR_CONTEXT_ITEM_DIALOG_ID);

					String shoutcast = "";
					String title = item.title;
					// The comparison is by reference, so only the instance returned by empty()
					// skips the status block.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String nl = System.getProperty("line.separator");

						String programName = info.getSongTitle();
						// A non-empty song title is placed two line breaks below the item title;
						// the status lines follow with online or offline, current and unique
						// listeners, peak, maximum and bitrate.
						if (programName.length() > 0) {
							title = item.title + nl + nl + programName;
						}

						shoutcast = getString(info.status != 0 ?
						        R.string.metadata_status_online :
						        R.string.metadata_status_offline)
						        + nl
						        + getString(R.string.metadata_current_listeners,
						                info.currentListeners,
						                info.uniqueListeners)
						        + nl
						        + getString(R.string.metadata_peak_listeners,
						                info.peakListeners)
						        + nl
						        + getString(R.string.metadata_max_listeners,
						                info.maxListeners)
						        + nl
						        + getString(R.string.metadata_bitrate,
						                info.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the shown playlist and separately to the one the service plays. When
	 * switching to shuffle, the service's list is reshuffled only if its order differs from the
	 * freshly shuffled shown list, so the same object is not shuffled twice. The indicator is then
	 * updated, the mode committed to preferences and the optional toast shown.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null ||
				    !playingPlaylist.hasSameOrder(playlist))
				{
					playingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY,
				        shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, the shown playlist and the indicator, then persists it; a null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY,
				        repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins; because getSavedShuffleMode returns SEQUENTIAL as its default
	 * whenever preferences exist, the playlist and service fallbacks are reached only when
	 * getAudioPreferences returns null.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a constant of the
	 * enum.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings =
		        getAudioPreferences();
		if (settings != null) {
			String string =
			        settings.getString(
			                PLAYLIST_MODE_KEY,
			                Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(string);
		}

		return shuffleMode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when none was saved;
	 * updateListAdapter calls it after every adapter change.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt(PLAYLIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Uses the first fully visible row; NO_POSITION, as when the list is empty or no row is fully
	 * shown, is stored as 0.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int pos =
			        layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt(PLAYLIST_INDEX_KEY, pos);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY,
						        playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY,
						        playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Same order as the shuffle mode: the saved preference, defaulting to OFF, and the playlist or
	 * service only when there are no preferences.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings =
		        getAudioPreferences();
		if (settings != null) {
			String string =
			        settings.getString(
			                REPEAT_MODE_KEY,
			                Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(string);
		}

		return repeatMode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
	 * by tint, secondary for OFF and primary for ALL_TRACKS. The colorPrimary filter set for
	 * ALL_TRACKS is replaced by the final SRC_IN filter, since a view holds one color filter.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			int resId;
			Drawable drawable;
			switch (repeatMode) {
				case OFF:
					resId =
					        R.drawable.ic_repeat_black_24dp;
					drawable =
					        getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					color = secondaryColor;
					break;
				case ONE_TRACK:
					resId =
					        R.drawable.ic_repeat_one_black_24dp;
					drawable =
					        getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					color = primaryColor;
					break;
				case ALL_TRACKS:
					resId =
					        R.drawable.ic_repeat_black_24dp;
					drawable =
					        getResources().getDrawable(resId);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(
					        ThemeUtils.getAttrColor(
					                this,
					                R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(
					        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows only when playing and the service plays this activity's playlist; when both
	 * buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause =
		        isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A static class holding the activity explicitly. User drags seek the service only while it
	 * plays this playlist, yet the time label follows the drag either way; programmatic progress
	 * changes are ignored.
	 */
	private static class SeekBarChangeListener
	        implements SeekBar.OnSeekBarChangeListener {
		private Audio614667 activity;

		SeekBarChangeListener(final Audio614667 activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress,
		                              final boolean fromUser) {
			if (fromUser && activity.audioService != null) {
				if (activity.isPlayingCurrentPlaylist()) {
					activity.audioService.seekTo(progress);
				}

				activity.setCurrentTimeText(TimeFormatter
				        .format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}
	}

	/**
	 * Looks the seek bar up again each time because onStop nulls it. With the service playing this
	 * playlist it sets the maximum to the duration, the position and both labels, replaces the
	 * title only when none is shown or it reads no_track, restarts the progress loop while playing
	 * and attaches a new seek listener; otherwise it resets all controls to a disabled, idle state
	 * and redraws the list.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null ||
					    statusText
					            .equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time =
						        TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					int duration = audioService.getDuration();
					String durationStr = "0:00";
					if (duration != -1) {
						durationStr = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationStr);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
						        PROGRESS_UPDATE_INTERVAL_MS);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise Playlist.isSameAs
	 * decides. The receivers and most controls use this as the gate before touching playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean matches = false;

		if (audioService != null && playlist != null) {
			matches = playlist.isSameAs(audioService.getPlaylist());
		}

		return matches;
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Updates statusText even when the view cannot be found, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

	/**
	 * On connect it stores the service, refreshes the UI and starts the blink when paused on this
	 * playlist, then reconciles playlists: if the service holds a non-empty playlist that isSameAs
	 * the shown one, the activity adopts the service's object and points the adapter at it; if the
	 * service has none or an empty one, the activity's playlist is handed over. A pending
	 * AutoPlayTrack, else autoPlayFirst, is played next, and the indicators are refreshed last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
		                               final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService
					        .getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;

						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						        .getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioService.setResumePlayback(false);
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);

					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getEffectiveShuffleMode());

			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to primary; SEQUENTIAL and any
	 * other mode reset the icon and tint it secondary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton =
		        (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int resId = R.drawable.ic_shuffle_black_24dp;
			Drawable drawable;
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					drawable = getResources().getDrawable(resId);
					imageButton.setImageDrawable(drawable);
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					drawable = getResources().getDrawable(resId);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Every broadcast is ignored while the service plays some other playlist. STATE_CHANGED maps
	 * the state name with valueOf, so an unknown name throws, updates controls, blink and title
	 * per state and redraws the list; POSITION_CHANGED moves the bar and label;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
				        intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
				intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
				        AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar =
							        (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						resetTimeBlink();

						// After a stop the title is cleared, unless it already reads no_track.
						if (statusText != null &&
						    !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
					        intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					String positionString =
					        TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionString);
				}
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
				        intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked once the service has
				// stopped and a real title is showing, so a stopped player does not keep
				// announcing a track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText =
					        getString(R.string.no_track);
				} else {
					boolean stopped =
					        audioService != null && audioService
					                .getState() == AudioService.PlaybackState.Stopped;
					if (stopped && statusText != null &&
					    !statusText
					            .equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action)) {
				String errorMessage =
				        intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A null or empty message shows nothing; otherwise the shared toast's text is replaced and
	 * shown.
	 */
	private void showToast(final String message) {
		if (message != null &&
		    message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Does nothing while the current time view has not been looked up yet; otherwise it stops the
	 * blink and leaves the label visible.
	 */
	private void resetTimeBlink() {
		if (timeBlinker != null &&
		    currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 takes the primary color from the toolbar theme attribute, keeping the old value when that
	 * attribute is 0; any other value is used directly as the primary color. Secondary starts
	 * equal to primary and is derived from the theme when one is set. Play, pause, previous, next
	 * and the time labels take primary; shuffle and repeat take secondary until their indicators
	 * are refreshed per mode.
	 */
	private void applyThemeColors(int toolbarThemeRes) {
		int theme;
		if (toolbarThemeRes == -1)
		{
			theme = ThemeUtils
			        .getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor =
				        ThemeUtils.getPrimaryColor(
				                ThemeUtils
				                        .getThemedContext(this, theme));
			}
		} else {
			primaryColor = toolbarThemeRes;
		}

		secondaryColor = primaryColor;
		theme =
		        ThemeUtils
		                .getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor =
			        ThemeUtils.getSecondaryColor(
			                ThemeUtils
			                        .getThemedContext(this, theme),
			                primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
			        PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
			        PorterDuff.Mode.SRC_IN);
		}

		TextView textView =
		        (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
				textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
			        PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor,
			        PorterDuff.Mode.SRC_IN);
        }

		imageView =
		        (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
			        PorterDuff.Mode.SRC_IN);
        }

		imageView =
		        (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
			        PorterDuff.Mode.SRC_IN);
        }

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the theme color is passed on to
	 * applyThemeColors in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor,
	                                    final int toolbarThemeColor) {
		if (toolbarSwatchColor != -1) {
			toolbarColor =
			        toolbarSwatchColor;
			LinearLayout layout =
			        (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarThemeColor);
	}

	/**
	 * Moves the playlist's current index first, then asks the adapter for the item; without an
	 * item nothing else happens. Otherwise the playlist goes to the service and a play intent with
	 * the position is sent, the title view is dropped for a fresh lookup, and when the service is
	 * not bound the same intent is used to bind, leaving the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(final int adapterPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}
		PlaylistAdapter adapter =
		        (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item =
			        (AudioItem) adapter.getItem(adapterPosition);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				audioService.setResumePlayback(false);

				Intent intent = new Intent(audioService.getPlayAction(),
				        null, this, audioService.getClass());
				intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", adapterPosition);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection,
					        Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * -1 means no pending auto-play; set from the launch intent and consumed by onServiceConnected
	 * or updateListAdapter, whichever first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A shared file for the shuffle and repeat modes, separate from the activity's getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the request first; if storage write permission is missing it shows a rationale dialog
	 * or asks directly, using the sound type as request code so onRequestPermissionsResult can
	 * resume it. With permission already held it starts the ringtone service for the item at once
	 * and clears the pending pair.
	 */
	private void requestSetSound(int soundType, int index) {
		pendingRequestType = soundType;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
		        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
			        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
				        getString(R.string.file_save_permission_request),
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(final DialogInterface dialog,
					                            final int which) {
						        switch (which) {
							        case DialogInterface.BUTTON_POSITIVE:
								        ActivityCompat.requestPermissions(
								                Audio614667.this,
								                new String[] {
								                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								                pendingRequestType);
								        break;
							        case DialogInterface.BUTTON_NEGATIVE:
							        default:
								        pendingRequestType = -1;
								        pendingItemIndex = -1;
								        break;
						        }
					        }
				        },
				        new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(final DialogInterface dialog) {
						        pendingRequestType = -1;
						        pendingItemIndex = -1;
					        }
				        });
			} else {
				ActivityCompat.requestPermissions(this,
				        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				        soundType);
			}
		} else {
			switch (soundType) {
				case SET_RINGTONE_PERMISSION_REQUEST_CODE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION_REQUEST_CODE:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for ringtones; each failure shows its own toast. On success the item,
	 * playlist folder and RingtoneManager type go to SetRingtoneService.
	 */
	private void startSetRingtone(int itemIndex, int ringtoneType) {
		boolean ready = playerRunnableStorage();
		if (ready) {
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String type =
						        getSoundTypeLabel(ringtoneType);
						Toast toast =
						        Toast.makeText(this,
						                getString(R.string.unable_to_set_live_stream,
						                        type),
						                Toast.LENGTH_LONG);
						toast.show();
					} else {
						boolean telephony = hasTelephony();
						if (!telephony &&
						    ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast toast =
							        Toast.makeText(this,
							                R.string.unable_to_set_ringtone_on_wifi,
							                Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent =
							        new Intent(this,
							                SetRingtoneService.class);
							intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM",
							        item);
							intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER",
							        playlist.folder);
							intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE",
							        ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast toast =
					        Toast.makeText(this,
					                R.string.error_could_not_get_selected_item,
					                Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast =
				        Toast.makeText(this,
				                R.string.error_no_playlist,
				                Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String type = getSoundTypeLabel(ringtoneType);
			Toast toast =
			        Toast.makeText(this,
			                getString(R.string.unable_to_set_no_external_storage,
			                        type),
			                Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
		        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephony =
		        (telephonyManager == null ||
		                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return telephony;
	}

	/**
	 * Before Android 6.0 (M) writing system settings needs no runtime grant, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		permitted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
		        Settings.System.canWrite(this);
		return permitted;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, whose
	 * return arrives in onActivityResult; Cancel, any other button or cancelling the dialog clears
	 * the pending pair.
	 */
	private void requestWriteSettings(int soundType, int index) {
		pendingRequestType = soundType;
		pendingItemIndex = index;

		showPermissionDialog(
		        getString(R.string.write_settings_permission_request),
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(final DialogInterface dialog, final int which) {
				        switch (which) {
					        case DialogInterface.BUTTON_POSITIVE:
						        Intent intent =
						                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						        intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
						        startActivityForResult(intent,
						                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						        break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        default:
						        pendingRequestType = -1;
						        pendingItemIndex = -1;
						        break;
				        }
			        }
		        },
		        new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(final DialogInterface dialog) {
				        pendingRequestType = -1;
				        pendingItemIndex = -1;
			        }
		        });
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value it
	 * receives.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onOkClick,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog =
		        new AlertDialog.Builder(this)
		                .setMessage(message)
		                .setPositiveButton(android.R.string.ok, onOkClick)
		                .setNegativeButton(android.R.string.cancel, onOkClick)
		                .setOnCancelListener(onCancelListener)
		                .create();
		dialog.show();
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return label;
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the effective modes, hand
	 * it to the service through syncServicePlaylist and refresh the list and indicators. isPlaying
	 * is computed before the swap, so it says whether the service had no playlist or the old one.
	 * LOADED also re-saves and refreshes the player UI; EXPANDED stops the spinner even without a
	 * playlist. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlaying =
				        audioService != null &&
				                (audioService.getPlaylist() == null ||
				                        audioService.getPlaylist()
				                                .isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist =
				        Audio614667_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateListAdapter();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService
							        .getState() == AudioService.PlaybackState.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying =
				        audioService != null &&
				                (audioService.getPlaylist() == null ||
				                        audioService.getPlaylist()
				                                .isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist =
				        Audio614667_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateListAdapter();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
				        intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status =
					        PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track it is currently on.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.logState();

				// At both call sites playlist already refers to newPlaylist. When the service's
				// playlist does not match it but isSameAs it, the new list takes over the
				// service's position: the service's current index if it still holds the current
				// item, otherwise the item's index in the new list, found by item and then by uri.
				// A service playlist that neither matches nor isSameAs returns without handing
				// anything over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
					    !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
					            audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state so its rows can reflect whether
				// playback is running.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager service to load the stored file if it is no older than maxAgeMillis; the
	 * result comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent =
		        new Intent("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.LOAD",
		                null, this,
		                Audio614667_PlaylistManager.class);
		playlistIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME",
		        PLAYLIST_JSON_FILE);
		playlistIntent.putExtra(
		        "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
		        maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the scroll row, then
	 * handles pending auto-play. A requested track plays only when the service is stopped, or
	 * paused on another playlist, so a paused track of this playlist is not restarted;
	 * autoPlayTrack is cleared either way, and nothing further happens without a service.
	 */
	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
			        new PlaylistAdapter(this,
			                this,
			                this,
			                playlist,
			                R.layout.audio_list_row_audio614667));
		} else {
			PlaylistAdapter adapter =
			        (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isPlaying;

			if (autoPlayTrack >= 0) {
				isPlaying =
				        playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				    (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				isPlaying =
				        playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
				    (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the save starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent =
		        new Intent("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.SAVE",
		                null, this,
		                Audio614667_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME",
		        PLAYLIST_JSON_FILE);
		Audio614667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Builds a playlist from id, modes and owner without reading the resource arrays and publishes
	 * it as the manager's current playlist; the array ids travel in the intent instead, so the
	 * service can fill the list and save it after expanding. The spinner starts here and stops on
	 * EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.EXPAND", null,
		        getApplicationContext(), Audio614667_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
		        new Playlist.PlaylistExpander(this);
		expander.id = "Audio614667/playlist_12";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist tempPlaylist =
		        expander.build();
		Audio614667_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID",
		        R.array.Audio614667_track_files);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID",
		        R.array.Audio614667_track_titles);
		intent.putExtra(
		        "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Audio614667_track_descriptions);
		intent.putExtra(
		        "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		        R.array.Audio614667_track_types);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME",
		        PLAYLIST_JSON_FILE);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		        true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Reconciles cache records with files on disk for every playlist item in the background and
	 * redraws the list when something changed. Without a service it fixes flags only; with a
	 * service it also starts queued downloads when allowed, marks other playing or streaming rows
	 * stopped and mirrors the current track's state. onStop cancels it, and the loops stop at the
	 * next item once cancelled.
	 */
	final class CacheSyncTask
	        extends AsyncTask<Void, Integer, Boolean> {
		Audio614667 activity;

        @Override
		protected final void onCancelled() {
		}

        @Override
		protected final Boolean
		        doInBackground(final Void... unusedParams) {
			boolean changed = false;
			if (activity.playlist == null ||
			    activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService =
					        activity.cacheService;
				}
				return false;
			}

			boolean mounted =
			        NetworkState.isStorageAvailable();

			boolean wifi =
			        NetworkState.isDownloadAllowed();

			if (activity.audioService == null) {
				int count = activity.playlist.size();
				for (int position = 0;
				     position < count && !isCancelled();
				     position++) {
					AudioItem item =
					        activity.playlist.getItem(position);
					if (item != null) {
						String uri = item.uri;

						if (activity.cacheService
						        .containsItem(uri)) {
							CacheItem cacheItem =
							        activity.cacheService
							                .getItem(uri);
							// A cached flag whose file is missing, or whose storage is unmounted,
							// is cleared; an existing file needs no change.
							if (cacheItem.cached) {
								boolean playlistFileExists =
								        (mounted && activity.cacheService != null &&
								                cacheItem.fileName != null &&
								                cacheItem.fileName
								                        .length() > 0 &&
								                new File(activity.cacheService
								                        .getItemPath(cacheItem.fileName))
								                        .exists());

								if (playlistFileExists)
								{
									continue;
								}

								activity.cacheService
								        .setItemFlag(uri, false);
							} else {
								// Only DOWNLOADED records are checked: the flag returns when the
								// file exists, otherwise the record falls back to NONE.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								boolean fileExists =
								        (mounted && activity.cacheService != null &&
								                cacheItem.fileName != null &&
								                cacheItem.fileName.length() >
								                0 &&
								                new File(activity.cacheService
								                        .getItemPath(cacheItem.fileName))
								                        .exists());
								if (fileExists) {
									activity.cacheService
									        .setItemFlag(uri, true);
								} else {
									activity.cacheService
									        .setItemStatus(uri,
									                CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}

				return changed;
			}

			// currentTrack is trusted only together with currentTrackValid, which requires the
			// service to be playing this playlist.
			boolean currentTrackValid =
			        activity.playlist
			                .isSameAs(activity.audioService.getPlaylist());
			AudioItem currentItem =
			        (currentTrackValid) ? activity.audioService
			                .getCurrentItem() : AudioItem.empty();

			int count = activity.playlist.size();
			for (int position = 0; position < count && !isCancelled(); position++)
			{
				AudioItem item = activity.playlist.getItem(position);
				if (item != null) {
					String uri = item.uri;
					boolean currentTrack =
					        item.isSameAs(currentItem);

					if (activity.cacheService.containsItem(uri)) {
						CacheItem cacheItem =
						        activity.cacheService.getItem(uri);
						if (cacheItem.cached)
						{
							boolean playlistFileExists =
							        (mounted && activity.cacheService != null &&
							                cacheItem.fileName != null && cacheItem.fileName
							                .length() > 0 &&
							                new File(activity.cacheService
							                        .getItemPath(cacheItem.fileName))
							                        .exists());

							if (!playlistFileExists)
							{
								activity.cacheService
								        .setItemFlag(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists =
							        (mounted && activity.cacheService != null &&
							                cacheItem.fileName != null &&
							                cacheItem.fileName.length() >
							                0 &&
							                new File(activity.cacheService
							                        .getItemPath(cacheItem.fileName))
							                        .exists());
							if (fileExists)
							{
								activity.cacheService
								        .setItemFlag(uri, true);
							} else {
								activity.cacheService
								        .setItemStatus(uri,
								                CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						// The state read earlier is used, so a record just changed above still
						// follows its old state here.
						CacheItem.CacheState currentState = cacheItem.state;
						if (wifi &&
						    currentState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.downloadItem(item.uri);
							}
						} else if ((currentState == CacheItem.CacheState.PLAYING ||
						        currentState == CacheItem.CacheState.STREAMING) &&
						        !(currentTrackValid && currentTrack)) {
							activity.cacheService
							        .setItemStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track mirrors the service: STREAMING or PLAYING while playing,
					// PAUSED when paused; any other state skips the write through continue.
					if (currentTrackValid && currentTrack) {
						CacheItem.CacheState newState;
						if (activity.audioService.isPlaying()) {
							newState =
							        (activity.audioService
							                .isStreaming()) ?
							                CacheItem.CacheState.STREAMING :
							                CacheItem.CacheState.PLAYING;
						} else if (activity.audioService
						        .isPaused()) {
							newState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}

						activity.cacheService.setItemStatus(uri, newState);
						changed = true;
					}
				}
			}

			return changed;
		}

        @Override
		protected final void
		        onPostExecute(final Boolean result) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && result &&
			    activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
				        activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Collapsing the refresh item's action view hides the spinner; the pending request flag is
	 * cleared even when no menu item exists.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner; before the menu is built the
	 * request is remembered in startProgressWhenReady, which onCreateOptionsMenu honours.
	 */
	private void startRefreshSpinner() {
		boolean startProgress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}

		startProgressWhenReady = startProgress;
	}

	private int lastRotation = -1;

}
