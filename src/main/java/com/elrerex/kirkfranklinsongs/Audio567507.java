/*
 * Runs an audio player screen. It shows one playlist in a RecyclerView, sends play, pause, seek,
 * skip and mode changes to a bound AudioService as start intents, and copies the service's state
 * back from local broadcasts. The playlist is either built directly from resource arrays or, when
 * those arrays make it expandable, loaded, expanded and saved by Audio567507_PlaylistManager. The
 * manager reports back by broadcast and passes playlists through its static loaded-playlist slot.
 * A bound AudioCacheService takes download, delete and progress requests, and a background task
 * reconciles it with the playlist after it connects. The playlist field and the audioService
 * reference are the shared state: onStart binds both services and registers three receivers, and
 * onStop saves the playlist and undoes each of those steps.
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

import com.elrerex.kirkfranklinsongs.AudioService.PlaybackState;
import com.elrerex.kirkfranklinsongs.Playlist.ChangeReason;
import com.elrerex.kirkfranklinsongs.Playlist.ExpandMode;
import com.elrerex.kirkfranklinsongs.Playlist.RepeatMode;
import com.elrerex.kirkfranklinsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate, and as the
 * adapter's listener for row clicks and per-row context menus, so all user input from the list and
 * the control bar comes through this one object.
 */
public class Audio567507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemClickListener {

    /**
     * Static, so one checker is shared by every instance of this activity instead of being rebuilt
     * on each creation.
     */
    private static AndromoActivity.ParentChecker parentActivityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided entirely by the shared checker, given this activity and the key
        // "material".
        return parentActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource, so changing that
        // array changes the navigation targets without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567507_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body and no call to super, so whatever the base activity does when
     * the user leaves does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background task that reconciles cache states with the playlist. It is created each time the
     * cache service connects, and onStop cancels and clears it, so it does not outlive the visible
     * activity.
     */
    private PlaylistCacheTask playlistCacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the share label has not been looked up yet. onCreate resolves it once, and both
     * share paths then pass it to AudioUtils.getShareLabel for the final fallback text.
     */
    int shareLabelId = -1;

    /**
     * The playlist shown in the list. Manager broadcasts replace it, and on service connection the
     * service's own instance replaces it when the two match, so the list and the service can end
     * up sharing one object.
     */
    private Playlist playlist;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy. Nearly every
     * control path checks it for null before sending an intent.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text written by setTrackTitle. It is saved with the instance state, and several paths
     * compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    /**
     * The refresh menu item. It is null before the options menu exists or when the menu removed
     * the item, and startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    /**
     * The pending ringtone-style request. The code is 1 for ringtone, 2 for notification sound and
     * 3 for alarm, and the argument is the track index; -1 in either means nothing is pending.
     * Both survive the trip to the write-settings screen and back.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand,
     * rather than one built in onCreate. It turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks refreshPlaylistAdapter or the service connection to start track 0.
     * autoPlayTrack holds a specific track from the AutoPlayTrack extra, with -1 meaning none.
     * Whichever path plays first resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Starting tints for the control bar, used until applyColorTheme reads the toolbar theme.
     * tintColor marks active controls; secondaryTintColor marks the shuffle and repeat indicators
     * while their mode is off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTintColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * cacheBound becomes true only in the connection callback, while cacheBindingRequested is set
     * as soon as bindService is called. onStop unbinds when either is set, so a binding that has
     * not connected yet is released too.
     */
    private boolean cacheBound;
    private boolean cacheBindingRequested;
    /**
     * Set when bindService is called for the audio service and cleared in onStop. Together with
     * serviceBound, it keeps onStart from issuing a second bind while one is outstanding.
     */
    private boolean bindingRequested = false;
    private AudioCacheService audioCacheService;
    private TrackInfoRequest trackInfoRequest;
    /**
     * Feature switches for the context menu. All four start true, and each one gates both adding
     * its menu entry and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * startProgressWhenReady records a refresh-spinner request made before the refresh menu item
     * existed, and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh
     * item stays in the menu. Both are saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Flips after every blinker tick, so successive ticks alternately show and hide the
     * current-time label. This is the paused indication started by startBlink.
     */
    private boolean blinkVisible = false;
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receivers are registered and unregistered through this manager, so they only see broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from lookup callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run reschedules itself only if the
     * service still reports playing and seekBar is non-null, so pausing, or onStop clearing
     * seekBar, ends the loop; updateServiceState starts it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
                int currentPosition = audioService.getPosition();
                if (-1 != currentPosition) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the screen in a fixed order: inflate the control bar, wire the buttons, set up the
     * list, restore saved state, read the auto-play extra, then get a playlist either from the
     * manager or from resources. The restore must come before the playlist step, because the saved
     * track-info flags choose the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567507_activity_title);
        boolean loadingInstanceState = (null != savedInstanceState);

        // The control bar lives in a ViewStub. NO_ID keeps the id declared in the inflated layout
        // instead of replacing it, and the later lookups by R.id rely on that.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached. updatePlayPauseButtons uses the same
        // lazy pattern, so either one can run first.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // The layout must supply this view, because recyclerView is used without a null check here
        // and in several click and menu handlers. Fixed size tells the RecyclerView that item
        // changes do not alter its own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the -1 guard skips the lookup if the field already
        // holds a value.
        if (shareLabelId == -1) {
            shareLabelId = AudioUtils.getShareLabelId(this);
        }

        boolean trackInfoPending = false;

        // Every key read here is written by onSaveInstanceState, so renaming one side without the
        // other silently loses that value.
        if (loadingInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open track-info dialog, or a lookup in progress, counts as pending track info.
            // Either one makes the playlist load below accept any cached age.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored status text back into the title view keeps the last now-playing
            // or error text across recreation until the service updates it.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to start once both the playlist and the service are
        // available. If the extra is absent the field stays -1 and nothing plays automatically.
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is busy, no second load is started; its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast delivers the playlist to the receiver registered in onStart.
        // On a fresh start the expandable flag is computed here, and on recreation the saved value
        // is kept.
        boolean playlistManagerIsLoading = Audio567507_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistManagerIsLoading) {
            if (!loadingInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567507_track_types, R.array.Audio567507_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio567507_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567507_track_types, R.array.Audio567507_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist younger than a day is reused. A max age of 0 is passed while
                // track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The non-expandable case builds the playlist synchronously from the four resource
                // arrays, so the list can be filled at once without waiting for a broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same storage key.
                playlistBuilder.storageKey = "Audio567507/playlist_2";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .addTracks(this, R.array.Audio567507_track_files, R.array.Audio567507_track_titles, R.array.Audio567507_track_descriptions, R.array.Audio567507_track_types);
                // The builder fields are set on the object returned by addTracks, because that
                // is the one build() is called on.
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The playlist is identified by this activity's class name.
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // With the playlist ready, the adapter is created and any pending auto-play is
                // attempted. If the service is not connected yet, the connection callback makes
                // the attempt instead.
                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to read the toolbar theme itself. onToolbarSwatchReady calls it
        // again later with the colour it receives.
        applyColorTheme(-1);
    }

    /**
     * Sets the two tints and applies them to each control-bar view that exists. A colorFromTheme
     * of -1 reads the primary text colour of the toolbar theme; any other value is used as is. The
     * secondary tint is the theme's secondary text colour, computed with tintColor as its second
     * argument. For example, with no toolbar_theme attribute (resId 0), tintColor keeps its
     * previous value and secondaryTintColor copies it.
     */
    private void applyColorTheme(int colorFromTheme) {
        if (-1 == colorFromTheme) {
            int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this, resId));
            }
        }
        else {
            tintColor = colorFromTheme;
        }

        secondaryTintColor = tintColor;
        int resId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryTintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, resId), tintColor);
        }

        // Transport buttons and time labels take the primary tint, while the shuffle and repeat
        // indicators take the secondary one. updateShuffleButton and updateRepeatButton later
        // switch an indicator to the primary tint when its mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (null != title) {
            title.setTextColor(tintColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(tintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * A toolbarPrimaryColor of -1 leaves the control-bar background alone. The theme colours are
     * reapplied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int colorFromTheme) {
        if (-1 != toolbarPrimaryColor) {
            toolbarSwatchColor = toolbarPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(colorFromTheme);
    }

    private int toolbarSwatchColor;

    /**
     * Lower-cases the literal and appends the suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers that onStop removes. Each step has its
     * own guard: the audio binding checks serviceBound and bindingRequested, the cache binding
     * checks cacheBound, and the receivers check their null fields. updateServiceState runs last,
     * so the control bar shows whatever is known before the service connects.
     */
    @Override
    public void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // The START action with player type 0 travels on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.elrerex.kirkfranklinsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindingRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            // The audio receiver handles state, now-playing text, position, track-change and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            // These action names must match the broadcasts the playlist manager sends for a load,
            // a missing file, a save, an expansion and an error.
            IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateServiceState();
    }

    /**
     * Runs only when coming back from stopped. For an expandable playlist it asks the manager what
     * state it last reached: EXPANDED starts a fresh expansion, SAVED reloads the file accepting a
     * copy up to a day old, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio567507_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The scroll position and player state are written on every pause, so restoreListPosition
     * finds them after recreation or on return to this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. Saving comes first, while the playlist is still current. The cache task is
     * cancelled before the cache service is unbound, because the task reads that service.
     */
    @Override
    public void onStop() {

        super.onStop();
        // The expandable playlist is saved only when the manager is not already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio567507_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != playlistCacheTask) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // unbindService is also called when a bind was only requested, which matches the flags set
        // in onStart and playTrack.
        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound || cacheBindingRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindingRequested = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups on the next start. Clearing seekBar also
        // stops progressUpdater, which checks it before rescheduling.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A running metadata lookup is cancelled so its callback does not act on a destroyed activity,
     * and audioService is cleared so no later callback uses the old service.
     */
    @Override
    public void onDestroy() {

        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the system retains state across a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state so a lookup or an open info dialog can be rebuilt after
     * recreation. The scroll offset is read from the live dialog view only while the info dialog
     * is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != gettingTrackInfo) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the storage key, modes and id goes into the manager's static slot before
     * startService, so the slot is filled before the request is sent. SAVE_AFTER_EXPANDING asks
     * the manager to store the result, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status later
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567507_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio567507/playlist_2";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Audio567507_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567507_track_files);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567507_track_titles);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567507_track_descriptions);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567507_track_types);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll, then decides on
     * auto-play. The auto-play part needs both the playlist and the service; without the service
     * it does nothing and leaves the pending fields for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567507));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (null != playlist && null != audioService) {
            // A specific track from the launch intent takes priority over the pending flag, and it
            // is cleared even when the condition below declines to play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play begins when the service is stopped, or when it is paused on a different
                // playlist. A paused session on this same playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClicked(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track locally, then, if the adapter has an item at that position and the service
     * is connected, hands the playlist to the service and sends the play action with that index.
     * startService keeps the service running on its own, and the bind that follows, when not yet
     * bound, gives the activity its reference. With no service reference nothing is sent, though
     * the local index has already changed.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must be set. The adapter's item decides whether the position is playable,
        // so an index outside the adapter sends nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null != adapter ? adapter.getItem(position) : null;
        if (null != currentItem) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                // startPosition is reset to 0 before each start request. The actual track goes in the
                // TRACK_INDEX extra.
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next updateServiceState replace the title with the
                // service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * On connect, the service reference comes from the binder's serviceRef and the two playlists
     * are reconciled. A non-empty service playlist that matches the local one replaces it, so the
     * list and the service share one instance; an empty or absent one receives the local playlist.
     * A non-empty service playlist that does not match is left alone. Any pending auto-play runs
     * last, on the settled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateServiceState();
            // A paused session on this playlist brings back the blinking time label.
            if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service is pointed at the shared file, and the older per-screen
     * file is merged into it and deleted. Only then does the reconcile task run, so it sees the
     * merged states. The task reads the activity through its activity field, which must be set
     * before execute.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567507_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio567507.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // trackInfoRequest is dropped along with the connection.
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    /**
     * Repeat and shuffle modes live in this named file, shared with anything else that opens the
     * same name. The list position uses getPreferences instead, a file private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrerex.kirkfranklinsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode everywhere it is held: the service, the local playlist, the indicator and
     * the preferences, then shows the toast if one is given. commit writes synchronously, so
     * getRepeatMode reads the new value straight afterwards.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling reorders the local playlist and refreshes the list. The service's playlist gets
     * the mode too, and it is reshuffled only when the local playlist is null or the two orders
     * differ; a service list already in the same order as the local one is left as it is. The mode
     * is then saved and the indicator updated.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, because a missing key already yields
     * OFF. Only in that case are the playlist, then the service, then OFF consulted, in that
     * order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return null != prefs ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern with SEQUENTIAL as the default; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return null != prefs ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible index saved by saveListPosition, or to 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. The player state and current index go into the
     * same commit.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is enabled, the share item is forced into the toolbar with its own icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and
     * refreshItem then points at it so startRefreshAnimation can attach the spinner. A spinner
     * requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry, and shuffle off is
     * checked only for SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                int shuffleMenuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleMenu.findItem(shuffleMenuItemId);
                if (null != shuffleSubItem) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                RepeatMode mode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatMenuItemId);
                if (null != repeatSubItem) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // result true means the item was handled here; otherwise it is passed to the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saving the scroll first lets refreshPlaylistAdapter return to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                result = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // These two cases leave result false, so after the mode change the item also goes to
            // the superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes apply only when a playlist exists; with none, result stays false.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // When the service has a track, the share text is its now-playing text wrapped in
            // listening_to, plus the current item's uri if that is sharable. Otherwise the local
            // playlist's current item is described by getListeningToText. For example, now-playing
            // text "Song" and a sharable uri give the formatted listening_to text, a space, then
            // the uri.
            case R.id.share:
                result = true;
                String shareText = "";
                if (null != audioService && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (null != currentTitle && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasSharableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                // If nothing could be described, the share names the app instead, so the text is
                // never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioUtils.getShareLabel(this, shareLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                break;
        }
        if (result) {
            return result;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both references exist and the local playlist matches the service's. Most UI
     * updates, and every broadcast in AudioServiceReceiver, are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the per-row menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (null != currentItem) {
                contextMenu.setHeaderTitle(currentItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs the phone radio that hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action. An id of -1 goes straight
     * to the superclass. Groups 1 to 3 start the permission chain, 4 shares, 6 opens the
     * track-info lookup, 11 to 19 drive the cache and the player, and any other group is passed to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int menuGroup = item.getGroupId();
            if (menuGroup != 6) {
                switch (menuGroup) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Permission to write system settings is checked first. If it is
                            // granted, the storage permission step follows; otherwise the user is
                            // sent to the settings screen and onActivityResult resumes the chain.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, trackIndex);
                            }
                            else {
                                requestSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, trackIndex);
                            }
                            else {
                                requestSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, trackIndex);
                            }
                            else {
                                requestSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;

                            if (null != playlist) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (null != audioItem) {
                                    String shareText = getListeningToText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AudioUtils.getShareLabel(this, shareLabelId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (null != intent) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Downloads a remote, non-live track and plays it afterwards. The play request
                    // is packed into a PendingIntent for AudioService carrying the track index,
                    // the player type, the playlist id, the manager prefix, an optional title, and
                    // a second PendingIntent that loads the saved playlist file. The cache service
                    // receives this PendingIntent along with the download request.
                    case 11:
                        if (null != playlist) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (null != cacheItem && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds.nextId. PendingIntent matching ignores extras,
                                // so reusing a code for the same service intent would return an
                                // earlier PendingIntent still carrying an earlier track's extras.
                                int requestCode = NotificationIds.nextId();
                                Playlist listForCache = playlist;
                                String cacheItemTitle = cacheItem.title;
                                Intent playIntent = new Intent("com.elrerex.kirkfranklinsongs.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
                                if (null != listForCache) {
                                    playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_ID", listForCache.id);
                                }
                                playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio567507_PlaylistManager.getActionPrefix());
                                if (null != cacheItemTitle && !cacheItemTitle.isEmpty()) {
                                    playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TITLE", cacheItemTitle);
                                }
                                Intent loadPlaylistIntent = Audio567507_PlaylistManager.createLoadIntent(this, "Audio567507_playlist.json");
                                playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoPlayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request is sent as a DOWNLOAD
                                    // intent with AUTOPLAY true and the PendingIntent attached.
                                    if (null != audioCacheService) {
                                        audioCacheService.startDownload(cacheItem.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent cacheServiceIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", cacheItem.uri);
                                        cacheServiceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheServiceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    // Download only: there is no play intent, and AUTOPLAY is false when the
                    // request goes out as an intent.
                    case 12:
                        if (null != playlist) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (null != cacheItem && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                                if (null != audioCacheService) {
                                    audioCacheService.requestDownload(cacheItem.uri);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (null != playlist && null != audioCacheService) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (null != cacheItem) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                        break;
                    // Both groups play the selected row.
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause here, and stop in the next group, act only when the row is the current
                    // track of the playlist the service is playing; other rows are ignored.
                    case 16:
                        if (null != audioService && null != playlist) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        if (null != audioService && null != playlist) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    // Restarts a track from zero. For the service's current track, the player
                    // seeks to 0 and the cache's saved progress is reset. For any other track only
                    // the saved progress is reset, which needs the cache service. The list is
                    // refreshed only when something was reset.
                    case 18:
                        boolean updateCacheItem = false;
                        if (null != audioService && null != playlist) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (null != audioCacheService) {
                                    audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                                }
                                updateCacheItem = true;
                            }
                            else if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                                updateCacheItem = true;
                            }
                            if (updateCacheItem) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, directly through the bound service or through a
                    // DELETE intent when it is not bound.
                    case 19:
                        if (null != playlist) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (null != cacheItem) {
                                if (null != audioCacheService) {
                                    audioCacheService.deleteFromCache(cacheItem.uri);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", cacheItem.uri);
                                    startService(cacheServiceIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (null != playlist) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (null != trackItem) {
                    gettingTrackInfo = trackItem;
                    showDialog(DIALOG_LOOK_UP_TRACK);
                }
            }
            // Once the index is not -1, the selection counts as handled even when the chosen
            // action did nothing, as with a disabled feature; only the default branch defers to
            // the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then acts at once if WRITE_EXTERNAL_STORAGE is granted, or asks
     * for it if not. The request code passed to the system is the type, 1 to 3, so
     * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm. When
     * a rationale is due, a dialog explains first and only its positive button sends the request;
     * any other button or cancelling clears the pending fields.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio567507.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already granted: the type is mapped to its RingtoneManager constant and the pending
            // request is cleared.
            switch (type) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the ringtone types set by requestStoragePermission. An empty grantResults,
     * as when the request is interrupted, or a denial does nothing. The pending fields are cleared
     * for every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Request code for the write-settings screen. Its answer comes back through onActivityResult,
     * separate from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Stores the pending request and, on the positive button, opens the system screen that grants
     * this package write-settings access. The answer returns in onActivityResult under
     * WRITE_SETTINGS_REQUEST; any other button, or cancelling, clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionRequestArg = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        });
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the check passes; from API 23 on,
     * the system's canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Compared with an item's uri by isNewTrackInfo and saved with the instance state. volatile
     * makes a write from one thread visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment fetchTrackInfo shows the info dialog until that dialog is dismissed;
     * saved with the instance state so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog. setTrackInfo fills these fields, they are saved with the instance
     * state, and an empty string hides its section in updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured on save, applied after layout in
     * updateTrackInfoViews, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Non-null while a lookup is pending for this item. It is cleared when a result arrives, when
     * the lookup fails or is cancelled, and on destroy. It is saved as a Parcelable so a pending
     * lookup survives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task; the progress dialog's cancel and onDestroy cancel it.
     */
    InfoTask metadataTask;

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog branch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOK_UP_TRACK = 3;

    /**
     * Delivers a lookup result. The pending fields are cleared at once on the calling thread, and
     * the dialog work is posted to handler so it runs on the main thread. That work removes the
     * progress dialog, fills the fields, resets the scroll, marks the info dialog as showing and
     * shows it.
     */
    void fetchTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next lookup gets a fresh one from onCreateDialog.
                    removeDialog(DIALOG_LOOK_UP_TRACK);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A uri is new when it differs from lastBadHtml. A null uri is never new.
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String uri) {
        return null != uri && !uri.equals(lastBadHtml);
    }

    /**
     * Real metadata means anything non-null other than the TrackMetadata.empty() instance,
     * compared by identity. With it, the song title is appended to the item title after a blank
     * line, and the stream statistics become five lines: status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always set empty, so those sections
     * stay hidden. Example: item title "A" and song title "B" give "A", two line separators, then
     * "B".
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (null != metadata && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A status other than 0 is shown as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Android calls this once per id until removeDialog. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK and cancel both
     * clear showingTrackInfo, so a closed dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_LOOK_UP_TRACK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending item,
                // but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_LOOK_UP_TRACK);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields. Each optional section (artist, album, year,
     * stream info and description) has a heading, a divider line and a text view. They are shown
     * together when the field is non-empty and hidden with GONE otherwise, so no empty heading
     * remains. A missing title shows the track_has_no_title text instead.
     */
    void updateTrackInfoViews() {
        if (null != trackInfoView) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != textView) {
                if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                if (null != artistHeading) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != artistHeading) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (null != artistLine) {
                    artistLine.setVisibility(View.GONE);
                }
                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                if (null != albumHeading) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != albumHeading) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (null != albumLine) {
                    albumLine.setVisibility(View.GONE);
                }
                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (null != trackInfoYear && trackInfoYear.length() > 0) {
                if (null != yearHeading) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != yearHeading) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (null != yearLine) {
                    yearLine.setVisibility(View.GONE);
                }
                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                if (null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                if (null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (null != textView) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (null != scrollView) {
                        // Posting delays the scroll until the new text has been laid out, so the
                        // saved offset is applied against the new content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (null != descriptionLine) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (null != textView) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Blanks every text field, which hides every optional section on the next update.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Forgets any pending lookup and resets the scroll before a fresh info dialog.
     */
    void prepareTrackInfoDialog() {
        metadataTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * Runs on every showDialog. For the info dialog, it refreshes the views only while
     * showingTrackInfo is set. For the look-up dialog, it starts the lookup for gettingTrackInfo
     * and picks the task by source: stream info for live streams, asset tags for bundled assets,
     * and file tags for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && null != trackInfoView) {
                updateTrackInfoViews();
            }
        }

        else if (id == DIALOG_LOOK_UP_TRACK) {
            AudioItem item = gettingTrackInfo;
            if (null != item) {
                // A live stream is queried only when isNewTrackInfo accepts its uri. Otherwise
                // empty metadata is shown at once, which gives a dialog with just the title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackInfo = item;
                        TrackLoadCallback listener = new TrackLoadCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        fetchTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackTagsCallback listener = new TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A playlist still loading after a rotation gives no folder yet.
                            String folder = null != playlist ? playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                // Assets are opened relative to the playlist folder: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". An empty or missing
                                // folder uses the uri alone.
                                uri = folder + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the lookup, and
                            // ShowTrackInfoTask is posted for the item instead.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (null != handler) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else if (null != handler) {
                // When the look-up dialog is shown with no pending item, TrackInfoErrorTask is
                // posted.
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Back from the write-settings screen. If the grant now holds and a request is pending, the
     * chain continues with the storage permission step; otherwise the pending request is dropped.
     * The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                        requestStoragePermission(permissionRequestCode, permissionRequestArg);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream, and refuses a ringtone on a device without
     * telephony; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != currentItem) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_ITEM", currentItem);
                        ringtoneService.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneService);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. The only caller passes the constants used in this class.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so read-only media is refused.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the listening_to text for an item. A non-empty title gets whichever of album, artist
     * and year exist, in parentheses, comma-separated and in that order, then a space and the uri
     * if it is sharable. Without a title the uri alone is used. Example: title "Song", no album,
     * artist "Bob" and year "1999" give "Song (Bob, 1999)".
     */
    private String getListeningToText(AudioItem currentItem) {
        String content = "";
        if (null != currentItem) {
            String title = currentItem.title;
            if (null != title && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                content = title;
                if (currentItem.hasSharableUri()) {
                    content += content.length() > 0 ? " " : "";
                    content += currentItem.uri;
                }
            }
            else {
                String uri = currentItem.uri;
                if (null != uri && uri.length() > 0) {
                    content = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * file exists at the service's cache path.
     */
    private boolean isCachedFile(String filename) {
        return null != audioCacheService && null != filename && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Reconciles each playlist item's cache record off the main thread and returns whether any
     * record changed; onPostExecute refreshes the list only in that case. It reads the activity's
     * fields directly. With a service reference it also syncs the playing state of the service's
     * current item and starts auto-downloads; without one it only checks keep-cached and
     * downloaded records against the files on disk.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {

        Audio567507 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changesMade = false;

            if (null != currentPlaylist && null != activity.audioCacheService) {
                boolean onlineCacheEnabled = AudioPrefs.hasCacheStorage();
                boolean autoDownloadEnabled = AudioPrefs.isAutoDownload();

                if (null != activity.audioService) {
                    boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the current item, and currentMatch is only acted on together with
                    // serviceHasPlaylist.
                    AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // early.
                    for (int ii = 0, size = activity.playlist.size(); ii < size && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (null != item) {
                            String uri = item.uri;
                            boolean currentMatch = item.matches(currentItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A keep-cached record loses the flag when its file is missing or
                                // cache storage is off. A DOWNLOADED record without the flag gains
                                // it when its file exists, and is reset to NONE when it does not.
                                if (cacheItem.keepCached) {
                                    boolean foundFile = onlineCacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (!foundFile) {
                                        activity.audioCacheService.setKeepCached(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean foundFile = onlineCacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (foundFile) {
                                        activity.audioCacheService.setKeepCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.State itemState = cacheItem.state;
                                // When auto-download is on, QUEUED items are handed to the cache
                                // service for download, but only remote, non-live ones.
                                if (autoDownloadEnabled && itemState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
                                        && (!serviceHasPlaylist || !currentMatch)) {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing is stale, and it becomes STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused. When the
                            // player is neither, continue skips the item without counting a
                            // change.
                            if (serviceHasPlaylist && currentMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.State.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service reference, only the keep-cached and downloaded checks run,
                    // with the same outcomes as above. continue skips items that need no change,
                    // so changesMade is not set for them.
                    for (int ii = 0, size = activity.playlist.size(); ii < size && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    if (onlineCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeepCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onlineCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {

            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dispatches by view id. Transport actions go to the service as start intents. When the
     * service is not playing this playlist, prev and next move the local selection instead. The
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist to the service first, so the service plays this list
            // from its current index, or from 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {

                // Without a service playing this list, only the highlighted row moves; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist) {
                    playlist.next(ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the menu item exists, the spinner is attached at once; otherwise the request is stored
     * and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (null != refreshItem) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any stored request, so a later menu creation does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (null != refreshItem) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and syncs the whole control bar with the service. When the
     * service is playing this playlist, it sets the bar's range to the duration, the position, the
     * time labels and the buttons, restarts progressUpdater while playing, and attaches the seek
     * listener. Otherwise it shows an idle bar with 0:00 labels and the no_track title. Without a
     * seek bar in the layout it does nothing.
     */
    private void updateServiceState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    // The title is replaced only when no view is cached, no status is stored or
                    // the placeholder is showing, so a title set by a broadcast is kept.
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek. When the service plays another playlist,
                        // only the time label follows the thumb.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age the file may have.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.action.LOAD", null, this, Audio567507_PlaylistManager.class);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request is sent, the same
     * hand-off that expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.action.SAVE", null, this, Audio567507_PlaylistManager.class);
        intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567507_playlist.json");
        Audio567507_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing with the service
     * on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches to the primary tint and keeps the current drawable; every other mode
     * restores the shuffle icon in the secondary tint.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageButton playListModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != playListModeView) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    playListModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playListModeView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    playListModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playListModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playListModeView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS shows the plain repeat icon in the
     * primary tint, and OFF or any other mode shows it in the secondary tint.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the indicators show the saved
     * choice.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * A single Toast is created once and reused, so each new message goes through the same object
     * with its text replaced.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up once and then cached; setCurrentTime and setTrackTitle follow the
     * same pattern.
     */
    private void setTotalTime(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Stopping the blinker may leave the label hidden partway through a cycle, so it is made
     * visible explicitly. Nothing happens if the label has not been looked up yet.
     */
    private void resetTimeBlink() {
        if (null != progressBlinker && null != currentTimeView) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the current-time label back to the start, looking up the bar first if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinking time label used for the paused state.
     */
    private void startBlink() {
        if (null != progressBlinker) {
            progressBlinker.start();
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newList) {
        // The index transfer runs only when the service's list is not sameAs the activity's
        // current playlist and matches the new one; if it matches neither, the early return leaves
        // everything unchanged. The old index is kept if it still holds the service's current
        // item; otherwise that item is looked up in the new list, first as an item, then by uri.
        // For example, old index 3 no longer holding the playing item, found at 5 in the new list,
        // makes 5 the new current index.
        if (null != audioService && null != newList) {
            Playlist oldList = audioService.getPlaylist();
            if (null != oldList) {
                Playlist.checkState();
                if (!oldList.sameAs(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }
                    int oldIndex = oldList.getCurrentIndex();
                    if (-1 == oldIndex || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (null != oldItem) {
                            oldIndex = newList.indexOf(oldItem);
                            if (-1 == oldIndex) {
                                oldIndex = newList.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    // A lookup that fails leaves -1, and isValidIndex rejects it, so the new list
                    // keeps its own current index rather than receiving an invalid one.
                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }
                // Whenever the service had a list, the new list takes over its playback state.
                newList.playerState = audioService.getState();
            }
            // This is also reached when the service has no list, so the new list is installed
            // either way, starting at position 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the new playlist with the modes
     * from getRepeatMode and getShuffleMode, sync it with the service, and refresh the list and
     * indicators. NOT_LOADED falls back to expansion, SAVED needs no action, and ERROR stops the
     * spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. It is false with no service, and a service without a list also
                // counts as the same.
                boolean samePlaylist = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio567507_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeButtons();
                    // A freshly loaded playlist is written back at once.
                    savePlaylist();
                    if (samePlaylist) {
                        // When the service was on the old list, or had none, it is switched to the
                        // new instance, even if syncServicePlaylist already did so.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            else if ("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean servicePlaylistMatches = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio567507_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeButtons();
                    // There is no save here, because the expansion request already asked the
                    // manager to save after expanding.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            }

            else if (!"com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS");
                if (null != errorString) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Copies service broadcasts into the control bar, but only while the service plays this
     * playlist; everything else is dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.STATE");
                intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets progress, before any
                    // audio starts.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears a real title to an empty string but leaves the no_track
                    // placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts progressUpdater.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change refreshes the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else if ("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the label to the reported position, or to 0 when the extra is
                // missing.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            } else if ("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped and a real title is showing becomes an
                // empty string, matching the Stopped branch above.
                String nowPlayingText = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.NOW_PLAYING_TEXT");
                if (null != nowPlayingText && nowPlayingText.length() != 0) {
                    if (null != audioService && audioService.getState() == PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.elrerex.kirkfranklinsongs.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message changes nothing.
                String errorString = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.ERROR_MESSAGE");
                if (null != errorString) {
                    setTrackTitle(errorString);
                }
            }
        }
    }
}
