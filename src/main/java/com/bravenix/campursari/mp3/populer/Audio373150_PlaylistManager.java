/*
 * Runs playlist jobs one intent at a time on a background worker thread: LOAD reads a stored
 * playlist, EXPAND builds a larger playlist from the current one plus four string-array resources,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts. Every status
 * change is also written to private shared preferences, so the static helpers can report progress
 * without a service instance. Loaded or expanded playlists are kept in a static field and also
 * passed to AudioService. CANCEL is handled on the main thread in onStartCommand, which sets a
 * flag and cancels any active loader or expander; the worker checks for this after loading and
 * around expanding.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373150_PlaylistManager
  extends IntentService
{
  /**
   * Obtained in onCreate; every result and error broadcast goes through it, so delivery stays
   * inside the app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * setStatus keeps it equal to the persisted value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recently created loader, so onStartCommand and onDestroy can mark it cancelled
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD and EXPAND
   * replace it on success.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a CANCEL intent; the worker checks it after loading and before expanding.
   */
  private volatile boolean cancelled;
  
  public Audio373150_PlaylistManager()
  {
    super("Audio373150_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, whereas an intent
   * without this extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.LOAD", null, context, Audio373150_PlaylistManager.class);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null in every failure case. Cancelled or failed opens leave the LOADING status
   * untouched, while stale, missing and unreadable files each set their own status. Example: with
   * maxAgeMillis 86400000 and a file stamped two days earlier, age is 172800000, so the status
   * becomes STALE and nothing is read.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // Time is taken before open, so the age does not include the time spent opening the file.
      long now = System.currentTimeMillis();
      this.loader.open(this, fileName);
      if (this.loader.isCancelled()) {
        return playlist;
      }
      if (this.loader.hasFailed()) {
        return playlist;
      }
      long age = now - this.loader.timestamp;
      // A non-positive maximum age accepts a stored playlist of any age
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = this.loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService receives the playlist here, before onHandleIntent stores it and broadcasts
      // PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
  }
  
  /**
   * Falls back to UNKNOWN when the preferences or the key are absent; the stored string was
   * written with name(), so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
    return "com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that later SAVE and EXPAND intents will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
   * Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException falls through to
   * ERROR_SAVING. While the status is SAVING, onDestroy leaves the loader running.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return;
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, value.name());
    // commit writes synchronously, so the status is stored before the worker continues and
    // readStatus elsewhere sees it at once.
    editor.commit();
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers tell failures apart by this status name, for example ERROR_LOADING versus
    // CANCELLED_EXPANDING.
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Also true while expanding, because EXPAND counts as a form of loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * These helpers read the persisted value, so they keep reporting the last status even after the
   * service has stopped.
   */
  static boolean isBusy(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is mid-save is never cancelled on destroy; otherwise a reading or writing
    // loader is marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
        this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME");
      // When the extra is missing, one day (86400000 ms) is the default maximum age.
      long maxAgeMillis = intent.getLongExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked first and wins over any loaded result, so a CANCEL that arrives
      // during the load is reported as CANCELLED_LOADING.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (
        (this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
      // without throwing.
      if (playlist == null)
      {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS", this.status.name());
        resultIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(resultIntent);
        return;
      }
      Intent resultIntent = new Intent();
      resultIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.broadcast.PLAYLIST_LOADED");
      resultIntent.addCategory("android.intent.category.DEFAULT");
      // The current playlist is set before the broadcast, so receivers that call
      // getCurrentPlaylist already see the new playlist.
      currentPlaylist = playlist;
      resultIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", fileName);
      resultIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(resultIntent);
      return;
    }
    if ("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without one it
      // reports ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      // Each id comes from an extra and must name a string array; all four arrays feed one expand
      // call.
      int filesResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, so the later savePlaylist call reports ERROR_SAVING
      // instead.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            // Metadata is copied from the source so the expanded playlist keeps its owner,
            // description, artwork, author and genre.
            playlistExpander.ownerClassName = source.ownerClassName;
            playlistExpander.description = source.description;
            playlistExpander.artwork = source.artwork;
            playlistExpander.author = source.author;
            playlistExpander.genre = source.genre;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A CANCEL that arrived while expanding was running discards any expanded result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // The order is AudioService, then the static field, then the PLAYLIST_EXPANDED broadcast,
      // then the optional save, so the save's own broadcast comes after the expansion broadcast.
      AudioService.onPlaylistExpanded(expanded);
      Intent resultIntent = new Intent();
      resultIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      resultIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expanded;
      resultIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
      this.broadcastManager.sendBroadcast(resultIntent);
      if (saveAfterExpanding) {
        savePlaylist(expanded, fileName);
      }
      return;
    }
    if ("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.SAVE".equals(action)) {
      // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME"));
    } else if ("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.bravenix.campursari.mp3.populer.Audio373150.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
