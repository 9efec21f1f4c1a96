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

/**
 * A service that loads, expands and saves playlists in the background.
 */
public class Audioplayer_1588183495_9575d56444_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the single worker thread; a cancel set on one side must be seen by the other.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, never back to false, so once a cancel arrives every later LOAD, and
     * every later EXPAND that has a current playlist, handled by this same instance is reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * LocalBroadcastManager delivers only to receivers registered in this process. It is assigned
     * in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance between intents and is shared with
     * callers of getCurrentPlaylist and setCurrentPlaylist. Here it is replaced only after a load
     * or expand that produced a playlist and was not cancelled.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_BASE =
            "com.weldavia.familydevlive.Audioplayer_1588183495_9575d56444.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these constants rather than building keys from ACTION_BASE or getActionPrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.weldavia.familydevlive.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.weldavia.familydevlive.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RESOURCE_ID =
            "com.weldavia.familydevlive.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RESOURCE_ID =
            "com.weldavia.familydevlive.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.weldavia.familydevlive.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.weldavia.familydevlive.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.weldavia.familydevlive.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.weldavia.familydevlive.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.weldavia.familydevlive.PlaylistManager.extra.STATUS";

    /**
     * The status is kept in these preferences, not only in the field, so readStatus, isExpanding,
     * isLoadingOrExpanding and isSavingOrExpanding can report it after the service has stopped.
     */
    public static final String SHARED_PREFS_NAME =
            "com.weldavia.familydevlive.Audioplayer_1588183495_9575d56444.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    public static final String BROADCAST_BASE =
            "com.weldavia.familydevlive.Audioplayer_1588183495_9575d56444.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Returns an intent with the ACTION_LOAD action,
     * EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS extras.
     *
     * Does not start the service.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create intent
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588183495_9575d56444_PlaylistManager.class);

        // Add extra
        intent.putExtra(EXTRA_FILENAME, filename);

        // Add extra: max age of saved file in milliseconds, 0 means the file never goes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // EXTRA_MAX_AGE_MILLISECS is always present here, so the one-day default in onHandleIntent
        // applies only to LOAD intents built without this method.
        return intent;
    }

    /**
     * Returns the action prefix for use with Intents
     *
     * @return The action prefix
     */
    public static String getActionPrefix() {
        // Callers append suffixes such as "action.LOAD" to this, which gives the same strings as
        // the ACTION_ constants.
        return ACTION_BASE;
    }

    /**
     * Gets a reference to the current Playlist.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist to the playlist provided.
     *
     * @param p The new current playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Loads the playlist with the filename provided. If maxAgeInMilliseconds > 0 and the file
     * containing the playlist is older than maxAgeInMilliseconds, no playlist is returned and the
     * status is set to STALE.
     *
     * @param filename The file to load the playlist from
     * @param maxAgeInMilliseconds The maximum age of the file, or 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Returns null when the file is stale, missing, unreadable, cancelled or reported failed.
        // The last two set no status here, so the status stays as the caller left it.
        Playlist loadedPlaylist = null;

        // Create the PlaylistFile
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            // now is read before load so reading time does not add to the age. A timestamp later
            // than now gives a negative age, which counts as stale whenever a limit is set.
            // Example: with a limit of 86400000 ms, a file stamped 90000000 ms before now is
            // STALE, one stamped 3600000 ms before is FRESH.
            try {
                // The time before loading, used to check the age of the data
                long now = System.currentTimeMillis();

                // Instruct PlaylistFile to read the playlist from a file
                playlistFile.load(
                        // The context containing the file
                        this,
                        // The filename
                        filename);

                // If loading from file was not interrupted
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Check age of data
                    long age = now - playlistFile.timestamp;

                    // If maxAge is greater than zero, but age is outside the limit
                    if ((maxAgeInMilliseconds > 0) && ((age < 0) || (age > maxAgeInMilliseconds))) {
                        // The saved playlist is older than maxAgeInMilliseconds
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The saved playlist is not older than maxAgeInMilliseconds
                        loadedPlaylist = playlistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one or a missing file would report ERROR_LOADING
                // instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * The name passed to IntentService names its worker thread; intents are handled one at a time
     * on that thread in arrival order.
     */
    public Audioplayer_1588183495_9575d56444_PlaylistManager() {
        super("Audioplayer_1588183495_9575d56444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize a broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside onHandleIntent; the
     * cancelled states set here are how a running load or expand learns to stop. A file being
     * saved is left alone because status is SAVING then.
     */
    @Override
    public void onDestroy() {
        // Set the playlistFile to cancelled if it is not null
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // We don't want to cancel saving
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Cancel the playlistExpander if it is not null
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        // Call the super implementation of onDestroy
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled. stopSelf() without a start id ends
     * the service, and intents still waiting in the queue are not handled after that.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) { // A request to cancel loading or expanding
                // Mark the operation as cancelled
                cancelled = true;

                // Set the playlistFile to cancelled
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                // Set the playlistExpander to cancelled
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the PlaylistManager
                stopSelf();
            }
        }

        // The intent, CANCEL included, is still passed on to be queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted before anything else so isLoadingOrExpanding reports true for
            // the whole load, and it stays stored if the process ends partway.
            if (ACTION_LOAD.equals(action)) { // A request to load the playlist from a filename
                final String filename;
                // The default 86400000 ms is 24 × 60 × 60 × 1000, one day; a value of 0 or less
                // disables the age check.
                final long maxAge;

                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load from
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age of the data in the file after which it should be considered stale,
                // defaulting to one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // If we were supplied with a valid filename
                if (filename != null && !"".equals(filename)) {
                    // After loading, any cancel discards the result: the flag set by
                    // onStartCommand, a cancelled file, or a cancelled expander left by an earlier
                    // EXPAND on this instance. Otherwise a null result is reported as NOT_LOADED
                    // with the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the file reported failure.
                    Playlist loadedPlaylist = null;

                    // Load the playlist
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // If the operation was not cancelled
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {

                        // If we managed to load the playlist from the file
                        if (loadedPlaylist != null) {

                            // Finished loading the playlist, so set it and broadcast a message
                            if (loadedPlaylist != null) {

                                // Define a broadcast intent
                                Intent broadcastIntent = new Intent();

                                // Set the action for the intent to be BROADCAST_PLAYLIST_LOADED
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                                // Add the category for the intent to be DEFAULT
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the loaded playlist as the current playlist
                                currentPlaylist = loadedPlaylist;

                                // Put the filename as an extra in the intent
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                // Put the id of the loadedPlaylist as an extra in the intent
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                // Broadcast the intent
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Define a broadcast intent
                            Intent broadcastIntent = new Intent();

                            // Set the action for the intent to be BROADCAST_PLAYLIST_NOT_LOADED
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            // Add the category for the intent to be DEFAULT
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Put the status as an extra in the intent
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            // Put the filename as an extra in the intent
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcast the intent
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist, even if it loaded, is not made current on this path.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename reads nothing; broadcastError omits a null filename
                    // but includes an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the resource IDs for the data to be added
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";

                // Get the current playlist
                Playlist currentPlaylist = getCurrentPlaylist();

                // Default to not saving
                boolean saveAfterExpanding = false;

                Playlist expandedPlaylist = null;

                // EXPAND needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it fails with ERROR_EXPANDING and no ids in the broadcast.
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    
                    // All four ids must name string arrays. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, which is not caught in this method.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing (null) one does not;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received skips expanding and is reported with the current
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Create an PlaylistExpander
                                playlistExpander = new Playlist.PlaylistExpander(
                                        // Use the current playlistId
                                        currentPlaylist.id,
                                        // Use the current title
                                        currentPlaylist.title);

                                // If created successfully
                                if (playlistExpander != null) {
                                    // Get files, titles, descriptions and track types arrays
                                    // from resources
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy the remaining playlist details to the expander
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.artwork = currentPlaylist.artwork;
                                    playlistExpander.category = currentPlaylist.category;

                                    // Expand the current playlist with the new arrays
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the PlaylistExpander is not null
                    if (playlistExpander != null) {

                        // If the playlistExpander was cancelled
                        if (playlistExpander.isCancelled()) {
                            // A cancel that lands during expand wins over a finished result: the
                            // expanded playlist is not made current, not broadcast as expanded and
                            // not saved.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    // If we managed to expand the playlist
                    if (expandedPlaylist != null) {
                        // EXPANDED is persisted before the broadcast and any save; a save then
                        // overwrites it with SAVING and then SAVED or ERROR_SAVING. The
                        // class-qualified assignment below is needed because the local
                        // currentPlaylist shadows the static field.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Finished expanding the playlist, so set it and broadcast a message
                        if (expandedPlaylist != null) {

                            // Define a broadcast intent
                            Intent broadcastIntent = new Intent();

                            // Set the action for the intent to be BROADCAST_PLAYLIST_EXPANDED
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            // Add the category for the intent to be DEFAULT
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the expanded playlist as the current playlist
                            Audioplayer_1588183495_9575d56444_PlaylistManager.currentPlaylist = expandedPlaylist;

                            // Put the id of the expandedPlaylist as an extra in the intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcast the intent
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // If instructed to save the expanded playlist
                        if (saveAfterExpanding) {
                            // Save the expanded current playlist to the filename provided
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when expand yielded no playlist or getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) { // A request to save the playlist to a filename
                final String filename;

                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist
                Playlist currentPlaylist = getCurrentPlaylist();

                // Get the filename to save to
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist to the filename provided
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) { // A request to cancel loading or expanding
                // Do nothing here as onStartCommand() already sets cancelled to true
            }
        }
    }

    /**
     * Returns the stored status of the PlaylistManager, or UNKNOWN if no status has been stored yet.
     *
     * @param context The context to read the shared preferences from
     * @return The status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Stored by enum name, so renaming or removing a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException for a value saved under the old name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences;

        // Get a reference to the shared preferences
        preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // If the preferences file contains the PREF_STATUS value
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // Get the status name stored in the preferences
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Indicates whether the stored status of the PlaylistManager is EXPANDING.
     *
     * @param context The context to read the shared preferences from
     * @return true if the PlaylistManager was last expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last stored status, not whether the service is running: if the process
        // ended mid-expand, this stays true until a later status is written.
        boolean result = false;
        final PlaylistStatus status;

        status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Indicates whether the stored status of the PlaylistManager is LOADING or EXPANDING.
     *
     * @param context The context to read the shared preferences from
     * @return true if the PlaylistManager was last loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status;

        status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Indicates whether the stored status of the PlaylistManager is SAVING or EXPANDING.
     *
     * @param context The context to read the shared preferences from
     * @return true if the PlaylistManager was last saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status;

        status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Stores the status in persistent storage that can be obtained when the service is stopped.
     *
     * @param s The status
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        persistStatus(PREF_STATUS, status);
    }

    /**
     * Stores the status name in persistent shared preferences.
     *
     * @param valueName The name of the value to store
     * @param status The status
     */
    private void persistStatus(String valueName, PlaylistStatus status) {
        // commit() writes synchronously on the calling thread, so the status is stored before the
        // next step runs, unlike apply(). A null preferences or editor object leaves the status
        // only in the field.
        final SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // Try to get a reference to the shared preferences
        preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            // Open the edit interface for the shared preferences
            editor = preferences.edit();

            if (editor != null) {
                // Put the status string in the preferences
                editor.putString(valueName, status.name());

                // Commit the edits to the shared preferences
                editor.commit();
            }
        }
    }

    /**
     * Saves the playlist provided under the filename provided.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Requires a non-null playlist and a non-empty filename; otherwise, or on IOException from
        // save, status becomes ERROR_SAVING and an error is broadcast. Other exceptions from save
        // are not caught here.
        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any file object from an earlier load; onDestroy leaves this one running
            // because status is SAVING.
            playlistFile = new Playlist.PlaylistFile(p);

            try {
                // Instruct PlaylistFile to save the playlist to the filename provided
                playlistFile.save(
                        this,

                        // Provide name of file to create
                        filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts a message that the playlist was saved
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message that playlist could not be loaded, expanded or saved
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field as EXTRA_STATUS, so callers set the status before calling
        // this. Filename and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
