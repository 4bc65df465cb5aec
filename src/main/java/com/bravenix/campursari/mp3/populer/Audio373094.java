/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and sends every playback command to a bound AudioService through start intents.
 * The playlist is either built straight from resource arrays in onCreate or, when it can be
 * expanded, requested from Audio373094_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist field, adapter and service playlist.
 * AudioServiceReceiver mirrors service state onto the controls, but only while the service holds a
 * playlist that isSameAs this one. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters, with serviceBound and bindRequested shared between them.
 * Track context menu actions set ringtones through a write-settings then storage-permission chain,
 * share, manage cache downloads, or fill a track info dialog from background tasks.
 */
package com.bravenix.campursari.mp3.populer;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as click listener for the control buttons and as item and context-menu listener for the
 * PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio373094 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * The three receivers are created and registered in onStart only while null, and onStop
	 * unregisters and nulls them, so each start registers a fresh set.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set from cacheServiceConnection; while null, the context menu cache actions fall back to
	 * start intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AdHolder cacheConnectionHolder;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private View trackInfoView;
	/**
	 * Starting tint for the control icons; applyControlColors replaces it, and onCreate calls that
	 * with -1 at its end.
	 */
	private int accentColor = -536870913;
	private int activeColor = -536870913;
	private int toolbarColor;
	/**
	 * Set when the binding connects and cleared in onDestroy; nearly every playback path checks it
	 * for null before use.
	 */
	private AudioService audioService;
	/**
	 * Bound in onStart and, when not yet bound, in playTrackAt; unbound in onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on connect, after any autoplay request from onCreate has been recorded, so a
		// pending autoplay is carried out here once the service exists.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Later steps in this file check audioService for null before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isCurrentPlaylistPlaying()) {
				// A paused session of this playlist starts the time blink, as AudioServiceReceiver
				// does on a Paused broadcast.
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if(playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				// A service without tracks simply takes this playlist and starts from the
				// beginning of the track.
				if(p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if(playlist.isSameAs(p)) {
					playlist = p;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					final RecyclerView.Adapter r = recyclerView.getAdapter();
					if(r != null) {
						final PlaylistAdapter pa = (PlaylistAdapter)r;
						pa.setPlaylist(p);
					}
				}
				// An index from the launching intent wins over autoPlayPending; both are consumed
				// here so a later reconnect does not start playback again.
				if(autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat indicators are redrawn after connecting, since the service can
			// now serve as a fallback source for the modes.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Points the cache service at the shared audio_cache.dat file first, then merges this
		// activity's own cache file into it and deletes it.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.startMergeAndDelete("Audio373094_cache" + ".dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnectionHolder = null;
		}
	};

	/**
	 * Builds "title (album, artist, year)" from the parts that are non-empty, e.g. title "Song",
	 * no album, artist "Ann", year "1999" gives "Song (Ann, 1999)"; a remote item then gets a
	 * space and its uri. Without a title the uri alone is used. The text always goes through the
	 * listening_to format string, even when it is empty for a null item.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				final String al = item.album;
				final String ar = item.artist;
				final String y = item.year;
				final boolean ha = al != null && al.length() > 0;
				final boolean hr = ar != null && ar.length() > 0;
				final boolean hy = y != null && y.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// present, so "Song" with none of them stays "Song".
				if(ha || hr || hy) {
					title += " (";
					if(ha) {
						title += al;
						if(hr) {
							title += ", " + ar;
						}
						if(hy) {
							title += ", " + y;
						}
					} else if(hr) {
						title += ar;
						if(hy) {
							title += ", " + y;
						}
					} else if(hy) {
						title += y;
					}
					title += ")";
				}
				// isRemote items get a space and then the URI appended.
				if(item.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				final String u = item.uri;
				if(u != null && u.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);	
	}

	/**
	 * Static, so shared by every instance of this activity in the process.
	 */
	private static boolean isFirstRun = true;
	/**
	 * Static checker used by isParentReachable.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Captured from the default display at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index and type of a pending ringtone request; -1 in either means none is pending, and
	 * each dialog, result and completion path resets both.
	 */
	private int permissionTrackIndex = -1;
	private int permissionRequestType = -1;

	/**
	 * type is one of PERMISSION_RINGTONE, PERMISSION_NOTIFICATION or PERMISSION_ALARM and also
	 * serves as the runtime-permission request code, so onRequestPermissionsResult can map the
	 * answer back to the ringtone type. With storage permission already granted the sound is set
	 * at once and the pending state cleared.
	 */
	private void setTrackAsSound(final int type, final int position) {
		permissionRequestType = type;
		permissionTrackIndex = position;
			String[] permissions = new String[1];
			permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// When the platform asks for a rationale, a dialog explains first and only its OK
				// button issues the request; cancel or dismiss drops the pending request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int btnId) {
							switch(btnId) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[1];
								permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								// Request code is the stored type, e.g. 2 for a notification
								// sound, which routes the grant to TYPE_NOTIFICATION.
								ActivityCompat.requestPermissions(Audio373094.this, permissions, permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							permissionRequestType = -1;
							permissionTrackIndex = -1;
						}
					};
					showPermissionDialog(getString(R.string.file_save_permission_request),
							listener, cancelListener);
				} else {
					// No rationale needed: the system permission prompt is shown straight away
					// with type as request code.
					ActivityCompat.requestPermissions(this, permissions, type);
				}
			} else {
				switch(type) {
				case PERMISSION_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
	}

	/**
	 * The saved preference wins; readSavedShuffleMode gives null only when getPrefs returns null,
	 * and only then do the playlist, the service and finally SEQUENTIAL serve as fallbacks.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it with activeColor; SEQUENTIAL and
	 * any other mode reset the shuffle icon and tint it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * maxAge is in milliseconds and tells the manager how old a saved playlist may be; the manager
	 * answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
			Intent loadIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.LOAD", 
                null, Audio373094.this, Audio373094_PlaylistManager.class);

        loadIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373094_playlist.json");
        loadIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)maxAge);
        startService(loadIntent);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int id = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(id);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for TYPE_RINGTONE that isNoPhoneDevice returns true; each failure shows its own
	 * long toast. On success SetRingtoneService gets the item, the playlist folder and the type,
	 * and reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						final int duration = Toast.LENGTH_LONG;
						final String m = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio373094.this, m, duration).show();
					} else if(!isNoPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						final int duration = Toast.LENGTH_LONG;
						final String m = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Audio373094.this, m, duration).show();
					} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					}
				} else {
					final int duration = Toast.LENGTH_LONG;
					final String m = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, m, duration).show();
				}
			} else {
				final int duration = Toast.LENGTH_LONG;
				final String m = getString(R.string.error_no_playlist);
				Toast.makeText(this, m, duration).show();
			}
		} else {
			final int duration = Toast.LENGTH_LONG;
			final String m = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, m, duration).show();
		}
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * action writes this list to Audio373094_playlist.json.
     */
    private void savePlaylist() {
		Intent saveIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.SAVE", 
                null, Audio373094.this, Audio373094_PlaylistManager.class);

        saveIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373094_playlist.json");
        Audio373094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	/**
	 * Besides stopping the blinker, forces the current-time text visible, since a blink tick may
	 * have left it INVISIBLE.
	 */
	private void stopTimeBlink() {
		if(blinker != null) {
			if(currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts it then, and onSaveInstanceState keeps it.
	 */
	private boolean refreshing;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable and the refresh menu item must stay; false removes it
	 * from the menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Toggled on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean titleVisible = false;
	
	private Runnable seekRunnable = new Runnable() {
		// Polls the service position once a second; it reposts itself only while the service is
		// playing, so a pause or stop ends the loop until refreshPlaybackUi posts it again.
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int seekPos = audioService.getCurrentPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}
			}
		}
	};

	private Playlist playlist;

	/**
	 * Stored under REPEAT_MODE with OFF as the default for a missing key; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

	/**
	 * Stored under PLAYLIST_MODE with SEQUENTIAL as default; the same valueOf rule applies.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

	/**
	 * position is the adapter position. The playlist index moves even without a bound service, but
	 * nothing plays then. The service always gets the whole playlist, with the track in the
	 * TRACK_INDEX extra; the service's startPosition is reset to 0 on every call.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, not from the playlist field; without an adapter or an
		// item at that position nothing is sent to the service.
		PlaylistAdapter adp = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adp != null ? (AudioItem) adp.getItem(position) : null;
		if(item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio373094.this, audioService.getClass());
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping the cached view makes the next setTrackTitleText look the title view up
				// again.
				trackTitleView = null;
				// bindRequested is set before binding so onStart does not bind a second time and
				// onStop knows to unbind even before the connection arrives.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
    }

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Stores the pending type and track, then asks via dialog; OK opens the system write-settings
	 * screen for this package with request code PERMISSION_REQUEST_WRITE_SETTINGS, and
	 * onActivityResult resumes setTrackAsSound from the stored values. Cancel or dismiss clears
	 * them.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.permissionRequestType = type;
        this.permissionTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int btnId) {
                switch(btnId) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent write_permission_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    write_permission_intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
                    startActivityForResult(write_permission_intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

	/**
	 * Reuses one Toast, created on first use, so quick repeated taps replace its text instead of
	 * queueing toasts; null or empty messages are ignored.
	 */
	private void showToast(final String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling this one whenever
	 * SHUFFLE is chosen. The mode is then drawn, persisted with a synchronous commit and, if a
	 * message is given, toasted; the menu paths pass null and show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleMsg) {
        final Playlist plUi = this.playlist;
        if (plUi != null) {
            plUi.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                plUi.shuffle();
            }
        }
        final Playlist plSvc = audioService != null ? audioService.getPlaylist() : null;
        if (plSvc != null) {
            plSvc.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameOrder reports it differs
                // from this playlist, or when there is no local playlist at all.
                final boolean reshuffle = plUi != null ? !plSvc.hasSameOrder(plUi) : true;
                if (reshuffle) {
                    plSvc.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (shuffleMsg != null && shuffleMsg.length() > 0) {
            showToast(shuffleMsg);
        }
    }

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted activeColor;
	 * OFF and any other mode show the repeat icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * A color of -1 means take the primary color of the toolbar theme; with no toolbar theme
	 * activeColor keeps its previous value. accentColor is then derived from activeColor through
	 * getSecondaryColor when a theme exists, or equals it otherwise. Transport buttons and time
	 * texts get activeColor, shuffle and repeat get accentColor.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		accentColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while list position, player state and
	 * current track go to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", MODE_PRIVATE);
    }  

	private Toast toast = null;
	/**
	 * Both buttons share one listener, which tells them apart by the button id; dismissing by back
	 * or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(final String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * The values 1 to 3 are both the runtime-permission request codes and the type passed through
	 * setTrackAsSound; 50 is the activity request code for the write-settings screen.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE; the context menu offers the ringtone entry and setAsRingtone accepts it
	 * only in that case.
	 */
	private boolean isNoPhoneDevice() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Pause is shown only when playing and the service holds this playlist; otherwise play is
	 * shown. Each button is looked up once and cached inside the condition.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if(playButton != null || (playButton = (ImageButton)findViewById(R.id.play)) != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton != null || (pauseButton = (ImageButton)findViewById(R.id.pause)) != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the refresh item exists the spinner starts now; otherwise refreshing stays true so
	 * onCreateOptionsMenu starts it once the menu is built.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}	

	/**
	 * True whenever the service's playlist isSameAs this one, whether it is playing, paused or
	 * stopped; receivers and buttons use it to tell whether service events belong to this screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Item whose details are being fetched; set before showDialog(DIALOG_PROGRESS), read by
	 * onPrepareDialog to start the fetch, and saved across recreation.
	 */
	private AudioItem pendingTrackInfoItem;
	
	/**
	 * A null uri counts as not different, so such an item takes the no-fetch path in
	 * onPrepareDialog.
	 */
	private boolean isDifferentFromLastFailed(final String uri) {
		boolean s = uri != null && !uri.equals(lastFailedUri);
		return s;
	}

	/**
	 * Contents of the track info dialog; onPrepareDialog hides each section whose text is null or
	 * empty, and onSaveInstanceState keeps them all.
	 */
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	boolean trackInfoShowing;
	String trackInfoTitle;
	int trackInfoScrollY;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile keeps writes from other threads visible to the main thread.
	 */
	volatile String lastFailedUri;

	/**
	 * With station info, the title becomes the item title, two line breaks and the station name.
	 * The station text then lists status, current/limit listeners, peak, max and bitrate, one per
	 * line. ShoutcastInfo.empty() is compared by reference. Artist, album and year are always
	 * cleared, so those dialog sections stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		String shoutcast = "";
		if(info != null && info != ShoutcastInfo.empty()) {
			// Uses the platform line separator, e.g. item title "Radio" and song "Tune" give
			// "Radio", two separators, then "Tune".
			final String br = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + br + br + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status reads as online.
			shoutcast += (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			shoutcast += br;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += br;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += br;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += br;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item right away, then does the dialog work on the main thread
	 * through mainHandler, so callers on any thread may call it. The progress dialog is removed
	 * before the info dialog is shown, with scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info lookup: its task and item are done with.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Newly filled track info opens scrolled to its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track-info dialog built for an earlier item, so that showDialog builds it afresh.
	 */
	void updateTrackInfoState() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373094_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false;  }

	 @Override
	public String[] getParentClassNamesArray() {
		 return getResources().getStringArray(R.array.activity_000_classes);
	 }

	/**
	 * Each tick flips currentTimeView between visible and invisible; started on pause and stopped
	 * through stopTimeBlink, which also leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		 @Override
		 public final void run() {
			 if(currentTimeView != null) {
				 if(titleVisible) {
					 currentTimeView.setVisibility(View.VISIBLE);
				 } else {
					 currentTimeView.setVisibility(View.INVISIBLE);
				 }
				 titleVisible = !titleVisible;
			 }
		 }
	 }); 
	 
	/**
	 * statusText is updated even when no title view can be found, so later checks against the
	 * no_track string and the saved state see the latest text.
	 */
	private void setTrackTitleText(final String trackTitle) {
    	 statusText = trackTitle;
    	 if(trackTitleView != null || (trackTitleView = (TextView)findViewById(R.id.track_title)) != null) {
    		 trackTitleView.setText(trackTitle);
    	 }
     }
     
     /**
      * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
      */
     private void restoreListPosition() {
    	 final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	 if(prefs != null) {
    		 int listIndex = prefs.getInt("listIndex", 0);
    		 if(layoutManager != null) {
    			 layoutManager.scrollToPosition(listIndex);
    		 }
    	 }
     }
     
     /**
      * Creates the adapter on first call, with this activity as click and context-menu listener,
      * and later only swaps its playlist; then restores the scroll position. A pending autoplay
      * starts only when the service is stopped, or paused on a different playlist, so a running or
      * paused session of this same list is never restarted.
      */
     private void refreshPlaylistAdapter() {
    	 if(recyclerView == null) {
    		 return;
    	 }
    	 final RecyclerView.Adapter r = recyclerView.getAdapter();
    	 if(r == null) {
    		 recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373094));
    	 } else {
    		 final PlaylistAdapter pa = (PlaylistAdapter)r;
    		 if(pa != null) {
    			 pa.setPlaylist(playlist);
    		 }
    	 }
         restoreListPosition();
         if(playlist != null && audioService != null) {
        	 if (autoPlayTrackIndex >= 0) {
        		 Playlist p = audioService.getPlaylist();
        		 final boolean isSamePl = playlist.isSameAs(p);
        		 
        		 if (audioService.isStopped() || (audioService.isPaused() && !isSamePl)) {
        			 playTrackAt(autoPlayTrackIndex);
        		 }
        		 // The autoplay index is consumed even when playback was not started.
        		 autoPlayTrackIndex = -1;
        	 } else if (autoPlayPending) {
        		 Playlist p = audioService.getPlaylist();
        		 final boolean isSamePl = playlist.isSameAs(p);
        		 if (audioService.isStopped() || (audioService.isPaused() && !isSamePl)) {
        			 playTrackAt(0);
        		 }
        	 } else {
        		 // Nothing pending: returns before clearing autoPlayPending.
        		 return;
        	 }
        	 autoPlayPending = false;
         }
     }
     
     /**
      * Last text given to setTrackTitleText.
      */
     private String statusText;
	 /**
	  * True from a bind request until onStop; prevents a second bind while the first is pending.
	  */
	 private boolean bindRequested = false;
	 /**
	  * True between onServiceConnected and onServiceDisconnected or onStop.
	  */
	 private boolean serviceBound = false;
     
	 private TextView currentTimeView;
     /**
      * -1 until onCreate resolves it with AppInfo.getAppNameResId.
      */
     int sourceId = -1;

	// Hands the newly loaded playlist to the audio service, carrying over the current track position.
     private void syncServicePlaylist(final Playlist pl) {
		// When the service's list does not match the local field but isSameAs the new one, the
		// current track is carried over: the service's current index is kept if it still points at
		// the service's current item, otherwise that item is looked up in pl by item, then by uri.
		// E.g. the playing item at index 4 of the old copy and at 5 in pl sets pl to index 5. A
		// service playing some other playlist is left as it is.
		if(audioService != null && pl != null) {
			final Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.logState();
				if(!current.matches((Object)playlist)) {
					if(!current.isSameAs(pl)) {
						return;
					}
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = pl.indexOf(item);
							if(index == -1) {
								index = pl.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if(pl.isValidIndex(index)) {
						pl.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it is handed to the
				// service.
				pl.playerState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	 /**
	  * Set in onCreate; all three receivers go through this local manager.
	  */
	 private LocalBroadcastManager broadcastManager;
	 /**
	  * Looked up lazily by their setters; trackTitleView and seekBar are dropped in onStop and
	  * looked up again afterwards.
	  */
	 private TextView trackTitleView;
	 private SeekBar seekBar;
	 private TextView totalTimeView;
	 
	 private void setTotalTimeText(final String text) {
		 if(totalTimeView != null || (totalTimeView = (TextView)findViewById(R.id.time_total)) != null) {
			 totalTimeView.setText(text);
		 }
	 }
	 
	 @Override
	protected void onUserLeaveHint() { }
	 
	 /**
	  * Handles the playlist manager's local broadcasts for this activity's list.
	  */
	 public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			 final String action = intent.getAction();
			 // LOADED: the manager's static playlist replaces the field, takes the resolved modes,
			 // is synced to the service, shown, saved, and given to the service when the service
			 // had none or the same one.
			 if("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares the service with the
				// previous playlist; true implies audioService is non-null.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final Playlist pl = Audio373094_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylist();
					if(isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A paused session of this list starts the time blink.
					if(audioService != null && isCurrentPlaylistPlaying()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				 }
			 } else if("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                 // No saved playlist fit the max age, so the list is rebuilt from resources.
                 expandPlaylist();
				 
			 } else if("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED: handled like LOADED but without a save, since the expand request
				// already asks the manager to save, and it ends the refresh spinner.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final Playlist pl = Audio373094_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if(isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			 } else if("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			 } else if("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.ERROR".equals(action)) {
				 // Only ERROR_EXPANDING stops the spinner; valueOf throws IllegalArgumentException
				 // for a status name it does not know.
				 final String extra = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
				 if(extra != null) {
					 PlaylistStatus e = PlaylistStatus.valueOf(extra);
					 switch(e) {
					 case ERROR_EXPANDING:
						 stopRefreshAnimation();
						 break;
					 default:
						 break;
					}
				}
			}
		}
	 }

	 /**
	  * Looks the current-time view up once and caches it inside the condition.
	  */
	 private void setCurrentTimeText(final String text) {
		 if(currentTimeView != null || (currentTimeView = (TextView)findViewById(R.id.time_current)) != null) {
			 currentTimeView.setText(text);
		 }
	 }	 

	@Override
	 protected boolean getHandleCustomWindowColor() { return false; }
	 
	 public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			 final String action = intent.getAction();
			 if("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			 } else if("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action)) {
			 }
		 }
		 
	 }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the mode to the service first, then to the local playlist, redraws the indicator,
	 * commits it under REPEAT_MODE, and toasts only a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String repeatMsg) {
		if(audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if(playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
       
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if(repeatMsg != null && repeatMsg.length() > 0) {
            showToast(repeatMsg);
        }
	}
	 
	 /**
	  * Turns AudioService broadcasts into UI updates.
	  */
	 public class AudioServiceReceiver extends BroadcastReceiver {
		 @Override
		 public final void onReceive(final Context context, final Intent intent) {
			 final String action = intent.getAction();
			 // Broadcasts are ignored entirely unless the service holds this playlist, so events
			 // for a list of another screen leave this one untouched.
			 if(!Audio373094.this.isCurrentPlaylistPlaying()) {
				 return;
			 }
			 if (BASE_INTENT_STATE_CHANGED.equals(action)) {
				 final String stateString = intent.getStringExtra(EXTRA_STATE);
				 intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				 // The state extra must name a PlaybackState constant; Enum.valueOf throws
				 // otherwise.
				 final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				 switch (state) {
				 // Preparing shows the service's now-playing text, the pause button, and resets
				 // the seek bar and time to zero.
				 case Preparing:
					 if(audioService != null) {
						 setTrackTitleText(audioService.getNowPlayingText());
					 }
					 updatePlayPauseButtons(true);
					 stopTimeBlink();
					 if(seekBar != null) {
						 seekBar.setProgress(0);
					 }
					 setCurrentTimeText("0:00");
					 break;
				 case Stopped:
					 if(Audio373094.this.seekBar == null) {
						 seekBar = (SeekBar)findViewById(R.id.seekbar);
					 }
					 if(Audio373094.this.seekBar != null) {
						 Audio373094.this.seekBar.setProgress(0);
					 }
					 Audio373094.this.setCurrentTimeText("0:00");
					 Audio373094.this.updatePlayPauseButtons(false);
					 Audio373094.this.stopTimeBlink();
					 // A title other than no_track is blanked on stop; a null statusText is left
					 // alone.
					 if(Audio373094.this.statusText != null && !Audio373094.this.statusText.equals(Audio373094.this.getString(R.string.no_track))) {
						 setTrackTitleText("");
					 }
					 break;
				 // Playing redraws the whole control bar through refreshPlaybackUi, which also
				 // restarts the one-second seek polling.
				 case Playing:
					 refreshPlaybackUi();
					 updatePlayPauseButtons(true);
					 stopTimeBlink();
					 break;
				 case Paused:
					 updatePlayPauseButtons(false);
					 if (blinker != null) {
						 blinker.start();
					 }
					 break;
				 default:
					 break;
				}
				 // Every state change redraws the list so row markers follow the service.
				 RecyclerView.Adapter r = recyclerView.getAdapter();
				 if(r != null) {
					 r.notifyDataSetChanged();
				 }
			 } else if(BASE_INTENT_POSITION_CHANGED.equals(action)) {
				 // Position updates are skipped while no seek bar is cached.
				 if(seekBar != null) {
					 final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					 seekBar.setProgress(position);
					 setCurrentTimeText(TimeFormatter.format(position));
				 }
			 } else if(BASE_INTENT_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				 String trackTitle = null;
				 final String extra = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				 // An empty text means no track; a stopped service with a title already showing
				 // text other than no_track blanks it, matching the Stopped case above.
				 if(extra == null || extra.length() == 0) {
					 trackTitle = getString(R.string.no_track);
				 } else {
					 if(audioService != null) {
						 if(audioService.getState() == AudioService.PlaybackState.Stopped && Audio373094.this.statusText != null && !Audio373094.this.statusText.equals(Audio373094.this.getString(R.string.no_track))) {
							 trackTitle = "";
						 } else {
							 trackTitle = extra;
						 }
					 } else {
						 trackTitle = extra;
					 }
				 }
				 setTrackTitleText(trackTitle);
			 } else if(BASE_INTENT_TRACK_CHANGED.equals(action)) {
			 } else if(BASE_INTENT_ERROR.equals(action)) {
				 // Errors are shown in place of the track title.
				 String errmsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				 if(errmsg != null) {
					 setTrackTitleText(errmsg);
				 }
			}
		}

	}
	/**
	 * Refreshed from preferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

     /**
      * Seeds the manager with an empty playlist carrying id, owner and current modes, then asks it
      * to fill it from the four resource arrays and save to Audio373094_playlist.json. The owner is
      * the class name, as for the list built in onCreate. The spinner runs until PLAYLIST_EXPANDED
      * or an ERROR_EXPANDING broadcast.
      */
     private void expandPlaylist() {
		 // Built on the application context and answered by PLAYLIST_EXPANDED or an ERROR
		 // broadcast.
		 Intent expandIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.EXPAND", 
                 null, getApplicationContext(), Audio373094_PlaylistManager.class);
		 
		 final Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		 exp.id = "Audio373094/playlist_3";
		 exp.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		 exp.shuffleMode = resolveShuffleMode();
		 exp.repeatMode = resolveRepeatMode();
		 exp.ownerClassName = getClass().getName();
		 final Playlist pl = exp.build();
		 // The seed goes into the manager's static slot before the service starts so the EXPAND
		 // action fills this instance.
		 Audio373094_PlaylistManager.setCurrentPlaylist(pl);

         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373094_track_files);
         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373094_track_titles);
         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373094_track_descriptions);
         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373094_track_types);
         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373094_playlist.json");
         expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(expandIntent);
         startRefreshAnimation();
     }

     /**
      * Same order as resolveShuffleMode: the saved preference, then playlist, service, and OFF
      * only when preferences are unavailable.
      */
     private Playlist.RepeatMode resolveRepeatMode() {
    	 Playlist.RepeatMode mode  = readSavedRepeatMode();
    	 if(mode == null) {
    		 if(playlist != null) {
    			mode = playlist.repeatMode;
    		 } else if(audioService != null) {
    			mode = audioService.getRepeatMode();
    		 } else {
    			mode = Playlist.RepeatMode.OFF;
    		 }
    	 }
    	 return mode;
    }
     
	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the player state name
	 * and current track when a playlist exists; nothing is written without a layout manager.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if(layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the control bar before wiring its buttons, restores saved state, records autoplay
	 * from the intent only on a fresh launch, and then gets the playlist: loaded or expanded
	 * through the manager when expandable, or built synchronously from the four resource arrays
	 * otherwise. If the manager is already loading or expanding, its broadcast will deliver the
	 * list instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio373094_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Fixed size tells RecyclerView that item changes do not alter its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(sourceId == -1) {
			sourceId = AppInfo.getAppNameResId(this);
		}
		boolean fetchingTrackInfo;
		if(savedInstanceState != null) {
			fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = fetchingTrackInfo;
			// lastFailedUri is stored under the key "LastBad7Html", the same key
			// onSaveInstanceState writes.
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was still running, so it counts as fetching and
			// the load below uses a max age of 0.
			if(pendingTrackInfoItem != null) {
				fetchingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fetchingTrackInfo = false;
		}
		final Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not start the
		// track again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if(!Audio373094_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373094_track_types,
					R.array.Audio373094_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; while the info dialog is open or being filled, max age
				// 0 is passed instead.
				loadPlaylist(!trackInfoShowing && !fetchingTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio373094/playlist_3";
				final Playlist.PlaylistExpander resBuilder = builder.fromResources(this, R.array.Audio373094_track_files,
						R.array.Audio373094_track_titles, R.array.Audio373094_track_descriptions,
						R.array.Audio373094_track_types);
				resBuilder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				resBuilder.shuffleMode = resolveShuffleMode();
				resBuilder.repeatMode = resolveRepeatMode();
				resBuilder.ownerClassName = getClass().getName();
				playlist = resBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				// On a fresh launch during a running load both flags take the expandability
				// result; after recreation they keep their saved values.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373094_track_types,
						R.array.Audio373094_track_files);
			}
			// An expansion already in progress keeps the spinner going until its broadcast
			// arrives.
			if(Audio373094_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		applyControlColors(-1);
	}

	/**
	 * The refresh item is kept only when refreshNeeded; keeping its reference lets a spinner
	 * requested earlier start here, while removing it nulls the reference so the spinner calls do
	 * nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
     
	 /**
	  * Managed dialogs: DIALOG_PROGRESS is an indeterminate spinner, DIALOG_TRACK_INFO an alert
	  * built around the audio_track_info layout, kept in trackInfoView for onPrepareDialog and
	  * onSaveInstanceState.
	  */
	 @Override
	 protected Dialog onCreateDialog(int dialogId) {
		 Dialog dialog;
		 switch(dialogId) {
		 case DIALOG_PROGRESS:
			 ProgressDialog pd = new ProgressDialog(Audio373094.this);
			 dialog = pd;
			 pd.setMessage(getString(R.string.getting_track_info));
			 pd.setIndeterminate(true);
			 pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 @Override
				 public final void onCancel(DialogInterface dlg) {
					 // Cancelling the spinner cancels the running task, forgets the item, and
					 // removes the dialog so the next request builds a new one.
					 if (trackInfoTask != null) {
						 trackInfoTask.cancel(true);
						 trackInfoTask = null;
						 pendingTrackInfoItem = null;
						 removeDialog(DIALOG_PROGRESS);
					 }
				 }
			 });
			 break;
		 case DIALOG_TRACK_INFO:
			 trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			 dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    				@Override
			    				public final void onClick(DialogInterface dlg, int which) {
			    					// Closing the info dialog by OK or cancel clears
			    					// trackInfoShowing, so it is not saved as open.
			    					trackInfoShowing = false;
			    				}
			    		})
			    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    				@Override
			    				public final void onCancel(DialogInterface dlg) {
			    					trackInfoShowing = false;
			    				}
			    		}).create();
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	  }

	 /**
	  * Cancels any info task, stops the blinker and drops the service reference; unbinding already
	  * happened in onStop.
	  */
	 @Override
	public void onDestroy() {
		 if(trackInfoTask != null) {
			 trackInfoTask.cancel(true);
			 trackInfoTask = null;
		 }
		 pendingTrackInfoItem = null;
		 blinker.stop();
		 audioService = null;
		 super.onDestroy();
	 }
	 
	 @Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Item ids are track positions and group ids pick the action, as set in onCreateItemContextMenu.
		final int index = menuItem.getItemId();
		// For sound actions the order is write-settings grant (API 23+), then storage permission
		// inside setTrackAsSound, then setAsRingtone; each step may defer through onActivityResult
		// or onRequestPermissionsResult using the stored type and index.
		if(index != -1) {
			switch(menuItem.getGroupId()) {
			case 1: // ringtone
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						setTrackAsSound(PERMISSION_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
					}
				}
				break;
				
			case 2: // notification
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						setTrackAsSound(PERMISSION_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
					}
				}
				break;
				
			case 3: // alarm
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						setTrackAsSound(PERMISSION_ALARM, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM, index);
					}
				}
				break;
				
			case 4: // send
				if(shareMenuEnabled) {
					final int errCode = R.string.error_could_not_get_selected_item;
					Intent sendIntent = null;
					Playlist pl = playlist;
					if(pl != null) {
						final AudioItem item = pl.getItem(index);
						if(item != null) {
							// Uses the same text as the share menu for a single track.
							String s = buildNowPlayingText(item);
							if(s.length() == 0) {
								s = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, errCode, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				
			case 11: // queue download and play
				if(playlist != null) {
					final AudioItem item = playlist.getItem(index);
					// Only downloadable items that are not live streams can be queued.
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {

							// A fresh request code per PendingIntent keeps the system from reusing
							// an earlier PendingIntent built from an equal intent.
							final int dlReqCode = IdGenerator.next();
							
							final Playlist pl = playlist;
							
							final String title = item.title;
							
							Intent playIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY", null, Audio373094.this, AudioService.class);
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
							if(pl != null) {
								playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", (pl).id);
							}
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio373094_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()) {
								playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
							}
							// The play intent carries a PendingIntent that reloads
							// Audio373094_playlist.json, together with the playlist id and the
							// manager's action prefix.
							Intent playlistLoadIntent =
								Audio373094_PlaylistManager.createLoadIntent(this, "Audio373094_playlist.json");
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), playlistLoadIntent, 0);
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this, dlReqCode, playIntent, 0);
							if(playPendingIntent != null) {
								// With a connected cache service the download starts directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the play
								// PendingIntent.
								if(cacheService != null) {
									cacheService.startDownload(item.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
					}
				}
				break;
				
			case 12: // queue download
				if(playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Same download routes as above, without autoplay.
							if(cacheService != null) {
								cacheService.downloadItem(item.uri);
							} else {
								Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
					}
				}
				break;
				
			case 13: // cancel download
				if(playlist != null) {
					// Cancelling needs a connected cache service; without one the item is left as
					// it is.
					if(cacheService != null) {
						final AudioItem item = playlist.getItem(index);
						if(item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
				
			case 14: // play now
			case 15:
				playTrackAt(index);
								
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16: // pause playback
				// Pause and stop act only on the row of the service's current track, and only when
				// the service holds this playlist.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if(playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio373094.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				
			case 17: // stop playback
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if(playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio373094.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				
			case 18: // cancel play
				boolean refresh = false;
				if(audioService != null && playlist != null) {
					// For the current track, playback rewinds to 0 and the item's cache priority
					// is reset; for any other row only the priority is reset, which needs the
					// cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setItemPriority(playlist.getUri(index), 0);
							}
							refresh = true;
					} else {
						if(cacheService != null) {
							cacheService.setItemPriority(playlist.getUri(index), 0);
							refresh = true;
						}
					}
					if(refresh) {
						final RecyclerView.Adapter r = recyclerView.getAdapter();
						if(r != null) {
							r.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19: // delete cache file
				if(playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if(item != null) {
						if(cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			case 6: // item info
				if(playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if(item != null) {
						// display dialog while getting item info
						pendingTrackInfoItem = item;
						// onPrepareDialog reads pendingTrackInfoItem to start the fetch, so it
						// must be set first.
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
				
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
  
	/**
	 * Fills the info dialog each time it is shown, hiding every section whose text is null or
	 * empty; for the progress dialog, starts the fetch that ends in showTrackInfo or a fallback.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);
		if(dialogId == DIALOG_TRACK_INFO) {
			if(trackInfoShowing && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(trackInfoTitleView != null) {
					trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(hasArtist) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(trackInfoArtistView != null) {
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(trackInfoAlbumView != null) {
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(trackInfoYearView != null) {
						trackInfoYearView.setText(trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(trackInfoYearView != null) {
						trackInfoYearView.setVisibility(View.GONE);
					}
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setText(trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						// The scroll position is applied after layout through post, and only when
						// a description section is present.
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if(dialogId == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				// A live stream whose uri equals lastFailedUri skips the network lookup and shows
				// the dialog with empty station info.
				if(item.type.isLiveStream()) {
					if(isDifferentFromLastFailed(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask stTask = new StreamInfoTask(new Audio373094StreamInfoCallback(this, item));
						trackInfoTask = stTask;
						stTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio373094TrackInfoCallback(this, item);
					// Assets are opened by path inside the APK, the playlist folder joined with
					// "/", e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
					if(item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetInfoTask.execute(getAssets().openFd(uri));
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(mainHandler != null) {
								mainHandler.post(new Audio373094TrackInfoFallback(this, item));
							}
						}
					} else {
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else if(mainHandler != null) {
				mainHandler.post(new Audio373094TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);	
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reconciles cache service records with files on disk and with player state for every playlist
	 * item, returning true when any record changed so onPostExecute redraws the list. activity
	 * must be set before execute, as doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio373094  activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean found = false;
			if(activity.playlist != null && activity.cacheService != null) {
				boolean cacheMobile = NetworkState.isStorageAvailable();
				boolean cacheSameWifi = NetworkState.isDownloadAllowed();
				
				if(activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String currentUri = null;
					final int size = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for(int idx = 0; idx < size && !this.isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if(item != null) {
							currentUri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if(activity.cacheService.containsItem(currentUri)) {
								final CacheItem cached = activity.cacheService.getItem(currentUri);
								if(cached.cached) {
									// A file counts as present only when
									// NetworkState.isStorageAvailable() is true, the file name is
									// non-empty and the file exists at getItemPath, so with that
									// check false every cached flag is cleared.
									final boolean hasLocalFile = cacheMobile && activity.cacheService != null && cached.fileName != null && cached.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(cached.fileName)).exists();
									if(!hasLocalFile) {
										activity.cacheService.setItemFlag(currentUri, false);
										found = true;
									}
								} else {
									// An unflagged but DOWNLOADED record is flagged when its file
									// exists, or reset to NONE when it does not.
									if(cached.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean hasLocalFile = cacheMobile && activity.cacheService != null && cached.fileName != null && cached.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cached.fileName)).exists();
										if(hasLocalFile) {
											activity.cacheService.setItemFlag(currentUri, true);
										} else {
											activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
										}
										found = true;
									}
								}
								final CacheItem.CacheState curST = cached.state;
								// QUEUED items are downloaded when
								// NetworkState.isDownloadAllowed() is true; any PLAYING or
								// STREAMING record that is not the service's current item of this
								// playlist is set to STOPPED.
								if(cacheSameWifi && curST == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri);
									}
								} else if((curST == CacheItem.CacheState.PLAYING || curST == CacheItem.CacheState.STREAMING) && !(isPlaying && isCurrentItem)) {
									activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.STOPPED);
									found = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and no change otherwise.
							if(isPlaying && isCurrentItem) {
								CacheItem.CacheState newState;
								if(activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(currentUri, newState);
									found = true;
								} else if(activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemStatus(currentUri, newState);
									found = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file-flag reconciliation runs.
					String currentUri = null;
					final int size = activity.playlist.size();
					for(int idx = 0; idx < size && !this.isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if(item != null) {
							currentUri = item.uri;
							if(activity.cacheService.containsItem(currentUri)) {
								final CacheItem cached = activity.cacheService.getItem(currentUri);
								if(cached.cached) {
									final boolean hasLocalFile = cacheMobile && activity.cacheService != null && cached.fileName != null && cached.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(cached.fileName)).exists();
									if(!hasLocalFile) {
										activity.cacheService.setItemFlag(currentUri, false);
										found = true;
									}
								} else {
									if(cached.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean hasLocalFile = cacheMobile && activity.cacheService != null && cached.fileName != null && cached.fileName.length() > 0 &&
												new File(activity.cacheService.getItemPath(cached.fileName)).exists();
										if(hasLocalFile) {
											activity.cacheService.setItemFlag(currentUri, true);
										} else {
											activity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
										}
										found = true;
									}
								}
							}
						}
					}
				}	
			}
			return found;
		}
		@Override
		protected final void onCancelled() {
			
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean found = (Boolean)result;
			if(!this.isCancelled() && found && activity.recyclerView != null) {
				RecyclerView.Adapter r = activity.recyclerView.getAdapter();
				if(r != null) {
					r.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and their handling in
	 * onContextItemSelected.
	 */
	private boolean shareMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Index from the AutoPlayTrack intent extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Action and extra names are the package prefix plus a suffix and must equal those the audio
	 * service broadcasts.
	 */
	private static final String BASE_INTENT_STATE_CHANGED = "com.bravenix.campursari.mp3.populer" + ".broadcast.STATE_CHANGED";
	private static final String BASE_INTENT_POSITION_CHANGED = "com.bravenix.campursari.mp3.populer" + ".broadcast.POSITION_CHANGED";
	private static final String BASE_INTENT_NOW_PLAYING_TEXT_CHANGED = "com.bravenix.campursari.mp3.populer" + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BASE_INTENT_TRACK_CHANGED = "com.bravenix.campursari.mp3.populer" + ".broadcast.TRACK_CHANGED";
	private static final String BASE_INTENT_ERROR = "com.bravenix.campursari.mp3.populer" + ".broadcast.ERROR";
	private static final String EXTRA_STATE = "com.bravenix.campursari.mp3.populer" + ".extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.bravenix.campursari.mp3.populer" + ".extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.bravenix.campursari.mp3.populer" + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.bravenix.campursari.mp3.populer" + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.bravenix.campursari.mp3.populer" + ".extra.ERROR_MESSAGE";
	
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Back from the write-settings screen: with the grant given, the stored request continues into
	 * setTrackAsSound, which may still ask for storage permission; without it the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(permissionRequestType != -1 && permissionTrackIndex != -1) {
					setTrackAsSound(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types; a grant sets the sound for the stored track.
	 * The pending state is cleared for every request code afterwards, including ones passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case PERMISSION_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * For an expandable list, an EXPANDED status runs the expansion again and a SAVED status
	 * reloads with a 24 hour max age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio373094_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog scroll is taken from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if(trackInfoShowing && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds only when neither bound nor already requested, registers each receiver that onStop
	 * removed, then redraws the controls for the current service state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent bindIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(BASE_INTENT_STATE_CHANGED);
			filter.addAction(BASE_INTENT_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BASE_INTENT_POSITION_CHANGED);
			filter.addAction(BASE_INTENT_TRACK_CHANGED);
			filter.addAction(BASE_INTENT_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding; then the
	 * cache sync is cancelled, the service unbound, receivers unregistered, cached views dropped
	 * and the spinner stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio373094_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still pending, which bindRequested marks.
		if(serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the control bar's color alone; the foreground goes on to
	 * applyControlColors, where -1 falls back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(foregroundColor);
	}

	/**
	 * Play hands this playlist to the service with its current index, or 0 without a playlist;
	 * previous and next go to the service only for this playlist and otherwise just move the local
	 * index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View v) {
		if(v != null) {
			final int id = v.getId();
			RecyclerView.Adapter r;
			if (id == R.id.play) {
				if(audioService != null) {
					// play
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio373094.this, audioService.getClass());
					playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
					        null, Audio373094.this, audioService.getClass());
		        	startService(pauseIntent);
				}
				
			} else if (id == R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							        null, Audio373094.this, audioService.getClass());
					startService(stopIntent);
				}
				
			} else if(id == R.id.prev) {
				if(isCurrentPlaylistPlaying()) {
					// prev
		        	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio373094.this, audioService.getClass());
		        	// Service action when this playlist is the service's; otherwise the local
		        	// index moves without playing.
		        	startService(prevIntent);
		        } else if (playlist != null) {
		            playlist.previous();
		            r = recyclerView.getAdapter();
		            if(r != null) {
		            	r.notifyDataSetChanged();
		            }
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if(id == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					// next
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio373094.this, audioService.getClass());
					startService(nextIntent);
		        } else if (playlist != null) {
		            playlist.next(Playlist.AdvanceReason.MANUAL);
		            r = recyclerView.getAdapter();
		            if(r != null) {
		            	r.notifyDataSetChanged();
		            }
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if(id == R.id.indicator_shuffle) {
		        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode.
		        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
		        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
		                    getString(R.string.audio_shuffle_is_on));
		        } else {
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
		                    getString(R.string.audio_shuffle_is_off));
		        }
			} else if(id == R.id.indicator_repeat) {
		        Playlist.RepeatMode repeatMode = resolveRepeatMode();
		        switch(repeatMode) {
		        case OFF:
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
		                    getString(R.string.repeating_current_song));
		            break;
		        case ONE_TRACK:
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
		                    getString(R.string.repeating_all_songs));
		            break;
		        case ALL_TRACKS:
		            setRepeatMode(Playlist.RepeatMode.OFF,
		                    getString(R.string.repeat_is_off));
		            break;
		        default:
		            break;
		        }
			}
	    }
	}
	
	/**
	 * Share text comes from the service's now-playing text when it has a track and the text is not
	 * no_track, plus the uri of a remote item; otherwise from the playlist's current item; and if
	 * both are empty, from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent i;
		int id = menuItem.getItemId();
		boolean handled = false;
		if(id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
				// refresh playlist
				saveListPosition();
				// The scroll position is saved first so the rebuilt list can return to it.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
		} else if(id == R.id.share) {
			i = null;
			String songName = "";
			if(audioService != null && audioService.hasTrack()) {
				final String npName = audioService.getNowPlayingText();
				if(npName != null && npName.length() > 0 && !npName.equals(getString(R.string.no_track))) {
					songName = getString(R.string.listening_to, npName);
				}
				final AudioItem item = audioService.getCurrentItem();
				if(item != null && item.isRemote()) {
					if(songName.length() > 0) {
						songName += " ";
					}
					songName += item.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				String np = buildNowPlayingText(playlist.getCurrentItem());
				if(np.length() > 0) {
					songName = np;
				}
			}
			if(songName.length() == 0) {
				songName = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
			}
			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, songName);
			startActivity(i);
			handled = true;
		} else if(id == R.id.stop) {
			if(audioService != null) {
				i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
		} else if(id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if(id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if(id == R.id.repeat_mode_single) {
			// The repeat entries act only when a playlist exists.
			if(playlist != null) {
	            final Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
	            setRepeatMode(repeat, null);
	            handled = true;
			}
		} else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if(playlist != null) {
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if(subMenuItem != null) {
			final SubMenu subMenu = subMenuItem.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				boolean noShuffle = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				final int modeId = noShuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(modeId);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if(subMenuItem != null) {
			final SubMenu subMenu = subMenuItem.getSubMenu();
			if(subMenu != null) {
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int modeId = R.id.repeat_mode_off;
		        switch(repeatMode) {
		        case ONE_TRACK:
		            modeId = R.id.repeat_mode_single;
		            break;
		        case ALL_TRACKS:
		        	modeId = R.id.repeat_mode_all;
		        	break;
		        default:
		            break;
		        }
		        MenuItem repeatItem = subMenu.findItem(modeId);
	            if(repeatItem != null) {
	            	repeatItem.setChecked(true);
	            }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if(position < 0) {
			return;
		}
	    playTrackAt(position);
	    
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids name the action and item ids carry the position, the pair onContextItemSelected
	 * decodes; the info entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} 
			if(ringtoneMenuEnabled) {
				if(isNoPhoneDevice()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * When the service holds this playlist, enables the seek bar with the track duration as
	 * maximum, shows position and total time, starts polling if playing and installs a listener
	 * that seeks on user drags; otherwise the bar is disabled and everything is reset to zero and
	 * no_track.
	 */
	private void refreshPlaybackUi() {
		 seekBar = (SeekBar)findViewById(R.id.seekbar);
		 if(seekBar != null) {
			 boolean isActive = audioService != null && isCurrentPlaylistPlaying();
			 if(isActive) {
				 seekBar.setEnabled(true);
				 if(audioService.hasTrack()) {
					 seekBar.setMax(audioService.getDuration());
					
					 // A title already showing text other than no_track is kept; otherwise the
					 // service's now-playing text is shown.
					 if(trackTitleView != null && statusText != null &&
							 !statusText.equals(getString(R.string.no_track))) {
						 // do nothing
					 } else {
						 setTrackTitleText(audioService.getNowPlayingText());
					 }
					 final int seekPos = audioService.getCurrentPosition();
					 String posTimeString = "0:00";
					 // -1 from getCurrentPosition or getDuration shows "0:00".
					 if(seekPos != -1) {
						 seekBar.setProgress(seekPos);
						 posTimeString = TimeFormatter.format(seekPos);
					 } else {
						 seekBar.setProgress(0);
					 }
					 setCurrentTimeText(posTimeString);
					 final int total = audioService.getDuration();
					 String totalTime = "0:00";
					 if (total != -1) {
						totalTime = TimeFormatter.format(total);
					 }
					 setTotalTimeText(totalTime);
					 if(audioService.isPlaying()) {
						 seekBar.postDelayed(seekRunnable, 1000);
					 }
				 } else {
					 seekBar.setProgress(0);
				 }
				 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					 @Override
					 public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						 // Only user drags seek, and only while the service still holds this
						 // playlist; the time text follows the drag either way.
						 if(fromUser && audioService != null) {
							 if(Audio373094.this.isCurrentPlaylistPlaying()) {
								 audioService.seekTo(progress);
							 }
							 setCurrentTimeText(TimeFormatter.format(progress));
						 }
					 }
					 
					 @Override
					 public final void onStartTrackingTouch(SeekBar seekBar) {
						 
					 }
					 
					 @Override
					 public final void onStopTrackingTouch(SeekBar seekBar) {
						 
					 }
				 });
				 updatePlayPauseButtons(audioService.isPlaying());
			 } else {
				 seekBar.setEnabled(false);
				 seekBar.setProgress(0);
				 updatePlayPauseButtons(false);
				 setCurrentTimeText("0:00");
				 setTotalTimeText("0:00");
				 setTrackTitleText(getString(R.string.no_track));
				 stopTimeBlink();
				 RecyclerView.Adapter r = recyclerView.getAdapter();
				 if(r != null) {
					 r.notifyDataSetChanged();
				 }
			 }
		 }
	}
}
