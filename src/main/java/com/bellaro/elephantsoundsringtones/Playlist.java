/*
 * Keeps an ordered track list with a current index and, for shuffle mode, a permutation of item
 * indexes. next() and previous() step through play positions, with position() and at() mapping
 * between item index and position. PlaylistBuilder gathers tracks as parallel string arrays and
 * creates the playlist, which is then shuffled so that its current track comes first. PlaylistFile
 * writes a playlist to a private app file as JSON and reads it back into a builder, so each read
 * yields a new Playlist with a fresh random order.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order (shuffled or not) and a repeat mode.
 * Made by PlaylistBuilder, saved and read back by PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why next() is called: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String description;
    /** Asset folder the ASSET uris are relative to; "" for the assets' root. */
    public String folder;
    public String category;
    public String imageUrl;
    public String language;
    public String author;
    public String location;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; this is the list object that build() made.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order. */
    private int[] order;
    /**
     * Item index of the current track, -1 only when the list is empty; setCurrentIndex stores any
     * value without checking it.
     */
    private int current;

    private Playlist(PlaylistBuilder b, List<AudioItem> items) {
        id = b.id;
        name = b.name;
        description = b.description;
        folder = b.folder;
        category = b.category;
        imageUrl = b.imageUrl;
        language = b.language;
        author = b.author;
        location = b.location;
        source = b.source;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        this.items = items;
        // current is set before shuffle() so that the new order starts at it.
        current = items.isEmpty() ? -1 : 0;
        // The order is built even in SEQUENTIAL mode, so a later switch of shuffleMode to SHUFFLE
        // has one ready.
        shuffle();
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // In SHUFFLE mode the order is not rebuilt, so next() continues from this item's place in
        // the existing order.
        current = index;
    }

    public boolean isCurrent(int index) {
        return index == current;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, so the first item equal in that sense wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri the item at index plays from. */
    public String getSource(int index) {
        // Unlike getItem, an invalid index throws instead of giving null.
        return items.get(index).uri;
    }

    /** Position of an item index in the play order. */
    private int position(int index) {
        // In SHUFFLE the position is found by a linear search of order, giving -1 when the index
        // is absent; otherwise position equals the index.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    private int at(int position) {
        // Inverse of position(): turns a play position back into an item index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it, and OFF stops
     * after the last track (returns false, index unchanged); otherwise the list wraps around.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean trackEnd = reason == AdvanceReason.TRACK_END;
        // A MANUAL skip still moves on under ONE_TRACK.
        if (trackEnd && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example with 3 items in SEQUENTIAL mode and current 2: pos is 3, which equals size.
        int pos = position(current) + 1;
        if (pos == items.size()) {
            // OFF stops at the end only when the track ran out; a MANUAL skip from the last track
            // wraps to position 0.
            if (trackEnd && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        // In SHUFFLE with order [1,0,2] and current 1, position(1) is 0, pos is 1 and the new
        // current is item 0.
        current = at(pos);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int pos = position(current) - 1;
        // Example: at position 0, pos is -1, so the last position, size-1, is used; the repeat
        // mode is not consulted.
        current = at(pos < 0 ? items.size() - 1 : pos);
        return true;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        // Starts from the identity permutation, then a Fisher–Yates pass makes every order equally
        // likely.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            // j ranges over 0..i, so order[i] may stay where it is.
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current item to position 0; for example, [2,0,1] with current 1 becomes
        // [1,0,2]. When current is not an item index, nothing matches and the order stays as
        // shuffled.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                order[i] = order[0];
                order[0] = current;
            }
        }
    }

    public boolean hasSameId(Playlist playlist) {
        return playlist != null && TextUtils.equals(id, playlist.id);
    }

    /** Same shuffled play order. */
    public boolean hasSameOrder(Playlist playlist) {
        // Compares the order arrays, which exist in both modes, so two SEQUENTIAL lists can differ
        // here although they play in the same order.
        return playlist != null && Arrays.equals(order, playlist.order);
    }

    /** Same id and the same tracks in the same order. */
    public boolean isEqualTo(Playlist playlist) {
        // hasSameId also covers a null playlist before playlist.size() is read.
        if (!hasSameId(playlist) || playlist.size() != size()) {
            return false;
        }
        // Shuffle order, current index and any metadata other than id are not compared.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before playlists are compared; playlists hold no shared state to check. */
    public static void validate() {
    }

    /**
     * True when the arrays hold a track that is not an ASSET, so the list is built by a playlist
     * manager rather than directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        // Loops over the files array's length but indexes types, so types must be at least as
        // long; the first non-ASSET type gives true.
        for (int i = 0; i < res.getStringArray(filesRes).length; i++) {
            if (!AudioItem.Type.ASSET.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects metadata and tracks, then builds the playlist. cancel() from another thread makes
     * build() stop and return null.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, FINISHED }

        public String id;
        public String name;
        public String description;
        public String folder = "";
        public String category;
        public String imageUrl;
        public String language;
        public String author;
        public String location;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** Each entry: file, title, description, type. */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * volatile so that isPending and isRunning, called from another thread, see build()'s
         * progress.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel() from any thread and read by build() before each track.
         */
        private volatile boolean cancelled;

        /** The context is not needed until addTracks. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Other metadata keeps the field defaults: SEQUENTIAL, OFF, an empty folder, and null
         * elsewhere.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descsRes,
                int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descsRes), res.getStringArray(typesRes));
        }

        /** The four arrays are parallel; types hold AudioItem.Type names. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Lengths follow files: a shorter titles, descs or types array throws
            // ArrayIndexOutOfBoundsException, while a longer one has its tail ignored.
            for (int i = 0; i < files.length; i++) {
                // Stored in the order file, title, description, type; build() reorders them for
                // the AudioItem constructor.
                tracks.add(new String[]{files[i], titles[i], descs[i], types[i]});
            }
            return this;
        }

        /** Null when cancelled. */
        public Playlist build() {
            // build() can run again later; each run makes a new item list and a new Playlist.
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (String[] t : tracks) {
                // Checked once per track, so a cancel takes effect after the track in progress.
                if (cancelled) {
                    break;
                }
                // valueOf throws IllegalArgumentException for a type that is not an AudioItem.Type
                // name.
                items.add(new AudioItem(t[1], t[0], t[2], AudioItem.Type.valueOf(t[3])));
            }
            state = State.FINISHED;
            // cancelled is read again, so a cancel that arrives after the loop still gives null.
            return cancelled ? null : new Playlist(this, items);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist with its timestamp to an app file as JSON, and reads one back. Setting
     * state to CANCELLED stops a read or write in progress.
     */
    public static class PlaylistFile {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED while read or write runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by a read that parsed the whole file; toPlaylist builds from it.
         */
        private PlaylistBuilder builder;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but does not hold a playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void write(Context context, String filename) throws IOException {
            // The timestamp is taken when writing starts and is stored in the file.
            state = LoaderState.WRITING;
            timestamp = System.currentTimeMillis();
            // Needs the PlaylistFile(Playlist) constructor; the no-argument one leaves playlist
            // null.
            Playlist p = playlist;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    // JSONObject.put with a null value leaves the key out, which is why read()
                    // falls back to null for the optional fields.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The playlist enums are written as their names, which read() turns back into
                // constants with valueOf; a null source is left out, hence read's has("source")
                // check.
                text = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("name", p.name).put("description", p.description)
                        .put("folder", p.folder).put("category", p.category)
                        .put("imageUrl", p.imageUrl).put("language", p.language)
                        .put("author", p.author).put("location", p.location)
                        .put("source", p.source).put("shuffleMode", p.shuffleMode)
                        .put("repeatMode", p.repeatMode).put("tracks", tracks).toString();
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle a single exception
                // type.
                throw new IOException(e);
            }
            // Cancel is checked only here, before the file is opened; once writing starts, it runs
            // to the end.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of this name and keeps it visible only to
            // this app.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist sets FAILED and
         * throws IOException.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            // The file is opened before the try, so a missing file throws without reaching the
            // finally close.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads the whole file into memory in 4096-byte chunks and checks for a cancel
                // before each chunk is kept; a cancelled read returns without replacing builder.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Required keys are timestamp, shuffleMode, repeatMode and tracks, plus uri and
                // type for each track; a missing one throws JSONException, which makes the read
                // FAILED.
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                timestamp = o.getLong("timestamp");
                PlaylistBuilder b = new PlaylistBuilder(o.optString("id", null), o.optString("name", null));
                b.description = o.optString("description", null);
                b.folder = o.optString("folder", null);
                b.category = o.optString("category", null);
                b.imageUrl = o.optString("imageUrl", null);
                b.language = o.optString("language", null);
                b.author = o.optString("author", null);
                b.location = o.optString("location", null);
                if (o.has("source")) {
                    b.source = PlaylistSource.valueOf(o.getString("source"));
                }
                b.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray tracks = o.getJSONArray("tracks");
                // t holds one row per field, and the rows are the four parallel arrays that
                // addTracks takes; for example, t[0] holds every track's uri.
                String[][] t = new String[4][tracks.length()];
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    t[0][i] = track.getString("uri");
                    t[1][i] = track.optString("title", null);
                    t[2][i] = track.optString("description", null);
                    // Track types stay strings here, so an unknown name fails only later, in
                    // build().
                    t[3][i] = track.getString("type");
                }
                builder = b.addTracks(t[0], t[1], t[2], t[3]);
                // Only READING moves to DONE, so a cancel set during parsing stays CANCELLED,
                // although builder has already been replaced.
                if (state == LoaderState.READING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException covers enum names that valueOf does not know, such as a
                // shuffleMode of "RANDOM".
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /** The playlist last read. */
        public Playlist toPlaylist(Context context) {
            // Needs an earlier successful read; context is unused, and every call builds a new
            // Playlist with its own random order.
            return builder.build();
        }
    }
}
