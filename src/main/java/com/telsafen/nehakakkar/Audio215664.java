package com.telsafen.nehakakkar;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Activity callbacks: onClick serves the player buttons and indicators, onItemClick plays a tapped
 * row, and onCreateItemContextMenu builds the per-row menu whose selections arrive in
 * onContextItemSelected.
 */
public class Audio215664 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	//
	// Data
	//

	// Parent activity resolver
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	private static boolean autoShowEnabled = true;

	// Constants used by the system when calling the onRequestPermissionsResult() callback
	private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	/**
	 * The values 1 to 3 serve three roles at once: permission request codes, context menu group
	 * ids for the sound actions, and the pendingPermissionType values that
	 * requestStoragePermission maps to RingtoneManager types. Changing one number changes all
	 * three uses.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending sound action if the permission is now held.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Dialog IDs
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * TrackInfoLoadedCallback removes dialog 3 and shows dialog 2 by literal value, so these two
	 * numbers must stay as they are or be changed there as well.
	 */
	protected static final int DIALOG_PROGRESS = 3;

	/**
	 * -1 means not chosen yet; onCreate fills it from ColorNames.getDefault, and both share
	 * actions fall back to the name it selects when their message would be empty.
	 */
	int defaultNameId = -1;

	// General UI
	private CacheManager cacheManager;
	private boolean retainingConfig;
	/**
	 * Root view of the track info dialog, set in onCreateDialog; onPrepareDialog fills its
	 * children and onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Saved scroll offset of the description area, restored after layout by a posted scrollTo in
	 * onPrepareDialog and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo texts are filled by showTrackInfo or TrackInfoLoadedCallback, carried across
	 * recreation by onSaveInstanceState and onCreate, and drawn by onPrepareDialog, which hides
	 * each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_PROGRESS is shown because
	 * onPrepareDialog reads it to start the lookup, and it is saved so a recreated activity knows
	 * a lookup was under way and asks for metadata with a zero age limit.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared once results are shown.
	 */
	InfoTask trackInfoTask;
	/**
	 * Written by TrackResolveListener.onError; volatile makes a write from any thread visible to
	 * later reads. hasNewHtml compares a stream uri against it to decide whether a new online
	 * lookup is started.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the next service connection or refreshList call starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved and
	 * restored with the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the menu existed;
	 * onCreateOptionsMenu replays the request once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Pending sound request: the type is one of the request codes 1 to 3 and the action is the
	 * track index. -1 in either means nothing is pending, and the dialog and permission callbacks
	 * reset both when a request ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionAction = -1;
	/**
	 * One Toast instance is created lazily and reused, so a new message replaces the text of the
	 * one on screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player controls; applyToolbarColors recomputes both from the toolbar theme or
	 * swatch, and the indicators use highlightColor for an active mode and normalColor otherwise.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int normalColor = 0xDFFFFFFF;
	/**
	 * Text last passed to setTitle, kept even when the title view is missing, saved with the
	 * instance state and compared against the no-track text by the service receiver.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * The no-argument constructor ties it to the looper of the thread that constructs the
	 * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	// Playlist
	private Playlist playlist;
	/**
	 * True when the playlist resources describe tracks that need expanding; it selects the
	 * background load and expand path in onCreate, onRestart and onStop instead of building the
	 * list in place.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Player UI
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reschedules itself every 1000 ms on the seek bar while the service reports playing; once
	 * playback stops it stops posting, and updateSeekBar or the Playing broadcast starts it again.
	 */
	private Runnable progressUpdater;

	// Player
	private boolean serviceBound = false;
	/**
	 * bindRequested becomes true as soon as bindService is called, while serviceBound becomes true
	 * only when onServiceConnected runs; onStart checks both so a bind in flight is not issued
	 * twice, and onStop unbinds whenever a bind was requested.
	 */
	private boolean bindRequested = false;
	private ServiceConnection playerConnection;
	/**
	 * Obtained from the binder in onServiceConnected; the player actions check it for null and do
	 * nothing while it is missing.
	 */
	private AudioService audioService;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;

	// Cache
	private boolean cacheBound;
	private ServiceConnection cacheConnection;
	/**
	 * Set only by cacheConnection; the download, cancel, delete and priority actions call it
	 * directly when present, and most of them fall back to intents sent to AudioCacheService when
	 * it is not.
	 */
	private AudioCacheService cacheService;

	// Cache monitor task
	private CacheSyncTask cacheSyncTask;

	// Ringtone setter
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// Context menu options
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	// Blink setup
	private boolean blinkVisible = false;
	/**
	 * Toggles the current time view while playback is paused; started on a Paused state and
	 * stopped on Preparing, Playing and Stopped and in onDestroy.
	 */
	private BlinkTimer blinkTask;

	// Rotation
	private int lastRotation = -1;

	//
	// Constructor
	//

	public Audio215664() {
		// No views exist yet, so the callbacks built here look views up or null-check them when
		// they run.
		super();

		// Setup player connection callback
		playerConnection = new ServiceConnection() {
			// Runs once the player service binds: it stores the service, syncs the seek bar,
			// resumes blinking if paused, reconciles the two playlists and redraws the indicators.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Get reference to service
				ServiceBinder binder = (ServiceBinder) service;
				// The binder carries a reference to the service instance, so later calls go
				// straight to its methods instead of through intents.
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;

				// Update the seek bar display
				updateSeekBar();

				// Make sure we are monitoring for current track paused state, if need be
				final AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}

				// We might need to update the playlist if it changed
				if (playlist != null && audioService != null) {
					final Playlist serviceList = audioService.getPlaylist();
					// A service without tracks receives this activity's list at start index 0 and
					// without auto play, so binding alone does not begin playback.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// When both lists hold the same tracks, the display adopts the service's
						// instance so the row it is playing and its order show in the list.
						if (playlist.isSamePlaylist(serviceList)) {
							// The playlist is still the same; update the displayed list but not the current track selection on the service
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					}
					// A refresh that asked for playback before the service was bound starts track
					// 0 here and clears the request.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}

				// Update the indicators
				updateShuffleIndicator(loadShuffleMode());
				// The indicators come from the stored preferences, not from the service's own
				// modes.
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// nulls it.
				serviceBound = false;
			}
		};

		// Setup cache connection callback
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Get reference to service
				ServiceBinder binder = (ServiceBinder) service;
				// The cache service reference is taken the same way as the player's, and the
				// service is then asked to load the cache data file named for this activity.
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;

				// Load playlist metadata
				cacheService.requestCache("Audio215664_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				// cacheManager is dropped together with the connection.
				cacheManager = null;
			}
		};

		// Create blink task for when the player is paused
		blinkTask = new BlinkTimer(new Runnable() {
			// Each tick flips the current time view: with blinkVisible starting false the first
			// tick hides it, the second shows it, and so on. Nothing happens before the view has
			// been looked up.
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Periodically update the seek position while playing
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// A position of -1 from the service is shown as 0:00 instead of being formatted.
				if (audioService != null) {
					if (seekBar != null) {
						final int currentPosition = audioService.getCurrentPosition();
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormat.format(currentPosition));
						} else {
							seekBar.setProgress(currentPosition);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	}

	//
	// Constants
	//


	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Private methods
	//

	private String getSoundTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name for the error toasts; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * The title view is looked up lazily and cached; playTrackAt and onStop null the cache so the
	 * next lookup finds the current view. statusText is updated even when no view is found.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Records the pending sound request, then asks the user to open the system screen for this
	 * package's write-settings permission; the outcome returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog attaches this listener to both buttons, so which tells
						// OK apart from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	/**
	 * Continues a sound request once settings may be written. Without storage permission it asks
	 * for it, first showing a rationale when the platform advises one, and the answer arrives in
	 * onRequestPermissionsResult with the sound type as request code. With the permission already
	 * held it sets the sound at once.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		// Request the storage permission, if we don't have it yet
		pendingPermissionType = ringtoneType;
		pendingPermissionAction = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to read or write external disk storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The request code is read from pendingPermissionType when OK
									// is tapped, and it holds the type stored at the top of this
									// method.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Audio215664.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionAction = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
							}
						});
			} else {
				// Request the permission. The result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Translates the request code to a RingtoneManager type, e.g.
			// REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND (3) becomes TYPE_ALARM; an unknown code
			// maps to 0 and sets nothing.
			final int ringtoneTypeExt;
			switch (ringtoneType) {
				case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
					ringtoneTypeExt = RingtoneManager.TYPE_RINGTONE;
					break;
				case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
					ringtoneTypeExt = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
					ringtoneTypeExt = RingtoneManager.TYPE_ALARM;
					break;
				default:
					ringtoneTypeExt = 0;
					break;
			}
			if (ringtoneTypeExt != 0) {
				setAudioAs(trackIndex, ringtoneTypeExt);
			}
			// The request is finished either way, so the pending pair is cleared.
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies a repeat mode in order to the bound service, the local playlist, the indicator, the
	 * stored preference and finally an optional toast; the preference is what loadRepeatMode and
	 * the menus read back later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, @SuppressWarnings("SameParameterValue") String message) {
		// Update the service, if we can
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		Audio215664.this.updateRepeatIndicator(repeatMode);

		// Update the preference
		final SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a read right after this sees the new value.
				editor.commit();
			}
		}

		// Give the user a message to notify them that something has been done
		if (message != null && message.length() > 0) {
			Audio215664.this.showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist, reshuffling it when shuffle is turned on, then
	 * on the service's playlist, the indicator and the stored preference that loadShuffleMode
	 * reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @SuppressWarnings("SameParameterValue") String message) {
		// Update the playlist, if we have one.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service, if we can; it is not shuffled again when its tracks match ours.
		final Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// With no local playlist, the service's list is reshuffled whenever shuffle is turned
			// on.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
				serviceList.shuffle();
			}
		}

		// Update the indicator
		Audio215664.this.updateShuffleIndicator(shuffleMode);

		// Update the preference
		final SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}


		// Give the user a message to notify them that something has been done
		if (message != null && message.length() > 0) {
			Audio215664.this.showToast(message);
		}
	}

	/**
	 * A swatch text color of white means no swatch color applies, so the highlight comes from the
	 * toolbar theme's text color; if that theme attribute does not resolve, the previous highlight
	 * is kept. Any other swatch color is used directly.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		// Get the current highlight color
		if (swatchTextColor == Color.WHITE) {
			int textColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (textColorResId != 0) {
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorResId));
			}
		} else {
			highlightColor = swatchTextColor;
		}
		// normalColor starts equal to highlightColor and becomes the theme's secondary text color
		// when the theme resolves, so without a theme both tints are the same.
		normalColor = highlightColor;
		int textColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (textColorResId != 0) {
			normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textColorResId), highlightColor);
		}

		// Tint the play/pause/stop/prev/next button images
		final ImageView playImageView = ((ImageView) findViewById(R.id.play));
		if (playImageView != null) {
			playImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = ((ImageView) findViewById(R.id.pause));
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the current title, if we can
		final TextView trackTitleTextView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(highlightColor);
		}

		// Tint the current time, if we can
		final TextView currentTimeTextView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(highlightColor);
		}

		// Tint the play previous/next track buttons
		final ImageView playPrevImageView = ((ImageView) findViewById(R.id.prev));
		if (playPrevImageView != null) {
			playPrevImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView playNextImageView = ((ImageView) findViewById(R.id.next));
		if (playNextImageView != null) {
			playNextImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the shuffle indicator
		final ImageView shuffleIndicatorImageView = ((ImageView) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the repeat indicator
		final ImageView repeatIndicatorImageView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the total time, if we can
		final TextView totalTimeTextView = ((TextView) findViewById(R.id.time_total));
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(highlightColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that the device is a phone unless a non-ringtone type is
	 * asked for. If all pass, SetRingtoneService receives the item, the playlist folder and the
	 * type; each failed check shows a long toast instead.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (playlist != null) {
				final AudioItem ringtoneItem;
				if (playlist.isValidIndex(trackIndex)) {
					ringtoneItem = playlist.getItem(trackIndex);
				} else {
					ringtoneItem = null;
				}
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText(Audio215664.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Non-phone devices may still set notification and alarm sounds; only the
						// ringtone needs telephony.
						if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// We can use the intent service to set the ringtone on a background thread
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio215664.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio215664.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio215664.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio215664.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pause button shows only when show is true and the service is playing this activity's
	 * playlist; otherwise the play button shows, so exactly one of the two is visible whenever
	 * both views exist.
	 */
	private void updatePlayPauseButtons(boolean show) {
		// Show/hide the play/pause buttons
		final boolean hasPlaylist = (show && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (hasPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (hasPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean hasNewHtml(String cacheUri) {
		if (cacheUri == null || cacheUri.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Short-circuiting keeps getPath from being called without a service or with a null or empty
	 * uri.
	 */
	private boolean cacheFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Builds a share line. With a title, artist and album it reads title (artist, album), e.g.
	 * "Song (Ann, Live)", missing parts are skipped along with their commas, and the uri follows
	 * after a space when the item reports a shareable uri. The result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
            String title = audioItem.title;
            // An untitled item is described by its uri alone, with no metadata and no second uri
            // appended.
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    s = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                s = title;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting metadata no
	 * older than the given age; PlaylistManagerReceiver handles the loaded and not-loaded
	 * broadcasts it listens for.
	 */
	private void startPlaylistMetadataRefresh(long ageLimitMilliseconds) {
		// Refresh it in the background
		final Intent refreshIntent =
				new Intent("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.LOAD", null, this, Audio215664_PlaylistManager.class);
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215664_playlist.json");
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMilliseconds);
		startService(refreshIntent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent, so it is already in place when the request is started.
	 */
	private void savePlaylist() {
		// Save it in the background
		final Intent saveIntent = new Intent("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.SAVE", null, this,
				Audio215664_PlaylistManager.class);
		saveIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215664_playlist.json");
		Audio215664_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The same click listener serves OK and Cancel; cancelling the dialog itself reaches the
	 * separate cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to handler, which runs it later
	 * with the captured item and result.
	 */
	private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss the progress dialog
					removeDialog(DIALOG_PROGRESS);

					// If we got metadata, update the title with stream status
					if (loadResult != null && loadResult != LoadResult.empty()) {
						// A song title from the stream goes two line breaks below the item title,
						// e.g. "Station", separator, separator, "Song"; an empty song title leaves
						// the item title alone.
						final String lineSeparator = System.getProperty("line.separator");
						if (loadResult.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 reads as offline. Five lines follow, one each for
						// status, listeners, peak, maximum and bitrate, joined by the platform
						// line separator.
						trackInfoShoutcast =
								String.valueOf(loadResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
										getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, loadResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream lookups give no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Compare with the last bad page (result unused)
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/** Clears the running lookup and its item once a result is in. */
	void dismissLoadingState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Scrolls the info dialog back to the top; the text fields are kept. */
	void resetTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/** Maps missing track info texts to empty ones before the dialog shows them. */
	void refreshTrackInfoViews() {
		trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
		trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
		trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
		trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
		trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
		trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
	}

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
	 * icon and use normalColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Update the media shuffle mode indicator
		final ImageButton shuffleIndicatorImageView = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicatorImageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Update the media repeat mode indicator
		final ImageView repeatIndicatorImageView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicatorImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain
				// repeat icon and differ only by tint.
				case ONE_TRACK:
					repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(ThemeUtils.getAttrColor(Audio215664.this, R.attr.colorPrimary));
					// This filter replaces the one set on the line above, so ALL_TRACKS ends up
					// tinted with highlightColor.
					repeatIndicatorImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * Below API 23 no separate write-settings check is made here, so the answer is true.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the bound service holds the same tracks as this activity's list; the player
	 * receiver, the seek bar and the prev and next buttons act on the service only when this
	 * holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

    /**
     * Expands the refresh action view if the menu item exists; otherwise it records the request in
     * progressWhenReady for onCreateOptionsMenu to replay.
     */
    @SuppressWarnings("SameParameterValue")
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always drops any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call, since onStop nulls it. It is enabled only while the
	 * service plays this activity's playlist: its max becomes the track duration, the position and
	 * times are filled in, the one-second updater starts when playing and a change listener is
	 * installed. Otherwise it is disabled.
	 */
	private void updateSeekBar() {
		// Update the trackable position
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// We have a seekbar and a media service and playlist; fill them with whatever is already playing
				seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only after playTrackAt or onStop has forgotten the
                    // title view.
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a current track the bar stays enabled at position 0 and the time
                    // labels are left as they are.
                    seekBar.setProgress(0);
                }
				// Installing a new listener replaces the previous one, so repeated calls do not
				// stack listeners.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If it came from the user moving the slider (and not us moving it automatically due to progress changes), update the
						// audio service
						if (fromUser && audioService != null) {
							// Update the media player's position
							if (isPlayingCurrentPlaylist()) {
								// Only user drags seek, and only while this playlist is the one
								// playing; the time label follows the drag even when no seek is
								// made.
								audioService.seekTo(progress);
							}

							// Indicate the current time
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The playing state decides which of play and pause is shown.
				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// We have no media service; just disable the seekbar
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Reads the shuffle mode from the shared preferences file, defaulting to SEQUENTIAL;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    @SuppressWarnings("SameParameterValue")
	private Playlist.ShuffleMode loadShuffleMode() {
		// Ensure we have shuffle mode
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences
		// object is returned.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Same scheme as loadShuffleMode for the repeat mode, defaulting to OFF.
     */
    @SuppressWarnings("SameParameterValue")
	private Playlist.RepeatMode loadRepeatMode() {
		// Ensure we have repeat mode
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row and the playlist's playback state and current index in
	 * this activity's own preferences from getPreferences, separate from the shared file that
	 * holds shuffle and repeat; refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		// Save the current playlist's position and state
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// RecyclerView reports -1 when no row is fully visible, so 0 is stored instead and the
			// restore scroll stays in range.
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created on first use and afterwards only given the new playlist, so the
	 * listeners passed at creation are kept.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio215664));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					// Scrolls to the row saved by savePlaybackState, or to row 0 if none was
					// saved.
					layoutManager.scrollToPosition(position);
				}
			}

			// Start the first track if a refresh asked for it
			if (refreshPending && playlist != null && audioService != null) {
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist; a pause on this same playlist is left
				// alone. The request is consumed in every case.
				final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Gives a freshly loaded playlist to the service while keeping its current track selected
	 * where possible. It returns early, handing nothing over, when the service's list neither
	 * matches the playlist field nor is the same playlist as newPlaylist.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// Hand the playlist to the service, keeping the service's current track selected if it is still in the list
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's recorded index is trusted only when it points at the service's
					// current item; otherwise that item is searched in the new list by equality
					// and then by uri, giving -1 if it is absent.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new list's selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state so the rows show it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//
	// Overrides
	//

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Marks the row current, then sends the service a play intent with TRACK_INDEX; if the player
	 * is not bound yet the same intent is used to bind it, otherwise the seek bar is refreshed.
	 * Nothing is sent when the adapter has no item at the position or no service reference exists,
	 * and recyclerView must already have been set up by onCreate.
	 */
	private void playTrackAt(int position) {
		// Ensure the adapter's idea of itself as active matches reality
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter) (adapter)).getItem(position);
		}

		// Start playing it if we can already find the service and there's content
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The intent targets the running service's own class and its play action.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", position);
				startService(playIntent);

				// Forget the title view so the next seek bar update shows the new title
				titleView = null;

				// Bind and/or update the displayed played track and seek position
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void setCurrentTime(String timeIndicator) {
		// Update the seek position in the UI
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeIndicator);
		}
	}

	private void setTotalTime(String totalTimeIndicator) {
		// Update the total time in the UI
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeIndicator);
		}
	}

	/**
	 * Registers a playlist built without tracks, carrying this activity's id, modes and owner
	 * class, with the manager, then sends EXPAND with the resource arrays of files, titles,
	 * descriptions and types plus the save file name, asking for a save afterwards.
	 * PlaylistManagerReceiver takes the result and stops the animation started here.
	 */
	private void expandPlaylist() {
		// Expand the resource list in the background
		final Intent refreshIntent =
				new Intent("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio215664_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Must match the playlist id set in onCreate for the fixed playlist.
		builder.id = "Audio215664/playlist_692859_675887_215664";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio215664_PlaylistManager.setPlaylist(builder.build());
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215664_track_files);
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215664_track_titles);
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215664_track_descriptions);
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215664_track_types);
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215664_playlist.json");
		refreshIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * Each menu item's id is the row position and its group id picks the action;
	 * onContextItemSelected decodes both. Sound actions appear only when allowed, and the ringtone
	 * action only on a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info flow.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				// Share uses group 3 + 1 = 4, the number just past the sound types.
				menu.add(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND + 1, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio215664_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns from the write-settings screen: only the current permission state is checked, not
	 * resultCode. If it is now granted and a request is pending, the storage step follows; if not,
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionAction);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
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
		// Dispatches on the clicked view's id; unmatched ids do nothing.
		if (view != null) {
			final int buttonId = view.getId();
			if (buttonId == R.id.play) {
				// Start the current playlist playing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or from 0 without a
					// playlist.
					playIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				// Pause
				if (audioService != null) {
					final Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (buttonId == R.id.stop) {
				// Stop
				if (audioService != null) {
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (buttonId == R.id.prev) {
				// Update the playlist, if we have one.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent =
							new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio215664.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				// Update the playlist, if we have one.
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent =
							new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Advances the local selection as a manual step, and the redraw shows the new
					// current row.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio215664.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// Toggle the shuffle mode and the shuffle mode indicator
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				// Toggle the repeat mode and the repeat mode indicator
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action; an id of -1 or an unknown
	 * group goes to the superclass. Each handled group returns true even when its preconditions
	 * fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 6:
					// Show the track info
					if (playlist != null) {
						final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null) {
							selectedAudioItem.type.isLiveStream();
							// Storing the item and showing the progress dialog starts the lookup,
							// since onPrepareDialog reads pendingTrackInfoItem.
							pendingTrackInfoItem = selectedAudioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					handled = true;
					break;
				// Each sound type first needs write-settings access; once that is held it
				// continues with the storage permission step.
				case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
					if (ringtoneAllowed) {
						// Set it as ringtone
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
						}
					}
					handled = true;
					break;
				case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
						}
					}
					handled = true;
					break;
				case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
						}
					}
					handled = true;
					break;
				case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND + 1:
					if (shareAllowed) {
						// Share it
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
							if (selectedAudioItem != null) {

								String shareMessage = describeTrack(selectedAudioItem);
								// Falls back to the default name when the description is empty.
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, ColorNames.getName(this, defaultNameId));
								}
								sendIntent =
										new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(Audio215664.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio215664.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				// Group 11 downloads a cacheable, non-live item and plays it: directly through the
				// bound cache service, or by a DOWNLOAD intent with AUTOPLAY true when it is not
				// bound.
				case 11:
					// Download the selected item and play it, if we can
					if (playlist != null) {
						final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedAudioItem.uri, false, true);
							} else {
								// Request that the cache service do it
								final Intent intent =
										new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", selectedAudioItem.uri);
								intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				// Group 12 is the same download without autoplay.
				case 12:
					// Download the selected item without playing it, if we can
					if (playlist != null) {
						final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedAudioItem.uri, false, false);
							} else {
								// Request that the cache service do it
								final Intent intent =
										new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", selectedAudioItem.uri);
								intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// Group 13 cancels only through a bound cache service; there is no intent
				// fallback.
				case 13:
					// Stop downloading the selected item
					if (playlist != null && cacheService != null) {
						final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null) {
							cacheService.cancelDownload(selectedAudioItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
					// Play it
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					// Play it
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16:
					// Pause it
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case 17:
					// Stop it
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				// Group 18 seeks the playing track to 0 and resets its cache priority to 0; for
				// any other row it only resets the priority, and only with a bound cache service.
				case 18:
					// Rewind it to the beginning
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(trackIndex), 0);
							}
							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(trackIndex), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Group 19 deletes the cached file, directly or through a DELETE intent to
				// AudioCacheService.
				case 19:
					// Delete the selected item from disk, if we can
					if (playlist != null) {
						final AudioItem selectedAudioItem = playlist.getItem(trackIndex);
						if (selectedAudioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedAudioItem.uri);
							} else {
								// Request that the cache service do it
								final Intent intent =
										new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", selectedAudioItem.uri);
								startService(intent);
							}

						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the controls and the list, restores the dialog and refresh state, then either starts
	 * a background playlist load or builds the fixed playlist at once, and finally sets volume
	 * control, ads, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title
        setToolbarTitle(R.string.Audio215664_activity_title);

		// Prepare music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls layout replaces the stub; if inflation gives no view the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id set in its own layout instead of one assigned here.
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached for updatePlayPauseButtons, and all six controls
		// route their clicks to onClick.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton playPrevImageView = ((ImageButton) findViewById(R.id.prev));
		if (playPrevImageView != null) {
			playPrevImageView.setOnClickListener(this);
		}
		final ImageButton playNextImageView = ((ImageButton) findViewById(R.id.next));
		if (playNextImageView != null) {
			playNextImageView.setOnClickListener(this);
		}
		final ImageButton shuffleIndicatorImageView = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setOnClickListener(this);
		}
		final ImageButton repeatIndicatorImageView = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setOnClickListener(this);
		}

		// Load the list of tracks
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = (new LinearLayoutManager(this));
		recyclerView.setLayoutManager(layoutManager);


		// Fill in the default name, if need be
		if (defaultNameId == -1) {
			defaultNameId = ColorNames.getDefault(this);
		}

		// Restore our previous state
		boolean needTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState, including the spelling
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again before the service reconnects.
			if (statusText != null) {
				setTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Setup the playlist or start loading it, if need be
		refreshPending = false;
		// When the manager is not already expanding, the resource arrays decide between a
		// background load and a fixed list built here.
		if (!Audio215664_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio215664_track_types, R.array.Audio215664_track_files);
			if (playlistExpandable) {
				// We will (probably) be refreshing the playlist in the background
				needRefreshAction = true;
				long ageLimitMilliseconds;
				// A pending or visible track info dialog forces fresh metadata by allowing an age
				// of 0.
				if (showingTrackInfo || needTrackInfo) {
					// Track info is showing or pending; use a zero age limit
					ageLimitMilliseconds = 0L;
				} else {
					// Allow metadata up to 24 hours old
					ageLimitMilliseconds = 86400000L;
				}
				startPlaylistMetadataRefresh(ageLimitMilliseconds);
			} else {
				// The playlist is fixed so we can just load the list itself
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must equal the one in expandPlaylist so both routes describe the same
				// playlist.
				builder.id = "Audio215664/playlist_692859_675887_215664";
				builder = builder.addTracks(this, R.array.Audio215664_track_files,
						R.array.Audio215664_track_titles,
						R.array.Audio215664_track_descriptions,
						R.array.Audio215664_track_types);
				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// The fixed list goes straight to refreshList, which also restores the saved
				// scroll position.
				refreshList();
			}
		} else {
			// Activity must have been destroyed and recreated while the service was running.
			if (savedInstanceState == null) {
				// With the manager busy and no saved state, the refresh flags are recomputed from
				// the resources.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio215664_track_types, R.array.Audio215664_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A load still in progress keeps the refresh indicator running; the playlist receiver
			// stops it later.
			if (Audio215664_PlaylistManager.isLoading(this)) {
				// Keep updating the list display while we wait
				startRefreshAnimation();
			}
		}

		// Make it so that the hardware volume buttons affect music playback volume only
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create ads
		AdLoader.load(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		// Get the starting device orientation
		final Display screen = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (screen != null) {
			lastRotation = screen.getRotation();
		}

		// Apply color settings
		applyToolbarColors(Color.WHITE);

	}

	/**
	 * Managed dialogs are created once per id and then refreshed by onPrepareDialog on every show,
	 * which is where the texts are filled in and lookups start.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait aborts the lookup and removes the dialog so the next show
				// prepares it anew; nothing happens if no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when visible and removed otherwise; the refresh
	 * item stays only for expandable playlists, and a deferred animation request is replayed once
	 * it is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			// Add the share action
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer, cancels a running lookup and drops the service reference; unbinding
	 * itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTask.stop();

		// Cancel any track info lookup
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * handled decides whether the superclass also sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Saving the scroll position first lets refreshList restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				// Save the current playlist's position and state
				savePlaybackState();

				// Expand the playlist in the background
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				final AudioItem audioItem;
				String shareMessage = "";
				// While the service has a track, its now-playing text is shared, unless that is
				// the no-track text, followed by a web uri if there is one. Otherwise our current
				// track is described. An empty result falls back to the default name from
				// ColorNames.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem selectedAudioItem = playlist.getCurrentItem();
						shareMessage = describeTrack(selectedAudioItem);
					}
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, ColorNames.getName(this, defaultNameId));
				}
				final Intent sendIntent =
						new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				handled = true;
				break;

			}
			// Shuffle items leave handled false, so the superclass also receives them after the
			// mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items apply only when a playlist exists; otherwise the superclass gets them.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This item reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(Audio215664.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the current list position
		savePlaybackState();

		// We are no longer retaining the configuration
		retainingConfig = false;
	}

	/**
	 * For DIALOG_TRACK_INFO it copies the trackInfo texts into the view, hiding heading, divider
	 * and text together when a text is empty; for DIALOG_PROGRESS it starts the metadata lookup
	 * for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if (textView != null) {
					// An empty title shows the no-title string instead of hiding the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDiv = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDiv != null) {
						artistDiv.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDiv != null) {
						artistDiv.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDiv = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDiv != null) {
						albumDiv.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDiv != null) {
						albumDiv.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDiv = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDiv != null) {
						yearDiv.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDiv != null) {
						yearDiv.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDiv != null) {
						shoutcastDiv.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDiv != null) {
						shoutcastDiv.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDiv != null) {
						descriptionDiv.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Post the scroll so it happens after layout
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDiv != null) {
						descriptionDiv.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Start the metadata gathering
			final AudioItem selectedAudioItem = pendingTrackInfoItem;
			if (selectedAudioItem != null) {
				// Live streams are queried online through ResultCallback unless their uri equals
				// lastBadHtml; other items are read from an asset or a file.
				if (selectedAudioItem.type.isLiveStream()) {
					if (hasNewHtml(selectedAudioItem.uri)) {
						// Retrieve the stream metadata and update the display
						pendingTrackInfoItem = selectedAudioItem;
						// The listener receives either a result, which showTrackInfo displays, or
						// an error code that may record lastBadHtml.
						ResultCallback.PlaylistListener callback = new TrackResolveListener(this, selectedAudioItem);
						final ResultCallback task = new ResultCallback(callback);
						trackInfoTask = task;
						// The task is stored before execute so cancelling the progress dialog can
						// stop it.
						task.execute(selectedAudioItem.uri);
					} else {
						// Same page as the last bad one; show the item without stream metadata
						showTrackInfo(selectedAudioItem, LoadResult.empty());
					}
				} else {
					pendingTrackInfoItem = selectedAudioItem;
					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, selectedAudioItem);
					// Assets are opened through AssetManager and their descriptor is handed to
					// AssetInfoTask.
					if (selectedAudioItem.isAsset()) {
						// It's an asset
						final InfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String resName = selectedAudioItem.uri;
							String assetFolder = playlist.folder;
							// A non-empty playlist folder prefixes the name, e.g. folder "music"
							// and uri "a.mp3" give "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								resName = assetFolder + "/" + resName;
							}
							final AssetFileDescriptor fd = getAssets().openFd(resName);
							task.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and
							// ShowTrackInfoRunnable is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, selectedAudioItem));
							}
						}
					} else {
						// It's a plain ol' local file
						final InfoTask task = new FileMetadataLoader(callback);
						// Any other item is treated as a file path and read by FileMetadataLoader.
						trackInfoTask = task;
						task.execute(selectedAudioItem.uri);
					}
				}
			} else {
				// Can't get metadata; no item is selected; just display the dialog
				if (handler != null) {
					// With no item to look up, TrackInfoErrorRunnable is posted.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ensure we have the latest shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkableShuffleItem = shuffleSubMenu.findItem(
						(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkableShuffleItem != null) {
					checkableShuffleItem.setChecked(true);
				}
			}
		}
		// Ensure we have the latest repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final int repeatItemId;
				switch (repeatMode) {
					// OFF and any unlisted mode select the off entry.
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkableRepeatItem = repeatSubMenu.findItem(repeatItemId);
				if (checkableRepeatItem != null) {
					checkableRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Matches the request code against the three sound types and, if the first result is granted,
	 * sets the pending track as that sound; an empty result array, as from an interrupted request,
	 * counts as denied. Unknown codes go to the superclass, and the pending pair is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
				// If the user allowed the permission, set the track as the ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track index comes from pendingPermissionAction, stored when the request
					// began.
					setAudioAs(pendingPermissionAction, 1);
				}
				break;
			}
			case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
				// If the user allowed the permission, set the track as the notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionAction, 2);
				}
				break;
			}
			case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
				// If the user allowed the permission, set the track as the alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionAction, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * For an expandable playlist it resumes ads, then re-expands if the manager reports EXPANDED,
	 * or refreshes metadata up to a day old if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh or expand an expandable playlist in the background
		if (playlistExpandable) {
			AdLoader.resume();
			final PlaylistStatus status = Audio215664_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Do a refresh of the metadata in the background
				startPlaylistMetadataRefresh(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the configuration is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Note that we're retaining the configuration
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the lookup, dialog and refresh state that onCreate reads back; the scroll offset is
	 * read from the live dialog only while it shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// (Re-)get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !bindRequested) {
			// A bind is issued only if none is in flight or established, and the START intent
			// doubles as the bind intent.
			bindRequested = true;
			Intent playIntent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup receiver
		if (audioServiceReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver; registered here and unregistered
			// in onStop, so updates arrive only while the activity is started.
			IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
			filter.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
			filter.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
			filter.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Setup ringtone setter receiver
		if (ringtoneReceiver == null) {
			// Ringtone service results.
			IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Setup playlist manager receiver
		if (playlistReceiver == null) {
			// Playlist manager results, all handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Initialize current time and total time indicators
		updateSeekBar();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
	 * task, unbinds the player, unregisters the receivers registered in onStart, forgets cached
	 * views and collapses the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if need be (unless the manager is already saving it in the background for us)
		if (playlistExpandable && !Audio215664_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Kill the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the player
		if (bindRequested) {
			// A requested binding is unbound, connected or not. bindRequested is reset so the next
			// onStart binds again.
			unbindService(playerConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone setter receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear refs
		titleView = null;
		// The views are looked up again after a restart.
		seekBar = null;

		// Stop refresh animation
		stopRefreshAnimation();

	}

	/**
	 * A white status bar color is treated as no swatch and leaves the control panel background
	 * alone; the text colors are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor) {
		if (statusBarColor != Color.WHITE) {
			// Save the toolbar color
			toolbarColor = statusBarColor;

			// Tint the control panel, if we can.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply color settings
		applyToolbarColors(swatchTextColor);

	}

	//
	// Inner classes
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service is playing this
	 * activity's playlist; broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
					intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name; valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing resets the position to 0:00, shows the pause button and stops
						// blinking with the time visible.
						case Preparing:
							// Show buffering message
							if (audioService != null) {
								setTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							// Update the info in the UI
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						// Stopped resets the bar and the time, shows play, and clears the title
						// unless it already reads no-track.
						case Stopped:
							if (seekBar == null) {
								seekBar = ((SeekBar) findViewById(R.id.seekbar));
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
							break;
					}
					// The list is redrawn after any state change so the row indicators follow.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the UI's seek position
					if (seekBar != null) {
						// Position broadcasts move the bar without seeking the service, since a
						// programmatic setProgress reaches the listener with fromUser false.
						final int currentPosition = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
				} else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty now-playing text shows the no-track string; a non-empty one is
					// blanked while the service is stopped and the title is something other than
					// the no-track string.
					String nowPlaying = intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTitle(nowPlaying);
				} else if (!"com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action)
						&& "com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is registered but takes no branch; only ERROR reaches here,
					// and a null message leaves the title as it is.
					String errorMessage = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies playlists delivered by the playlist manager service: a loaded or expanded playlist
	 * replaces the field and is passed to the player, a failed load triggers an expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded from disk
				final boolean wasPlayingCurrentPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				// wasPlayingCurrentPlaylist is computed against the old playlist before the field
				// is replaced; the stored modes then overwrite those carried in the new list.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist newPlaylist = Audio215664_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the player but do not restart it, even if what it was playing is now gone from the updated playlist.
					adoptPlaylist(playlist);

					// Force the list to display itself again
					refreshList();

					// Force synchronization
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is written back right away.
					savePlaylist();

					// Mark the player as playing the latest playlist, if we replaced a playlist that it already had been playing
					if (wasPlayingCurrentPlaylist) {
						// If the service was playing the old list, or had none, it now holds the
						// new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Make sure we start monitoring for a paused state, if need be
					if (audioService != null && isPlayingCurrentPlaylist()) {
						// A paused service restarts the blink timer for the new list.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded; expand it instead
				expandPlaylist();
			} else if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist has been expanded from the resource arrays
				final boolean wasPlayingCurrentPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist newPlaylist = Audio215664_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// The expanded path mirrors the loaded one, but it does not save, refresh the
					// seek bar or restart blinking here, and it stops the refresh animation
					// afterwards.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the player but do not restart it, even if what it was playing is now gone from the updated playlist.
					adoptPlaylist(playlist);

					// Force the list to display itself again
					refreshList();

					// Force synchronization
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Mark the player as playing the latest playlist, if we replaced a playlist that it already had been playing
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Some error occurred
				final String statusName = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING stops the refresh animation and other statuses are ignored;
				// valueOf throws for a name that is not a PlaylistStatus.
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the playlist: downloaded
	 * entries whose file cannot be verified are marked not downloaded, queued cacheable entries
	 * start downloading when auto download is allowed, and playing or streaming marks follow the
	 * actual current track. It returns true if any entry changed, so onPostExecute redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the activity's fields through it
		 * without null checks.
		 */
		Audio215664 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean result;
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					final AudioCacheService c = owner.cacheService;
				}
				result = new Boolean(false);
			} else {
				boolean itemDeleted = false;
				// Storage and download conditions are read once per pass, not per item.
				final boolean storageReady = ConnectivityUtils.isStorageReady();
				final boolean autoDownload = ConnectivityUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					final boolean isCurrentPlaylist = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
					// When the service plays another list, the current track is taken as
					// AudioItem.empty() for the comparisons below.
					final AudioItem currentTrackItem =
							isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int max = owner.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							boolean isCurrentTrack = (item.isSameTrack(currentTrackItem));
							if (owner.cacheService.contains(trackUri)) {
								final CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								// A downloaded entry stays marked only if storage is ready and its
								// file exists.
								if (cacheItem.downloaded) {
									// Drop completed entries whose cache file can't be verified
									if (!storageReady || !owner.cacheFileExists(trackUri)) {
										owner.cacheService.setDownloaded(trackUri, false);
										itemDeleted = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto download acts only on QUEUED entries, and live streams and
								// non-cacheable items are not started.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// If we're automatically downloading, start it downloading to disk
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on any row that is not the
									// current track of this playlist is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										owner.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										itemDeleted = true;
									}
								}
							}
							// The current track's mark follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										itemDeleted = true;
									} else {
										owner.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										itemDeleted = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									itemDeleted = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded checks run.
					final int max = owner.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							if (owner.cacheService.contains(trackUri)) {
								final CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									// Drop completed entries whose cache file can't be verified
									if (!storageReady || !owner.cacheFileExists(trackUri)) {
										owner.cacheService.setDownloaded(trackUri, false);
										itemDeleted = true;
									}
								}
							}
						}
					}
				}
				// True when any setDownloaded or setStatus call was made during the pass.
				result = new Boolean(itemDeleted);
			}
			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Redraws the list only if the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemDeleted = (Boolean) result;
			if (!isCancelled() && itemDeleted) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Callback for asset and file lookups: it removes the progress dialog (3), clears the lookup
	 * state, copies the item's title and description plus any artist, album and year into the
	 * activity, and shows the track info dialog (2). A null TrackInfo leaves those three sections
	 * empty.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {

	    final Audio215664 outer;

	    private final AudioItem item;

	    TrackInfoLoadedCallback(Audio215664 outer, AudioItem item)
	    {
	        this.outer = outer;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo info)
	    {
	        outer.removeDialog(3);
	        outer.dismissLoadingState();
	        outer.trackInfoTitle = item.title;
	        if (info != null)
	        {
	            outer.trackInfoArtist = info.artist;
	            outer.trackInfoAlbum = info.album;
	            outer.trackInfoYear = info.year;
	        } else
	        {
	            outer.trackInfoArtist = "";
	            outer.trackInfoAlbum = "";
	            outer.trackInfoYear = "";
	        }
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        // Nulls among the copied fields become empty strings before the dialog is prepared.
	        outer.refreshTrackInfoViews();
	        outer.showingTrackInfo = true;
	        outer.resetTrackInfoFields();
	        outer.showDialog(2);
	    }
	}

	/**
	 * Callback for live stream lookups: results go to showTrackInfo, and error codes -3 and -1
	 * record the html argument as lastBadHtml, which hasNewHtml compares later stream uris
	 * against; other codes are ignored.
	 */
	static final class TrackResolveListener implements ResultCallback.PlaylistListener {

	    final Audio215664 outer;

	    private final AudioItem item;

	    TrackResolveListener(Audio215664 outer, AudioItem item)
	    {
	        this.outer = outer;
	        this.item = item;
	    }

	    @Override
	    public final void onResult(LoadResult loadResult)
	    {
	        outer.showTrackInfo(item, loadResult);
	    }

	    @Override
	    public final void onError(String html, int errorCode)
	    {
	        switch (errorCode)
	        {
	            case -3:
	            case -1:
	                outer.lastBadHtml = html;
	                break;
	            default:
	                break;
	        }
	    }
	}
}
