/*
 * Runs the same scenarios against five playlist manager classes, each an IntentService with static
 * state, driven by intents named from a per-version prefix. The parameters give each version's
 * action prefix and the names of its static status queries, which differ between versions; call
 * finds and invokes those statics by reflection. handle builds a fresh service for one intent,
 * runs it on the test thread, destroys it and idles the main looper. The broadcasts it sent are
 * therefore already in the captured lists when handle returns.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The five playlist manager versions, each driven by intents as the app drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share one prefix for every version, while actions and broadcasts use the version's
     * own prefix.
     */
    private static final String EXTRA = "com.weldavia.familydevlive.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Columns: manager class, version used in action names, status query, loading query,
        // saving query.
        return Arrays.asList(new Object[][] {
                {"AudioplayerPlaylistManager", "Audioplayer_1588181902_8f2d0163e3", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1588179831_f7adfa8c68_PlaylistManager", "Audioplayer_1588179831_f7adfa8c68", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1588181663_424548ba19_PlaylistManager", "Audioplayer_1588181663_424548ba19", "readStatus", "isLoading", "isSavingOrExpanding"},
                {"Audioplayer_1588183495_9575d56444_PlaylistManager", "Audioplayer_1588183495_9575d56444", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1588183676_41d5103ffd_PlaylistManager", "Audioplayer_1588183676_41d5103ffd", "readStatus", "isLoadingState", "isSavingState"},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> type;
    private final String prefix;
    private final String statusQuery;
    private final String loadingQuery;
    private final String savingQuery;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String className, String version, String statusQuery, String loadingQuery, String savingQuery)
            throws ClassNotFoundException {
        this.type = (Class<? extends IntentService>) Class.forName("com.weldavia.familydevlive." + className);
        this.prefix = "com.weldavia.familydevlive." + version + ".PlaylistManager.";
        this.statusQuery = statusQuery;
        this.loadingQuery = loadingQuery;
        this.savingQuery = savingQuery;
    }

    private Intent request(String action, String filename) {
        // Each request carries a FILENAME extra; a null filename is passed as is, as CANCEL
        // requests do.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", filename);
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        Host.idle();
    }

    private Object call(String name, Object argument) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // The first declared method with the name is made accessible and invoked as a
                // static. A method with no parameters ignores argument, so each queried name
                // should be declared only once.
                return method.getParameterCount() == 0 ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(statusQuery, app);
    }

    /**
     * Titles, descriptions and track types are copies of the file names, so every array has the
     * same length.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.description = "About " + id;
        playlist.fileNames = files;
        playlist.titles = files.clone();
        playlist.descriptions = files.clone();
        playlist.trackTypes = files.clone();
        return playlist;
    }

    private String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        List<Intent> got = Host.capture(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Playlist saved = playlist("p1", "http://h/one.mp3", "http://h/two.mp3");
        call("setCurrentPlaylist", saved);
        handle(request("SAVE", "list"));
        // Only the SAVE has run yet, so the status is SAVED; the LOAD below then turns it into
        // FRESH.
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first shows that the loaded one comes from the file.
        call("setCurrentPlaylist", null);
        handle(request("LOAD", "list"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", got.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", got.get(1).getAction());
        assertEquals("p1", got.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist", null);
        assertEquals("Title p1", loaded.title);
        assertEquals("About p1", loaded.description);
        assertArrayEquals(saved.fileNames, loaded.fileNames);
        assertArrayEquals(saved.titles, loaded.titles);
        // A load also hands the playlist to AudioService.playlist, the very same object.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndUnnamedFilesDoNotLoad() throws Exception {
        call("setCurrentPlaylist", playlist("p2", "http://h/a.mp3"));
        handle(request("SAVE", "old"));
        // Backdates the saved file by two days (2 × 86400000 ms).
        assertTrue(app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Capturing starts here, so the SAVE above does not count.
        List<Intent> got = Host.capture(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");

        // With no MAX_AGE_MILLISECS the two-day-old file is reported STALE. With a three-day limit
        // the next load succeeds and sends PLAYLIST_LOADED, which is not captured, so five
        // requests give four broadcasts.
        handle(request("LOAD", "old"));
        handle(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * 86400000L));
        // A missing file gives NOT_FOUND, an empty filename ERROR_LOADING, and a SAVE with no
        // current playlist ERROR_SAVING, which also becomes the status.
        handle(request("LOAD", "missing"));
        handle(request("LOAD", ""));
        call("setCurrentPlaylist", null);
        handle(request("SAVE", "none"));

        assertEquals(4, got.size());
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("STALE", statusOf(got.get(0)));
        assertEquals("NOT_FOUND", statusOf(got.get(1)));
        assertEquals(prefix + "broadcast.ERROR", got.get(2).getAction());
        assertEquals("ERROR_LOADING", statusOf(got.get(2)));
        assertEquals("ERROR_SAVING", statusOf(got.get(3)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void expandAddsResourceTracksThenSaves() throws Exception {
        List<Intent> got = Host.capture(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
        call("setCurrentPlaylist", playlist("p3", "http://h/first.mp3"));
        // All four array resource ids are given, and SAVE_AFTER_EXPANDING makes this one request
        // broadcast EXPANDED and then SAVED.
        handle(request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(2, got.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("p3", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        Playlist expanded = (Playlist) call("getCurrentPlaylist", null);
        assertEquals("Title p3", expanded.title);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        List<String> titles = Arrays.asList(expanded.titles);
        // The resource tracks are appended: the last titles equal the resource titles and the
        // first appended file name is files[0], while the playlist keeps its own title.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)),
                titles.subList(titles.size() - files.length, titles.size()));
        assertEquals(files[0], expanded.fileNames[expanded.fileNames.length - files.length]);
        assertTrue(app.getFileStreamPath("expanded").exists());
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandFailsWithoutPlaylistAndStaysExpandingWithoutResources() throws Exception {
        List<Intent> got = Host.capture(prefix + "broadcast.ERROR");
        call("setCurrentPlaylist", null);
        // Without a current playlist, EXPAND fails with ERROR_EXPANDING and leaves isExpanding
        // false.
        handle(request("EXPAND", "x"));
        assertEquals("ERROR_EXPANDING", statusOf(got.get(0)));
        assertEquals(Boolean.FALSE, call("isExpanding", app));

        call("setCurrentPlaylist", playlist("p4"));
        // With a playlist but no resource ids, reading the arrays throws out of handleIntent,
        // leaving the status at EXPANDING and every expanding query true.
        try {
            handle(request("EXPAND", "x"));
            fail("an EXPAND without its resource ids reads no arrays");
        } catch (Resources.NotFoundException expected) {
        }
        assertEquals(PlaylistStatus.EXPANDING, status());
        assertEquals(Boolean.TRUE, call("isExpanding", app));
        assertEquals(Boolean.TRUE, call(loadingQuery, app));
        assertEquals(Boolean.TRUE, call(savingQuery, app));
    }

    @Test
    public void cancelBeforeLoadOrExpandReportsCancelledOnce() throws Exception {
        call("setCurrentPlaylist", playlist("p5", "http://h/a.mp3"));
        handle(request("SAVE", "list"));
        call("setCurrentPlaylist", null);
        List<Intent> got = Host.capture(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");

        // The LOAD is only queued in the controller. The CANCEL reaches the service through
        // onStartCommand before handleIntent runs the LOAD, so the LOAD ends with a single
        // CANCELLED_LOADING error and no playlist.
        IntentServiceController<? extends IntentService> manager =
                Robolectric.buildIntentService(type, request("LOAD", "list")).create();
        manager.get().onStartCommand(request("CANCEL", null), 0, 1);
        manager.handleIntent();
        Host.idle();

        assertEquals(1, got.size());
        assertEquals(prefix + "broadcast.ERROR", got.get(0).getAction());
        assertEquals("CANCELLED_LOADING", statusOf(got.get(0)));
        assertNull(call("getCurrentPlaylist", null));

        call("setCurrentPlaylist", playlist("p6", "http://h/a.mp3"));
        // The same order for EXPAND, here with an empty filename, gives CANCELLED_EXPANDING, which
        // also stays as the status.
        manager = Robolectric.buildIntentService(type, request("EXPAND", "")).create();
        manager.get().onStartCommand(request("CANCEL", null), 0, 1);
        manager.handleIntent();
        Host.idle();
        assertEquals(2, got.size());
        assertEquals("CANCELLED_EXPANDING", statusOf(got.get(1)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
