/*
 * Parcelable description of one playlist track, with helpers that sort it as asset, online,
 * downloadable or live stream. fileName is derived from the uri in the constructor and is rebuilt
 * the same way when read from a parcel, so it is never written.
 */
package com.bellaro.elephantsoundsringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An ASSET's uri is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /** Track types, named as in the track types arrays. */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Last segment of the uri. */
    public String fileName;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
        // Example: "sounds/trumpet.ogg" gives "trumpet.ogg"; a uri without '/' is kept whole,
        // because lastIndexOf returns -1 and substring starts at 0. A null uri throws.
        fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isOnline() {
        // Only the exact lowercase prefixes count, and an ASSET is never online, whatever its uri.
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // A live stream is online but never downloadable.
        return isOnline() && !type.isLiveStream();
    }

    /** Same uri, type and title. */
    public boolean isSameAs(AudioItem item) {
        return item != null && type == item.type && TextUtils.equals(uri, item.uri)
                && TextUtils.equals(title, item.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same through a == b; a null first item with a non-null second
        // gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel; type must be non-null,
        // since its name is written.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
