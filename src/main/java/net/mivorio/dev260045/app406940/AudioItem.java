/*
 * Describes a playlist track by url, title, description and type, with tag fields that are filled
 * in later, and travels between components as a Parcelable. The type decides the capability
 * checks, and two items count as the same track by url and type, never by title. One shared EMPTY
 * instance stands for "no item" and matches only itself by identity.
 */
package net.mivorio.dev260045.app406940;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a station's track-types array by the lower-case constant name:
     * "live" (a stream URL), "remote" (an audio file URL), "asset" (a file bundled under the
     * playlist's folder) or "playlist" (a .m3u/.pls URL that expansion replaces by its streams).
     */
    public enum TrackType {
        LIVE,
        REMOTE,
        ASSET,
        PLAYLIST;

        /** Parses a track-types array entry, ignoring case and surrounding blanks. */
        public static TrackType parse(String name) {
            // Locale.US keeps upper-casing the same whatever the device's language; an unknown
            // name throws IllegalArgumentException and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        /** A live stream has no fixed file, so it cannot be downloaded or made a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * Its type is REMOTE, so the type checks alone do not tell it apart from a real remote item;
     * only identity does.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * The tag fields stay null until something sets them, and the parcel round trip keeps those
     * nulls.
     */
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no current item" sentinel; it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLocalAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote audio file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Anything not bundled has a URL worth sharing. */
    public boolean shouldShareUrl() {
        return type != TrackType.ASSET;
    }

    /** The same object, or the same URL and type; the empty item matches only itself. */
    public boolean isSameTrack(AudioItem other) {
        if (this == other) {
            return true;
        }
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && url.equals(other.url);
    }

    /** Null-safe sameness: false when either item is null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes must follow exactly the order of the reads in createFromParcel; the type goes
        // as its constant name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads yield url, title and
            // description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
