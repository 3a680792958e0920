package com.belvotor.laguexolengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the Playlist it holds with a MediaPlayer. Started with the action intents below and bound
 * by the screen, which reads its state and hands it playlists. Every state change, new track, seek
 * and error is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.belvotor.laguexolengkap.audio.action.";
    private static final String EXTRA = "com.belvotor.laguexolengkap.extra.";
    private static final String BROADCAST = "com.belvotor.laguexolengkap.broadcast.";

    /** The running service, for the playlist manager's static hand-over calls. */
    private static volatile AudioService instance;

    /** The index a newly set playlist starts at when autoplay is on. */
    public int trackIndex;

    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** True while the current track plays from its file in the shared audio cache. */
    private boolean fromCache;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler: hand-overs, intents and player callbacks all run on the main
        // thread, so the fields need no locking.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Pending hand-overs are dropped before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            // The player stops first, then the service stops itself.
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // A negative index from previous() stops playback (see playIndex).
                playIndex(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playIndex(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // START (and anything else) only keeps the service running.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    /** The playlist manager loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** The playlist manager expanded a playlist (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist p) {
        final AudioService service = instance;
        if (service != null && p != null) {
            // The manager calls from a worker thread; the playlist is adopted on the main thread,
            // where all other state changes happen.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPending(p);
                }
            });
        }
    }

    /** Adopts p and plays the pending index when p is the playlist a PLAY intent waits for. */
    private void adoptPending(Playlist p) {
        // Skipped when the service was destroyed between post and run, or when no PLAY waits for
        // this id. An empty playlist is not adopted and leaves the play pending.
        if (instance != this || pendingPlaylistId == null || !pendingPlaylistId.equals(p.playlistId)
                || p.size() == 0) {
            return;
        }
        int index = pendingIndex;
        pendingPlaylistId = null;
        pendingIndex = -1;
        playlist = p;
        // The playlist starts out with the player's current state.
        p.playerState = state;
        play(index);
    }

    /**
     * Plays the TRACK_INDEX of the held playlist. When the intent names a playlist the service does
     * not hold, the play is kept pending and the playlist manager is asked to load that playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // An intent without a playlist id plays from the playlist already held.
        if (id != null && (playlist == null || !id.equals(playlist.playlistId))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent, the play stays pending until the manager hands over a
            // playlist with that id.
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the pending id, so a later hand-over of that playlist
                    // is not adopted.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays index of the held playlist (its current index, else trackIndex, when index is invalid).
     * The track the player already holds resumes when paused and keeps going when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : trackIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same uri counts as the same track: a playing track keeps going, and a paused one
        // that is not prepared yet goes back to Preparing so onPrepared starts it.
        if (player != null && state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    private void playIndex(int index) {
        if (index < 0) {
            stop();
        } else {
            // startTrack treats a null item as stop.
            startTrack(playlist.getItem(index));
        }
    }

    /** Opens item in a new player and prepares it asynchronously; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        // The position must be kept before releasePlayer, while the old player is still prepared
        // and fromCache still describes the old track.
        keepPosition(getPosition());
        releasePlayer();
        currentItem = item;
        // cachedPath returns null for a null item, so this comes before the null check.
        String cached = cachedPath(item);
        fromCache = cached != null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(item));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource returns.
                    fd.close();
                }
            } else if (fromCache) {
                player.setDataSource(cached);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
            // onPrepared starts the player only while the state is still Preparing.
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /** The shared cache map that the screen selects, or null before the cache service loads it. */
    private static AudioCacheMap cacheMap() {
        // Only the map registered as "audio_cache.dat" is used for cached playback.
        return AudioCacheService.getRegisteredMap("audio_cache.dat");
    }

    /** The file of a remote item that the shared cache map holds as downloaded, else null. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap map = cacheMap();
        // Only REMOTE items are looked up; live streams are never cached.
        if (map == null || item == null || item.type != AudioItem.Type.REMOTE
                || !map.isDownloaded(item.uri)) {
            return null;
        }
        String path = map.getFilePath(item.uri);
        // A map entry whose file has gone streams from the network again.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /** Keeps position (when known) in the shared cache map for a track that plays from the cache. */
    private void keepPosition(int position) {
        AudioCacheMap map = cacheMap();
        // For cached tracks, the entry's progress field holds the position in milliseconds; -1 (no
        // prepared player) is not stored.
        if (fromCache && map != null && position >= 0) {
            map.setProgress(currentItem.uri, position);
        }
    }

    /** The asset path of item: its uri under the playlist's folder (the assets root when none). */
    private String assetPath(AudioItem item) {
        String folder = playlist != null ? playlist.folder : null;
        if (folder == null || folder.isEmpty()) {
            return item.uri;
        }
        return folder.endsWith("/") ? folder + item.uri : folder + "/" + item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        AudioCacheMap map = cacheMap();
        // A cached track resumes where it was left; 0 starts it from the beginning.
        int kept = fromCache && map != null ? map.getItem(currentItem.uri).progress : 0;
        if (kept > 0) {
            mp.seekTo(kept);
        }
        // A pause that came while preparing keeps the player paused until the next PLAY.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track's kept position is reset to 0, so it starts over next time.
        keepPosition(0);
        releasePlayer();
        // A negative index from next() stops playback.
        playIndex(playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops and reports that item could not be played: the ERROR comes after Stopped, whose
     * receiver clears the title, so the message is what the player bar shows.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Example: the title, else the uri when the title is null or empty, else "" when there is
        // no item.
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        broadcaster.sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, name)));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Kept after pausing, so the stored position is where playback stopped.
            keepPosition(getPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Only the state changes here; onPrepared then leaves the player unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        keepPosition(getPosition());
        releasePlayer();
        // Avoids a second Stopped broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so getPosition and seekTo stay off until the next
        // onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public void seekTo(int position) {
        // Before onPrepared the seek is dropped without a broadcast.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcaster.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public PlaybackState getState() { return state; }
    public Playlist getPlaylist() { return playlist; }

    /**
     * Holds p from now on; the player keeps its current track. With autoplay on, a new playlist
     * starts at trackIndex unless something is playing.
     */
    public void setPlaylist(Playlist p) {
        // Compared by identity: setting the same instance again never autoplays.
        boolean isNew = p != playlist;
        playlist = p;
        if (p != null) {
            p.playerState = state;
            if (autoPlay && isNew && state != PlaybackState.Playing && state != PlaybackState.Preparing) {
                play(trackIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    /** Milliseconds played, or -1 when no player is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when no player is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }

    /**
     * True when the player is idle and can take a new autoplay: nothing is playing, preparing or
     * paused (a paused track is playback under way and is not restarted).
     */
    public boolean isActive() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from the network: a remote file not read from the cache,
     * or a live stream.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // fromCache describes currentItem, which startTrack set along with it.
        return item != null && !fromCache
                && (item.type == AudioItem.Type.REMOTE || item.type == AudioItem.Type.LIVE);
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /** The item being played, preparing or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        // currentItem survives a stop (keepPosition still needs its uri) but is not reported then.
        return state != PlaybackState.Stopped ? currentItem : null;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The service's own copy is reported only while no playlist is held; setPlaylist does not
        // apply it to a new playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleModeValue() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
