/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every status change is also stored in shared
 * preferences, so other components can query it through the static readStatus helpers. Cancel
 * intents are caught in onStartCommand on the main thread, so they can flag the running load or
 * expansion while onHandleIntent is still busy. The static currentPlaylist links the steps: load
 * and expand broadcasts set it, and save and expand read it. An expand or save therefore needs a
 * prior successful load, expansion or setCurrentPlaylist call.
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

public class Audioplayer_1588181663_424548ba19_PlaylistManager extends IntentService {
    /**
     * The same prefix also names the shared preferences file (PLAYLIST_STATUS_PREFS), and
     * getActionPrefix returns it with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.weldavia.familydevlive.Audioplayer_1588181663_424548ba19.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extras use a different prefix from the actions; broadcast receivers read FILENAME,
     * PLAYLIST_ID and STATUS under these same keys.
     */
    private static final String PARAM_FILENAME = "com.weldavia.familydevlive.PlaylistManager.extra.FILENAME";
    private static final String PARAM_PLAYLIST_ID = "com.weldavia.familydevlive.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = "com.weldavia.familydevlive.PlaylistManager.extra.STATUS";
    private static final String PARAM_FILES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.weldavia.familydevlive.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.weldavia.familydevlive.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is missing, onHandleIntent uses 86400000 ms (24 hours); createLoadIntent
     * always passes 0.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = "com.weldavia.familydevlive.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_ACTION_PREFIX = "com.weldavia.familydevlive.Audioplayer_1588181663_424548ba19.PlaylistManager.broadcast";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    private static final String PLAYLIST_STATUS_PREFS = ACTION_PREFIX;
    private static final String PLAYLIST_STATUS_PREFS_KEY_STATUS = "STATUS";
    /**
     * readStatus returns this when the preferences hold no STATUS key.
     */
    private static PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Being static, it is shared by every instance of the service and by the static accessors, and
     * setCurrentPlaylist can also replace it.
     */
    private static Playlist currentPlaylist;  //playlist last loaded or expanded
    private volatile PlaylistStatus status;    //status of the last playlist load, save or expand
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the file object of the current load or save, so onStartCommand and onDestroy can mark
     * it cancelled from the main thread; volatile makes those writes visible across threads.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled; //true once a cancel request has been received

    public Audioplayer_1588181663_424548ba19_PlaylistManager() {
        super("Audioplayer_1588181663_424548ba19_PlaylistManager");
        // Only the in-memory field is set here; preferences are not written until the first
        // setStatus, so readStatus may still return a value stored earlier.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588181663_424548ba19_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // Zero makes the maxAgeMillisecs > 0 test in loadPlaylist fail, so the age check is
        // skipped.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L); //load regardless of age
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //cancel a pending load (but not a save) and a pending expansion before destroying the service
    @Override
    public void onDestroy() {
        // The status check is needed because playlistStore is reused for saves; while SAVING, the
        // field holds the save's file object, and it is left unmarked.
        if( status != PlaylistStatus.SAVING && playlistStore != null ) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if( playlistExpander != null ) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent; in that case nothing is done.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name is reported as ERROR_LOADING; an empty name is still put in
                // the broadcast, since broadcastError skips only null.
                if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets the status itself and returns a playlist only in the FRESH
                    // case; every other outcome yields null.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    //broadcast the result unless loading was cancelled
                    if( !cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null playlist means stale, missing or failed, and the not-loaded
                        // broadcast carries whatever status name loadPlaylist left.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                // The playlist comes from currentPlaylist, not from the intent; if nothing was
                // loaded it is null and savePlaylist reports ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying to a local keeps the source fixed for this expansion even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist == null) {
                    //there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String currentPlaylistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0, which is passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Example: filename "" gives false; "a.pl" with the extra true gives true;
                    // null with the extra true also gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is checked once, before work starts; later cancels reach
                    // the expander through playlistExpander.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigning the field before expanding lets onStartCommand and
                            // onDestroy cancel this expander while expand runs; metadata is copied
                            // from the source playlist.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylistId, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.copyright = sourcePlaylist.copyright;

                                // The four resource arrays are passed side by side to expand, and
                                // build produces the resulting playlist.
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }


                    // Cancellation is tested before the playlist result, so a cancelled expander
                    // is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if( playlistExpander != null && playlistExpander.isCancelled() ) {
                        //expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored before anyone is told. The audio service receives
                        // the expanded playlist, and broadcastPlaylistExpanded makes it current.
                        setStatus(PlaylistStatus.EXPANDED);
                        //notify the audio service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if(saveAfterExpanding) {
                            // The save runs in the same handling step, so its SAVING and then
                            // SAVED or ERROR_SAVING status replaces EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            }
            else if( ACTION_CANCEL.equals(action) ) {
                //nothing to do
            }
        }
    }

    //cancel requests are handled here, so that they don't wait behind the running task
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the intent is queued for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so later load and expand requests handled
                // by this instance see it as set.
                cancelled = true;
                if( playlistStore != null ) {
                    playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // stopSelf with no id asks for the service to stop, which leads to onDestroy once
                // the queue is done.
                stopSelf();
            }
        }

        // The cancel intent is still queued by super, and the ACTION_CANCEL branch of
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //loads the playlist from the given file
    //if maxAgeMillisecs <= 0, loads the file regardless of age, if > 0, loads it only if it's newer than this age(ms)
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The field is replaced so that cancel requests act on this load's file object.
        playlistStore = new Playlist.PlaylistFile();
        if( playlistStore != null ) {
            try {
                // The time is taken before the file is read, so the read time does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                //if cancelled or failed, return without a playlist
                if( playlistStore.isCancelled() || playlistStore.isFailed() ) {
                    return playlist;
                }
                //a negative age (clock set before the file date) also counts as stale
                long age = now - playlistStore.timestamp;

                // Example: maxAge 86400000, timestamp 90000000 ms before now gives age 90000000,
                // which is greater than maxAge, so STALE is set and null is returned.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    //notify the audio service that we have a new playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                //file doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist;
    }

    //saves the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING report
        // below.
        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore means onDestroy sees the save's file object and, because
            // status is SAVING, leaves it alone.
            playlistStore = new Playlist.PlaylistFile(playlist);

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report at the end; only an IOException or bad
                // input reaches it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // this playlist.
            currentPlaylist = playlist;
            intent.putExtra(PARAM_FILENAME, filename);
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is never null, because the constructor sets it to UNKNOWN and setStatus is only
        // ever given enum constants.
        intent.putExtra(PARAM_STATUS, status.name());
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if( filename != null ) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if( playlistId != null ) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the volatile field and the stored preference in step, so in-process checks and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_STATUS_PREFS_KEY_STATUS, status);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains(PLAYLIST_STATUS_PREFS_KEY_STATUS) ) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_KEY_STATUS, DEFAULT_PLAYLIST_STATUS.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Expanding counts as loading here, so this returns true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status comes from preferences, so this reflects the last stored status, which may be
     * left from an earlier run.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
