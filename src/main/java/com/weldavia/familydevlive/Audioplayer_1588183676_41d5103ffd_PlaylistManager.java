/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * status field, which the broadcasts read, and in private shared preferences, which readStatus and
 * its helpers read from other components. The static currentPlaylist links the actions: a
 * successful load or expand sets it, and expand and save read it, so they need a load or
 * setCurrentPlaylist first. Cancel intents are caught in onStartCommand on the main thread and set
 * flags that the worker checks after each long step.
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

public class Audioplayer_1588183676_41d5103ffd_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXTRA_FILENAME = "com.weldavia.familydevlive.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID = "com.weldavia.familydevlive.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_EXTRA_STATUS = "com.weldavia.familydevlive.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.weldavia.familydevlive.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldavia.familydevlive.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldavia.familydevlive.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day: 24 * 60 * 60 * 1000 ms, used when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is the hand-off point between a load or
     * expand and a later expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588183676_41d5103ffd_PlaylistManager() {
        super("Audioplayer_1588183676_41d5103ffd_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.weldavia.familydevlive.Audioplayer_1588183676_41d5103ffd.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise valueOf turns the
     * stored name back into the enum, which works because storeStatus only writes PlaylistStatus
     * names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(PREF_NAME_STATUS)) {
            return result;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so a file loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588183676_41d5103ffd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingState.
     */
    static boolean isLoadingState(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingState(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending save is left alone, because status is SAVING for its whole run; any
        // other file operation and any expander are cancelled as the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; a value of 0 or less turns the
                // age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // broadcastError leaves the filename extra out when filename is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns and overrides whatever status
                // it set, including FRESH, so no loaded broadcast goes out after a cancel.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the file reported failure or cancellation without
                    // throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = inputPlaylist.id;
                boolean postSave = false;
                // Each id defaults to 0, which names no resource, so getStringArray below throws
                // Resources.NotFoundException unless the caller supplies all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false; with the save
                // flag set, savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    postSave = true;
                }
                Playlist resultPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        resultPlaylist = null;
                    } else {
                        // The expander starts from the input playlist's id, title and its four
                        // track arrays, assigned by reference, and expand combines them with the
                        // four resource arrays before build produces the result.
                        this.playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (this.playlistExpander == null) {
                            resultPlaylist = null;
                        } else {
                            String[] fileNamesRes = resources.getStringArray(filesResId);
                            String[] titlesRes = resources.getStringArray(titlesResId);
                            String[] descrRes = resources.getStringArray(descrResId);
                            String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.fileNames = inputPlaylist.fileNames;
                            this.playlistExpander.titles = inputPlaylist.titles;
                            this.playlistExpander.descriptions = inputPlaylist.descriptions;
                            this.playlistExpander.trackTypes = inputPlaylist.trackTypes;
                            resultPlaylist = this.playlistExpander.expand(fileNamesRes, titlesRes, descrRes, trackTypesRes).build();
                        }
                    }
                }
                // A cancel that arrived during expand wins even when a result was built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the result; the next call makes it currentPlaylist too.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    broadcastPlaylistExpanded(resultPlaylist);
                    // savePlaylist moves the status on through SAVING to SAVED or ERROR_SAVING, so
                    // a chained save ends with a save status, not EXPANDED.
                    if (postSave) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if none was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker instead of waiting behind it. The cancel intent is
        // still passed to super and queued, where onHandleIntent ignores it, and stopSelf leads to
        // onDestroy, which cancels pending work once more.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled()) {
                    return playlist;
                }
                if (this.playlistFile.isFailed()) {
                    return playlist;
                }
                long millisecondsElapsed = now - this.playlistFile.timestamp;
                // Example: with maxAgeMillisecs 86400000 and a file written 25 hours ago, elapsed
                // is 90000000, above the limit, so the file is STALE and null is returned. A
                // timestamp in the future gives a negative elapsed value and is also treated as
                // stale.
                if (maxAgeMillisecs > 0 && (millisecondsElapsed < 0 || millisecondsElapsed > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts; currentPlaylist is set
                // only later in broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both the playlist and a non-empty filename are required; failure is broadcast with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load-time playlistFile, so a cancel during the save marks this one;
        // onDestroy skips it while status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Field and preferences are updated together so that broadcasts and readStatus agree on the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_NAME_STATUS, status);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the next step on
                // this worker thread runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so any receiver that calls getCurrentPlaylist gets the playlist this
        // broadcast announces.
        setCurrentPlaylist(playlist);
        playlistLoadedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_STATUS, this.status.name());
        playlistNotLoadedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for a load: the expanded playlist becomes current before the broadcast
        // goes out.
        setCurrentPlaylist(newPlaylist);
        playlistExpandedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, newPlaylist.id);
        this.broadcastManager.sendBroadcast(playlistExpandedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when known, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(BROADCAST_PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
