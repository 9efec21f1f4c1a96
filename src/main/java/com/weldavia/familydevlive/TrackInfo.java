/*
 * Reads the fixed-size ID3v1 block at the end of a file with mp3agic and keeps five of its fields.
 * read is the only way to get one, since the constructor is private.
 */
package com.weldavia.familydevlive;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.NoSuchTagException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * What a track's ID3v1 tag says of it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;
    final String comment;

    private TrackInfo(ID3v1Tag tag) {
        artist = tag.getArtist();
        album = tag.getAlbum();
        genre = tag.getGenreDescription();
        year = tag.getYear();
        comment = tag.getComment();
    }

    /** Reads the tag in the last 128 bytes of the file; null when the file has none. */
    static TrackInfo read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A file shorter than a tag can't hold one, and seeking to a negative offset would
            // throw.
            if (file.length() < ID3v1Tag.TAG_LENGTH) {
                return null;
            }
            byte[] bytes = new byte[ID3v1Tag.TAG_LENGTH];
            file.seek(file.length() - bytes.length);
            file.readFully(bytes);
            // The parse throws NoSuchTagException when the block lacks the tag marker, and that
            // becomes null; read errors still throw IOException.
            return new TrackInfo(new ID3v1Tag(bytes));
        } catch (NoSuchTagException e) {
            return null;
        }
    }
}
