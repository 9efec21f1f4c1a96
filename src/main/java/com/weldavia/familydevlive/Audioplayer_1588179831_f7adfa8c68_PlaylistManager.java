/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can poll it through the static
 * getters. The static currentPlaylist is the hand-off point: the load and expand broadcasts set
 * it, and EXPAND and SAVE read it as their input. Cancellation arrives through onStartCommand on
 * the main thread, sets flags on the loader and expander, and the worker checks those flags once
 * the blocking call returns.
 */
package com.weldavia.familydevlive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588179831_f7adfa8c68_PlaylistManager extends IntentService {

	/**
	 * Serves as the shared-preferences file name and as the prefix for every action, broadcast and
	 * key name.
	 */
	private static final String PACKAGE_NAME = "com.weldavia.familydevlive.Audioplayer_1588179831_f7adfa8c68.PlaylistManager",

	ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	private static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED",
	PLAYLIST_LOADED_BROADCAST = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED",
	PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED",
	PLAYLIST_EXPANDED_BROADCAST = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED",
	ERROR_BROADCAST = PACKAGE_NAME + ".broadcast.ERROR";
	private static final String KEY_PREFIX = PACKAGE_NAME + '.';
	// extras use a prefix without the generated part of the package name
	private static final String EXTRA_PREFIX = "com.weldavia.familydevlive.PlaylistManager.",
	FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
	SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
	STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day, 24 * 60 * 60 * 1000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


	/**
	 * Static, so it is shared by every instance of this service and by the callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last persisted status; the broadcast methods read it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy write these from the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for this service instance, so any later intent handled by the same
	 * instance follows its cancelled branch.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588179831_f7adfa8c68_PlaylistManager() {
		super(Audioplayer_1588179831_f7adfa8c68_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so any readable file counts as
	 * fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588179831_f7adfa8c68_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the preferences rather than the field, so it works without a live service instance;
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expand that is already running on the worker. The intent is still passed to super and
		// later arrives at onHandleIntent, which does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the blocking load, so isLoadingOrExpanding reports true while
				// it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any of the three sources outweighs the load result,
					// including one that succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The STATUS extra carries the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot keeps the input fixed even if currentPlaylist is replaced while
				// the expansion runs.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					Playlist playlist = null;
					String playlistId = inputPlaylist.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A missing filename still passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean isSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the input's id and title, and the other
								// metadata is copied over before the four resource arrays are
								// expanded in parallel.
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
								if (expander != null)
								{
									final String[]
									files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = inputPlaylist.description;
									expander.artwork = inputPlaylist.artwork;
									expander.category = inputPlaylist.category;
									expander.language = inputPlaylist.language;
									playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
								}
							}
						}
					}
					// A cancellation during expand wins over any playlist that build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below then sets
						// currentPlaylist to it before any save.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (isSave) {
							// savePlaylist overwrites the EXPANDED status with SAVING and then
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onStartCommand can mark the file operation cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path, which is reached only on invalid arguments
				// or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		try {
			// Taken before the load, so the time spent reading is not counted toward the file's
			// age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long lastModified = loader.timestamp;
				long ageMillisecs = currentTimeMillis - lastModified;
				// Example: with a max age of 86400000 and a timestamp 3600000 ms old, the age is
				// within range and the load is FRESH. A timestamp in the future gives a negative
				// age, which counts as STALE whenever a max age is set.
				if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on this worker thread, so the status is stored before the
		// broadcast that follows.
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the loaded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes its value from the status field, which loadPlaylist has just set.
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so the save that follows and any receiver both use the expanded
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		// FILENAME and PLAYLIST_ID are present only when known, so receivers must allow either one
		// to be missing.
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
