/*
 * Checks a start of AudioplayerActivity after a playlist was saved, and the grid's column count on
 * a phone and on a wide screen. start clears the current playlist, binds the cache service, builds
 * the activity and runs the services it started, then returns the track list.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** What the player screen lists on a later start, and how its grid fits the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {
    private AudioCacheService cacheService;
    private ActivityController<AudioplayerActivity> controller;

    private RecyclerView start() throws Exception {
        // With no current playlist, tracks can only come from the saved file or from the bundled
        // resources.
        Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(null);
        cacheService = Host.bindCacheService();
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        Host.runStartedServices();
        return controller.get().findViewById(R.id.tracks);
    }

    @After
    public void stop() {
        controller.destroy();
        cacheService.onDestroy();
    }

    @Test
    public void laterStartListsTheSavedPlaylist() throws Exception {
        Playlist saved = new Playlist(AudioplayerActivity.PLAYLIST_FILENAME, "Saved");
        saved.fileNames = new String[] {"http://h/saved.mp3"};
        saved.titles = new String[] {"Saved Track"};
        saved.descriptions = new String[] {""};
        saved.trackTypes = new String[] {"audio/mpeg"};
        Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(saved);
        // The save runs through the player's own playlist manager into PLAYLIST_FILENAME, the file
        // the next start reads.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), Audioplayer_1588183495_9575d56444_PlaylistManager.class)
                .setAction(Audioplayer_1588183495_9575d56444_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_FILENAME, AudioplayerActivity.PLAYLIST_FILENAME));
        Host.runStartedServices();

        RecyclerView list = start();
        // Only the saved track is listed, not the bundled ones.
        assertEquals(1, list.getChildCount());
        assertEquals("Saved Track", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void phoneGridKeepsItsColumns() throws Exception {
        // The default configuration is a phone-sized screen, where the span count stays at
        // MIN_COLUMNS.
        assertEquals(AudioplayerActivity.MIN_COLUMNS, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h600dp")
    public void wideGridColumnsFollowItsWidth() throws Exception {
        // 1200 px wide; columns closest to 600 px / 2 = 300 px each
        RecyclerView list = start();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the list runs its layout again; the column count must stay at
        // 4.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
