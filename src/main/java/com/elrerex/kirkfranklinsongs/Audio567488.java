/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cache state. Audio567488_PlaylistManager is started as a
 * service to load, save or expand the playlist, and it answers through local broadcasts that
 * replace the shared playlist field. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so service references and receivers only exist between those calls.
 * Long-pressing a track opens actions: set as a ringtone or other sound through a chain of
 * permission steps, share, show a track info dialog filled by background tasks, or manage the
 * cache. Shuffle and repeat choices are saved in SharedPreferences and applied to both the local
 * playlist and the service's playlist.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio567488 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemClickListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return Audio567488.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return Audio567488.getActivityTypeStatic();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio567488_activity_title);
	}

	private static boolean firstRun = true;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built in
	 * place. It is set in onCreate, restored from saved state, and read by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next adapter refresh or service connection plays track 0. onCreate always
	 * sets it to false.
	 */
	private boolean startFromBeginning;
	/**
	 * Set true while the framework retains a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Holds a request to show the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner when it sees this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * Action of the play intent that startDownload wraps in a PendingIntent for the cache service
	 * to fire after a download.
	 */
	private static final String PLAY_ACTION = "com.elrerex.kirkfranklinsongs.audio.action.PLAY";
	private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String TRACK_INDEX_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	private AudioCacheListener cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the share label has not been looked up yet; onCreate fills it once.
	 */
	int shareLabelId = -1;
	private int toolbarSwatchColor;
	/**
	 * Both colours are overwritten by applyToolbarColors once the toolbar theme or swatch is
	 * known.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound when the connection arrives.
	 * onStart checks both so it does not bind twice, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The sound kind (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission step. -1 in both means nothing is pending. Every path that ends the flow resets
	 * them.
	 */
	private int pendingWriteRequest = -1;
	private int pendingTrackIndex = -1;


	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean showShareAction = true;

	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's URI by isNewHtmlSource. A stream whose URI equals this value
	 * gets no new metadata request. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info dialog is requested or loading. onPrepareDialog reads it and fetchTrackInfo
	 * clears it.
	 */
	AudioItem pendingTrackItem;
	InfoTask trackInfoTask;
	private CacheRefreshTask cacheTask;
	private int initialRotation = -1;
	private Toast toast = null;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It stays at -1 when absent and
	 * is reset to -1 after one autoplay attempt.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio567488_activity_title);

		// setInflatedId(NO_ID) lets the inflated root keep the id from its own layout.
		// onToolbarSwatchReady later looks that root up as R.id.music_controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// Fields are still null in a fresh activity, so this lookup runs here.
		// updatePlayPauseButtons repeats the same lazy lookup.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list's size does not depend on its contents, so fixed size lets RecyclerView skip
		// relayout when items change.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (shareLabelId == -1)
			shareLabelId = AudioUtils.getShareLabelId(this);

		// true while a track info dialog is shown or being prepared
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A dialog is treated as pending either when it was open or when an item was still
			// being fetched, so a restored activity does not treat the playlist as idle.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title text is re-applied at once, so the controls show it before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		startFromBeginning = false;
		// When the manager is busy loading or expanding, its result will come by broadcast, so no
		// new request is made here.
		if (!Audio567488_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio567488_track_types,
				R.array.Audio567488_track_files);

			// The load result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
			// an expansion.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist younger than a day is reused. While
				// a track info dialog is shown or pending, 0 is passed instead.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable playlists are built in place from the four resource arrays under
				// a fixed storage key, with modes taken from saved preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio567488/playlist_0";
				builder = builder.addTracks(this,
					R.array.Audio567488_track_files,
					R.array.Audio567488_track_titles,
					R.array.Audio567488_track_descriptions,
					R.array.Audio567488_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these; after recreation the saved values restored
			// above stay in place.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio567488_track_types, R.array.Audio567488_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio567488_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * textColor -1 means take the primary colour from the toolbar theme. If no toolbar theme
	 * exists, primaryColor keeps its previous value. The secondary colour is derived from the
	 * primary through the theme, or equals it when there is no theme. Transport buttons and times
	 * use the primary colour; the shuffle and repeat indicators use the secondary.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context toolbarTheme = ThemeAttrs.themedContext(this, toolbarThemeId);
				primaryColor = ThemeAttrs.getPrimaryTextColor(toolbarTheme);
			}
		}
		else
		{
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			Context toolbarTheme = ThemeAttrs.themedContext(this, toolbarThemeId);
			secondaryColor = ThemeAttrs.getSecondaryTextColor(toolbarTheme, primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background swatch, so the controls keep their background and only the text
		// colours are reapplied.
		if (backgroundColor != -1)
		{
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(textColor);
	}


	private static String getActivityTypeStatic()
	{
		return "Audio";
	}

	/**
	 * Lower-casing "Audio" gives the event name "audio_event".
	 */
	private static String getEventName()
	{
		return getActivityTypeStatic().toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start, so a changed preference takes effect when the user returns.
		playbackType = PodcastPreferences.getPlaybackType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The PLAYER_TYPE extra of 0 matches the value put on the play intents in onClick and
			// startDownload.
			Intent intent = new Intent("com.elrerex.kirkfranklinsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start and nulled in onStop, so registrations never
		// pile up across start and stop cycles.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs before any service connection has arrived, so it normally shows the idle state
		// until onServiceConnected refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an EXPANDED status starts a new expansion and a SAVED status asks for a load
		// that accepts a file up to a day old. Any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			switch (Audio567488_PlaylistManager.readStatus(this))
			{
				case EXPANDED:
					expandPlaylist();
					break;

				case SAVED:
					requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
					break;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and current track are saved here so restoreListPosition can bring
		// them back after the screen is rebuilt.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is not saved while the manager is still saving or expanding.
			if (!Audio567488_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			// The cache task reads this activity's fields from a background thread, so it is
			// cancelled before the services it uses are unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is unbound too, so it does not outlive the screen;
		// a connection that was never bound is not unbound.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next refresh looks the views up again instead of reusing ones from a
		// stopped screen.
		titleView = null;
		seekBar = null;

		// The refresh menu item may be recreated, so the spinner is dropped together with any
		// pending request for it.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running info task is cancelled so its callback cannot post dialog work after the
		// activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only from a dialog that is actually showing. Otherwise the
		// stored trackInfoScrollY is saved unchanged.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static final String LOAD_PLAYLIST_ACTION = "com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = "com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.action.EXPAND";

	/**
	 * An empty playlist with the current modes is handed to the manager as a template, and the
	 * resource array ids are passed so it can build the tracks itself. With SAVE_AFTER_EXPANDING
	 * the manager also writes the JSON file, and the result comes back as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio567488_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio567488/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio567488_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567488_track_files);
		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567488_track_titles);
		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567488_track_descriptions);
		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567488_track_types);

		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567488_playlist.json");

		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and only swapped to the new playlist afterwards.
	 * When both a playlist and the service exist, a pending autoplay index is played once.
	 * Otherwise, if startFromBeginning is set, track 0 is played. In both cases the track plays
	 * only when the service is stopped, or paused on a different playlist. For example, paused on
	 * this same playlist, it does not play. If the service is not connected yet, the pending
	 * values stay for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio567488));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				boolean play = audioService.isStopped();
				if (!play && audioService.isPaused())
				{
					if (!isSamePlaylist)
						play = true;
				}

				if (play)
					playTrackAt(autoPlayTrackIndex);

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!startFromBeginning)
					return;

				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				boolean play = audioService.isStopped();
				if (!play && audioService.isPaused())
				{
					if (!isSamePlaylist)
						play = true;
				}

				if (play)
					playTrackAt(0);
			}

			startFromBeginning = false;
		}
	}

	@Override
	public final void onTrackClicked(int trackIndex)
	{
		// Negative positions come from rows that are no longer bound and are ignored.
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item is looked up through the adapter and the index is written into the playlist first.
	 * The service then gets the whole playlist, start position 0 and resume disabled, and a play
	 * action carrying the index. titleView is cleared so the next title update finds the view
	 * again. If the service is not bound yet, the same intent is used to bind it.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem trackItem = playlistAdapter == null ? null : playlistAdapter.getItem(trackIndex);
		if (trackItem == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// These preferences are shared by every instance of the activity and hold the repeat and
		// shuffle modes under REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.elrerex.kirkfranklinsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service, the local playlist and the icon, then saved with commit
	 * so it survives restarts. A non-empty message is also shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Turning shuffle on reorders the local playlist and redraws the list. The service's playlist
	 * is reshuffled only when its order differs from the local one, or when there is no local
	 * playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The fallbacks apply only when loadSavedRepeatMode returns null, which happens only when
		// getAppPrefs returns null. Otherwise the saved value, or OFF by default, is used.
		Playlist.RepeatMode retValue = loadSavedRepeatMode();
		if (retValue == null)
		{
			if (playlist != null)
				retValue = playlist.repeatMode;
			else if (audioService != null)
				retValue = audioService.getRepeatMode();
			else
				retValue = Playlist.RepeatMode.OFF;
		}

		return retValue;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode retValue = loadSavedShuffleMode();
		if (retValue == null)
		{
			if (playlist != null)
				retValue = playlist.shuffleMode;
			else if (audioService != null)
				retValue = audioService.getShuffleMode();
			else
				retValue = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return retValue;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences appPrefs = getAppPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		return appPrefs != null
			? Playlist.RepeatMode.valueOf(appPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences appPrefs = getAppPrefs();
		return appPrefs != null
			? Playlist.ShuffleMode.valueOf(appPrefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preferences, which are separate from getAppPrefs, with position
		// 0 when nothing is saved.
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null)
		{
			int listIndex = appPrefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// When no row is completely visible the position is NO_POSITION and 0 is stored
			// instead. The player state and current index are saved next to it only when a
			// playlist exists.
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
				firstCompletelyVisibleItemPosition = 0;

			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			if (appPrefs != null)
			{
				SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, firstCompletelyVisibleItemPosition);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The item is kept in refreshMenuItem so startRefreshAnimation can put a progress view on
		// it. A spinner request made before the menu existed is honoured here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeGroupItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeGroupItem != null)
		{
			SubMenu submenu = shuffleModeGroupItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatModeGroupItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeGroupItem != null)
		{
			SubMenu submenu = repeatModeGroupItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, checks the "off" entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean valueHandled = false;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved first because the expansion result replaces the
				// adapter's playlist and restores that position.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				valueHandled = true;
				break;

			// The shuffle cases leave valueHandled false, so the selection is also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					valueHandled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					valueHandled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					valueHandled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				valueHandled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				valueHandled = true;
				break;

			case R.id.share:
				// The share text is chosen in order: first the service's now-playing text plus the
				// current item's shareable URI; then a line built from the local playlist's
				// current track; then a generic line with the share label when both of those give
				// nothing.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlayingText);

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (trackItem.hasSharableUri())
						{
							if (text.length() > 0)
								text += " ";
							text += trackItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AudioUtils.getShareLabel(this, shareLabelId));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				valueHandled = true;
				break;
		}

		if (valueHandled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). The
		// item id is the row position that onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null)
		{
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneEnabled && isPhoneCapable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareContextEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	private boolean canWriteSettings()
	{
		boolean retVal = true;
		// WRITE_SETTINGS only has to be granted from API 23 on; older versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			retVal = Settings.System.canWrite(this);
		return retVal;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int pos = item.getItemId();
		// The item id carries the track position that onCreateItemContextMenu passed. The
		// group id selects the action.
		if (pos == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:     // ringtone
				if (ringtoneEnabled)
				{
					// The sound flow asks for write-settings access first and storage second.
					// onActivityResult continues to the storage step after the settings screen
					// returns.
					if (canWriteSettings())
						requestStoragePermission(1, pos);
					else
						requestWriteSettingsPermission(1, pos);
				}
				break;

			case 2:     // notification sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, pos);
					else
						requestWriteSettingsPermission(2, pos);
				}
				break;

			case 3:     // alarm sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, pos);
					else
						requestWriteSettingsPermission(3, pos);
				}
				break;

			case 4: // share
				if (shareContextEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null)
						{
							String text = buildListeningText(trackItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AudioUtils.getShareLabel(this, shareLabelId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6: // track information
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null)
					{
						// The progress dialog's preparation in onPrepareDialog reads this item and
						// starts the matching info task.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS_INFO);
					}
				}
				break;

			case 11:    // force download & play
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(pos);
					if (playlistItem != null)
					{
						// Only remote files that are not live streams can be downloaded. A fresh
						// request code keeps each download's autoplay PendingIntent separate.
						if (playlistItem.isRemote())
						{
							if (!playlistItem.type.isLiveStream())
							{
								int playRequestCode = NotificationIds.nextId();
								startDownload(playlist, pos, playlistItem, false, true, playRequestCode);
							}
						}
					}
				}
				break;

			case 12:    // download only
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(pos);
					if (playlistItem != null)
					{
						if (playlistItem.isRemote())
						{
							if (!playlistItem.type.isLiveStream())
							{
								// Uses the bound cache service directly when connected. Otherwise
								// an intent starts the service with the same request.
								if (cacheService != null)
									cacheService.requestDownload(playlistItem.uri);
								else
								{
									Intent intent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

			case 13:    // cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem playlistItem = playlist.getItem(pos);
					if (playlistItem != null)
						cacheService.cancelDownload(playlistItem.uri);
				}
				break;

			case 14:    // play
				playTrackAt(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:    // play
				playTrackAt(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:    // pause
				// Pause, stop and reset act only when the service plays this playlist and the
				// chosen row is its current track.
				if (audioService != null && playlist != null)
				{
					boolean pause = false;
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrent(pos))
							pause = true;
					}
					if (pause)
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:    // stop
				if (audioService != null && playlist != null)
				{
					boolean stop = false;
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrent(pos))
							stop = true;
					}
					if (stop)
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 18: // reset play position
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrent(pos))
							reset = true;
					}

					// For the current track, playback seeks to 0 and the cached progress is
					// cleared. For any other track, only the cached progress is cleared, which
					// needs the cache service. The list is redrawn whenever a reset happened.
					if (reset)
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackUri(pos), 0);
						reset = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getTrackUri(pos), 0);
							reset = true;
						}
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete from cache
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(pos);
					if (playlistItem != null)
					{
						if (cacheService != null)
							cacheService.deleteFromCache(playlistItem.uri);
						else
						{
							Intent intent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The request code passed to requestPermissions is the sound kind (1 to 3), which
	 * onRequestPermissionsResult maps back to a ringtone type. When storage access is already
	 * granted the sound is set right away and the pending values are cleared.
	 */
	private void requestStoragePermission(int sound, int pos)
	{
		pendingWriteRequest = sound;
		pendingTrackIndex = pos;
		int permissionResult = ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionResult != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// When a rationale is needed, the request is made only after the user accepts the
			// dialog. Declining or cancelling clears the pending request.
			if (shouldShow)
			{
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio567488.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingWriteRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingWriteRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingWriteRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					sound);
			}
		}
		else
		{
			switch (sound)
			{
				case 1:
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingWriteRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
	                                     DialogInterface.OnClickListener listener,
	                                     DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder
			= new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		builder
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The pending values are cleared after every result, granted or not, so a later request
		// starts clean.
		switch (requestCode)
		{
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingWriteRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen is opened for this app's package. Its return arrives in onActivityResult
	 * with REQUEST_WRITE_SETTINGS, which stays apart from the sound codes 1 to 3.
	 */
	private void requestWriteSettingsPermission(int sound, int pos)
	{
		pendingWriteRequest = sound;
		pendingTrackIndex = pos;

		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elrerex.kirkfranklinsongs"));

								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingWriteRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingWriteRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				// The grant is read again from the system rather than from resultCode. When
				// granted, the stored sound and position go on to the storage permission step.
				if (canWriteSettings())
				{
					if (pendingWriteRequest != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermission(pendingWriteRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingWriteRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog ids: 3 is the progress spinner while track info loads, and DIALOG_TRACK_INFO (2) is
	 * the info dialog itself.
	 */
	static final int DIALOG_PROGRESS_INFO = 3;

	/**
	 * Called when metadata for a track is ready, or at once with empty metadata for a stream that
	 * gets no new lookup. It clears the task and the pending item, then posts the dialog work to
	 * the handler, which belongs to the thread that created the activity.
	 */
	void fetchTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_INFO);

					// TrackMetadata.empty() is the marker for "no stream info". Only the item title
					// is shown then.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The song title is appended after two line separators. For example, item
						// title "T" and song title "S" give "T", a blank line, then "S".
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = trackItem.title + separator + separator + metadata.getSongTitle();
						else
							trackInfoTitle = trackItem.title;

						// The stream summary has five lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate, each joined with the line
						// separator.
						StringBuilder shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcastBuilder.append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastBuilder.toString();
					}
					// Artist, album and year are blanked for every track, so updateTrackInfoViews
					// hides those sections. The scroll offset restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtmlSource(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null URI that differs from lastBadHtml. For example, a null URI
	 * gives false, and a URI equal to lastBadHtml also gives false.
	 */
	private boolean isNewHtmlSource(String htmlSource)
	{
		boolean changedHtml = false;
		if (htmlSource != null)
			if (!htmlSource.equals(lastBadHtml))
				changedHtml = true;
		return changedHtml;
	}

	private void startDownload(Playlist playlist,
	                           int pos,
	                           AudioItem playlistItem,
	                           boolean requestOverwrite,
	                           boolean autoPlay,
	                           int autoPlayIntentRequestCode
	)
	{
		// The play intent carries everything AudioService needs to play this track later on its
		// own: index, player type, playlist id, manager prefix and title.
		String title = playlistItem.title;
		Intent playIntent = new Intent(PLAY_ACTION, null, this, AudioService.class);
		playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", pos);
		playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
		if (playlist != null)
			playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio567488_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.TITLE", title);

		// Gives the play intent a way to reload the playlist file. It gets its own fresh request
		// code so it does not replace the autoplay PendingIntent.
		Intent loadIntent = Audio567488_PlaylistManager.createLoadIntent(this, "Audio567488_playlist.json");
		playIntent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

		// A unique request code keeps each track's play intent distinct.
		PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
		if (autoPlayIntent != null)
		{
			if (cacheService != null)
				cacheService.startDownload(playlistItem.uri, requestOverwrite, autoPlay, autoPlayIntent);
			else
			{
				Intent intent = new Intent("com.elrerex.kirkfranklinsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.elrerex.kirkfranklinsongs.extra.FROM_URI", playlistItem.uri);
				intent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.elrerex.kirkfranklinsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
				startService(intent);
			}
			getEventName();
			getActivityTitleForAnalytics();
		}
		else
		{
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The inflated view is kept in trackInfoView so updateTrackInfoViews and
			// onSaveInstanceState can reach it. Both OK and cancel clear showingTrackInfo, which
			// stops it from reappearing after recreation.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder
					= new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder
					.create();
				break;

			case DIALOG_PROGRESS_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the running task and removes the dialog, so the
				// next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_PROGRESS_INFO);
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

	static final int DIALOG_TRACK_INFO = 2;

	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;


		// An empty or missing title falls back to the "no title" text. Every other section below
		// is hidden entirely when its value is empty.
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
		{
			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				titleText.setText(trackInfoTitle);
			else
				titleText.setText(getString(R.string.track_has_no_title));
		}

		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (albumHeading != null)
				albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null)
				albumLine.setVisibility(View.VISIBLE);
			if (albumText != null)
			{
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeading != null)
				albumHeading.setVisibility(View.GONE);
			if (albumLine != null)
				albumLine.setVisibility(View.GONE);
			if (albumText != null)
				albumText.setVisibility(View.GONE);
		}

		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (yearHeading != null)
				yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null)
				yearLine.setVisibility(View.VISIBLE);
			if (yearText != null)
			{
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearHeading != null)
				yearHeading.setVisibility(View.GONE);
			if (yearLine != null)
				yearLine.setVisibility(View.GONE);
			if (yearText != null)
				yearText.setVisibility(View.GONE);
		}

		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null)
				shoutcastText.setVisibility(View.GONE);
		}

		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.VISIBLE);
			if (descriptionText != null)
			{
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				// The restore is posted so it runs after the dialog has laid out its content.
				// Otherwise scrollTo would be clamped to a zero height.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.GONE);
			if (descriptionText != null)
				descriptionText.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets every info field to empty, which hides all optional sections on the next update.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Drops any task and pending item and puts the scroll back at the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// onPrepareDialog runs on each showDialog and after recreation, so the fields are
				// pushed into the views only while the dialog is meant to be visible.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				updateTrackInfoViews();
				break;

			case DIALOG_PROGRESS_INFO:
				final AudioItem trackItem = pendingTrackItem;
				// A recreated activity can show the spinner with no item to fetch; an error
				// runnable is posted for that case instead.
				if (trackItem == null)
				{
					if (handler != null)
					{
						handler.post(new Audio567488ErrorRunnable(this));
					}
					break;
				}

				// Live streams are asked for stream metadata, while files and assets are read for
				// their tags. Each path keeps the task in trackInfoTask so cancelling the dialog
				// can stop it.
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtmlSource(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						TrackMetadataLoader.LoadCallback listener = new Audio567488LoadCallback(this, trackItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
					else
					{
						// no stream metadata is fetched again for the same source
						fetchTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoListener listener = new Audio567488TagsCallback(this, trackItem);
					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							// Assets are opened under the playlist's folder when one is set. For
							// example, folder "songs" and URI "a.mp3" open "songs/a.mp3".
							String filename = trackItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task is dropped and a runnable
							// that shows the item's basic info is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio567488TrackInfoRunnable(this, trackItem));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
				break;
		}
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable, so only a reported PHONE_TYPE_NONE
		// turns the ringtone entry off.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and a phone radio for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				// Only the three RingtoneManager types used by this class are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the URI
	 * when the item can share it. For example, title "T", no album, artist "A" and year "Y" give
	 * "T (A, Y)". An item with no title uses its URI alone. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(AudioItem trackItem)
	{
		String track = "";
		if (trackItem != null)
		{
			String title = trackItem.title;
			if (title != null && title.length() > 0)
			{
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				track = title;
				if (trackItem.hasSharableUri())
				{
					if (track.length() > 0)
						track += " ";
					track += trackItem.uri;
				}
			}
			else
			{
				String filename = trackItem.uri;
				if (filename != null && filename.length() > 0)
					track = trackItem.uri;
			}
		}

		return getString(R.string.listening_to, track);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.elrerex.kirkfranklinsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes, and a toast confirms the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Before the menu exists, the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service. The null checks below cover the case
			// where get returns null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null)
			{
				// A service already paused on this playlist starts the blinking time display at
				// once.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
							timeBlinker.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service holds a non-empty playlist matching this one, the activity
					// adopts the service's instance so both share one current index and state. If
					// the service has no tracks, it gets the local playlist instead.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;

							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);

							PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
					}

					// Playback requested before the service was connected starts here. Autoplay
					// takes priority over starting from the beginning, and both flags are cleared.
					if (autoPlayTrackIndex >= 0)
					{
						playTrackAt(autoPlayTrackIndex);

						autoPlayTrackIndex = -1;
						startFromBeginning = false;
					}
					else if (startFromBeginning)
					{
						playTrackAt(0);

						startFromBeginning = false;

					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// Points the service at the shared cache file and merges this screen's older
			// per-activity cache file into it. CacheRefreshTask then reconciles the playlist with
			// the cache.
			cacheService.setCurrentFilename("audio_cache.dat");

			cacheService.mergeAndDelete("Audio567488_cache.dat");

			cacheTask = new CacheRefreshTask();
			cacheTask.owner = Audio567488.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	private String statusText;
	/**
	 * Each tick flips the current time between visible and invisible, which makes the time blink
	 * while paused. stopTimeBlink leaves it visible.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then reschedules itself after 1000 ms only while the
	 * service is playing. It stops on its own when playback pauses or ends. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private PlaybackType playbackType = PlaybackType.STREAM;

	/**
	 * The seek bar is looked up again on each call; without one in the layout nothing is updated.
	 * When the service plays this playlist, the bar is enabled, sized to the track's duration and
	 * fed by progressUpdater. Otherwise every control is reset to the idle state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached yet or the current
					// text is empty or the "no track" text. This keeps a status or error message
					// that is already shown.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch)
					{
						// Only touches by the user seek, and only on this playlist's playback.
						// Changes made by setProgress do not feed back into the service.
						if (fromTouch && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(position);
							setCurrentTimeText(TimeFormat.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));

			stopTimeBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The argument is a maximum age in milliseconds. 0 always reloads.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver turns the
		// latter into an expansion.
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio567488_PlaylistManager.class);
		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567488_playlist.json");
		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio567488_PlaylistManager.class);

		intent.putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", "Audio567488_playlist.json");

		// The playlist is handed to the manager through a static setter before the service starts,
		// since the intent only carries the file name.
		Audio567488_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping its current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service already holds this activity's playlist, the index is left as it
				// is. A playlist that does not match the new one is left alone and nothing is
				// handed over.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int current = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the one actually
					// playing. Otherwise the playing item is looked up in the new playlist, first
					// by item and then by URI. If neither finds it, the index is left unchanged.
					if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							current = newPlaylist.indexOf(trackItem);
							if (current == -1)
								current = newPlaylist.indexOfUri(trackItem.uri);
						}
						else
						{
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current))
						newPlaylist.setCurrentIndex(current);
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean hasCachedFile(String fileName)
	{
		// True only with a connected cache service, a non-empty file name, and a file that exists
		// at the service's cache path for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Only the pause button shows while this playlist is playing, and only the play button
		// shows otherwise.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				// SHUFFLE only recolours the current drawable, while SEQUENTIAL also resets the
				// drawable.
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so the icon ends up tinted
					// with primaryColor.
					repeatButton.setColorFilter(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text rather than queueing several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText keeps the last title so later updates and saved state can compare against it,
	 * even when no title view exists.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void stopTimeBlink()
	{
		// The blinker may have left the time invisible, so it is made visible again after
		// stopping.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist field is replaced: true when the service has no
				// playlist or one that matches the old local playlist.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio567488_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null)
					return;

				// The loaded playlist keeps the user's saved repeat and shuffle modes rather than
				// the ones stored with it.
				playlist = loadedPlaylist;
				playlist.repeatMode = originalRepeatMode;
				playlist.shuffleMode = originalShuffleMode;

				syncServicePlaylist(playlist);

				refreshPlaylistAdapter();

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

				// The playlist with the restored modes is written back at once.
				savePlaylist();

				if (samePlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}

				refreshPlaybackUi();

				if (audioService != null)
				{
					if (isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			}
			else if ("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file exists, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded playlist but without saving, since the expand
				// request already asked the manager to save. The spinner stops even when no
				// playlist came back.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio567488_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expansion error changes the screen, by stopping the spinner; loading
					// and saving errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.STATE");
				intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopping clears the title only when it holds real track text, so the "no
						// track" text stays.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
							setTitleText("");
						break;

					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Pausing starts the blinking time display. Preparing and Playing stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
							timeBlinker.start();
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elrerex.kirkfranklinsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.elrerex.kirkfranklinsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.elrerex.kirkfranklinsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// While stopped, a new now-playing text is blanked unless the title is still
					// empty or shows "no track".
					if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}

				setTitleText(nowPlayingText);
			}
			else if ("com.elrerex.kirkfranklinsongs.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.elrerex.kirkfranklinsongs.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.ERROR_MESSAGE");
				if (error != null)
					setTitleText(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs on a background thread, reading the owner's playlist and services to bring cache states
	 * in line with the files on disk and with playback. It reports whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio567488 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && owner.cacheService != null)
			{
				boolean hasCacheStorage = AudioPrefs.hasCacheStorage();
				boolean addToCache = AudioPrefs.isAutoDownload();

				if (owner.audioService != null)
				{
					// Without a match, selection is compared against an empty item, so no track
					// counts as selected.
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem selectedItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); ++i)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String fromUri = playlistItem.uri;
							boolean itemIsSelected = playlistItem.matches(selectedItem);

							if (owner.cacheService.isReady(fromUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								if (cacheItem.keepCached)
								{
									// The keep-cached mark is dropped when its file is gone or
									// there is no cache storage.
									if (!(hasCacheStorage && owner.hasCachedFile(cacheItem.fileName)))
									{
										owner.cacheService.setKeepCached(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (hasCacheStorage && owner.hasCachedFile(cacheItem.fileName))
										owner.cacheService.setKeepCached(fromUri, true);
									else
										owner.cacheService.setState(fromUri, CacheItem.State.NONE);
									changed = true;
								}

								// state is read from the snapshot taken before the updates above.
								// Queued items are downloaded only with auto-download on, and only
								// when remote and not live.
								CacheItem.State state = cacheItem.state;
								if (addToCache && state == CacheItem.State.QUEUED)
								{
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
										owner.cacheService.requestDownload(playlistItem.uri);
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
									&& (!isCurrentPlaylist || !itemIsSelected))
								{
									owner.cacheService.setState(fromUri, CacheItem.State.STOPPED);
									changed = true;
								}
							}

							// The selected track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Other states such as stopped
							// leave it unchanged.
							if (isCurrentPlaylist && itemIsSelected)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.cacheService.setState(fromUri, CacheItem.State.STREAMING);
									else
										owner.cacheService.setState(fromUri, CacheItem.State.PLAYING);
								}
								else
								{
									if (!owner.audioService.isPaused())
										continue;
									owner.cacheService.setState(fromUri, CacheItem.State.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the keep-cached marks are reconciled, by the
					// same file and storage rules as above.
					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); ++i)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String fromUri = playlistItem.uri;
							if (owner.cacheService.isReady(fromUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								if (cacheItem.keepCached)
								{
									if (hasCacheStorage && owner.hasCachedFile(cacheItem.fileName))
										continue;
									owner.cacheService.setKeepCached(fromUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;
									if (hasCacheStorage && owner.hasCachedFile(cacheItem.fileName))
										owner.cacheService.setKeepCached(fromUri, true);
									else
										owner.cacheService.setState(fromUri, CacheItem.State.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && changed && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
