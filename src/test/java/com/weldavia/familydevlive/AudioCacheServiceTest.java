/*
 * Starts AudioCacheService under Robolectric, drives it through its methods and start intents, and
 * checks the local broadcasts it sends. Saving, loading and deleting finish later, so each step is
 * followed by Host.runStartedServices or Host.await, and broadcasts are collected into the lists
 * Host.capture returns. Cache maps are reached by file name through the static getCache and
 * putCache, so putting null under a name makes the next switch to it read the file.
 */
package com.weldavia.familydevlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The audio cache service's map, its files, deletes and evictions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String U1 = "http://h/one.mp3";
    private static final String U2 = "http://h/two.mp3";
    private static final String U3 = "http://h/three.mp3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Points the temp dir at the rule's folder, which is made fresh and removed for each test,
        // so nothing written under the temp dir carries over between tests.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();   // its receivers stay registered with the process-wide broadcast manager otherwise
    }

    /**
     * Marks a URI the way a finished download would, setting the downloaded flag and then
     * DOWNLOADED status; isAvailable is then true for it.
     */
    private void downloaded(String uri) {
        service.setFlag(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
    }

    /** Gives the URI a file in the cache folder of the current map. */
    private File cachedFile(AudioCacheMap map, String uri) throws Exception {
        // The name is recorded in the map before getPath is asked, so getPath resolves to this
        // file in the cache folder.
        map.setFileName(uri, map.makeFileName(uri));
        File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void cacheIsSavedAndReadBackWhenSwitchingFiles() throws Exception {
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
        downloaded(U3);   // before any cache file is current
        // The switch fails to load, yet the assert below shows U3 still available, so a failed
        // load keeps the items already in memory.
        service.setCurrent("a");
        Host.runStartedServices();
        assertTrue(service.isAvailable(U3));
        assertEquals(AudioCacheService.BROADCAST_ERROR, got.get(0).getAction());   // no file "a" yet

        downloaded(U1);
        // Calling onStartCommand directly saves the current map to a file named "a" in the app's
        // files dir.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Host.runStartedServices();
        assertEquals(AudioCacheService.BROADCAST_SAVED, got.get(1).getAction());
        assertEquals("a", got.get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("a").exists());

        service.setCurrent("b");
        Host.runStartedServices();
        // The map for "b" is new, so U1 is unknown there.
        assertFalse(service.hasCached(U1));

        AudioCacheService.putCache("a", null);   // only the file knows "a" now
        service.setCurrent("a");
        Host.runStartedServices();
        // U1 can only have come from the file, as the last broadcast being LOADED for "a"
        // confirms.
        assertTrue(service.isAvailable(U1));
        Intent loaded = got.get(got.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_LOADED, loaded.getAction());
        assertEquals("a", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        service.setCurrent("m2");
        Host.runStartedServices();
        downloaded(U2);
        service.setCurrent("m1");   // saves m2
        Host.runStartedServices();
        downloaded(U1);
        // With the map for m2 dropped, the merge below has only the file to read the items of m2
        // from.
        AudioCacheService.putCache("m2", null);

        // U2 joins m1 beside U1, and the file m2 is deleted in the background, which is why its
        // absence is awaited.
        service.mergeAndDelete("m2");
        Host.runStartedServices();
        assertTrue(service.isAvailable(U1));
        assertTrue(service.isAvailable(U2));
        Host.await(() -> !app.getFileStreamPath("m2").exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        service.setCurrent("d");
        Host.runStartedServices();
        AudioCacheMap map = AudioCacheService.getCache("d");
        File file = cachedFile(map, U1);
        downloaded(U1);
        // U2 gets a file name, but its path then becomes a folder, so its delete takes the failing
        // path.
        File directory = cachedFile(map, U2);
        directory.delete();
        new File(directory, "inside").mkdirs();   // a folder that is not empty can't be deleted
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);

        // Both this intent and the direct delete call below report by broadcast, not by return
        // value.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, U1), 0, 1);
        Host.await(() -> got.size() == 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, got.get(0).getAction());
        assertEquals(U1, got.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isAvailable(U1));

        // delete gives true on starting. The failure shows only as ERROR, whose message names the
        // absolute path.
        assertTrue(service.delete(U2));
        Host.await(() -> got.size() == 2);
        assertEquals(AudioCacheService.BROADCAST_ERROR, got.get(1).getAction());
        assertEquals("Unable to delete " + directory.getAbsolutePath(),
                got.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        File third = cachedFile(map, U3);
        downloaded(U3);
        assertTrue(service.delete(U3));
        controller.destroy();   // before the delete reports back
        // Even with the service destroyed, the third broadcast still arrives, and both the file
        // and the map entry are gone.
        Host.await(() -> got.size() == 3);
        assertFalse(third.exists());
        assertFalse(map.isAvailable(U3));
    }

    @Test
    public void fullMapEvictsLeastRecentlyUsedItemAndItsFile() throws Exception {
        // The map holds at most two items, so a third forces an eviction.
        AudioCacheMap map = new AudioCacheMap(2, null);
        AudioCacheService.putCache("small", map);
        service.setCurrent("small");
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_DELETED);
        cachedFile(map, U1);
        File second = cachedFile(map, U2);
        service.getItem(U1);   // U2 is now the least recently used

        // The third file evicts U2: its file is deleted and DELETED is broadcast for it, while U1,
        // touched by getItem, stays.
        cachedFile(map, U3);
        Host.await(() -> got.size() == 1);
        assertEquals(U2, got.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(second.exists());
        assertFalse(service.hasCached(U2));
        assertTrue(service.hasCached(U1));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrent("current");
        Host.runStartedServices();
        List<Intent> got = Host.capture(AudioCacheService.BROADCAST_DOWNLOADED);
        // Sends FileDownloader's DOWNLOADED broadcast by hand with its action, category and
        // extras, naming the cache file "other" rather than the current one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.weldavia.familydevlive.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, U1)
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, service.getDirectory() + "/one.mp3")
                        .putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, "other"));
        Host.runStartedServices();
        assertEquals(U1, got.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The finished download was recorded in the map for "other", not in the one for "current".
        assertFalse(service.hasCached(U1));

        service.setCurrent("other");
        Host.runStartedServices();
        assertTrue(service.isAvailable(U1));
        // The cached name is the last segment of the EXTRA_TO_PATH that was given.
        assertEquals("one.mp3", service.getName(U1));
    }
}
