/*
 * Runs an audio-playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and tracks per-track download state through a bound AudioCacheService. The
 * playlist is built in one of two ways. It is built directly from resource arrays, or, when
 * expandable, it is loaded or expanded by Audio483026_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop undoes all of that and saves an expandable playlist. Shuffle and
 * repeat modes are stored in shared preferences and pushed into both the local playlist and the
 * service's playlist. Context-menu choices reach onContextItemSelected by group id and lead to
 * ringtone, share, download, playback or track-info actions.
 */
package com.belvotor.laguexolengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance handles three kinds of callback: taps on the control-bar buttons, PlaylistAdapter
 * row clicks, and PlaylistAdapter context-menu creation. All three funnel into the same shared
 * playlist and service fields.
 */
public class Audio483026 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs shown with showDialog and discarded with removeDialog. The first
     * shows the gathered track details, the second is the indeterminate progress dialog shown
     * while those details are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so that an open
     * track-info dialog keeps its text and scroll position across recreation.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Unlike the other keys, these two are written by saveListScroll into the activity's own
     * preferences, next to the list scroll index, rather than into the instance-state bundle.
     */
    private static final String SAVED_PLAYLIST_INDEX = "currentTrack";
    private static final String SAVED_PLAYER_STATE = "playerState";

    private static boolean enabled = true;
    /**
     * Shared checker used only by isParentReachable to decide whether up navigation is offered.
     */
    private static AndromoActivity.ThemeChecker themeChecker =
            new AndromoActivity.ThemeChecker();

    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate. It stays -1
     * when no entry matches. It is only used to build the fallback share text through
     * ActivityNames.
     */
    int activityIndex = -1;
    /**
     * The pending ringtone request kept across permission prompts and the system settings screen.
     * The type is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the
     * playlist position. Both are -1 when nothing is pending, and every outcome path resets them
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Opaque white defaults. applyThemeColors replaces both once the toolbar theme or swatch color
     * is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing. Other
     * methods compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved in the bundle.
     */
    private String statusText;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a
     * bindService call still in flight. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every run of blinkRunnable. It decides whether the next run shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread. Task callbacks post dialog work to it
     * so that the work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync runs at a time: startCacheSync creates a new task only when this field is
     * null or its task has finished, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in by onPrepareDialog. It is
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The text the track-info dialog shows. showTrackInfo or the file-info callback fills these
     * fields, onPrepareDialog reads them, and the bundle saves them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null only while a fetch is pending, and
     * it is saved in the bundle so that a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Each listener's isCancelled reports true as soon as this field
     * becomes null, which happens on cancel, on completion and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata request failed. isNewBadHtml compares against it
     * so that the same stream is not queried again. It is declared volatile because the failure
     * callback writes it and other code reads it.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * present. onServiceConnected or refreshPlaylistAdapter consumes the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh entry whose action view is expanded to show loading progress. It is null before
     * the menu is built and when the refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so that
     * onCreateOptionsMenu can expand the action view later. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh entry at all. It is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected or a load it can be the very same
     * object the service holds, so changes made through either reference affect both.
     */
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * played once both the service and the playlist exist, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder carries the service in serviceReference. The result of get() is checked for null
     * before use throughout. updatePlayerUi runs first so that the controls reflect the service
     * state even when no playlist has loaded yet.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // When the service is paused on this playlist, the blink of the current-time text
            // starts. The scheduled flag keeps a second post from being queued if the blink is
            // already pending.
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null && !blinkTask.scheduled) {
                    blinkTask.handler.postDelayed(blinkTask.runnable,
                            blinkTask.delayMillis);
                    blinkTask.scheduled = true;
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // ours, the activity adopts the service's instance so both share one object, and the
            // adapter is repointed. If the service holds none or an empty one, ours is handed
            // over. A non-empty playlist that does not match is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index takes priority over the generic autoplay flag.
                // Both are cleared once used, so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service's values, which only now are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The same ServiceBinder pattern as the audio connection. The cache service has to be
            // selected onto the shared cache file before anything else reads its map.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            AudioCacheService cs = audioCacheService;
            String defaultCacheFilename = "audio_cache.dat";
            // Makes the shared cache file current. With no map loaded it is simply selected. If a
            // different, named file is current, that file's map is registered and saved first so
            // its entries are kept. If the current name is null or empty, the selection is made
            // with the second argument set to true.
            if (defaultCacheFilename.length() > 0) {
                if (cs.currentMap == null) {
                    cs.selectCacheFile(defaultCacheFilename, false);
                } else if (!defaultCacheFilename.equals(cs.currentFilename)) {
                    if (cs.currentFilename == null || cs.currentFilename.length() <= 0) {
                        cs.selectCacheFile(defaultCacheFilename, true);
                    } else {
                        AudioCacheService.registerMap(cs.currentFilename, cs.currentMap);
                        cs.saveCache(cs.currentFilename);
                        cs.selectCacheFile(defaultCacheFilename, false);
                    }
                }
            }
            String filename = "Audio483026_cache.dat";
            // The merge is skipped when the cache service has marked this file as not found, and
            // when this file is already the current one, since merging it into itself would be
            // pointless.
            if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(cs, filename)
                    && !filename.equals(cs.currentFilename)) {
                // Merge this activity's own cache file into the shared one
                Intent intent = new Intent(cs, AudioCacheLoader.class);
                intent.putExtra("com.belvotor.laguexolengkap.extra.FILENAME", filename);
                intent.putExtra("com.belvotor.laguexolengkap.extra.MERGE_AND_DELETE", true);
                cs.startService(intent);
            }
            // Runs now that the cache service exists. The call does nothing if the playlist has
            // not loaded yet, and refreshPlaylistAdapter retries it later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheLoadTask is dropped together with the binding, so no later code uses a task
            // tied to the lost service.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each run toggles the current-time text. With blinkVisible false the view is hidden, with
     * true it is shown, and then the flag flips. Repeating and timing come from BlinkTask.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * Wraps blinkRunnable with its own handler, delay and scheduled flag. The paused-state code
     * posts it through these, and resetBlinkState cancels it.
     */
    private BlinkTask blinkTask = new BlinkTask(blinkRunnable);

    /**
     * Moves the seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so the loop stops on its own after pause or stop. A position of -1 is
     * displayed as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos == -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sharing sentence for an item. For title "Song", artist "A", no album and year
     * "1999", the text is "Song (A, 1999)". A remote item then gets a space and its uri appended.
     * Without a title the uri alone is used. The result is always wrapped in the listening_to
     * string, even when the description is empty.
     */
    private String getTrackDescription(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            String artist, album, year;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can map 1, 2
     * and 3 back to ringtone, notification and alarm. With storage permission already granted, the
     * sound is set at once and the pending state cleared. Otherwise a rationale dialog or the
     * system prompt follows, and the stored index is used when the result arrives.
     */
    private void checkPermissionAndSetRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code here,
                                        // which equals the type passed in, keeping the
                                        // code-to-sound mapping in onRequestPermissionsResult
                                        // intact.
                                        ActivityCompat.requestPermissions(Audio483026.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Cancel and dismissal both reset the pending state, so a declined request cannot
                // later set a sound for a stale index.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing system sound settings needs a separate grant from storage access. OK opens the
     * system screen with request code 50, and onActivityResult continues with
     * checkPermissionAndSetRingtone if the grant now holds. Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is pointed at this app through a package:
                                // uri built from the application id.
                                intent.setData(Uri.parse("package:com.belvotor.laguexolengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
     * MAX_AGE_MILLISECS extra. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.action.LOAD",
                null, this, Audio483026_PlaylistManager.class);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME",
                "Audio483026_playlist.json");
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final LiveStreamInfo streamInfo) {
        // Clearing these first makes the running listener's isCancelled return true, and keeps
        // onSaveInstanceState from recording a fetch that has already ended.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted to the main-thread handler so that the dialog calls run on the UI thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // Reference comparison with the shared empty instance: a failed or skipped
                    // lookup shows only the title. When the server name is known, it follows the
                    // title after two line separators, for example "Radio" then "Server X" on a
                    // separate block. The status, listener, peak, maximum and bitrate lines are
                    // then joined with the platform line separator.
                    if (streamInfo != null && streamInfo != LiveStreamInfo.empty()) {
                        if (streamInfo.getServerName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + streamInfo.getServerName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo += getString(streamInfo.onlineStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // A stream has no artist, album or year, so these are blanked. That keeps
                    // values from an earlier dialog from reappearing, because onPrepareDialog
                    // hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    String label;
                    // The analytics label depends on whether this uri differs from the last stream
                    // whose metadata request failed.
                    if (isNewBadHtml(item.uri)) {
                        label = "Valid 7.html";
                    } else {
                        label = "Invalid 7.html";
                    }
                    Analytics.trackAction("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Shuffle on tints the current icon with the primary color. Off restores the plain shuffle
     * icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling when it is turned on, and then to the
     * service's playlist. If our shuffle order has as many entries as the service's items, or the
     * service list is empty, the order is copied. For example, 10 and 10 copies. Otherwise, for
     * example 10 against 12, the service playlist shuffles itself. The mode is persisted under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean useCurrentShuffleOrder = false;
                // Copying the order, rather than shuffling again, keeps the list on screen and the
                // service stepping through the tracks in the same sequence.
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null
                            && (audioServicePlaylist.items == null
                                || audioServicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size()
                                            == audioServicePlaylist.items.size())) {
                        audioServicePlaylist.shuffleOrder =
                                new ArrayList<>(playlist.shuffleOrder);
                        useCurrentShuffleOrder = true;
                    }
                }
                if (!useCurrentShuffleOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a read through getShuffleMode right after sees
                // the new value.
                editor.commit();
            }
        }
        // Menu-driven calls pass null and stay silent. Only the indicator-button path passes a
        // message to show.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the primary color. OFF and any other value show the plain icon tinted with the secondary
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before the local playlist and the stored preference. Playback follows
     * the new mode even when no playlist has loaded. The REPEAT_MODE preference then makes the
     * choice survive restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives. Back or
     * outside-touch dismissal calls only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this very playlist. If another
     * playlist is playing, this screen still offers play. The buttons are looked up lazily because
     * onStop does not keep them fresh.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingSelectedTrack = playing && isPlaylistInService();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingSelectedTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingSelectedTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the service's path on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed stream. A null uri counts as not
     * new, so the caller shows empty info instead of querying.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Moves the service's current track position into a freshly loaded playlist p and then hands p
     * to the service. The callers assign p to the playlist field just before, so the
     * field-by-field comparison effectively asks whether the service's playlist differs from p. If
     * it differs but does not match p, the method returns without changing the service.
     */
    private void updatePlaylistFromAudioService(Playlist p) {
        if (audioService != null && p != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != audioServicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(audioServicePlaylist.ownerId, current.ownerId)
                                || !ObjectUtils.areEqual(audioServicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.areEqual(audioServicePlaylist.expandTrigger, current.expandTrigger)
                                || !ObjectUtils.areEqual(audioServicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(audioServicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.playerState, current.playerState)
                                || !ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(audioServicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(audioServicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(audioServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!audioServicePlaylist.matches(p)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on. Otherwise p is searched, first by item equality
                    // and then by case-insensitive uri. For example, a service on uri "X" with a
                    // stale index finds "X" at position 2 in p, and p's current index becomes 2.
                    int index = audioServicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            // Look the current track up by item first, then by its uri
                            if (p.items != null) {
                                int size = p.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (audioItem.equals(p.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = audioItem.uri;
                                if (p.items != null && url != null) {
                                    int size = p.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(p.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or one outside p, leaves p's own current index
                    // unchanged.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into p so that rows and saved state reflect
                // playing or paused.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages update the bubble in
     * place instead of queuing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch color arrived, so the primary color is read from the toolbar
     * theme attribute. If that attribute is 0, the earlier value stays. The secondary color is
     * derived from the same theme when available and otherwise equals the primary. Main controls
     * take the primary color, while the shuffle and repeat indicators take the secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getTheme(this, theme));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getToolbarThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getTheme(this, theme), this.primaryColor);
        }
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in this order: mounted external storage, a loaded playlist, a valid index, a
     * non-live item, and telephony for the ringtone type only. Each failure shows a long toast.
     * Notification and alarm sounds are allowed on devices without telephony. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.belvotor.laguexolengkap.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("com.belvotor.laguexolengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.belvotor.laguexolengkap.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached. It silently does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is used both as the playlist position and as the adapter position. The playlist is
     * handed to the service before the play intent so the service resolves the index against this
     * list. If the activity has not bound yet, it binds and returns, and onServiceConnected
     * refreshes the UI once the connection arrives.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.belvotor.laguexolengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updatePlayerUi treat the title as unset and
            // take the service's title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event". The callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException. The callers pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons against no_track
     * still work.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a playlist skeleton with the manager through setCurrentPlaylist: its id, trigger,
     * current modes and owner class. It then asks the manager to fill it from the four resource
     * arrays and save it afterwards. The refresh progress starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio483026_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio483026/playlist_0";
        expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerId = getClass().getName();
        Audio483026_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483026_track_files);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483026_track_titles);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483026_track_descriptions);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483026_track_types);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME",
                "Audio483026_playlist.json");
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and afterwards only repointed at the current
     * playlist. Scroll restore and cache sync follow each refresh.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();
        // Pending autoplay starts only when the service is active, or paused on a different
        // playlist. A service paused on this same playlist is left alone. autoPlayTrack is cleared
        // whether or not it played, and autoPlayPending is cleared only when it was set.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesPlayer = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !playlistMatchesPlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatchesPlayer = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !playlistMatchesPlayer)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles the tracks' cache statuses once the playlist and the cache service are both there.
     */
    private void startCacheSync() {
        // The guard needs both the playlist and the cache service, so whichever of the two arrives
        // last starts the sync. A task still pending or running blocks a second one.
        if (playlist != null && audioCacheService != null && (cacheSyncTask == null
                || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes. The list scroll position lives
     * separately in getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.belvotor.laguexolengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * readSavedRepeatMode returns null, which happens only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatModeValue();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleModeValue();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored string is
     * not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            return Playlist.RepeatMode.valueOf(p.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A missing key yields SEQUENTIAL, and a stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            return Playlist.ShuffleMode.valueOf(
                    p.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls back to the listIndex that saveListScroll stored, defaulting to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first completely visible row, treating -1 as row 0, for example when no row is
     * fully visible. It also stores the playlist's player state and current index. It is called on
     * every onPause and before a refresh.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_PLAYLIST_INDEX, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test for whether the service is playing this screen's playlist. It gates
     * controls, seeking and broadcast handling.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no separate grant is needed, so this returns true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu exists. Otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the progress view and also drops any request to show it when the menu appears.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or still shows no_track, so a
                    // NOW_PLAYING text or error message already shown is not overwritten.
                    if (trackTitleView == null || statusText == null
                               || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position of -1 from the service is displayed as 0 and 0:00, and a duration
                    // of -1 is shown as 0:00.
                    int progress = audioService.getPosition();
                    if (progress == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    // Starts the once-a-second updater only while playing. The updater keeps
                    // itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. A drag seeks the service only while it
                // still plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the bar is disabled and zeroed and the
                // blink is stopped. The rows are then redrawn so that none keeps a playing look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkState();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.action.SAVE",
                null, this, Audio483026_PlaylistManager.class);
        intent.putExtra("com.belvotor.laguexolengkap.PlaylistManager.extra.FILENAME",
                "Audio483026_playlist.json");
        Audio483026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels the blink and forces the time text visible, so a blink that stopped mid-cycle never
     * leaves it hidden.
     */
    private void resetBlinkState() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, such as -1 when a row no longer has an adapter position.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483026");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index, so onContextItemSelected can recover the row.
        // The group id selects the action. Menu.FIRST through Menu.FIRST+3 are ringtone,
        // notification, alarm and share, and Menu.FIRST+5 is track info.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0,
                         R.string.audio_context_menu_track_info);
                // Each player and cache entry is offered only where its handler acts: groups 11 to
                // 19 are download and play, download, cancel, play, resume, pause, stop, start over
                // and delete download.
                boolean current = audioService != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // Download entries appear only for downloadable, non-live items while the cache
                // service is bound. A queued or running download offers cancel. No cache entry
                // offers download-and-play and download. Any other existing entry offers delete.
                if (audioCacheService != null && item.isDownloadable() && !item.type.isLive()) {
                    CacheItem.Status status = audioCacheService.getItem(item.uri).status;
                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!audioCacheService.hasEntry(item.uri)) {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    } else {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                }
                // Exactly one of resume or play appears: resume when this row is paused, play when
                // it is neither playing nor paused. Pause needs a playing row, and stop needs a
                // playing or paused one.
                if (paused) {
                    menu.add(15, index, 0, R.string.audio_context_menu_resume);
                } else if (!playing) {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (playing) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Start over is offered for the current row, or for any row while the cache
                // service can reset its stored progress.
                if (audioService != null && (current || audioCacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_start_over);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Sound and share entries are added even when the row's item is null. The ringtone
            // entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, index, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, index, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, index, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, index, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation to the parent is offered only when the material theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the grant now holds and a
        // request is pending, the flow goes on to the storage-permission step. Otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts at its current index, or at 0 with no
        // playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.belvotor.laguexolengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.belvotor.laguexolengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483026");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, and without a playlist a toast
            // reports it.
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes. The repeat button cycles OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != Menu.FIRST + 5) {
                // Cases that need a service call store it in intent, which is started once after
                // the switch. playStarted adds a play analytics event for download-and-play, play
                // and resume.
                Intent intent = null;
                boolean playStarted = false;
                switch (groupId) {
                    case Menu.FIRST:
                        if (ringtoneMenuEnabled) {
                            // Without the write-settings grant the user is first sent to the
                            // system screen. With it, the storage-permission step comes next. The
                            // numbers 1, 2 and 3 tag the sound type through both steps.
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case Menu.FIRST + 1:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case Menu.FIRST + 2:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case Menu.FIRST + 3:
                        if (shareMenuEnabled) {
                            // Shares the item's description as plain text. The length check falls
                            // back to the activity name. Toasts report a missing playlist or item
                            // instead of sending.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String message = getTrackDescription(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                ActivityNames.getName(this, activityIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track and play it once it is cached
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodeGenerator. PendingIntents with equal intents and
                                // equal codes are treated as the same one, so separate codes keep
                                // them apart. The play intent carries everything the service needs
                                // to rebuild the context later: index, playlist id, manager action
                                // prefix, title, and a nested PendingIntent that reloads the saved
                                // playlist JSON.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.belvotor.laguexolengkap.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.belvotor.laguexolengkap.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.belvotor.laguexolengkap.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.belvotor.laguexolengkap.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.belvotor.laguexolengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio483026_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.belvotor.laguexolengkap.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio483026_PlaylistManager.createLoadIntent(this,
                                        "Audio483026_playlist.json");
                                playIntent.putExtra("com.belvotor.laguexolengkap.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service gets the download call directly.
                                    // Otherwise the same request, with autoplay and the
                                    // PendingIntent, goes to AudioCacheService as a DOWNLOAD
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.belvotor.laguexolengkap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI",
                                                track.uri);
                                        cacheIntent.putExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                    playStarted = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLive()) {
                                // When the cache service is unbound, the DOWNLOAD intent is left
                                // in intent and started after the switch, with autoplay off.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.belvotor.laguexolengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.belvotor.laguexolengkap.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.requestDownload(track.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel a queued or running download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                AudioCacheService service = audioCacheService;
                                String uri = track.uri;
                                // A cancel is sent to FileDownloader only when the current cache
                                // map shows the uri as queued or downloading. It carries the
                                // current time and the cache file name along with the uri.
                                if (service.currentMap != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = service.currentMap.getStatus(uri);
                                    if (status == CacheItem.Status.QUEUED
                                            || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.belvotor.laguexolengkap.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.belvotor.laguexolengkap.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.belvotor.laguexolengkap.extra.AUDIO_CACHE_FILENAME",
                                                service.currentFilename);
                                        service.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Play and resume both go through playTrack with the row index.
                        playTrack(itemId);
                        playStarted = true;
                        break;
                    case 16: {
                        boolean isPlaying = false;
                        // Pause and stop act only on the row that is the service's current track
                        // in this playlist. Any other row yields no intent and nothing happens.
                        if (audioService != null && playlist != null) {
                            isPlaying =
                                playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        }
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                        }
                        break;
                    }
                    case 17: {
                        boolean isPlaying = false;
                        if (audioService != null && playlist != null) {
                            isPlaying =
                                playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        }
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                        }
                        break;
                    }
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean trackChanged = false;
                            boolean isPlaying =
                                playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                            // For the current row the service seeks to 0 and the cache's stored
                            // progress for that file is reset. For another row only the stored
                            // progress is reset, which needs the cache service. The rows are
                            // redrawn when either changed.
                            if (isPlaying) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getFilename(itemId), 0);
                                }
                                trackChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getFilename(itemId), 0);
                                trackChanged = true;
                            }
                            if (trackChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                // Without the cache service, deletion goes through a DELETE intent
                                // started after the switch. With it, the entry is deleted
                                // directly.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.belvotor.laguexolengkap.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belvotor.laguexolengkap.extra.FROM_URI", track.uri);
                                } else {
                                    audioCacheService.delete(track.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (intent != null) {
                    startService(intent);
                }
                if (playStarted) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483026");
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483026_activity_title);
        // The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout. The stub is hidden if inflation yields nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Row order and size come from the playlist, and setHasFixedSize tells the RecyclerView
        // that adapter changes do not change its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // Position of this activity in the configured activity list
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Entries are class names relative to the package. For example, the entry
            // "Audio483026" matches when the package name plus a dot plus the entry equals this
            // class's full name.
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        // A saved pendingTrackItem means a fetch was interrupted by recreation, and that counts as
        // restoring track info as much as an open dialog does.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for that index to start once the service and playlist
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already busy, an expandable playlist is loaded from its saved
        // file. Otherwise the playlist is built at once from the resource arrays and shown. If the
        // manager is still busy, for example after a rotation, no second request is made. The
        // result arrives through the receiver registered in onStart, and progress shows only while
        // expanding.
        if (!Audio483026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // The max age is one day. A max age of 0 asks for a fresh load while track info
                // is being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlist: built synchronously in its initial state with the saved
                // modes, so the list appears without waiting on the manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio483026/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.INITIAL;
                Resources res = getResources();
                expander.setTracks(
                        res.getStringArray(R.array.Audio483026_track_files),
                        res.getStringArray(R.array.Audio483026_track_titles),
                        res.getStringArray(R.array.Audio483026_track_descriptions),
                        res.getStringArray(R.array.Audio483026_track_types)
                );
                expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here. On recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483026_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to read the colors from the toolbar theme. onToolbarSwatchReady
        // may apply different colors later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and kept until removeDialog, while
        // onPrepareDialog runs on each showDialog. The info dialog's OK and cancel clear
        // showingTrackInfo so it is not saved as open. Cancelling the progress dialog cancels the
        // fetch and removes the dialog so the next request builds a fresh one.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar when enabled and removed from the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when needed. If progress was requested before the menu
        // existed, the action view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing the task makes any late listener callback see isCancelled as
        // true. The service reference is dropped with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll is saved before expanding so that restoreListScroll, which runs when
                // the expanded playlist arrives, returns to the same row.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483026");
                Analytics.trackAction("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu choices apply only once a playlist exists, and they pass no toast
                // message.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's current track: its title, unless it is the
                // no_track text, followed by the uri for remote items. Otherwise the playlist's
                // current item is described. An empty result falls back to the activity name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = getTrackDescription(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                ActivityNames.getName(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices report the item as unhandled, so the superclass also receives it
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section shows its heading, divider and text only when its value is
        // non-empty, so an empty artist hides all three artist views. A missing title shows the
        // track_has_no_title string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the restored scroll offset is applied after the new
                            // text has been laid out. An immediate scroll would be limited by the
                            // old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose uri last failed skips the network query and shows title-only
                // info at once. Any other live stream is queried with ShoutcastInfoTask.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final AudioItem requestedTrackInfoItem = item;
                        ShoutcastInfoTask.Listener l = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onFinishedGettingMetaData(LiveStreamInfo info) {
                                showTrackInfo(requestedTrackInfoItem, info);
                            }

                            @Override
                            public void onUnableToGetMetaData() {
                                // Remember the stream so it is not queried again
                                lastBadHtml = requestedTrackInfoItem.uri;
                                showTrackInfo(requestedTrackInfoItem, LiveStreamInfo.empty());
                            }

                            @Override
                            public boolean isCancelled() {
                                // Becomes true once trackInfoTask is cleared by cancel, completion
                                // or onDestroy, telling the task to drop its result.
                                return trackInfoTask == null;
                            }

                            @Override
                            public void updateMetaData(LiveStreamInfo info) {
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(l);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LiveStreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                final AudioItem requestedTrackInfoItem = item;
                FileInfoTask.Listener l = new FileInfoTask.Listener() {
                    @Override
                    public void onFinishedGettingFileData(final FileInfo fileInfo) {
                        // The fetch is over, so the task and pending item are cleared before the
                        // posted UI work. A null FileInfo only removes the progress dialog, and no
                        // info dialog appears.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    if (fileInfo != null) {
                                        trackInfoTitle = fileInfo.getTitle();
                                        trackInfoArtist = fileInfo.getArtist();
                                        trackInfoAlbum = fileInfo.getAlbum();
                                        trackInfoYear = fileInfo.getYear();
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedTrackInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return trackInfoTask == null;
                    }
                };

                if (item.isAsset()) {
                    AssetFileInfoTask task = new AssetFileInfoTask(l);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the item uri, for
                        // example folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read through FileInfoTask using the
                // uri as given.
                FileInfoTask task = new FileInfoTask(l);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and the case is logged to analytics.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
            Analytics.trackAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-checks the submenu entries from the stored modes every time the menu opens, so they
        // match changes made with the indicator buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkedItem = shuffleModeMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 equal the sound types from checkPermissionAndSetRingtone, and a
        // grant resumes with the stored index. The pending state is cleared afterwards in every
        // case, including denial and codes this class does not own.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED manager status leads to
        // expanding again from resources, and SAVED to loading the saved file with a one-day age
        // limit.
        if (playlistExpandable) {
            AdManager.resume();
            LoadStatus loadStatus = Audio483026_PlaylistManager.getStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is in flight, and its presence tells
        // onCreate to restore track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on each start. The intents built here still
        // pass player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding already exists or is in flight. The UI
        // update at the end runs before the connection arrives, so the controls show the disabled
        // state until onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvotor.laguexolengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belvotor.laguexolengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguexolengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvotor.laguexolengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvotor.laguexolengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvotor.laguexolengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvotor.laguexolengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.belvotor.laguexolengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvotor.laguexolengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is already saving or expanding, because an
        // expansion saves on its own.
        if (playlistExpandable && !Audio483026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Progress is collapsed and its pending request dropped, so an expansion that ends while
        // stopped does not leave the action expanded.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 means no swatch color, and the control bar keeps its background.
        // The text color still goes to applyThemeColors, where -1 triggers the theme lookup.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguexolengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvotor.laguexolengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one matching the old list. Only then is the new list handed to the
                // service below.
                boolean currentlyPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio483026_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The loaded playlist is adopted but keeps this screen's stored modes. The
                    // service's current position is carried into it, the list is refreshed and the
                    // result is saved.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromAudioService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (currentlyPlayingPlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    // If the service is paused on the newly adopted playlist, the time blink
                    // starts here, because no Paused broadcast follows a load.
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null && !blinkTask.scheduled) {
                            blinkTask.handler.postDelayed(blinkTask.runnable,
                                    blinkTask.delayMillis);
                            blinkTask.scheduled = true;
                        }
                    }
                }
            } else if ("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, except that nothing is saved here, since the
                // expansion was requested with SAVE_AFTER_EXPANDING. The refresh progress is
                // hidden even when no playlist came back.
                boolean currentlyPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio483026_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromAudioService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentlyPlayingPlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.belvotor.laguexolengkap.Audio483026.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String loadStatusString = intent.getStringExtra(
                        "com.belvotor.laguexolengkap.PlaylistManager.extra.STATUS");
                if (loadStatusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // LoadStatus. Only ERROR_EXPANDING has an effect, which is to stop the refresh
                    // progress.
                    LoadStatus loadStatus = LoadStatus.valueOf(loadStatusString);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // list's playback never changes these controls.
            if (!isPlaylistInService()) return;
            if ("com.belvotor.laguexolengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belvotor.laguexolengkap.extra.STATE");
                intent.getIntExtra("com.belvotor.laguexolengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the time.
                    // Stopped zeroes the bar and blanks the title unless it already shows
                    // no_track. Playing fully refreshes the UI, which also restarts the progress
                    // updater. Paused shows play and starts the blink once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkState();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && !blinkTask.scheduled) {
                            blinkTask.handler.postDelayed(blinkTask.runnable,
                                    blinkTask.delayMillis);
                            blinkTask.scheduled = true;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's look follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.belvotor.laguexolengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while the seek bar is cached, which is
                // between updatePlayerUi and onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.belvotor.laguexolengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.belvotor.laguexolengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belvotor.laguexolengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any non-empty text is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.belvotor.laguexolengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // No action required
            } else if ("com.belvotor.laguexolengkap.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.belvotor.laguexolengkap.extra.ERROR_MESSAGE");
                // An error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reads the activity's playlist and services through the activity
     * field, which must be set before execute. It returns whether any cache status changed, and
     * onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483026 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyUpdated = false;
            if (activity.playlist != null
                        && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Files count as reachable on mounted and read-only-mounted external storage.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean wifiAvailable = NetworkUtil.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playerIsPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // The service's current item is used only when it plays this playlist.
                    // Otherwise AudioItem.empty() is used, and the player-status block below also
                    // requires playerIsPlaylist.
                    if (playerIsPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean trackIsPlayer =
                                    (currentTrack != null && track.uri != null && currentTrack.uri != null
                                    && AudioItem.normalize(track.uri).equalsIgnoreCase(
                                            AudioItem.normalize(currentTrack.uri)));
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Checks each ready entry against the disk. A not-found entry
                                // whose file is still missing is marked not downloaded. A
                                // DOWNLOADED entry is confirmed if its file exists and set to NONE
                                // if it does not. Both outcomes count as updates.
                                if (cacheItem.markedNotFound) {
                                    boolean exists = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.Status.NONE);
                                    }
                                    anyUpdated = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued download is requested only over Wi-Fi and only for
                                // downloadable, non-live tracks. A row still marked playing or
                                // streaming that is not the service's current track is reset to
                                // STOPPED.
                                if (wifiAvailable && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playerIsPlaylist || !trackIsPlayer)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    anyUpdated = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state it is left as
                            // is.
                            if (playerIsPlaylist && trackIsPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    anyUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run. Player-related statuses
                    // are left unchanged.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.markedNotFound) {
                                    boolean exists = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.Status.NONE);
                                    }
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a completed, uncancelled run that changed something,
            // and only if the RecyclerView exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
