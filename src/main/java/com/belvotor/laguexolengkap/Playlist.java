package com.belvotor.laguexolengkap;

import android.content.Context;
import android.util.Log;

import com.belvotor.laguexolengkap.AudioItem.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current index), a play order (sequential or shuffled) and
 * the repeat mode that decides where playback goes when a track ends.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }
    public enum ExpandTrigger { AUTOMATIC, MANUAL }

    /** The application context, kept so that an expander made without one can open assets. */
    private static volatile Context appContext;

    public String playlistId, ownerId, title, path, folder, baseUrl;
    public ExpandTrigger expandTrigger = ExpandTrigger.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 in play order, e.g. [2, 0, 1] plays track 2 first. It may be
     * empty or out of date; step() redraws it when its size differs from items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * -1 when there is no current track. The setters here only ever store -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Takes over the playlist the store has loaded (an empty one if it loaded none). */
    public Playlist(PlaylistStore store, Context context) {
        remember(context);
        // data is null when nothing was loaded, which leaves the defaults: no ids, no items,
        // cursor -1.
        Playlist p = store.data;
        if (p != null) {
            playlistId = p.playlistId;
            ownerId = p.ownerId;
            title = p.title;
            path = p.path;
            folder = p.folder;
            baseUrl = p.baseUrl;
            expandTrigger = p.expandTrigger;
            shuffleMode = p.shuffleMode;
            repeatMode = p.repeatMode;
            // The lists are taken over from the loaded playlist, not copied.
            items = p.items;
            shuffleOrder = p.shuffleOrder;
            currentIndex = p.currentIndex;
        }
        // Marks the data as handed over; a cancelled store stays CANCELLED.
        store.finish();
    }

    private static void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            appContext = app != null ? app : context;
        }
    }

    /** Called before playlists are compared; playlists share no state that needs loading. */
    public static void ensureLoaded() {
    }

    /** True when one of the screen's tracks is a playlist file (.m3u/.pls) to be expanded. */
    public static boolean isExpandable(Context context) {
        remember(context);
        // Only the types array is checked; a single PLAYLIST entry makes the screen expandable.
        for (String type : context.getResources().getStringArray(R.array.Audio483026_track_types)) {
            if (Type.fromName(type) == Type.PLAYLIST) return true;
        }
        return false;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // A negative index never matches, not even when the cursor is -1.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the cache keeps a track's progress under: its uri. */
    public String getFilename(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean matches(Playlist other) {
        // Matches on id and owner only; tracks and order are not compared, and null ids match null
        // ids.
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId)
                && ObjectUtils.areEqual(ownerId, other.ownerId);
    }

    /** Draws a new random play order over all tracks. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Moves the cursor back in play order, wrapping to the last track; -1 when empty. */
    public int previous() {
        return step(-1, true);
    }

    /**
     * Moves the cursor forward in play order. MANUAL wraps at the end. AUTOMATIC follows the
     * repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns -1 at the end (cursor kept).
     */
    public int next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC) {
            // Repeat-one stays on the track only when there is one; with no cursor it falls
            // through to a normal step.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return currentIndex;
            return step(1, repeatMode == RepeatMode.ALL_TRACKS);
        }
        return step(1, true);
    }

    /** Steps delta places through the play order; without wrap, stepping off an end gives -1. */
    private int step(int delta, boolean wrap) {
        int n = size();
        if (n == 0) return -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one left over from a different track count, is redrawn before use.
        // This changes the play order, not the cursor.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) shuffle();
        // With no cursor, the start is just outside the list, so forward lands on the first
        // position and back on the last. For example, with n=4 and delta -1: 4 becomes 3.
        int pos = !isValidIndex(currentIndex) ? (delta > 0 ? -1 : n)
                : shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        pos += delta;
        if (pos < 0 || pos >= n) {
            // Without wrap, stepping off an end leaves the cursor unchanged.
            if (!wrap) return -1;
            // Adding n keeps -1 non-negative, since |delta| is 1: (-1+4)%4 = 3 and 4%4 = 0.
            pos = (pos + n) % n;
        }
        // Maps the play-order position back to a track index.
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return currentIndex;
    }

    private static String assetPath(String folder, String uri) {
        // A non-empty folder is put in front of the uri; otherwise the uri is the asset path
        // itself.
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read() blocks until at least one byte arrives or returns -1, so > 0 stops only at
            // the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String at(String[] values, int i) {
        // Shorter arrays are allowed; a missing value reads as null.
        return values != null && i < values.length ? values[i] : null;
    }

    private JSONObject toJson() throws JSONException {
        // put() with a null value removes the key, so null fields are left out. fromJson() reads
        // them back as null through optString(..., null).
        JSONObject o = new JSONObject().put("playlistId", playlistId).put("ownerId", ownerId)
                .put("title", title).put("path", path).put("folder", folder).put("baseUrl", baseUrl)
                .put("expandTrigger", expandTrigger.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("shuffleOrder", new JSONArray(shuffleOrder));
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return o.put("items", list);
    }

    /** Reads what toJson() wrote; throws when a value is missing, unknown or out of range. */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.playlistId = o.optString("playlistId", null);
        p.ownerId = o.optString("ownerId", null);
        p.title = o.optString("title", null);
        p.path = o.optString("path", null);
        p.folder = o.optString("folder", null);
        p.baseUrl = o.optString("baseUrl", null);
        // valueOf throws IllegalArgumentException for an unknown name, and load() turns that into
        // an IOException.
        p.expandTrigger = ExpandTrigger.valueOf(o.getString("expandTrigger"));
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            AudioItem item = new AudioItem(j.getString("uri"), j.optString("title", null),
                    j.optString("description", null), Type.valueOf(j.getString("type")));
            item.artist = j.optString("artist", null);
            item.album = j.optString("album", null);
            item.year = j.optString("year", null);
            p.items.add(item);
        }
        JSONArray order = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
        // An empty order means none was drawn yet; otherwise it must hold each index once.
        for (int i = 0; i < order.length(); i++) {
            // Equal size plus every index 0..n-1 present makes a permutation. A duplicate or
            // out-of-range value would leave some index missing.
            if (order.length() != p.size() || !p.shuffleOrder.contains(i)) {
                throw new JSONException("Bad shuffleOrder");
            }
        }
        int index = o.getInt("currentIndex");
        // -1 (no track) is the only out-of-range index accepted.
        if (index != -1 && !p.isValidIndex(index)) throw new JSONException("Bad currentIndex " + index);
        p.currentIndex = index;
        return p;
    }

    /**
     * Builds a playlist from the screen's track arrays. With withResources(), each PLAYLIST entry
     * (an .m3u or .pls file in the assets or at an http(s) url) is replaced by the tracks it lists.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { INITIAL, PENDING, RUNNING, COMPLETE, CANCELLED }

        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        /**
         * Volatile because cancel() may come from a different thread from the one running build().
         */
        public volatile ExpanderState state = ExpanderState.INITIAL;
        public String playlistId, ownerId, title, path, folder, baseUrl;
        public ExpandTrigger expandTrigger = ExpandTrigger.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files, titles, descriptions, types;
        private boolean expand;

        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String playlistId, String ownerId) {
            this.playlistId = playlistId;
            this.ownerId = ownerId;
        }

        /** The tracks as they are, one item per entry of the four same-length arrays. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            expand = false;
            // Only the first call moves INITIAL to PENDING; a running or cancelled expander keeps
            // its state.
            if (state == ExpanderState.INITIAL) moveTo(ExpanderState.PENDING);
            return this;
        }

        /** The same arrays, but build() expands the PLAYLIST entries into their tracks. */
        public PlaylistExpander withResources(String[] files, String[] titles,
                                              String[] descriptions, String[] types) {
            // setTracks() clears expand, so it must run before expand is set.
            setTracks(files, titles, descriptions, types);
            expand = true;
            return this;
        }

        /** Stops a build that has not completed; build() then returns null. */
        public synchronized void cancel() {
            // A COMPLETE expander stays complete, so its finished playlist is not withdrawn.
            if (state != ExpanderState.COMPLETE) state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Moves to the given state unless cancelled; returns false when cancelled. */
        private synchronized boolean moveTo(ExpanderState to) {
            // Synchronized with cancel(), so no later state change can overwrite CANCELLED.
            if (isCancelled()) return false;
            state = to;
            return true;
        }

        /**
         * Runs the expansion (entries that are remote playlists are downloaded, so not on the main
         * thread). Returns null when cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            if (!moveTo(ExpanderState.RUNNING)) return null;
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.ownerId = ownerId;
            p.title = title;
            p.path = path;
            p.folder = folder;
            p.baseUrl = baseUrl;
            p.expandTrigger = expandTrigger;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            int n = files == null ? 0 : files.length;
            for (int i = 0; i < n; i++) {
                // Checked before each entry, so a cancel during a download takes effect at the
                // next entry.
                if (isCancelled()) return null;
                String type = at(types, i);
                AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        type != null ? Type.fromName(type) : Type.ASSET);
                if (expand && item.type == Type.PLAYLIST) {
                    try {
                        p.items.addAll(readPlaylist(item));
                    } catch (IOException e) {
                        Log.w("Playlist", "Cannot expand " + item.uri, e);
                        // A read failure ends the build as COMPLETE rather than CANCELLED, but it
                        // still returns null.
                        moveTo(ExpanderState.COMPLETE);
                        return null;
                    }
                } else {
                    p.items.add(item);
                }
            }
            // The order is drawn over the final, expanded track list.
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            // A cancel that arrives after the last entry still discards the playlist.
            return moveTo(ExpanderState.COMPLETE) ? p : null;
        }

        private List<AudioItem> readPlaylist(AudioItem entry) throws IOException {
            boolean remote = entry.isRemote();
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(assetPath(folder, entry.uri));
            } else {
                throw new IOException("No context to open the assets");
            }
            List<String> lines = new ArrayList<>();
            try {
                // Stripping the byte-order mark keeps "[playlist]" recognizable as the first line.
                // Splitting on runs of CR and LF drops CRLF pairs and blank lines.
                for (String line : readAll(in).replace("\uFEFF", "").split("[\r\n]+")) {
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
            } finally {
                // readAll() has already closed the stream; the connection is released here even
                // when reading fails.
                if (connection != null) connection.disconnect();
            }
            // Relative entries of a remote list are resolved against its url; those of an asset
            // list are asset paths beside it (relative to the playlist's folder like any asset).
            String dir = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1);
            // A .pls names its entries FileN= / TitleN=; an .m3u lists them, each after an optional
            // "#EXTINF:length,title" line. Both become {file, title} pairs in list order.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            Map<Integer, String[]> entries = new TreeMap<>();
            String title = null;
            for (String line : lines) {
                Matcher m = PLS_LINE.matcher(line);
                if (pls && m.matches()) {
                    // Entries are keyed by N, so the TreeMap returns them in numeric order, e.g.
                    // File10 after File2.
                    Integer number = Integer.valueOf(m.group(2));
                    if (!entries.containsKey(number)) entries.put(number, new String[2]);
                    // FileN fills slot 0 and TitleN slot 1; a repeated key overwrites the earlier
                    // value.
                    entries.get(number)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
                } else if (!pls && line.startsWith("#EXTINF")) {
                    int comma = line.indexOf(',');
                    // The title is the text after the first comma, e.g. "#EXTINF:123,Song" gives
                    // "Song"; with no comma it is null.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!pls && !line.startsWith("#")) {
                    // Numbered by arrival so the TreeMap keeps file order. A pending title is used
                    // once, then cleared.
                    entries.put(entries.size(), new String[]{line, title});
                    title = null;
                }
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] e : entries.values()) {
                // A .pls TitleN without a FileN yields no track.
                if (e[0] != null) tracks.add(track(e[0], e[1], entry, remote, dir));
            }
            return tracks;
        }

        private static AudioItem track(String file, String title, AudioItem entry, boolean remote,
                                       String dir) throws IOException {
            // Stays REMOTE with its uri as given when isRemote() holds; otherwise the uri is
            // resolved below.
            AudioItem item = new AudioItem(file, title, entry.description, Type.REMOTE);
            if (!item.isRemote()) {
                if (remote) {
                    item.uri = new URL(new URL(entry.uri), file).toString();
                } else {
                    item.uri = dir + file;
                    // Asset entries become asset paths beside the list file, typed ASSET.
                    item.type = Type.ASSET;
                }
            }
            if (title == null || title.length() == 0) {
                // Without a title, the text after the last '/' of the normalized uri is used as
                // the title.
                String name = AudioItem.normalize(item.uri);
                item.title = name.substring(name.lastIndexOf('/') + 1);
            }
            return item;
        }
    }

    /** Saves and loads a playlist as JSON in the app's files dir. */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Volatile because cancellation and the load or save may happen on different threads.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** The time of the file last loaded or saved. */
        public long lastModified;
        private Playlist data;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            data = playlist;
        }

        /** True when the store was cancelled: its data is not to be used. */
        public boolean isFinished() {
            // Only CANCELLED counts as finished; COMPLETE does not.
            return state == StoreState.CANCELLED;
        }

        private synchronized boolean start() {
            // A cancelled store never starts, so load() then leaves data untouched.
            if (isFinished()) return false;
            state = StoreState.RUNNING;
            return true;
        }

        /** The data has been handed over (or written). */
        private synchronized void finish() {
            // CANCELLED is never overwritten.
            if (!isFinished()) state = StoreState.COMPLETE;
        }

        /** Reads the named file unless cancelled; RUNNING until a Playlist takes the data. */
        public void load(Context context, String name) throws IOException {
            // Returns without error when cancelled; callers tell the two apart only through
            // isFinished().
            if (!start()) return;
            File file = context.getFileStreamPath(name);
            // A missing file throws FileNotFoundException here, before any parsing.
            String text = readAll(context.openFileInput(name));
            try {
                data = fromJson(new JSONObject(text));
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Bad playlist file " + name, e);
            }
            // Set only after a successful parse.
            lastModified = file.lastModified();
        }

        /** Writes the playlist to a temporary file first, so a failed save keeps the old file. */
        public void save(Context context, String name) throws IOException {
            // The result is not checked, so a cancelled store still saves; start() only marks
            // RUNNING when not cancelled.
            start();
            OutputStream out = context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
            try {
                // data must be set, so saving needs the PlaylistStore(Playlist) constructor.
                out.write(data.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
            }
            File file = context.getFileStreamPath(name);
            // The rename is the commit step. On failure the .tmp file stays behind, and the next
            // save's MODE_PRIVATE open truncates it.
            if (!context.getFileStreamPath(name + ".tmp").renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            lastModified = file.lastModified();
            finish();
        }
    }
}
