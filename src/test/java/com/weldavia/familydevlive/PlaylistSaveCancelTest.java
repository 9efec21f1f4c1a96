/*
 * Checks that a CANCEL arriving while the player's playlist manager writes a playlist file does
 * not cut the save short. A subclass swaps in a file stream that sends the CANCEL on its first
 * write, and then the SAVE runs. Afterwards a fresh manager loads the same file back so the file
 * names can be compared.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

/** A CANCEL that reaches the player's playlist manager while it writes a file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSaveCancelTest {
    /** The manager the player uses; a CANCEL arrives as the file's first bytes are written. */
    public static class CancelledWhileWriting extends Audioplayer_1588183495_9575d56444_PlaylistManager {
        /**
         * Writes to the file getFileStreamPath gives for the name, ignoring mode, so a later LOAD
         * of that name finds it.
         */
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
            return new FileOutputStream(getFileStreamPath(name)) {
                private boolean sent;

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    // The sent flag sends the CANCEL only once, on the first call of the
                    // three-argument write; the bytes are then written anyway.
                    if (!sent) {
                        sent = true;
                        onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
                    }
                    super.write(bytes, offset, length);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveCancelledWhileWritingLoadsBackWhole() {
        Playlist saved = new Playlist("p", "Title");
        saved.fileNames = new String[] {"http://h/one.mp3", "http://h/two.mp3"};
        // All four arrays are the same array object.
        saved.titles = saved.descriptions = saved.trackTypes = saved.fileNames;
        Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(Audioplayer_1588183495_9575d56444_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1588183495_9575d56444_PlaylistManager.EXTRA_FILENAME, "list");
        Robolectric.buildIntentService(CancelledWhileWriting.class, save).create().handleIntent().destroy();
        // The save still ends as SAVED despite the CANCEL.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588183495_9575d56444_PlaylistManager.readStatus(app));

        Audioplayer_1588183495_9575d56444_PlaylistManager.setCurrentPlaylist(null);
        // A copy of the SAVE intent keeps its FILENAME extra "list"; only the action changes.
        Intent load = new Intent(save).setAction(Audioplayer_1588183495_9575d56444_PlaylistManager.ACTION_LOAD);
        Robolectric.buildIntentService(Audioplayer_1588183495_9575d56444_PlaylistManager.class, load).create().handleIntent().destroy();
        assertArrayEquals(saved.fileNames, Audioplayer_1588183495_9575d56444_PlaylistManager.getCurrentPlaylist().fileNames);
    }
}
