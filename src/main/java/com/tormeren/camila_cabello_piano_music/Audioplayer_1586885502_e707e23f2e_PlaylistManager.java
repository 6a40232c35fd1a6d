/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time, chosen by
 * the intent action: load a playlist from a file, expand the current playlist with tracks from
 * string-array resources, or save it to a file. Each step records a LoadStatus in a volatile field
 * and in private SharedPreferences, so the static helpers can read progress through any
 * ContextWrapper without a service instance. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. A successful load or expand stores its playlist in a
 * static field that later EXPAND and SAVE jobs read, and a CANCEL intent is acted on in
 * onStartCommand.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586885502_e707e23f2e_PlaylistManager extends IntentService
{
	private static final String action_prefix = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_e707e23f2e.PlaylistManager.";
	private static final String LOAD = action_prefix + "action.LOAD";
	private static final String EXPAND = action_prefix + "action.EXPAND";
	private static final String CANCEL = action_prefix + "action.CANCEL";
	private static final String SAVE = action_prefix + "action.SAVE";
	private static final String PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = action_prefix + "broadcast.ERROR";
	private static final String extra_prefix = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.";
	private static final String FILENAME = extra_prefix + "FILENAME";
	private static final String FILES_RES_ID = extra_prefix + "FILES_RES_ID";
	private static final String TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
	private static final String STATUS = extra_prefix + "STATUS";
	private static final String SERVICE_NAME = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_e707e23f2e.PlaylistManager";
	private static final String PM_PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1586885502_e707e23f2e_PlaylistManager()
	{
		super("Audioplayer_1586885502_e707e23f2e_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1586885502_e707e23f2e_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, while an intent without
		// this extra gets the one-day default in onHandleIntent.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, and also when the loader reports
	 * cancel or failure; in that last case status is not changed here and stays as the caller left
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try
		{
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long age = now - loader.timestamp;
			// Example: with maxAgeMS 86400000 and a file timestamp 90000000 ms before now, age
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is also STALE.
			if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS))
			{
				setStatus(LoadStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(LoadStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static LoadStatus readStatus(final ContextWrapper contextWrapper)
	{
		SharedPreferences pref = contextWrapper.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
		// Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if
		// the stored text is not a LoadStatus constant name.
		String loadStatusName = pref != null && pref.contains(PM_PREF_STATUS) ? pref.getString(PM_PREF_STATUS, LoadStatus.UNKNOWN.name()) : LoadStatus.UNKNOWN.name();
		return LoadStatus.valueOf(loadStatusName);
	}

	public static String getActionPrefix()
	{
		return action_prefix;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast with no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		// Replaces the loader field, so onDestroy later sees this save loader; that is why
		// onDestroy skips cancelling while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try
		{
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void setStatus(final LoadStatus status)
	{
		// The field must be set before any broadcast, because broadcastError and the not-loaded
		// broadcast read it for the STATUS extra.
		this.status = status;
		persistStatus(PM_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intentToFire = new Intent();
		intentToFire.setAction(PLAYLIST_SAVED);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intentToFire);
	}

	private void persistStatus(final String key, final LoadStatus status)
	{
		SharedPreferences pref = getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editPref = pref.edit();
			if (editPref != null) {
				editPref.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editPref.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intentToFire = new Intent();
		intentToFire.setAction(ERROR);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra(STATUS, status.name());
		if (filename != null) intentToFire.putExtra(FILENAME, filename);
		if (playlistId != null) intentToFire.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentToFire);
	}

	/**
	 * Returned reference may change during expansion.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand job may also
		// save its result.
		return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		LoadStatus loadStatus = readStatus(contextWrapper);
		return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled unless a save is under way, so a save in
		// progress is not cut off; a pending or running expander is always cancelled.
		if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// The framework may deliver a null intent, which is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME);
			// When the extra is absent the playlist may be at most one day old (86400000 ms).
			final long maxAgeMS = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Cancellation is checked after the load returns, so even a loaded playlist is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent intentToFire = new Intent();
				intentToFire.setAction(PLAYLIST_LOADED);
				intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is set before the broadcast, so receivers calling
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;
				intentToFire.putExtra(FILENAME, filename);
				intentToFire.putExtra(PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intentToFire);
			}
			else
			{
				Intent intentToFire = new Intent();
				intentToFire.setAction(PLAYLIST_NOT_LOADED);
				intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
				// loader failed or was cancelled without setting a status.
				intentToFire.putExtra(STATUS, status.name());
				intentToFire.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intentToFire);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			// A local copy keeps the whole job on one playlist even if the static field is
			// replaced meanwhile.
			Playlist currentPlaylistState = currentPlaylist;
			if (currentPlaylistState != null) {
				String playlistId = currentPlaylistState.id;
				// A missing resource id extra becomes 0, and getStringArray throws
				// Resources.NotFoundException for id 0.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				boolean saveAfter = false;
				// A null filename passes this test, so saveAfter can be true; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistState.id);
					return;
				}
				else
				{
					Resources r = getResources();
					if (r != null)
					{
						expander = new Playlist.PlaylistExpander(currentPlaylistState.id, currentPlaylistState.title);
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						// Copies the current playlist's metadata so the expanded playlist keeps
						// it.
						expander.description = currentPlaylistState.description;
						expander.category = currentPlaylistState.category;
						expander.author = currentPlaylistState.author;
						expander.image = currentPlaylistState.image;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation during expansion is checked only after expand returns, and it wins
				// over a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService is told first, then the static field is updated and the
					// broadcast sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent intentToFire = new Intent();
					intentToFire.setAction(PLAYLIST_EXPANDED);
					intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					intentToFire.putExtra(PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(intentToFire);
					// Saving happens after the EXPANDED broadcast, so listeners get that first and
					// then PLAYLIST_SAVED or ERROR.
					if (saveAfter) savePlaylist(newPlaylist, filename);
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (SAVE.equals(action)) {
			// savePlaylist sets SAVING again after its own argument checks.
			setStatus(LoadStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			return;
		} else if (CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// by one and would only reach it after the current job ends.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service also triggers onDestroy, which repeats the cancel checks on
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
