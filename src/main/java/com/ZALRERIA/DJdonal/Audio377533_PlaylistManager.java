/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread.
 * It records each step as a PlaylistStatus in private shared preferences, so static helpers such
 * as isExpanding can read the state from any context. Loading reads a playlist file and rejects it
 * as stale when it is outside the allowed age. Expanding builds a new playlist from four
 * string-array resources plus the current playlist's settings, and can then save it. Results go
 * out as local broadcasts named with getPrefix, and the loaded or expanded playlist is kept in a
 * static field.
 */
package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves the current playlist on a background thread.
 */
public class Audio377533_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running file or expand operation so the main thread can mark it cancelled in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistFile fileOperation;
	private volatile Playlist.PlaylistExpander expandOperation;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio377533_PlaylistManager() {
		super("Audio377533_PlaylistManager");
	}
	
	/**
	 * Prefix for action and broadcast names; with the trailing dot removed it also names the
	 * preferences file.
	 */
	public static String getPrefix()  {
		return "com.ZALRERIA.DJdonal.Audio377533.PlaylistManager.";
	}
	
	/*
	 * Builds an intent that loads the given playlist file regardless of its age
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio377533_PlaylistManager.class);
		intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the stale check, which loadPlaylistFile only applies when the
		// age limit is positive; intents without this extra get one day instead.
		intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when open fails or is cancelled (status stays LOADING), the
	 * file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs)  {
		Playlist playlist = null;
		PlaylistStatus status = null;
		
		fileOperation = new Playlist.PlaylistFile();
		if (fileOperation == null)
			return playlist;
		
		try {
			// The time is taken before open, so time spent opening does not add to the file's age.
			long now = System.currentTimeMillis();
			fileOperation.open(this, filename);
			if (fileOperation.isCancelled() || fileOperation.isFailed())
				return playlist;
			
			long age = now - fileOperation.timestamp;
			// Example: with a limit of 86400000 ms and a file written 90000000 ms ago, age exceeds
			// the limit and the result is STALE; a timestamp in the future gives a negative age
			// and is also stale.
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = fileOperation.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the new playlist here, before onHandleIntent sends its
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Both catch paths only record the status, which is then set once after the try.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		if (status != null)
			setStatus(status);
		
		return playlist;
	}
	
	/**
	 * The stored string must be a PlaylistStatus constant name, because valueOf rejects any other
	 * string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)  {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)  {
		PlaylistStatus status = null;
		// Without a playlist or a non-empty filename nothing is written; the status becomes
		// ERROR_SAVING and an error is broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename))
			status = PlaylistStatus.ERROR_SAVING;
		else  {
			setStatus(PlaylistStatus.SAVING);
			fileOperation = new Playlist.PlaylistFile(playlist);
			if (fileOperation == null)
				return;
			
			try {
				fileOperation.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here means the error broadcast below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
			}
		}
		
		if (status != null)
			setStatus(status);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)  {
		this.status = status;
		// commit writes synchronously, so readStatus in other components sees the new value as
		// soon as this returns.
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)  {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this.status, so callers must call setStatus with the failure reason before
		// broadcasting.
		intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()  {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)  {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)  {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)  {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a pending or
		// running load is marked for cancellation.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileOperation != null) {
				if (this.fileOperation.isPending() || this.fileOperation.isRunning())
					this.fileOperation.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		
		if (this.expandOperation != null) {
			if (this.expandOperation.isPending() || this.expandOperation.isRunning())
				this.expandOperation.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME");
				// Intents built elsewhere without this extra default to a one-day limit (86400000
				// ms).
				final long maxAgeMillisecs = intent.getLongExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else  {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped with CANCELLED_LOADING.
					if (cancelled || (this.fileOperation != null && this.fileOperation.isCancelled()) ||
						(this.expandOperation != null && this.expandOperation.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							msgIntent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", filename);
							msgIntent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(msgIntent);
						}
					} else {
						Intent msgIntent = new Intent();
						msgIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylistFile left, e.g. STALE or
						// NOT_FOUND, or LOADING when open failed.
						msgIntent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.STATUS", this.status.name());
						msgIntent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(msgIntent);
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist, origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String oldPlaylistId = origPlaylist.id;
					// Resource ids of the four string arrays handed to the expander; absent extras
					// default to 0.
					int filesArrayResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesArrayResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsArrayResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesArrayResId = intent.getIntExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than ""; a null filename passes
					// this test and savePlaylist then reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) &&
									 intent.getBooleanExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						playlist = null;
					} else if (origPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							this.expandOperation = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (this.expandOperation != null) {
								final String[] files = r.getStringArray(filesArrayResId);
								final String[] titles = r.getStringArray(titlesArrayResId);
								final String[] descriptions = r.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = r.getStringArray(trackTypesArrayResId);
								// The expanded playlist keeps the original play, repeat and
								// shuffle modes and its current track.
								this.expandOperation.playMode = origPlaylist.playMode;
								this.expandOperation.repeatMode = origPlaylist.repeatMode;
								this.expandOperation.shuffleMode = origPlaylist.shuffleMode;
								this.expandOperation.currentTrack = origPlaylist.currentTrack;
								playlist = this.expandOperation.expand(files, titles,
																  descriptions, trackTypes).getPlaylist();
							} else playlist = null;
						} else playlist = null;
					} else playlist = null;
					
					// A cancelled expander takes precedence over any playlist it returned.
					if (this.expandOperation != null && this.expandOperation.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if ((playlist != null)) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msgIntent.putExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(msgIntent);
						}
						
						// Save runs only after the expanded playlist is published and broadcast.
						if (doSave) savePlaylist(playlist, filename);
					} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Expanding needs a current playlist, so a load or setCurrentPlaylist must
					// come first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be null and then yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
							 intent.getStringExtra("com.ZALRERIA.DJdonal.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
		// running operations while the worker is still busy.
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action))  {
				this.cancelled = true;
				if (this.fileOperation != null)
					this.fileOperation.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				
				if (this.expandOperation != null)
					this.expandOperation.cancel();
				
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent, including CANCEL, which is ignored
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
