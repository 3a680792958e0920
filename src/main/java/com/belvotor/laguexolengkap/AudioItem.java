package com.belvotor.laguexolengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Asset tracks keep their path relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the names in lower case are the values of the track_types arrays. */
    public enum Type {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Parses a track_types entry ("asset", "remote", "live", "playlist"), ignoring case. */
        public static Type fromName(String name) {
            // Example: " Remote " gives REMOTE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Every caller of empty() shares this one instance and its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String title, artist, album, year, uri, description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared empty item, standing in for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the uri and drops a trailing '/'; null stays null. */
    public static String normalize(String uri) {
        if (uri == null) return null;
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** True when both items are there and point at the same address (case ignored). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the uri counts, so the same address under another title is the same track, unlike
        // with equals.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that can be saved to the cache; live streams never end, so they cannot. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Description, artist, album and year are ignored; hashCode uses the same three fields, as
        // equals requires.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // A null type is written as a null string and read back as null.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
