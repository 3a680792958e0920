/*
 * Holds the four tags of an audio file as immutable strings, set once by the constructor and read
 * through getters.
 */
package com.belvotor.laguexolengkap;

/**
 * The tags read from an audio file. Absent tags are empty strings, never null.
 */
public class FileInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Null arguments become empty strings, so callers can use the getters without null checks.
     */
    FileInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
