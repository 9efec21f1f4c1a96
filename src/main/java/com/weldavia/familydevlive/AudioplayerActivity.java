/*
 * Drives the player screen. onCreate sets up the track grid, listens for playlist broadcasts, asks
 * the playlist manager to load the saved playlist and binds the cache service. A tap runs
 * AudioLookup, whose callback leads to onAudioResolved: it either requests a download and shows
 * the playlist text, or reads the cached file's tag on a worker thread. Subclasses override the
 * four new* factories and trackInfoText to change what is shown, while the flow stays here. Dialog
 * 3 is the loading spinner and dialog 2 shows the track info.
 */
package com.weldavia.familydevlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. Tapping a track shows what its
 * cached file's tag says of it, or starts its download into the cache.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Names the playlist file that is loaded at start and written after the bundled tracks are
     * expanded.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Made the cache service's current file once the service binds.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /** Columns of the track grid on a phone; on a wide screen the grid's width decides. */
    static final int MIN_COLUMNS = 2;

    String pendingFilename;
    /**
     * The info* fields are the raw values for the track info text. The callbacks overwrite them
     * and then call applyTrackInfo.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    boolean trackInfoVisible;
    /** The text of the track info dialog (2), made by applyTrackInfo. */
    CharSequence trackInfo = "";
    /**
     * Kept so refreshTrackInfo can change the message of the dialog onCreateDialog built, since
     * showDialog reuses that dialog.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Set and cleared by cacheConnection. It is null until the service binds, so lookups and
     * downloads must allow for null.
     */
    CacheOperations cache;
    /**
     * Only showPlaylist replaces these rows, and it calls notifyDataSetChanged afterwards.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty subclass. The track layout's
            // root must be a TextView, because onBindViewHolder casts itemView to one.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Recycled holders show new positions, so each bind sets a fresh listener that
            // captures the item bound now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackSelected(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /**
     * A playlist loaded or expanded is shown. When none could be loaded, the bundled tracks are
     * expanded into a new playlist, which is saved for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED makes a new playlist current and asks the manager to expand the resource
            // arrays into it and save it. Any LOADED or EXPANDED broadcast takes the else branch.
            if (Audioplayer_1588183495_9575d56444_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1588183495_9575d56444_PlaylistManager.ACTION_EXPAND, null,
                        AudioplayerActivity.this, Audioplayer_1588183495_9575d56444_PlaylistManager.class)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.track_files)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.track_types)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                showPlaylist(Audioplayer_1588183495_9575d56444_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked, so binding to any other service through this connection would
            // throw ClassCastException.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.setCurrent(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the service is lost unexpectedly. Later taps then
            // look up with no cache, and every track reads as not cached.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1588183495_9575d56444_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1588183495_9575d56444_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1588183495_9575d56444_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so the result broadcast can't
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588183495_9575d56444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE starts the service if needed. Taps made before onServiceConnected look
        // up with a null cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registerReceiver and bindService, so neither keeps a reference to the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Assumes titles and descriptions are at least as long as fileNames. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    void showPlaylist(Playlist playlist) {
        tracks.clear();
        for (int i = 0; i < playlist.fileNames.length; i++) {
            tracks.add(new AudioItem(playlist.titles[i], playlist.fileNames[i], playlist.descriptions[i]));
        }
        adapter.notifyDataSetChanged();
    }

    void onTrackSelected(AudioItem item) {
        // The spinner stays up until one of the info callbacks or runnables calls removeDialog(3).
        showDialog(3);	// loading dialog
        new AudioLookup(cache).lookup(item, newLoadCallback(item));
    }

    /**
     * A cached track's tag is read off the main thread and handed to the track info callback; a
     * track not cached is downloaded into the cache and shown with what the playlist says of it.
     */
    void onAudioResolved(AudioItem item, final LookupResult result) {
        // A null path is AudioLookup's miss. The download is requested only while the service is
        // bound, but the playlist text is shown either way.
        if (result.path == null) {
            if (cache != null) {
                cache.download(item.location);
            }
            runOnUiThread(newDefaultTrackInfoRunnable(item));
            return;
        }
        // Both objects are made on the calling thread, and the worker reaches them only through
        // runOnUiThread.
        final TrackInfoCallback callback = newTrackInfoCallback(item);
        final Runnable failure = newUnableToGetTrackInfoRunnable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The tag is read off the main thread. Both outcomes are posted back, because
                    // the dialogs and fields belong to the UI thread.
                    final TrackInfo info = TrackInfo.read(result.path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(failure);
                }
            }
        }).start();
    }

    AudioLookup.LoadCallback newLoadCallback(AudioItem item) {
        return new AudioItemLoadCallback(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    Runnable newDefaultTrackInfoRunnable(AudioItem item) {
        return new DefaultTrackInfoRunnable(this, item);
    }

    Runnable newUnableToGetTrackInfoRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    /** The track info fields this screen shows, as the dialog's text. */
    CharSequence trackInfoText() {
        // Fills six format arguments in this order. Subclasses swap in their own format string and
        // fields.
        return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    /**
     * Resets the fields and trackInfoVisible but leaves any dialog alone, so refreshTrackInfo is
     * needed to blank a dialog that is open.
     */
    void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoLocation = "";
        trackInfo = "";
        trackInfoVisible = false;
    }

    /**
     * Takes a snapshot of the text. Later field writes don't appear until this runs again.
     */
    void applyTrackInfo() {
        trackInfo = trackInfoText();
    }

    /** Puts the track info text into the dialog if it was made already. */
    void refreshTrackInfo() {
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfo);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // removeDialog(3) discards this dialog each time, so every tap builds a new
        // ProgressDialog.
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading));
            return loading;
        }
        if (id == 2) {
            // Takes trackInfo as it is at first show. onPrepareDialog updates the message on every
            // later showDialog(2).
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every showDialog(2) passes here, so the dialog shows the text from the latest
        // applyTrackInfo.
        if (id == 2) {
            refreshTrackInfo();
        }
    }
}
