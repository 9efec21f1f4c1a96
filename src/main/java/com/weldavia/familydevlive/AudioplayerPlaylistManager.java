/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can tell other components whether
 * work is under way. The last loaded or expanded playlist sits in a static field shared by the
 * process; EXPAND builds from it and SAVE writes it out. A CANCEL intent acts in onStartCommand,
 * before the queue, by flagging the file or expander in use.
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

public class AudioplayerPlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.weldavia.familydevlive.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldavia.familydevlive.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.weldavia.familydevlive.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.weldavia.familydevlive.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldavia.familydevlive.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day (86,400,000 ms), used only when a LOAD intent lacks the max-age extra; newLoadIntent
	 * always sets 0, which turns the staleness check off.
	 */
	private static final long CACHE_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives each intent and service instance in the process; set by a successful
	 * LOAD or EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Max age 0 means the saved file is accepted however old it is.
	 */
	static Intent newLoadIntent(Context parent, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, parent, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Shared prefix of every action and broadcast name here, so receivers can match them.
	 */
	public static String getActionPrefix() {
		return "com.weldavia.familydevlive.Audioplayer_1588181902_8f2d0163e3.PlaylistManager.";
	}

	/**
	 * Reads into a fresh PlaylistFile held in the store field, so a cancel arriving mid-read can
	 * mark it. Returns a playlist only when the read neither failed nor was cancelled and the age
	 * check passes; after a failed or cancelled read the status stays LOADING and null comes back.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		store = new Playlist.PlaylistFile();
		try {
			// Taken before loading so the age counts from when the request started.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			if(! store.isCancelled() && ! store.isFailed()) {
				long age = now - store.timestamp;
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
				// null; a timestamp in the future (negative age) is stale too; maxAge 0 skips the
				// check.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value; the stored text must be a
	 * PlaylistStatus name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1588181902_8f2d0163e3_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a read or write outside SAVING status is
		// marked cancelled.
		if(status != PlaylistStatus.SAVING && null != store) {
			if(store.isReading() || store.isWriting()) {
				store.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if(null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; each branch sets a starting status, does its work, then sends one
	 * success or error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_AGE_MILLISECS);	//twenty four hours
				// A missing or empty filename fails at once with ERROR_LOADING.
				if(null != filename && ! "".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result; it is seen through the service flag, the
					// store, or an expander left from earlier work on this instance.
					if(cancelled || null != store && store.isCancelled() || null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(null != result) {
						if(null != result) {
							final Intent out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_LOADED);
							out.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							out.putExtra(EXTRA_FILENAME, filename);
							out.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(out);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and also LOADING when the
						// read failed without an exception; the status name tells receivers which.
						final Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						out.putExtra(EXTRA_STATUS, status.name());
						out.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(out);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist result = null;
				// EXPAND works from the playlist already in memory; without one it reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist current = loadedPlaylist;
				String id = null;
				if(null != current) {
					id = current.id;
					// The four extras must name string-array resources of files, titles,
					// descriptions and track types, which are passed together to expand.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int labelsRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only if the flag is set and the filename is not empty; a null
					// filename with the flag set reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						final Resources res = getResources();
						if(null != res) {
							// Kept in the field before expand runs so CANCEL or onDestroy can stop
							// it mid-way.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if(null != expander) {
								String[] files = res.getStringArray(filesRes);
								String[] labels = res.getStringArray(labelsRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] types = res.getStringArray(typesRes);
								expander.description = current.description;
								expander.author = current.author;
								expander.genre = current.genre;
								expander.artwork = current.artwork;
								result = expander.expand(files, labels, descriptions, types).build();
							}
						}
					}
					// A cancel during expand beats a built result and leaves loadedPlaylist
					// unchanged.
					if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if(null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if(null != result) {
							final Intent out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_EXPANDED);
							out.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded tracks.
							loadedPlaylist = result;
							out.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(out);
						}
						if(saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds when this intent is handled, possibly
				// the result of an earlier EXPAND.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				//do nothing
			}
		}
	}

	/**
	 * Null or empty input, or an IOException, ends in ERROR_SAVING and an error broadcast; success
	 * returns early after the SAVED broadcast. The PlaylistFile goes in the store field so
	 * onStartCommand can flag it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null != playlist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change is persisted so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if(null != edit) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step
				// broadcasts.
				edit.commit();
			}
		}
	}

	/**
	 * The error carries the current status name so receivers can tell which step failed; filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String id) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if(null != filename) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != id) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(error);
	}

	private void broadcastSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queue, which lets CANCEL reach
	 * work the worker thread is busy with. The intent is still passed on, so CANCEL is later
	 * queued and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != store) {
					store.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they answer from any component without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the shared playlist that EXPAND builds from and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.loadedPlaylist = playlist;
	}

}
