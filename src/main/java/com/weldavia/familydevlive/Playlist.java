/*
 * Keeps a playlist in memory, with two helpers. PlaylistFile saves it as UTF strings and an int
 * count and reads it back in the same order, and PlaylistExpander appends tracks by building new
 * arrays. Both keep volatile state that another thread may set to cancel, and work already done
 * stays done. Save and expand index the four track arrays together, so they must keep one length.
 */
package com.weldavia.familydevlive;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks as parallel arrays (one entry a track).
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public String category;
    public String language;
    public String copyright;
    /**
     * Track i is entry i of all four arrays. They start as zero-length arrays, not nulls.
     */
    public String[] fileNames = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Writes a playlist to a file in the app's files dir and reads one back. The file's
     * modification time is the time it was written. Setting state to CANCELLED from another
     * thread stops a read before its next track; a write runs to its end, as the managers report
     * SAVED whenever save returns.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by load between tracks.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file read was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the id, the title, the seven metadata strings and an int count, then count groups
         * of file name, title, description and type; this is the order save writes them in.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // File.lastModified gives 0 if the time can't be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.author = in.readUTF();
                read.genre = in.readUTF();
                read.artwork = in.readUTF();
                read.category = in.readUTF();
                read.language = in.readUTF();
                read.copyright = in.readUTF();
                int count = in.readInt();
                read.fileNames = new String[count];
                read.titles = new String[count];
                read.descriptions = new String[count];
                read.trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returning here leaves playlist as it was, so toPlaylist gives the old
                        // one, or null if none was held, and state stays CANCELLED.
                        return;
                    }
                    read.fileNames[i] = in.readUTF();
                    read.titles[i] = in.readUTF();
                    read.descriptions[i] = in.readUTF();
                    read.trackTypes[i] = in.readUTF();
                }
                // The held playlist is replaced only once every track has been read.
                playlist = read;
                // finish keeps CANCELLED if the cancel came after the last track, even though the
                // playlist was already replaced.
                finish();
            } catch (IOException e) {
                // Any read error, including an EOFException on a short file, marks FAILED before
                // it is rethrown.
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * MODE_PRIVATE replaces any earlier file of that name. The held playlist must not be null.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            Playlist p = playlist;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                for (String s : new String[] {p.id, p.title, p.description, p.author, p.genre, p.artwork,
                        p.category, p.language, p.copyright}) {
                    // Null metadata is written as "", so it reads back as an empty string rather
                    // than null.
                    out.writeUTF(s == null ? "" : s);
                }
                out.writeInt(p.fileNames.length);
                for (int i = 0; i < p.fileNames.length; i++) {
                    // Track strings are written unchanged and must not be null. A string over
                    // writeUTF's 65535-byte limit throws UTFDataFormatException, an IOException,
                    // so the save ends FAILED.
                    out.writeUTF(p.fileNames[i]);
                    out.writeUTF(p.titles[i]);
                    out.writeUTF(p.descriptions[i]);
                    out.writeUTF(p.trackTypes[i]);
                }
                // A cancel during the write does not stop it, and finish then leaves CANCELLED in
                // place.
                finish();
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** The playlist read last, or the one given to be written. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * A playlist under construction: the given id, title and metadata, its starting tracks and
     * the tracks that expand adds. cancel() stops expand before its next track.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Three flags rather than one state: pending means none is set, and done stays true once
         * expand returns.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Copies the current arrays into lists, appends entry i of each argument array, then swaps
         * in new arrays, so the old arrays are never changed. For example, a playlist of 2 tracks
         * expanded with 3 files ends with 5.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            List<String> newFiles = new ArrayList<>(Arrays.asList(fileNames));
            List<String> newTitles = new ArrayList<>(Arrays.asList(this.titles));
            List<String> newDescriptions = new ArrayList<>(Arrays.asList(this.descriptions));
            List<String> newTypes = new ArrayList<>(Arrays.asList(trackTypes));
            // Bounded by files.length alone, so the other three arrays need at least as many
            // entries. A cancel seen mid-loop keeps the tracks added so far, such as 2 of 5.
            for (int i = 0; i < files.length && !cancelled; i++) {
                newFiles.add(files[i]);
                newTitles.add(titles[i]);
                newDescriptions.add(descriptions[i]);
                newTypes.add(types[i]);
            }
            fileNames = newFiles.toArray(new String[0]);
            this.titles = newTitles.toArray(new String[0]);
            this.descriptions = newDescriptions.toArray(new String[0]);
            trackTypes = newTypes.toArray(new String[0]);
            running = false;
            // done is set even after a cancel, and build still returns null then.
            done = true;
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            return cancelled ? null : this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
