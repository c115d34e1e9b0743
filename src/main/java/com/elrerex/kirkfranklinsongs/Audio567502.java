/*
 * Runs an audio playlist screen: a track list above a player bar, with playback done by a bound
 * AudioService and offline copies handled by a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes both; in between,
 * service callbacks and broadcasts keep the seek bar, title, buttons and rows current. The
 * playlist is either built at once from resource arrays or requested from
 * Audio567502_PlaylistManager. Its results arrive by broadcast through the manager's static
 * current playlist and are reconciled with the service's list. Row context menus set ringtones
 * after permission prompts, share tracks, show track info and manage downloads.
 */
package com.elrerex.kirkfranklinsongs;

import android.Manifest;
import android.app.AlertDialog;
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

/**
 * The activity is its own click listener for the player buttons and its own PlaylistAdapter
 * listener for row clicks and row context menus, which is why updatePlaylistView passes this three
 * times when it builds the adapter.
 */
public class Audio567502 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemClickListener {

    // Permission and pending operation state
    private int permissionRequestCode = -1;
    /**
     * Set together with permissionRequestCode before any permission prompt and reset with it to -1
     * on denial, cancel or completion, so that onRequestPermissionsResult and onActivityResult
     * know which track and which sound type to apply once access is granted.
     */
    private int pendingTrackIndex = -1;

    // Playback state
    private PlaybackType playerMode = PlaybackType.STREAM;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved in
     * the instance state, and refreshPlaybackUi and AudioServiceReceiver compare it with the
     * no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * A single Toast that showToast creates on first use and then reuses, so a new message
     * replaces the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Resource id for the fallback share text. It stays -1 until onCreate asks AudioUtils for it,
     * and it is used when no track text could be built for a share.
     */
    private int shareLabelId = -1;
    /**
     * Tint for the play, pause, previous and next icons and for the title and time texts.
     * applyThemeColors overwrites the initial value from the toolbar theme or from a supplied text
     * color.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while they are off; when a mode is on,
     * updateShuffleIcon and updateRepeatIcon switch them to toolbarColor, so the two colors signal
     * the mode.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * The last swatch from onToolbarSwatchReady other than -1, painted as the background of the
     * control bar.
     */
    private int toolbarSwatch;
    /**
     * True only once onServiceConnected has run. bindingPending is set when bindService is called,
     * and onStop unbinds when either flag is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * chooses the load or expand path in onCreate and onRestart and the save in onStop, and it is
     * carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * Same pair of flags as for the playback service, here for the AudioCacheService binding;
     * onStop clears both after unbinding.
     */
    private boolean cacheBindingPending;

    // Menu option flags
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these four flags gates one context menu entry in onCreateItemContextMenu and the
     * matching branch in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is forced into the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareIconEnabled = true;
    /**
     * Toggled on every tick of timeBlinker. The value read before the toggle decides the
     * visibility, so the current time alternates between visible and invisible while playback is
     * paused.
     */
    private boolean blinkVisible = false;

    // UI elements
    private TextView trackTitleView;
    /**
     * The time and title views are looked up lazily by their setters. onStop nulls trackTitleView
     * and seekBar so that they are found again, and refreshPlaybackUi treats a null title view as
     * a reason to rewrite the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * refreshPlaybackUi looks this up again on each call; progressUpdater stops rescheduling
     * itself once it is null.
     */
    private SeekBar seekBar;
    /**
     * updatePlayPauseButtons shows exactly one of these two buttons at a time, provided both exist
     * in the layout.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Expected to be non-null after onCreate: playTrack, setShuffleMode, onClick and the receivers
     * call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when the menu is created with needRefreshAction true; otherwise null, and
     * startRefreshAnimation then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the options menu existed. onCreateOptionsMenu
     * starts the spinner once it has found the refresh item, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be shown. Its OK button and its cancel
     * clear it; onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The root view inflated for dialog 2. updateTrackInfoViews fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    // Track info data
    int trackInfoScrollY;
    /**
     * These text fields back the track-info dialog. fetchTrackInfo fills them, the saved state
     * carries them across recreation, and updateTrackInfoViews hides any section whose field is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * A multi-line block of stream status, listener counts and bitrate that fetchTrackInfo builds
     * when stream metadata was found; otherwise it is empty and its section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Loading state
    AudioItem pendingItem;
    /**
     * The background task currently fetching info for pendingItem. onDestroy cancels it, and so
     * does cancelling the progress dialog; fetchTrackInfo clears it when a result arrives.
     */
    InfoTask loadTask;
    /**
     * Read by isNewTrackInfo: a live-stream URI equal to this value skips the stream lookup and
     * shows the dialog with empty metadata. Marked volatile and saved and restored under its own
     * key.
     */
    volatile String lastBadHtml;

    // Services
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context menu download, cancel, restart and delete
     * actions call it directly when it is set and fall back to startService intents when it is
     * not.
     */
    private AudioCacheService cacheService;
    /**
     * The activity's list. It can be replaced by the service's own list object when the two match
     * (onServiceConnected) or by a playlist manager result (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and reset in each onPause.
     */
    private boolean configChanging;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    /**
     * Started each time the cache service connects; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Auto-play and pending operations
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of updatePlaylistView and onServiceConnected first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Broadcast management (v4 compat)
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver means it is registered. onStart registers only null ones and onStop
     * unregisters and nulls them, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567502_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved UI state, then picks the playlist source. An
     * expandable playlist is requested from the playlist manager and arrives later through
     * PlaylistManagerReceiver, while a fixed one is built on the spot from four resource arrays.
     * Services are bound only in onStart, so the playlist and the service can become available in
     * either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered through this manager only get broadcasts sent in this process
        // through the same manager, which is how the services' status broadcasts reach this
        // screen.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567502_activity_title);

        // Initialize the player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById finds the stub only before it is inflated, because inflate replaces the
        // stub in the view hierarchy.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id, which
            // applyThemeColors and onToolbarSwatchReady look up later.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The lazy lookup matches updatePlayPauseButtons, which finds these buttons the same way
        // if they are still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; without it the next line throws a
        // NullPointerException.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it does not
        // re-measure itself on each data change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.shareLabelId == -1) {
            this.shareLabelId = AudioUtils.getShareLabelId(this);
        }

        // Restore from saved state
        boolean trackInfoPending = false;
        // A saved bundle exists only on recreation. Track info that was showing or still loading
        // marks trackInfoPending, which later keeps maxAge at 0 instead of one day when the saved
        // playlist is reloaded.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key was never written. onSaveInstanceState
            // writes it only while a lookup was pending, so a non-null item marks an interrupted
            // info lookup.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Calling setTrackTitle here shows the saved title at once, before any service
            // connects, and also caches the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The remaining flags are restored so that onCreateOptionsMenu can start a spinner
            // that was running before recreation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent data
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no auto-play, when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // Load playlist configuration
        if (!Audio567502_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, for example across a rotation, no
            // new request is sent; its broadcast will reach the receiver that onStart registers.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567502_track_types,
                    R.array.Audio567502_track_files);
            // The expandable path is asynchronous: playlist stays null until PLAYLIST_LOADED
            // arrives, or until PLAYLIST_NOT_LOADED makes the receiver fall back to
            // expandPlaylist.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // maxAge stays 0 when track info was showing or loading at save time, so the day
                // limit applies only to ordinary starts.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    // A saved playlist older than this is not reused.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Create static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storage key and playlist id are the same ones expandPlaylist sets, so fixed
                // and expanded lists carry identical identity fields.
                builder.storageKey = "Audio567502/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio567502_track_files,
                        R.array.Audio567502_track_titles, R.array.Audio567502_track_descriptions,
                        R.array.Audio567502_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist is still null here, so getShuffleMode and getRepeatMode read the stored
                // preferences, or the service's modes if one were bound.
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.playlistId = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // audioService is normally still null this early, so any auto-play request waits
                // until onServiceConnected.
                this.updatePlaylistView();
            }
        } else {
            // Playlist is already being loaded or expanded
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these values; after recreation the restored flags
                // are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567502_track_types,
                        R.array.Audio567502_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A new activity instance has no refresh item yet, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
            if (Audio567502_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the current screen rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the display rotation at creation time; lastRotation stays -1 when no display
            // is available.
            this.lastRotation = display.getRotation();
        }

        // -1 means no text color was given; the toolbar theme's icon color is used instead.
        this.applyThemeColors(-1);
    }

    /**
     * A textColor of -1 means the color is derived from the toolbar theme's primary text color;
     * any other value is used as given. The accent color comes from the same theme's secondary
     * text color. Each control found in the layout is then tinted, and controls that are absent
     * are skipped.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int textColor) {
        // When the theme attribute is 0 and the color is -1, toolbarColor keeps its earlier value.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarColor = textColor;
        }

        // The accent starts equal to the primary color so it still has a value when the theme
        // attribute resolves to 0.
        this.toolbarAccentColor = this.toolbarColor;
        int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarAccentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, themeId),
                    this.toolbarColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colors with the tint.
            playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    /**
     * Receives the toolbar swatch and text color. A swatch of -1 leaves the bar background
     * unchanged, but the colors are still reapplied, and a textColor of -1 again means the
     * theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            // The controls root must be a LinearLayout with this id; a root of another type makes
            // this cast throw.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Always yields "audio_event"; the callers that call it discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
     * registers the three receivers and refreshes the player bar. The service usually connects
     * later, so this first refresh typically shows the no-track state until onServiceConnected
     * refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so that a changed playback preference takes effect after
        // returning to this screen.
        this.playerMode = PodcastPreferences.getPlaybackType(this);

        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            // The bind intent also carries the START action and a player-type extra;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.elrerex.kirkfranklinsongs.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
            // Context.BIND_AUTO_CREATE starts the service if it is not running.
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start in which it is not yet bound.
        if (!this.cacheBound) {
            this.cacheBindingPending = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrerex.kirkfranklinsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before either service is likely to be connected; onServiceConnected repeats the
        // refresh with live data.
        this.refreshPlaybackUi();
    }

    /**
     * Runs before onStart when the activity returns from the stopped state. While stopped, the
     * receivers were unregistered, so a manager result broadcast in that window was missed, and
     * the manager's status decides what is requested again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio567502_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expansion, whose PLAYLIST_EXPANDED broadcast reaches the
            // receivers that onStart registers next.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            // SAVED reloads the saved file with the same one-day age limit that onCreate uses.
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlayerState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner. Unbinding does not stop a service that was also started with startService,
     * which is how play requests are sent.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio567502_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) interrupts the background loop, and doInBackground checks isCancelled for
        // each track, so the sync ends early.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still pending, because bindService already
        // registered the connection object.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound || this.cacheBindingPending) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindingPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null title view makes refreshPlaybackUi rewrite the title from the service on the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup so that its result, delivered through a posted runnable, finds no
     * task; the service reference is dropped before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the recreation as a configuration change before delegating to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is showing; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a lookup is in progress, so its presence on
        // restore signals an interrupted lookup.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save scroll position if showing track info
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                this.trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Null strings are stored as null and come back as null, which updateTrackInfoViews treats
        // the same as empty.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The empty body replaces the inherited handling of the user leaving the screen; the base
     * implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    //==============================================================================================
    // Playlist Methods
    //==============================================================================================

    /**
     * Ask the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        // Sends an EXPAND request to the playlist manager. The playlist set on the manager carries
        // only the key, the modes and the id; the track data goes as resource ids in the intent
        // extras. SAVE_AFTER_EXPANDING asks the manager to save the result, and the spinner runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio567502_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio567502/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();

        // The manager's static current playlist is the handoff point in both directions: it is set
        // here before the request and read back by PlaylistManagerReceiver after the result.
        Audio567502_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio567502_track_files);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio567502_track_titles);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio567502_track_descriptions);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio567502_track_types);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567502_playlist.json");
        // The expanded list is saved to the same file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Update the playlist view.
     */
    private void updatePlaylistView() {
        // Called before the layout is set up, this returns quietly.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and then only handed new playlists, so row views and the
        // scroll state survive a playlist swap.
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio567502);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Applies the stored scroll position after each playlist change.
        this.restoreListPosition();

        // Handle auto-play if service is already connected
        if (this.playlist != null && this.audioService != null) {
            // Auto-play needs both the playlist and the service; when either is missing the
            // request waits for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different list. For example, a service paused on this same list keeps its
                // paused track, and a service that is playing anything is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is consumed even when the condition did not start playback, so it
                // fires at most once.
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track
     * when it is playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded or expanded list to the service without losing the service's place.
        // If the service is on an equivalent list, the service's current track is located in the
        // new list and made current, and the service's playback state is copied before the
        // handover. A non-matching service list returns early and is left playing.
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // sameAs is checked first; when it holds, the index search is skipped and only the
                // state copy and the handover run.
                if (!serviceList.sameAs(this.playlist)) {
                    // The service is playing some other list, so it keeps it and the new list is
                    // not handed over.
                    if (!serviceList.matches(playlist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service reports as current; otherwise the new list is searched.
                    int trackIndex = serviceList.getCurrentIndex();
                    // For example, the service list says index 4 but the service now plays item X.
                    // X is looked up in the new list by item, then by URI, and if it sits at 7,
                    // the new list's current index becomes 7; if neither lookup finds it, the
                    // result is -1 and the current index is left unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the rows can show the playing or paused
                // mark on the new list.
                playlist.playerState = this.audioService.getState();
            }
            // startPosition 0 means the next play through the service starts at the beginning of
            // the track.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    //==============================================================================================
    // PlaylistItemClickListener Implementation
    //==============================================================================================

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        // Row clicks always start playback of the clicked track, even when it is already the
        // current one.
        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track current, hands the whole playlist to the service with resume disabled and a
     * zero start position, and sends the play action with the index via startService so that
     * playback outlives the binding. Nothing is sent when the adapter has no item at the position
     * or no service is known.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than from the playlist, so the row the user saw
        // decides whether play is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // Disabling resume keeps the service from continuing an earlier position in place of
            // the requested track.
            this.audioService.setResumeEnabled(false);

            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            serviceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", position);

            this.startService(serviceIntent);

            // A null title view makes the next refreshPlaybackUi take the title from the service
            // rather than keep the old one.
            this.trackTitleView = null;

            // When the binding was lost, it is requested again with the same intent, and
            // onServiceConnected refreshes the bar; otherwise the bar is refreshed right away.
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes and is separate from the activity's own
        // getPreferences file used for list position.
        return this.getSharedPreferences("com.elrerex.kirkfranklinsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's list and the indicator, stores it under
     * REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread, so the value
                // is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SEQUENTIAL only changes the mode field; nothing is reordered here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's list gets the new mode too. It is reshuffled only when hasSameOrder
        // reports an order different from the activity's list, or when the activity has no list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentList = false;
                if (this.playlist != null) {
                    differentList = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    differentList = true;
                }
                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref returns OFF as the default when the key is
     * absent, so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     * For example, on a fresh install the mode is OFF even if the loaded playlist carries another
     * mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatModePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, wins over the
     * playlist's and the service's modes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleModePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the stored mode, or OFF when none was stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant; only setRepeatMode
     * writes this key, using mode.name().
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The shuffle mode is stored under the PLAYLIST_MODE key, which setShuffleMode writes.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls the list back to the first fully visible row that savePlayerState recorded, with 0
     * when nothing was recorded.
     */
    private void restoreListPosition() {
        // getPreferences is this activity's private file, separate from getPrefs.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row for restoreListPosition. When a playlist exists, the
     * playlist's player state name and current index are written alongside it.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list or a row
            // taller than the list; that case is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, places or removes the share item, and keeps or removes the
     * refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareIconEnabled) {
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

        // For example, an expansion started in onCreate set startProgressWhenReady. Here the item
        // is found and startRefreshAnimation turns it into a spinner and clears the flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuResId = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuResId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(menuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuResId;
                // Unknown repeat modes fall through to the off entry.
                switch (this.getRepeatMode()) {
                    case OFF:
                    default:
                        menuResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, the current-track item, refresh, the mode entries and stop. The base class
     * sees the item only when nothing here marked it handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            // Share text comes from the service when it has a track; otherwise it comes from the
            // playlist's current item through buildNowPlayingText. The generic share label is used
            // when both are empty.
            case R.id.share:
                String message = "";
                // Without a playing track and without a current index, message stays empty and
                // falls back to the share label below.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null) {
                        int trackIndex = this.playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem currentItem = this.playlist.getCurrentItem();
                            message = this.buildNowPlayingText(currentItem);
                        }
                    }
                } else {
                    // With the service on a track, the now-playing text goes into listening_to
                    // unless it is the no_track string, and a shareable URI is appended after a
                    // space.
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to,
                            AudioUtils.getShareLabel(this, this.shareLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(sendIntent);
                eventHandled = true;
                break;

            case R.id.goto_current_track:
                // This item only ever reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            // The scroll position is saved before expansion replaces the list, so the view can
            // return to it afterwards.
            case R.id.refresh:
                this.savePlayerState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;

            // The shuffle entries leave eventHandled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only when a playlist exists; without one,
            // nothing changes and the base class gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            // Sends the stop action to the service, and the item counts as handled even when no
            // service is known.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                eventHandled = true;
                break;

            default:
                break;
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service, a playlist of our own, and a service list that matches it.
     * Most player-bar updates and the whole AudioServiceReceiver depend on this.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Each entry encodes its action in the group id and the track position in the item id;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no entries, so no context menu content is added for them.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added only when the position holds an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio.
        if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index, and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track and goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound and first need the write-settings permission, then storage
        // access; 4 shares; 6 shows info; 11 to 13 and 19 manage the download cache; 14 to 18
        // control playback of that track.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // With write-settings access, the storage check follows directly. Without it,
                    // a dialog explains the request and can open the system settings screen, and
                    // onActivityResult resumes the chain.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares the text for the chosen track, with the share label as fallback; without a
            // playlist or item, a toast replaces the share.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = this.buildNowPlayingText(shareItem);
                            // buildNowPlayingText returns the listening_to string formatted with
                            // the text, so this fallback applies only when that result is itself
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        AudioUtils.getShareLabel(this, this.shareLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the lookup for the progress dialog.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;

            // Downloads a remote, non-live track and asks to play it when the download completes.
            // The play request and a playlist load request are wrapped in PendingIntents that the
            // cache service can fire later, so playback can start even if this screen is gone.
            case 11:
                if (this.playlist != null) {
                    AudioItem offlineItem = this.playlist.getItem(trackIndex);
                    if (offlineItem != null && offlineItem.isRemote() && !offlineItem.type.isLiveStream()) {
                        // A new request code per PendingIntent keeps it distinct; PendingIntents
                        // with the same code and an equivalent intent would otherwise be treated
                        // as the same one, since extras do not count.
                        int autoplayId = NotificationIds.nextId();
                        Playlist playlistRef = this.playlist;
                        String title = offlineItem.title;

                        Intent playIntent = new Intent("com.elrerex.kirkfranklinsongs.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);

                        if (playlistRef != null) {
                            playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        // The action prefix tells the service which playlist manager to address
                        // when the play request fires.
                        playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567502_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TITLE", title);
                        }

                        Intent serviceIntent = Audio567502_PlaylistManager.createLoadIntent(this,
                                "Audio567502_playlist.json");
                        // FLAG_IMMUTABLE keeps the holder of the PendingIntent from changing its
                        // intent.
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this,
                                NotificationIds.nextId(), serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_LOAD_INTENT",
                                pendingServiceIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, autoplayId,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download, with autoplay, is requested by intent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(offlineItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI",
                                        offlineItem.uri);
                                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a remote, non-live track for download without autoplay, directly or by
            // intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the track through playTrack.
            case 14:
                this.playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                this.playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the track is the current one of the list the service is
            // playing; otherwise the entry does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            // Restarting the current track seeks to 0 and resets its stored progress; any other
            // track only gets its stored progress reset, which needs the cache service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    // Resume is disabled so the reset position is not replaced by a remembered
                    // one.
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getTrackUri(trackIndex), 0);
                        }
                        restarted = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getTrackUri(trackIndex), 0);
                        restarted = true;
                    }
                    // The rows are redrawn only when something was reset, so that progress marks
                    // update.
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track's cached copy, directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI",
                                    deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * Records the pending request, then sets the sound at once when storage access is granted;
     * otherwise it asks for storage access, after a rationale dialog when the system suggests one.
     * requestType doubles as the permission request code, which onRequestPermissionsResult maps
     * back to a sound type.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.permissionRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;

        // Any result other than PERMISSION_GRANTED leads to a request.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any result other than PERMISSION_GRANTED means the permission is missing.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system says the user declined before; choosing
            // OK asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining clears the pending request so a later grant cannot
                                    // act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio567502.this.permissionRequestCode = -1;
                                        Audio567502.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio567502.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio567502.this.permissionRequestCode);
                                        return;
                                    default:
                                        Audio567502.this.permissionRequestCode = -1;
                                        Audio567502.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio567502.this.permissionRequestCode = -1;
                                Audio567502.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Requests outside 1 to 3 fall through without action, and the pending state is still
            // cleared.
            switch (requestType) {
                case 1:
                    // Menu types 1, 2 and 3 map to the RingtoneManager ringtone, notification and
                    // alarm types.
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by which; the cancel listener
     * covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Grants for requests 1 to 3 set the matching sound for pendingTrackIndex. An empty
     * grantResults means the request was interrupted, so nothing is set; the pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The requested array holds one permission, so only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the pending request across a visit to the system settings screen; request code 50
     * brings the user back through onActivityResult, which checks access again.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.permissionRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio567502.this.permissionRequestCode = -1;
                                Audio567502.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the write-settings page for this app
                                // directly.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.elrerex.kirkfranklinsongs"));
                                Audio567502.this.startActivityForResult(settingsIntent, 50);
                                return;
                            default:
                                Audio567502.this.permissionRequestCode = -1;
                                Audio567502.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio567502.this.permissionRequestCode = -1;
                        Audio567502.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the permission is granted at install time, so this reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives a lookup result, possibly off the main thread, and posts the dialog work to
     * handler, which runs it on the main thread. The task and the pending item are cleared first,
     * so a later cancel of the progress dialog finds no task. No dialog is shown when handler is
     * null.
     */
    void fetchTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.loadTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one.
                    Audio567502.this.removeDialog(3);

                    // != compares references, so only the object returned by TrackMetadata.empty()
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // For example, title "Morning Show" with song title "Track 9" becomes
                        // "Morning Show", a blank line, then "Track 9".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio567502.this.trackInfoTitle = item.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            Audio567502.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online.
                        String onlineStatus = Audio567502.this.getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        Audio567502.this.trackInfoShoutcast = onlineStatus + separator +
                                Audio567502.this.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                Audio567502.this.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                Audio567502.this.getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                Audio567502.this.getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        Audio567502.this.trackInfoTitle = item.title;
                        Audio567502.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank in this path, so their sections stay
                    // hidden.
                    Audio567502.this.trackInfoArtist = "";
                    Audio567502.this.trackInfoAlbum = "";
                    Audio567502.this.trackInfoYear = "";
                    Audio567502.this.trackInfoDescription = item.description;
                    Audio567502.this.trackInfoScrollY = 0;
                    Audio567502.this.showingTrackInfo = true;
                    // The fields are set before showDialog, because onPrepareDialog fills the
                    // dialog's views from them.
                    Audio567502.this.showDialog(2);
                    Audio567502.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml. For example, a stream whose URI
     * equals lastBadHtml is not looked up again.
     */
    private boolean isNewTrackInfo(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog runs before each show,
     * and removeDialog discards one so that it is created again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The layout is inflated without a parent, so its root layout parameters are
                // ignored and the AlertDialog sizes the view.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Audio567502.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio567502.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // The progress dialog has no buttons, so a cancel is its only way to stop the
                // lookup.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the dialog just closes, and pendingItem stays as
                        // it was.
                        if (Audio567502.this.loadTask != null) {
                            Audio567502.this.loadTask.cancel(true);
                            Audio567502.this.loadTask = null;
                            Audio567502.this.pendingItem = null;
                            Audio567502.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog. Each of five sections (heading, divider, text) is shown only when its
     * field is non-empty, and the title falls back to a placeholder.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView == null) {
            return;
        }

        View view = this.trackInfoView;

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if (titleText != null) {
            // A null or empty title shows track_has_no_title rather than a blank line.
            if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                titleText.setText(this.getString(R.string.track_has_no_title));
            } else {
                titleText.setText(this.trackInfoTitle);
            }
        }

        View artistHeading = view.findViewById(R.id.artist_heading);
        View artistLine = view.findViewById(R.id.artist_line);
        TextView artistText = (TextView) view.findViewById(R.id.artist_text);
        // The artist, album, year and stream-status sections follow the same pattern: show all
        // three views with the text, or hide all three.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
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

        View albumHeading = view.findViewById(R.id.album_heading);
        View albumLine = view.findViewById(R.id.album_line);
        TextView albumText = (TextView) view.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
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

        View yearHeading = view.findViewById(R.id.year_heading);
        View yearLine = view.findViewById(R.id.year_line);
        TextView yearText = (TextView) view.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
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

        View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = view.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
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

        View descHeading = view.findViewById(R.id.description_heading);
        View descLine = view.findViewById(R.id.description_line);
        TextView descText = (TextView) view.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descHeading != null) {
                descHeading.setVisibility(View.VISIBLE);
            }
            if (descLine != null) {
                descLine.setVisibility(View.VISIBLE);
            }
            if (descText != null) {
                descText.setText(this.trackInfoDescription);
                descText.setVisibility(View.VISIBLE);

                // The saved scroll offset is restored only when a description is shown, since that
                // is the part that makes the dialog scroll.
                final ScrollView sv = (ScrollView) view.findViewById(R.id.scrollview);
                if (sv != null) {
                    // post runs the scroll after the pending layout pass, when the content height
                    // is known, so the offset is not clamped against an empty view.
                    sv.post(new Runnable() {
                        public void run() {
                            sv.scrollTo(0, Audio567502.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descHeading != null) {
                descHeading.setVisibility(View.GONE);
            }
            if (descLine != null) {
                descLine.setVisibility(View.GONE);
            }
            if (descText != null) {
                descText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses empty strings rather than null; updateTrackInfoViews treats both the same.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoAlbum = "";
        this.trackInfoArtist = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }

    /**
     * Resets lookup state and scrolls the next info dialog to its top.
     */
    void prepareTrackInfoDialog() {
        this.loadTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * For dialog 2, fills the views only while showingTrackInfo is set. For dialog 3, starts the
     * lookup for pendingItem, choosing the task by item kind: a stream task for live streams, an
     * asset task for bundled assets, and a file task otherwise. Each result later reaches
     * fetchTrackInfo or a posted runnable through callbacks built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs before each show of a managed dialog, so the lookup starts every time dialog 3 is
        // shown.
        if (dialogId == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            updateTrackInfoViews();
        } else if (dialogId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried for stream metadata rather than file tags.
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the query and shows the dialog with empty
                    // metadata.
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio567502LoadCallback(this, item));
                        this.loadTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // TrackMetadata.empty() takes the no-metadata branch in fetchTrackInfo, so
                        // only the title and description are shown.
                        this.fetchTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Audio567502TagsCallback(this, item);
                    // Assets are read through an AssetFileDescriptor; other items pass their URI
                    // as a path to the file task.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.loadTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist.folder;
                            // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a
                            // null or empty folder leaves the URI unchanged.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared before a runnable is posted,
                            // so the progress dialog's cancel has nothing left to stop.
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio567502TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        this.loadTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, an error runnable is posted instead.
                this.handler.post(new Audio567502ErrorRunnable(this));
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. Access is checked with canWriteSettings,
     * not taken from resultCode; when granted and a request is still pending, the storage step
     * follows, and otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; a cancel in between clears them and ends
                // the chain.
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE, such as tablets without a radio, report false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is a RingtoneManager type (ringtone, notification or alarm). getRingtoneTypeName
     * throws for any other value.
     */
    private void setRingtone(int trackIndex, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and a phone device unless the type is not a ringtone. The first failing check
        // shows its own toast. When all pass, SetRingtoneService receives the item, the playlist
        // folder and the type.
        if (this.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the toast names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The result comes back as local broadcasts, which SetRingtoneReceiver
                        // receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types have names, so any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
     * different state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from the item's fields. For example, title "Hymn", album "Live" and artist
     * "Choir" give "Hymn (Live, Choir)", followed by a space and the URI when it is shareable.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist and year is
                // present, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.hasSharableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                // Without a title, the URI alone is used, and an empty or null URI leaves the text
                // empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path returns the listening_to string formatted with the text, even when the text
        // is empty.
        return this.getString(R.string.listening_to, text);
    }

    //==============================================================================================
    // UI and Playback Control Methods
    //==============================================================================================

    /**
     * Called when one of the player UI controls is clicked.
     */
    @Override
    public void onClick(View view) {
        // Views without an id that matches a player control fall through without action.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands over the playlist and starts its current track, or track 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                // The index comes from the activity's list, which may differ from the service's
                // current track.
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the list's own pointer moves, the rows are redrawn, and nothing plays.
            if (this.isPlayingPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                this.startService(prevIntent);
            } else if (this.playlist != null) {
                // The next button below follows the same pattern, with a change reason of MANUAL.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                this.startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.ChangeReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows the matching
            // message.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            String message;
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
            // a message for each step.
            switch (mode) {
                case OFF:
                    message = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the refresh icon with the progress layout, or defers the request through
     * startProgressWhenReady when the item does not exist yet.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the icon and cancels any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Update the UI elements in the player
     */
    private void refreshPlaybackUi() {
        // Without a service, or when the service plays another list, the bar is reset to a
        // disabled seek bar, zero times and the no_track title. Otherwise the title, times and
        // progress come from the service, the progress loop starts if playing, and the seek
        // listener is installed again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        // The rows are redrawn in the reset case too, so that they drop any playing mark.
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        this.seekBar.setEnabled(true);

        // The seek bar's maximum is the track duration, so progress and seek positions share the
        // service's time unit.
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());

            // The title is rewritten from the service only when the view was dropped, nothing was
            // shown yet, or no_track is shown, so an error text set by the receiver is kept.
            if (this.trackTitleView == null || this.statusText == null ||
                    this.statusText.equals(this.getString(R.string.no_track))) {
                String title = this.audioService.getNowPlayingText();
                this.setTrackTitle(title);
            }

            int currentPosition = this.audioService.getPosition();
            // A position of -1 means none is known; it is shown as 0:00.
            if (currentPosition != -1) {
                this.seekBar.setProgress(currentPosition);
                this.setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }

            int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormat.format(duration));
            } else {
                this.setTotalTime("0:00");
            }

            // The first progress update is posted one second later, and progressUpdater keeps
            // rescheduling itself while playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each refresh.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                // Only user drags seek. setProgress calls from the code arrive with isFromUser
                // false, so progress updates never feed back into seekTo. The time label follows
                // the drag even when the service plays another list.
                if (isFromUser && Audio567502.this.audioService != null) {
                    if (Audio567502.this.isPlayingPlaylist()) {
                        Audio567502.this.audioService.seekTo(progress);
                    }
                    Audio567502.this.setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        // The play and pause visibility depends on both the playing state and isPlayingPlaylist.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Ask the playlist manager service to load the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request for the saved playlist file, with the age limit in milliseconds;
        // the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.action.LOAD", null, this,
                Audio567502_PlaylistManager.class);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567502_playlist.json");
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Ask the playlist manager service to save the playlist.
     */
    private void savePlaylist() {
        // Sends a SAVE request for the same file name used by loading and expanding.
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.action.SAVE", null, this,
                Audio567502_PlaylistManager.class);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567502_playlist.json");
        // The list to save is handed over through the manager's static current playlist before the
        // request starts.
        Audio567502_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows pause only while playing this list. For example, with the service playing another
     * list, play stays visible even though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShow = isPlaying && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldShow) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (shouldShow) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the accent tint; SHUFFLE only recolors the
     * current drawable with toolbarColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarAccentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ by tint; ONE_TRACK switches to the
     * repeat-one drawable.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                default:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.toolbarAccentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeAttrs.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a toast notification with the supplied string.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored, so setRepeatMode and setShuffleMode can pass null to
        // skip the toast.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time and title setters look up their view on first use and do nothing when the layout
     * lacks it.
     */
    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state still reflects
        // the latest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stops the blinker and leaves the time visible.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;

    //==============================================================================================
    // Service Connections
    //==============================================================================================

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binding works only within this process: the IBinder is cast to the local
            // ServiceBinder type to reach the service object.
            ServiceBinder binder = (ServiceBinder) service;
            Audio567502.this.audioService = (AudioService) binder.serviceRef.get();
            Audio567502.this.serviceBound = true;

            // Refreshes the bar now that the service is known, then resumes blinking if the
            // service is paused on this list.
            Audio567502.this.refreshPlaybackUi();

            if (Audio567502.this.audioService != null && Audio567502.this.isPlayingPlaylist()) {
                if (Audio567502.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                        Audio567502.this.timeBlinker != null) {
                    Audio567502.this.timeBlinker.start();
                }
            }

            // Merge playlists if needed
            if (Audio567502.this.playlist != null && Audio567502.this.audioService != null) {
                // A non-empty service list that matches ours replaces ours, so both refer to one
                // object and share the current index and state. An empty or missing service list
                // receives ours. A non-matching service list is left alone.
                Playlist serviceList = Audio567502.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio567502.this.playlist.matches(serviceList)) {
                        Audio567502.this.playlist = serviceList;
                        Audio567502.this.audioService.startPosition = 0;
                        Audio567502.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio567502.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Handing over our list with resume disabled makes a later play start the
                    // requested track from its beginning.
                    Audio567502.this.audioService.setPlaylist(Audio567502.this.playlist);
                    Audio567502.this.audioService.startPosition = 0;
                    Audio567502.this.audioService.setResumeEnabled(false);
                }

                // Handle pending auto-play
                if (Audio567502.this.autoPlayTrack >= 0) {
                    // Unlike updatePlaylistView, this path plays the requested track without
                    // checking the service's state.
                    Audio567502.this.playTrack(Audio567502.this.autoPlayTrack);
                    Audio567502.this.autoPlayTrack = -1;
                    Audio567502.this.pendingAutoPlay = false;
                } else if (Audio567502.this.pendingAutoPlay) {
                    Audio567502.this.playTrack(0);
                    Audio567502.this.pendingAutoPlay = false;
                }
            }

            // The indicators are updated after the service is known, since the modes may fall back
            // to the service's values.
            Audio567502.this.updateShuffleIcon(Audio567502.this.getShuffleMode());
            Audio567502.this.updateRepeatIcon(Audio567502.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; the system calls this when the service's process goes
            // away.
            Audio567502.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection;

    {
        // The cache connection is created in an instance initializer, so it exists before onStart
        // binds with it.
        this.cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Audio567502.this.cacheService = (AudioCacheService) binder.serviceRef.get();
                Audio567502.this.cacheBound = true;
                // The shared cache file name is set before the activity-specific file is passed to
                // mergeAndDelete, and the sync task runs only after both.
                Audio567502.this.cacheService.setCurrentFilename("audio_cache.dat");
                Audio567502.this.cacheService.mergeAndDelete("Audio567502_cache.dat");
                // A new sync task runs on each connection; onStop cancels the current one.
                Audio567502.this.cacheSyncTask = new CacheSyncTask();
                Audio567502.this.cacheSyncTask.activity = Audio567502.this;
                Audio567502.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag and the listener are cleared here.
                Audio567502.this.cacheBound = false;
                Audio567502.this.cacheListener = null;
            }
        };
    }

    //==============================================================================================
    // UI Update Runnables
    //==============================================================================================

    /**
     * Blink the current time text while playback is paused.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; stopTimeBlink stops
        // the ticks and leaves the view visible.
        @Override
        public final void run() {
            if (Audio567502.this.currentTimeView != null) {
                if (Audio567502.this.blinkVisible) {
                    Audio567502.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio567502.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio567502.this.blinkVisible = !Audio567502.this.blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time once a second and reschedules itself only while the service is
     * playing. onStop nulls seekBar, which ends the loop at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio567502.this.audioService != null && Audio567502.this.seekBar != null) {
                int currentPosition = Audio567502.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Audio567502.this.seekBar.setProgress(currentPosition);
                    Audio567502.this.setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    // A -1 position is passed to setProgress, which clamps it to the bar's
                    // minimum, and the time shows 0:00.
                    Audio567502.this.seekBar.setProgress(currentPosition);
                    Audio567502.this.setCurrentTime("0:00");
                }
                if (Audio567502.this.audioService.isPlaying()) {
                    Audio567502.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    /**
     * Broadcast receiver for audio service status messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored entirely while the service is playing some other list, so
            // this screen's bar reflects only its own playlist.
            String action = intent.getAction();

            if (!Audio567502.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.STATE");
                intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button already shows and the progress resets to
                    // zero before the audio starts.
                    case Preparing:
                        if (Audio567502.this.audioService != null) {
                            String trackTitle = Audio567502.this.audioService.getNowPlayingText();
                            Audio567502.this.setTrackTitle(trackTitle);
                        }
                        Audio567502.this.updatePlayPauseButtons(true);
                        Audio567502.this.stopTimeBlink();
                        if (Audio567502.this.seekBar != null) {
                            Audio567502.this.seekBar.setProgress(0);
                        }
                        Audio567502.this.setCurrentTime("0:00");
                        break;
                    // A stop blanks the title unless it already shows no_track.
                    case Stopped:
                        if (Audio567502.this.seekBar == null) {
                            Audio567502.this.seekBar = (SeekBar) Audio567502.this.findViewById(R.id.seekbar);
                        }
                        if (Audio567502.this.seekBar != null) {
                            Audio567502.this.seekBar.setProgress(0);
                        }
                        Audio567502.this.setCurrentTime("0:00");
                        Audio567502.this.updatePlayPauseButtons(false);
                        Audio567502.this.stopTimeBlink();
                        if (Audio567502.this.statusText != null &&
                                !Audio567502.this.statusText.equals(Audio567502.this.getString(R.string.no_track))) {
                            Audio567502.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads the new track's duration and title and starts the
                    // progress loop.
                    case Playing:
                        Audio567502.this.refreshPlaybackUi();
                        Audio567502.this.updatePlayPauseButtons(true);
                        Audio567502.this.stopTimeBlink();
                        break;
                    // Pausing shows play and starts the time blinking.
                    case Paused:
                        Audio567502.this.updatePlayPauseButtons(false);
                        if (Audio567502.this.timeBlinker != null) {
                            Audio567502.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so they show the current playing
                // or paused mark.
                RecyclerView.Adapter adapter = Audio567502.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Progress moves to the SEEK_POSITION extra, with 0 when it is absent.
            if ("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio567502.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.SEEK_POSITION", 0);
                    Audio567502.this.seekBar.setProgress(position);
                    Audio567502.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            if ("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and something other than
                // no_track is shown, the title is blanked instead of showing the new text.
                if (title == null || title.length() == 0) {
                    title = Audio567502.this.getString(R.string.no_track);
                } else if (Audio567502.this.audioService != null &&
                        Audio567502.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio567502.this.statusText != null &&
                        !Audio567502.this.statusText.equals(Audio567502.this.getString(R.string.no_track))) {
                    title = "";
                }
                Audio567502.this.setTrackTitle(title);
                return;
            }

            if ("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A non-null error message replaces the track title.
            if ("com.elrerex.kirkfranklinsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio567502.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for playlist manager service messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: a loaded or expanded list replaces ours and is
            // reconciled with the service; a missing saved list triggers an expansion; errors stop
            // the spinner when an expansion failed.
            String action = intent.getAction();

            if ("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // previous activity list. It is true when the service has no list, and it needs a
                // bound service.
                boolean listInSync = false;
                if (Audio567502.this.audioService != null) {
                    Playlist serviceList = Audio567502.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.matches(
                            Audio567502.this.playlist)) {
                        listInSync = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio567502.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio567502.this.getShuffleMode();
                // The loaded list is read back from the manager's static handoff; when it is null,
                // nothing changes.
                Playlist newList = Audio567502_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    Audio567502.this.playlist = newList;
                    // The stored modes override whatever modes the loaded list carried.
                    Audio567502.this.playlist.repeatMode = repeatMode;
                    Audio567502.this.playlist.shuffleMode = shuffleMode;

                    // When listInSync is set, the service's list is replaced again below,
                    // regardless of what syncServicePlaylist decided.
                    Audio567502.this.syncServicePlaylist(Audio567502.this.playlist);

                    Audio567502.this.updatePlaylistView();
                    Audio567502.this.updateShuffleIcon(Audio567502.this.getShuffleMode());
                    Audio567502.this.updateRepeatIcon(Audio567502.this.getRepeatMode());
                    // The loaded list is saved back through the manager; its PLAYLIST_SAVED answer
                    // needs no handling.
                    Audio567502.this.savePlaylist();

                    // listInSync is true only when audioService was non-null, so the service can
                    // be called here without a check.
                    if (listInSync) {
                        Audio567502.this.audioService.setPlaylist(Audio567502.this.playlist);
                        Audio567502.this.audioService.startPosition = 0;
                    }

                    Audio567502.this.refreshPlaybackUi();

                    if (Audio567502.this.audioService != null &&
                            Audio567502.this.isPlayingPlaylist()) {
                        if (Audio567502.this.audioService.getState() == AudioService.PlaybackState.Paused &&
                                Audio567502.this.timeBlinker != null) {
                            Audio567502.this.timeBlinker.start();
                        }
                    }
                }
            } else if ("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // For example, on first launch with no saved file, LOAD answers
                // PLAYLIST_NOT_LOADED, this starts EXPAND, and PLAYLIST_EXPANDED delivers the
                // list.
                Audio567502.this.expandPlaylist();
            } else if ("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as for a loaded list, but without a save here; the expand
                // request asked the manager to save.
                boolean listInSync = false;
                if (Audio567502.this.audioService != null) {
                    Playlist serviceList = Audio567502.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.matches(Audio567502.this.playlist)) {
                        listInSync = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio567502.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio567502.this.getShuffleMode();
                Playlist newList = Audio567502_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio567502.this.playlist = newList;
                    Audio567502.this.playlist.repeatMode = repeatMode;
                    Audio567502.this.playlist.shuffleMode = shuffleMode;

                    Audio567502.this.syncServicePlaylist(Audio567502.this.playlist);

                    Audio567502.this.updatePlaylistView();
                    Audio567502.this.updateShuffleIcon(Audio567502.this.getShuffleMode());
                    Audio567502.this.updateRepeatIcon(Audio567502.this.getRepeatMode());

                    if (listInSync) {
                        Audio567502.this.audioService.setPlaylist(Audio567502.this.playlist);
                        Audio567502.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                Audio567502.this.stopRefreshAnimation();
            } else if ("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist saved - no action needed
            } else if ("com.elrerex.kirkfranklinsongs.Audio567502.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; an unknown name makes valueOf throw.
                String statusStr = intent.getStringExtra(
                        "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        // Only an expansion failure stops the spinner; a failed load leaves the
                        // playlist as it was.
                        case ERROR_EXPANDING:
                            Audio567502.this.stopRefreshAnimation();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for set ringtone service status messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart so that the service's results are consumed; neither result
            // changes this screen.
            String action = intent.getAction();

            if ("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Async task to sync with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio567502 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the sync changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean dataChanged = (Boolean) param;
            if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and checks each playlist track's cache record against the
         * files on disk. With a playback service, it also brings playing, streaming and paused
         * marks in line with live playback and re-requests queued downloads. It returns whether
         * any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both preferences are read once, so changing them during the loop has no effect
                // on this run.
                boolean hasCacheStorage = AudioPrefs.hasCacheStorage();
                boolean offlineQueueEnabled = AudioPrefs.isAutoDownload();
                boolean playlistPlaying = false;
                AudioItem currentItem = null;

                if (this.activity.audioService != null) {
                    playlistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (playlistPlaying) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, isCurrentTrack never changes the
                        // outcome, because each later use pairs it with playlistPlaying.
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    // isCancelled is checked for every track, so a cancel from onStop stops the
                    // loop between tracks.
                    for (int trackIndex = 0; trackIndex < count && !this.isCancelled();
                         trackIndex++) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            // Only tracks that the cache service reports ready are checked against
                            // the disk.
                            if (this.activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // A keep mark whose file is gone is cleared. For example, a
                                // deleted cache file turns keepCached off and marks the data
                                // changed.
                                if (cacheItem.keepCached) {
                                    boolean isValid = false;
                                    // Without cache storage, every downloaded mark is treated as
                                    // invalid and cleared.
                                    if (hasCacheStorage && this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.cacheService.getCachePath(
                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            isValid = true;
                                        }
                                    }
                                    if (!isValid) {
                                        this.activity.cacheService.setKeepCached(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.State.DOWNLOADED) {
                                    // A DOWNLOADED record without a keep mark gains one when its
                                    // file exists and is reset to NONE when the file is gone;
                                    // either way the data counts as changed.
                                    boolean isValid = false;
                                    if (hasCacheStorage && this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.cacheService.getCachePath(
                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            isValid = true;
                                        }
                                    }
                                    if (isValid) {
                                        this.activity.cacheService.setKeepCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so this step sees the earlier state.
                                CacheItem.State cacheState = cacheItem.state;
                                // With auto-download on, a queued remote, non-live track is
                                // requested again.
                                if (offlineQueueEnabled &&
                                        cacheState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.State.PLAYING ||
                                        cacheState ==
                                                CacheItem.State.STREAMING) {
                                    // A track still marked as playing or streaming that is no
                                    // longer the current track of this playing list is set to
                                    // STOPPED, for example the previous track after a track
                                    // change.
                                    if (!playlistPlaying || !isCurrentTrack) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: streaming or playing
                            // while it plays, paused while paused. A stopped current track keeps
                            // its mark.
                            if (playlistPlaying && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri,
                                            CacheItem.State.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run: no playing marks change
                    // and no queued downloads are requested.
                    int count = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !this.isCancelled();
                         trackIndex++) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    boolean isValid = false;
                                    if (hasCacheStorage && this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.cacheService.getCachePath(
                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            isValid = true;
                                        }
                                    }
                                    if (!isValid) {
                                        this.activity.cacheService.setKeepCached(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.State.DOWNLOADED) {
                                    boolean isValid = false;
                                    if (hasCacheStorage && this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.cacheService.getCachePath(
                                                cacheItem.fileName));
                                        if (file.exists()) {
                                            isValid = true;
                                        }
                                    }
                                    if (isValid) {
                                        this.activity.cacheService.setKeepCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is autoboxed to Boolean, which onPostExecute unboxes.
            return dataChanged;
        }
    }
}
