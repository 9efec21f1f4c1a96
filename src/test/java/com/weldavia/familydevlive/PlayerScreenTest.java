/*
 * Runs each of four player activities through the same scenarios.
 * ParameterizedRobolectricTestRunner passes the activity class, the name of the field that records
 * the uncached lookup, and the tail of the info text expected for a tagged and for an uncached
 * track. start binds the cache service before the activity is built, so its bindService connects,
 * then runs the services the activity started. cache puts files into the player's cache map, and
 * tap clicks a row and waits for whatever the screen shows in answer.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The player screen in its four versions, from the app's start to the track info it shows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final String FIRST = "https://audio.example.com/familydevlive/morning-assembly.mp3";
    private static final String SECOND = "https://audio.example.com/familydevlive/story-time.mp3";

    /** Each version: its class, the field it records lookup statuses in, and what its dialog shows of a tagged and an uncached track. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> versions() {
        // Lookup field names and expected tails differ per version; the shared head of each info
        // text is checked in the tests themselves.
        return Arrays.asList(new Object[][] {
                {AudioplayerActivity.class, "pendingFilename",
                        "Genre: Blues\nComment: \nLocation: " + FIRST, "Location: " + SECOND},
                {Audioplayer_1588181902_8f2d0163e3.class, "lookupError",
                        "Genre: Blues\nComment: \nPath: /familydevlive/morning-assembly.mp3", "Path: /familydevlive/story-time.mp3"},
                {Audioplayer_1588181663_424548ba19.class, "lookupErrorMessage",
                        "Year: 1999\nComment: \nDescription: Welcome and news of the week", "Description: A story read aloud"},
                {Audioplayer_1588183676_41d5103ffd.class, "lookupMessage",
                        "Comment: Live\nNotes: \nLocation: " + FIRST, "Location: " + SECOND},
        });
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Class<? extends AudioplayerActivity> type;
    private final String lookupField;
    private final String taggedShows;
    private final String uncachedShows;
    private AudioCacheService cacheService;
    private ActivityController<? extends AudioplayerActivity> controller;
    private AudioplayerActivity activity;

    public PlayerScreenTest(Class<? extends AudioplayerActivity> type, String lookupField, String taggedShows, String uncachedShows) {
        this.type = type;
        this.lookupField = lookupField;
        this.taggedShows = taggedShows;
        this.uncachedShows = uncachedShows;
    }

    @Before
    public void start() throws Exception {
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Both calls put empty values into static state before each test, since statics outlive a
        // single activity.
        AudioCacheService.putCache(AudioplayerActivity.CACHE_FILENAME, null);
        Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(null);
        cacheService = Host.bindCacheService();
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Runs what the activity started, so the first-start test sees the bundled tracks and the
        // saved playlist file.
        Host.runStartedServices();
    }

    @After
    public void stop() {
        controller.destroy();
        cacheService.onDestroy();
    }

    /** Gives the track at row a cached file with the content; null content makes it a folder. */
    private void cache(int row, byte[] content) throws Exception {
        AudioCacheMap map = AudioCacheService.getCache(AudioplayerActivity.CACHE_FILENAME);
        String location = activity.tracks.get(row).location;
        // Registers the track's location with a generated file name and a set flag, then creates
        // the file at the path the map reports for it.
        map.setFileName(location, map.makeFileName(location));
        map.setFlag(location, true);
        File file = new File(map.getPath(location));
        file.getParentFile().mkdirs();
        if (content == null) {
            // A directory at the file's path cannot be read as a track, which
            // unreadableCachedFileShowsAToast relies on.
            file.mkdir();
        } else {
            Files.write(file.toPath(), content);
        }
    }

    /** Taps the track at row and waits for the track info dialog's text, or the toast's. */
    private String tap(int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.tracks);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waits while a progress dialog is still the latest dialog and no toast has been shown; if
        // a progress dialog is still the latest afterwards, the answer came as a toast.
        Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof ProgressDialog) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartListsTheBundledTracks() throws Exception {
        RecyclerView list = activity.findViewById(R.id.tracks);
        // The bundled list has three tracks, each row a TextView.
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Assembly", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Family Songs", ((TextView) list.getChildAt(2)).getText().toString());
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void cachedTrackShowsItsTag() throws Exception {
        ID3v1Tag tag = new ID3v1Tag();
        tag.setArtist("The Artist");
        tag.setAlbum("The Album");
        tag.setYear("1999");
        tag.setGenre(0);
        tag.setComment("Live");
        // An ID3v1 tag is the last 128 bytes of a file, so the tag follows 1000 zero bytes; genre
        // 0 is shown as Blues.
        byte[] tagged = new byte[1000 + 128];
        System.arraycopy(tag.toBytes(), 0, tagged, 1000, 128);
        cache(0, tagged);
        // Row 2 gets no tag, so its artist and album lines are expected to be empty.
        cache(2, new byte[1000]);

        String shown = tap(0);
        assertTrue(shown, shown.startsWith("Title: Morning Assembly\nArtist: The Artist\nAlbum: The Album\n"));
        assertTrue(shown, shown.endsWith(taggedShows));
        shown = tap(2);
        assertTrue(shown, shown.startsWith("Title: Family Songs\nArtist: \nAlbum: \n"));
    }

    @Test
    public void uncachedTrackIsShownAndDownloaded() throws Exception {
        String shown = tap(1);
        assertTrue(shown, shown.startsWith("Title: Story Time\nArtist: \n"));
        assertTrue(shown, shown.endsWith(uncachedShows));
        // After the tap, the version's lookup field is expected to hold the uncached track's URL.
        assertEquals(SECOND, type.getDeclaredField(lookupField).get(activity));
        // Tapping an uncached track also starts FileDownloader for that URL.
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(SECOND, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void unreadableCachedFileShowsAToast() throws Exception {
        cache(0, null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), tap(0));
    }
}
