/*
 * Describes one playlist track and travels between components as a Parcelable. The constructor
 * turns null text into "", and the type decides whether a track is an asset, downloadable or live.
 * matches compares only type, uri and title, and ignores album, artist, year and description.
 */
package com.ZALRERIA.DJdonal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file in the playlist's asset folder, a remote file or a live
 * stream, as type says. Missing details are "".
 */
public class AudioItem implements Parcelable {

    /**
     * The track types the playlist arrays name. A feed is fetched and becomes its episodes.
     */
    enum Type {
        ASSET, REMOTE, LIVE, FEED;

        boolean isLive() {
            return this == LIVE;
        }

        static Type fromName(String name) {
            // Case and surrounding spaces don't matter: " live " gives LIVE. An unknown name
            // throws IllegalArgumentException, and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Every empty() call returns this same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String title;
    String uri;
    String album = "";
    String artist = "";
    String year = "";
    String description;
    Type type;

    AudioItem(String title, String uri, String description, Type type) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * The same track: same type, location and title.
     */
    boolean matches(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    /**
     * A remote file or stream has a web address that can be shared.
     */
    boolean hasLink() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in CREATOR.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so description is read before the type name,
            // as writeToParcel wrote them.
            AudioItem item = new AudioItem(title, uri, in.readString(), Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
